/*
 * Holds one asynchronous result and joins it to a completion handler in either order: set_Result
 * stores the result until done is called, or forwards it to a handler that is already set. closure
 * is what MIBService registers, and its data is cast to T unchecked.
 */
package com.zenralor.microbot

class MIBSession<T> {

    var handler: ((AnyResponse<T>) -> Unit)? = null
    var result: AnyResponse<T>? = null
    var coreResult = CoreResult()

    val closure: (AnyResponse<Any?>) -> Unit = { set_Result(it) }

    @Suppress("UNCHECKED_CAST")
    fun set_Result(result: AnyResponse<Any?>) {
        if (handler != null) {
            handler?.invoke(AnyResponse(result.data as T, result.error))
        } else {
            this.result = result as AnyResponse<T>
        }
    }

    fun done(completion: (AnyResponse<T>) -> Unit) {
        val result = this.result
        // A stored result runs completion at once without keeping it, so later results are stored
        // again, not forwarded.
        if (result !== null) {
            completion(AnyResponse(result.data, result.error))
        } else {
            handler = completion
        }
    }

}
