/*
 * Wraps one core outcome: its ident, DATA/ERROR type, counts and payload.
 */
package com.zenralor.microbot

data class CoreResult(
    var ident: Int? = null,
    var resultType: CoreResultType? = null,
    var count: Int? = null,
    var otp: Int? = null,
    var coreData: CoreData? = null
)
