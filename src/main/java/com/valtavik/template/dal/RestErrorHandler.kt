/*
 * Checks a Retrofit response and throws unless it exists with status 200, so a normal return
 * always means status 200.
 */
package com.valtavik.template.dal

import com.valtavik.template.dal.exceptions.GenericException
import java.util.concurrent.TimeoutException
import retrofit2.Response

object RestErrorHandler {

    @Throws(TimeoutException::class, GenericException::class)
    fun assertForErrors(response: Response<*>?) {
        if (response == null) {
            throw GenericException("Empty response")
        }

        if (response.code() != 200) {
            // Status 124 on the raw response becomes TimeoutException; any other non-200 status,
            // e.g. 404, becomes GenericException carrying the response message.
            if (response.raw().code() == 124) {
                throw TimeoutException(response.message())
            } else {
                throw GenericException(response.message())
            }
        }
    }
}
