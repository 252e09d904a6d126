/*
 * Bundles typed payload slots for core results, each nullable and defaulting to null; CoreResult
 * carries one as its coreData.
 */
package com.zenralor.microbot

data class CoreData(
    var boolean: Boolean? = null,
    var integer: Int? = null,
    var integerArray: Array<Int?>? = null,
    var string: String? = null,
    var gadget: Gadget? = null,
    var gadgetArray: Array<Gadget?>? = null,
    var hub: MIBHub? = null,
    var hubArray: Array<MIBHub?>? = null,
    var user: MIBUser? = null,
    var error: Error? = null
)
