/*
 * Fallback callback that only logs a warning naming the unhandled callback id.
 */
package com.zenralor.microbot

import android.util.Log

internal class FailedCallbackHandler(private val id: Int) : (AnyResponse<Any?>) -> Unit {
    override fun invoke(it: AnyResponse<Any?>) {
        Log.w("MiB Service", "Failed to handle callback id: $id")
    }
}
