/*
 * Declares a singleton object with no members, so it holds no state and offers no calls.
 */
package com.zenralor.microbot

/**
 * The annotation only quiets unused-code warnings and has no runtime effect.
 */
@SuppressWarnings("unused")
object MIBLogEvent
