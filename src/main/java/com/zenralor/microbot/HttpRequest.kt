/*
 * Carries an HTTP request's URL, method, token and body, all defaulting to empty.
 */
package com.zenralor.microbot

internal data class HttpRequest(var url: String = "", var method: String = "", var token: String = "", var body:String = "")
