/*
 * Carries a message and an optional status code that defaults to 0.
 */
package com.quanevan.lxlovo.top.data

class ApiException(message: String, val statusCode: Int = 0) : Exception(message)
