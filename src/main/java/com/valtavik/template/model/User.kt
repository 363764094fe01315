package com.valtavik.template.model

import com.valtavik.template.dal.converters.GsonProvider
import com.google.gson.annotations.SerializedName

/**
 * Alternate names let the same fields parse from PascalCase keys such as "UserName".
 */
data class User(@SerializedName("id")
                         var userId: String = "",
                         @SerializedName(value = "username", alternate = ["UserName"])
                         var username: String = "",
                         @SerializedName(value = "last_name", alternate = ["LastName"])
                         var lastName: String = "",
                         @SerializedName(value = "first_name", alternate = ["FirstName"])
                         var firstName: String = "",
                         @SerializedName(value = "email", alternate = ["PrimaryEmail"])
                         var email: String = "") {

    companion object {
        /**
         * Parse a json string to return a user object
         * @param userString the json string representing the user
         * @return a User object or null
         */
        @JvmStatic
        fun parse(userString: String?): User? {
            var user: User? = null
            try {
                // Malformed JSON throws here; the exception is dropped and user stays null.
                user = GsonProvider.simpleGsonInstance.fromJson(userString, User::class.java)
            } catch (ignored: Exception) {
            }

            // An object with every field blank, such as one parsed from "{}", also yields null.
            return if (user != null && !user.isEmpty()) {
                user
            } else {
                null
            }
        }
    }

    /**
     * @return true if the user does not contain any field value, false otherwise
     */
    internal fun isEmpty(): Boolean {
        // Whitespace-only values count as blank.
        return userId.isBlank() && username.isBlank() && lastName.isBlank() && firstName.isBlank() && email.isBlank()
    }
}
