/*
 * An Error subclass that carries a title, a message and an optional ErrorCode.
 */
package com.zenralor.microbot

class MIBError : Error() {
    var title: String = ""
    override var message: String = ""
    var code: ErrorCode? = null
}
