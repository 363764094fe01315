/*
 * Plain JUnit checks, without Robolectric, of the update rules: version comparison, the two update
 * JSON parsers, which HTTP responses RestErrorHandler lets through, and User.parse.
 */
package com.valtavik.template.dal

import com.google.gson.JsonParser
import com.valtavik.template.dal.converters.AppMigrationJsonParser
import com.valtavik.template.dal.converters.AppVersionInfoJsonParser
import com.valtavik.template.dal.exceptions.GenericException
import com.valtavik.template.model.AppVersionInfo
import com.valtavik.template.model.User
import com.valtavik.template.utils.AppVersionComparator.versionCompare
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response
import java.util.concurrent.TimeoutException

class UpdateRulesTest {
    /**
     * Parses text into a JsonObject; text that is not an object fails here.
     */
    private fun json(text: String) = JsonParser.parseString(text).asJsonObject

    @Test
    fun versionsCompareNumericallyPartByPart() {
        // Parts compare as numbers, so 10 beats 2 where string order would not.
        assertEquals(1, versionCompare("8.0.10", "8.0.2"))
        // The first part decides: 7 is below 8.
        assertEquals(-1, versionCompare("7.9", "8"))
        // The missing third part counts as 0, so the two versions are equal.
        assertEquals(0, versionCompare("8.0", "8.0.0"))
    }

    @Test
    fun parsersNeedBothVersionsAndDefaultTheRest() {
        assertNull(AppVersionInfoJsonParser.fromJson(json("""{"lastVersion":"8.0.3"}""")))
        // An explicit JSON null counts as missing.
        assertNull(AppVersionInfoJsonParser.fromJson(json("""{"minVersion":"8.0.0","lastVersion":null}""")))
        // updateMessage and lastVersionDownloadUrl default to empty strings.
        assertEquals(AppVersionInfo("8.0.0", "8.0.3", "", ""),
            AppVersionInfoJsonParser.fromJson(json("""{"minVersion":"8.0.0","lastVersion":"8.0.3"}""")))
        assertFalse(AppMigrationJsonParser.isMigrationNeeded(json("{}")))
        assertTrue(AppMigrationJsonParser.isMigrationNeeded(json("""{"migrationNeeded":true}""")))
    }

    /**
     * Builds a bare OkHttp response whose message is "status <code>"; the messages asserted below
     * come from it.
     */
    private fun raw(code: Int) = okhttp3.Response.Builder().code(code).message("status $code").protocol(Protocol.HTTP_1_1)
        .request(Request.Builder().url("http://localhost/").build()).build()

    @Test
    fun onlyA200Passes() {
        assertEquals("Empty response", assertThrows(GenericException::class.java) { RestErrorHandler.assertForErrors(null) }.message)
        RestErrorHandler.assertForErrors(Response.success("ok", raw(200)))
        val body = ResponseBody.create(MediaType.parse("text/plain"), "")
        // Even a successful 204 throws, so only 200 passes.
        assertThrows(GenericException::class.java) { RestErrorHandler.assertForErrors(Response.success("ok", raw(204))) }
        // Code 124 raises TimeoutException rather than GenericException.
        assertEquals("status 124", assertThrows(TimeoutException::class.java) {
            RestErrorHandler.assertForErrors(Response.error<String>(body, raw(124)))
        }.message)
        assertEquals("status 500", assertThrows(GenericException::class.java) {
            RestErrorHandler.assertForErrors(Response.error<String>(body, raw(500)))
        }.message)
    }

    @Test
    fun userParseTakesAlternateKeysAndRejectsBlankOrMalformedInput() {
        // UserName, PrimaryEmail and first_name are read as the username, email and first name.
        assertEquals(User(username = "jdoe", email = "j@example.com", firstName = "J"),
            User.parse("""{"UserName":"jdoe","PrimaryEmail":"j@example.com","first_name":"J"}"""))
        assertNull(User.parse(""))
        // A blank id with an empty email gives null, as do empty and malformed input.
        assertNull(User.parse("""{"id":" ","email":""}"""))
        assertNull(User.parse("{not json"))
    }
}
