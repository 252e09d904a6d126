/*
 * Marks whether a CoreResult carries data or an error.
 */
package com.zenralor.microbot

enum class CoreResultType {
    DATA,
    ERROR;
}
