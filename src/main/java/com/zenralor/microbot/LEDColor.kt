/*
 * Lists eight LED color states, with OFF first so its ordinal is 0.
 */
package com.zenralor.microbot

internal enum class LEDColor {
    OFF, RED, GREEN, YELLOW, BLUE, MAGENTA, CYAN, WHITE
}
