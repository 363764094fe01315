/*
 * Exception whose non-null message is set once at construction.
 */
package com.valtavik.template.dal.exceptions

class NoInternetException(override val message: String) : Exception()
