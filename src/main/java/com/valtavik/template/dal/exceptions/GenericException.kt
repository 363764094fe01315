/*
 * Exception whose message is non-null and fixed when it is constructed.
 */
package com.valtavik.template.dal.exceptions

class GenericException(override val message: String) : Exception()
