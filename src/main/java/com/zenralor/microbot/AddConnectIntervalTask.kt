/*
 * Timer task that asks MIBService to check for disconnected gadgets on each run.
 */
package com.zenralor.microbot

import java.util.TimerTask

class AddConnectIntervalTask : TimerTask() {
    override fun run() {
        MIBService.checkDisconnect()
    }
}
