package com.zenralor.microbot

/**
 * Class for handling the message token of the local hub and incoming notifications.
 */
object MIBMessage {
    var token: String
        get() = MIBContext.localhub.messageToken
        set(deviceToken) {
            // Read, modify, then assign back so the localhub setter runs and stores the change;
            // mutating the getter result alone might not persist.
            val current = MIBContext.localhub
            current.messageToken = deviceToken
            MIBContext.localhub = current

            // Registration happens after the token is stored, so it sees the new token; every
            // assignment re-registers, even with an unchanged value.
            MIBService.registerHub()
        }

    /**
     * Function for digesting notification.
     * @param userInfo case-sensitive notification data
     * @return 'MIBSession' for requested action.
     */
    fun digestNotification(userInfo: Map<String, String?>): MIBSession<Unit> {
        return MIBService.didReceiveMessage(userInfo)
    }
}
