package com.valtavik.template.dal.converters

import com.google.gson.JsonObject

object AppMigrationJsonParser {
    /**
     * @return the "migrationNeeded" member, false when it is absent
     */
    fun isMigrationNeeded(json: JsonObject): Boolean =
        json.get("migrationNeeded")?.takeUnless { it.isJsonNull }?.asBoolean ?: false
}
