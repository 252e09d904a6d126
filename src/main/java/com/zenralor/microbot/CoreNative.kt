/*
 * Declares the JNI bridge to the native core. Each external function is bound to an implementation
 * in the core-lib library, which the init block loads whenever an instance is constructed. The
 * class is open and its functions protected, so only subclasses can call them. Events come back
 * from native code through the MIBEvent listener handed to registerCallbacks. App lifecycle and
 * network state go in as the Int codes of AppLifeCycle and NetworkStatus. Most operations take an
 * Int ident and return nothing to the caller.
 */
package com.zenralor.microbot

open class CoreNative {

    /**
     * Receives events pushed from the native core once registered through registerCallbacks;
     * modelString and extra may be null.
     */
    interface MIBEvent {
        fun on(topic: String, type: String, modelString: String?, extra: String?)
    }

    /**
     * Each constant carries the lowercase string form of its kind in type.
     */
    enum class MIBEventType(public val type: String) {
        GADGET("gadget"),
        HUB("hub"),
        USER("user")
    }

    protected external fun registerCallbacks(event: MIBEvent)

    /**
     * Callers pass type to setViewLifeCycle; for example, FOREGROUND.type is 1. The setter takes a
     * raw Int, so nothing there rejects codes other than 0 and 1.
     */
    enum class AppLifeCycle(val type: Int) {
        BACKGROUND(0),
        FOREGROUND(1)
    }

    /*
        0: background
        1: foreground
     */
    protected external fun setViewLifeCycle(status: Int)

    /**
     * NetworkStatus works the same way: pass type, such as OFFLINE.type for 0, to
     * setNetworkStatus, which also accepts any Int.
     */
    enum class NetworkStatus(val type: Int) {
        OFFLINE(0),
        ONLINE(1)
    }

    /*
        0: offline
        1: online
     */
    protected external fun setNetworkStatus(status: Int)

    /**
     * Stored values are addressed by key together with productName. getStorageValue returns Unit,
     * so a read value is not handed back by the call itself.
     */
    protected external fun setStorageValue(key: String, value: String, productName: String, errorIdent: Int)

    protected external fun getStorageValue(key: String, productName: String, errorIdent: Int)

    protected external fun initMib()

    protected external fun scan(model: String, ident: Int)

    /**
     * Unlike most calls here, authorize both takes an ident and returns a Boolean directly.
     */
    protected external fun authorize(authorizeModel: String, ident: Int): Boolean

    protected external fun getHubs(ident: Int)

    /**
     * getThisHub returns a String synchronously and takes no ident.
     */
    protected external fun getThisHub(): String

    protected external fun registerHub(hub: MIBHub, ident: Int)

    protected external fun deleteHub(hub: MIBHub, ident: Int)

    protected external fun getUser(ident: Int)

    /**
     * getGadgets(ident)
     */
    protected external fun getGadgets(ident: Int)

    protected external fun connectHub(hub: MIBHub, ident: Int)

    /**
     * disconnectHub takes no ident, and neither does cancelPairingGadget below.
     */
    protected external fun disconnectHub(hub: MIBHub)

    protected external fun connectGadget(gadget: MIBGadget, ident: Int)

    /**
     * Endpoint calls and BLE endpoint calls use separate entry points with different argument
     * types.
     */
    protected external fun callEndpoint(endpoint: Endpoint, ident: Int)

    protected external fun callBleEndpoint(endpoint: BleEndpoint, ident: Int)

    /**
     * pairGadget(selectedGadget, otp, ident)
     */
    protected external fun pairGadget(gadget: MIBGadget, otp: String, ident: Int)

    /**
     * unpairGadget(selectedGadget, ident)
     */
    protected external fun unpairGadget(gadget: MIBGadget, ident: Int)

    /**
     * updateName(selectedGadget, name, ident)
     */
    protected external fun updateName(gadget: MIBGadget, name: String, ident: Int)

    /**
     * updateTags(selectedGadget, tags, ident)
     */
    protected external fun updateTags(gadget: MIBGadget, tags: String, ident: Int)

    /**
     * updateCustom(selectedGadget, custom, ident)
     */
    protected external fun updateCustom(gadget: MIBGadget, custom: String, ident: Int)

    /**
     * upgradeGadget(selectedGadget, ident)
     */
    protected external fun upgradeGadget(gadget: MIBGadget, ident: Int)

    /**
     * upgradeHub(hub object, ident)
     */
    protected external fun upgradeHub(hub: MIBHub, ident: Int)

    /**
     * setHubProfileImage(hub object, data, ident)
     */
    protected external fun setHubProfileImage(hub: MIBHub, data: String, ident: Int)

    /**
     * addWithHTTP(selectedGadget, otpSecret, ident)
     */
    protected external fun addWithHTTP(gadget: MIBGadget, otpSecret: String, ident: Int)

    /**
     * removeWithHTTP(selectedGadget, ident)
     */
    protected external fun removeWithHTTP(gadget: MIBGadget, ident: Int)

    protected external fun cancelPairingGadget()

    protected external fun digestMessage(message: Message)

    protected external fun isAuthorized(): Boolean

    /**
     * directUpgradeGadget(selectedGadget, kind)
     */
    protected external fun directUpgradeGadget(gadget: MIBGadget, kind: String): Boolean

    /**
     * getTasks takes neither arguments nor an ident and returns nothing.
     */
    protected external fun getTasks()

    protected external fun updateHubName(hub: MIBHub, name: String, ident: Int)

    protected external fun updateHubTags(hub: MIBHub, tags: String, ident: Int)

    protected external fun updateCloudUrl(hub: MIBHub, cloudUrl: String, ident: Int)

    protected external fun setBaseCloudUrl(hub: MIBHub, cloudUrl: String, ident: Int)

    protected external fun setGadgetProfileImage(gadget: MIBGadget, data: String, ident: Int)

    /**
     * logEvent(event, ident)
     */
    protected external fun logEvent(event: MIBLogEvent, ident: Int)

    /**
     * topic, value
     */
    protected external fun publishEvent(topic: String, value: String)

    protected external fun authorizeHub(hub: MIBHub, ident: Int)

    /**
     * getCoreVersion, errorToName and generateGadgetId return their String results synchronously.
     */
    protected external fun getCoreVersion(): String

    protected external fun errorToName(error: String): String

    protected external fun generateGadgetId(mac: String) : String

    /**
     * System.loadLibrary loads a given library only once per class loader, so later instances do
     * not load it again. If loading fails, UnsatisfiedLinkError propagates out of the constructor.
     */
    init {
        // Load the native core library for every instance
        System.loadLibrary("core-lib")
    }
}
