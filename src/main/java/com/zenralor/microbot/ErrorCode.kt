/*
 * Lists error codes; only UNKNOWN is declared here.
 */
package com.zenralor.microbot

enum class ErrorCode {
    UNKNOWN;
}
