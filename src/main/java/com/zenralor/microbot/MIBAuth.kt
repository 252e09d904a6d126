package com.zenralor.microbot

/**
 * Thin facade that passes every call straight on to MIBService.
 */
object MIBAuth {

    fun authorized(): Boolean {
        return MIBService.authorized()
    }

    /**
     * Starts authorization for the given email.
     * @param email user email
     * @param option authorization option passed on to the service
     */
    fun authorize(email: String, option: Boolean) : MIBSession<String> {
        // Returns a session whose String result arrives once authorization finishes.
        return MIBService.authorize(email, option)
    }

    fun initialize() {
        MIBService.initialize()
    }

    /**
     * The status is passed to MIBService without any check.
     */
    fun changeNetworkStatus(status: Int) {
        MIBService.changeNetworkStatus(status)
    }

}
