/*
 * Holds a username and password pair as an immutable value with data-class equality.
 */
package com.valtavik.template.presentation

data class Login(
    val username: String,
    val password: String
)
