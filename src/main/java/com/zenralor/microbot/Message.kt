/*
 * Message handed to the core's digestMessage; exp stays -1 unless it is set.
 */
package com.zenralor.microbot

data class Message ( var op: String = "",
                     var type: String = "",
                     var value: String = "",
                     var exp: Int = -1
)
