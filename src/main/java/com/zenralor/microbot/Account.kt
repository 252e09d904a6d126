/*
 * Mutable data holder for an account's id, name and UserID strings.
 */
package com.zenralor.microbot

data class Account(var id: String = "",
                   var name : String = "",
                   var UserID : String = ""){
}
