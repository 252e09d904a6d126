/*
 * Generic mutable wrapper that pairs an optional result of type T with an optional Error.
 */
package com.zenralor.microbot

data class AnyResponse<T>(var data : T?,
                          var error : Error?) {

}
