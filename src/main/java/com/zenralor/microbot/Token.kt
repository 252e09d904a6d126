/*
 * Holds a refresh token and an access token string, both empty by default.
 */
package com.zenralor.microbot

data class Token ( var refresh: String = "", var access: String = "" )
