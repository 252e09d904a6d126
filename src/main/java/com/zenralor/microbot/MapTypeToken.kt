/*
 * Gson type token for Any, used where JSON is parsed into untyped maps.
 */
package com.zenralor.microbot

import com.google.gson.reflect.TypeToken

class MapTypeToken:TypeToken<Any>() {

}
