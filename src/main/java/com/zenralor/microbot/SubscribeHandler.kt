/*
 * Interface whose noty callback receives a value map and does nothing unless overridden.
 */
package com.zenralor.microbot

public interface SubscribeHandler {
    fun noty(value: Map<String,Any>){}
}
