/*
 * Three kinds of server data value.
 */
package com.zenralor.microbot

enum class ServerData {
    INTEGER, STRING, BINARY
}
