package com.zenralor.microbot

/**
 * Class for managing 'MicroBot' hubs.
 */
@SuppressWarnings("unused")
object MIBHubManager {
    /**
     * Function for scanning 'MicroBot' hubs.
     * @return 'MIBSession' for requested action.
     */
    fun scan(): MIBSession<MIBHub> {
        // Each call starts a new scan session typed to single hubs, while getAll returns them as
        // one array.
        return MIBService.scanHub()
    }

    /**
     * Function for retrieving 'MicroBot' hubs.
     * @return 'MIBSession' for requested action.
     */
    fun getAll(): MIBSession<Array<MIBHub>> {
        return MIBService.getHubs()
    }

    /**
     * Function for retrieving current 'MicroBot' hub.
     * @return current 'MicroBot' hub
     */
    fun getCurrentHub(): MIBHub? {
        // Null when no hub is current; callers must check before use.
        return MIBService.getCurrentHub()
    }
}
