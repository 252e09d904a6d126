/*
 * A plain pair of a uuid and its data string, both empty by default.
 */
package com.zenralor.microbot

data class Notification ( var uuid: String = "", var data: String = "" )
