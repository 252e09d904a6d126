/*
 * Tags a HalData payload with a HalResultType, an ident defaulting to -1, and two context strings.
 */
package com.zenralor.microbot

internal data class HalResult(
    var ident: Int = -1,
    var resultType : HalResultType,
    var context1 : String = "",
    var context2 : String = "",
    var data: HalData)
