package com.valtavik.template.model

/**
 * What the version file tells: the oldest version still allowed, the newest one and where to get it.
 */
data class AppVersionInfo(
    val minVersion: String,
    val lastVersion: String,
    val updateMessage: String,
    val lastVersionDownloadUrl: String
)
