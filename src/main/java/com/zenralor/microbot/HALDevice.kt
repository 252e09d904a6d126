/*
 * Extends MIBHub with a language field and prints uuid, kind and model.
 */
package com.zenralor.microbot

class HALDevice() : MIBHub() {
    var language: String = ""

    override fun toString(): String {
        return "uuid: $uuid ,kind: $kind ,model: $model"
    }
}
