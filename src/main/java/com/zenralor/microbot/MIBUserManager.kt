/*
 * Exposes MIBService.getUser under a user-manager object.
 */
package com.zenralor.microbot

object MIBUserManager {

    fun getUser(): MIBSession<MIBUser> {
        return MIBService.getUser()
    }

}
