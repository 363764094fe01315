package com.valtavik.template.dal.converters

import com.google.gson.JsonObject
import com.valtavik.template.model.AppVersionInfo

object AppVersionInfoJsonParser {
    /**
     * @return the version info, or null when the minimum or the last version is missing
     */
    fun fromJson(json: JsonObject): AppVersionInfo? {
        val minVersion = json.stringOrNull("minVersion") ?: return null
        val lastVersion = json.stringOrNull("lastVersion") ?: return null
        return AppVersionInfo(
            minVersion,
            lastVersion,
            json.stringOrNull("updateMessage") ?: "",
            json.stringOrNull("lastVersionDownloadUrl") ?: ""
        )
    }

    private fun JsonObject.stringOrNull(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString
}
