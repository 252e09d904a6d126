/*
 * Lists three result kinds, used as the resultType tag of HalResult.
 */
package com.zenralor.microbot

internal enum class HalResultType {
   INT, STR, GADGET
}
