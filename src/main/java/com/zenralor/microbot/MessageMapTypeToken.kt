/*
 * Gson type token that keeps the Map<String, String> generic type for deserializing.
 */
package com.zenralor.microbot

import com.google.gson.reflect.TypeToken

class MessageMapTypeToken : TypeToken<Map<String, String>>()
