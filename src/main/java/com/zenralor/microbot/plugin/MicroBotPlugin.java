/*
 * Connects Cordova JavaScript calls to the shared MicroBot core. execute matches each action
 * string to a private handler, which reads positional arguments, looks up a cached gadget or hub,
 * starts an asynchronous core call, and answers through the CallbackContext from that call's done
 * callback. Four id-keyed maps cache the gadgets and hubs found by listing, scanning and core
 * events, so most actions need a gadget or hub to have been fetched, scanned or announced first.
 * Core events arrive through the ReceiveEvent methods and go to the handler stored by subscribe as
 * repeating results. _connectingHub records the hub most recently connected with connectHub, and
 * disconnectWifi and authorizeHub require it.
 */
package com.zenralor.microbot.plugin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.zenralor.microbot.MIBAuth;
import com.zenralor.microbot.MIBGadget;
import com.zenralor.microbot.MIBHub;
import com.zenralor.microbot.MIBService;
import com.zenralor.microbot.MIBUser;
import com.zenralor.microbot.MicroBot;
import com.zenralor.microbot.MicroBotService;
import com.zenralor.microbot.ReceiveEvent;
import com.zenralor.microbot.SubscribeHandler;
import com.zenralor.microbot.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing ReceiveEvent lets the core push auth, gadget and hub events into this object once
 * initialize has registered it with setReceiveEvent. The plugin then forwards those events to
 * JavaScript and updates its own caches from them.
 */
public class MicroBotPlugin extends CordovaPlugin implements ReceiveEvent {
    /**
     * Used as the log tag for every Log call here and added to the initialize and destroy
     * messages.
     */
    String TAG = "MicroBotPlugin";

    /**
     * Refers to the singleton MicroBot.INSTANCE, so core state is shared with any other code using
     * that instance. This object keeps only its own id maps and the connecting hub.
     */
    MicroBot microBot;
    /**
     * Gadgets keyed by id. getGadgets, getGadget, pair and the paired or added gadget events add
     * to it, and a successful unpair or cancelPairing removes from it. Nearly every gadget action
     * looks its id up here and answers ERROR when the id is absent.
     */
    Map<String, MIBGadget> _pairedGadgets;
    /**
     * Gadgets reported by scan, keyed by id. pair reads only this map, so a gadget must have been
     * scanned through this plugin before it can be paired.
     */
    Map<String, MIBGadget> _scanGadgets;
    /**
     * Hubs reported by scanHub, keyed by id. connectHub and disconnectHub look hubs up here, not
     * in the paired-hub map.
     */
    Map<String, MIBHub> _scanningHubs;
    /**
     * Hubs keyed by id, filled by getHubs and by hub added events and trimmed by a successful
     * removeHub. configure, scanWifi, upgradeHub, setHubProfileImage, updateName and updateTags
     * look hubs up here.
     */
    Map<String, MIBHub> _pairedHubs;

    /**
     * MI Hub that try to connect
     */
    MIBHub _connectingHub;

    /**
     * Deliver subscribe event to javascript.
     */
    SubscribeHandler _subscribeCallback;

    /**
     * Constructor.
     */
    public MicroBotPlugin() {
        // The maps are created in the constructor, so every handler and event callback can use
        // them without null checks, even before the lifecycle initialize runs.
        _pairedGadgets = new HashMap<>();
        _scanGadgets = new HashMap<>();
        _scanningHubs = new HashMap<>();
        _pairedHubs = new HashMap<>();

        // Only the reference is taken here. Registration for events and starting the service both
        // wait for initialize, when an Activity is available.
        microBot = MicroBot.INSTANCE;
    }

    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The superclass call must come first because it stores the CordovaInterface in the
        // cordova field. That field is used just below and later by getLocationAuthorizedStatus.
        super.initialize(cordova, webView);
        // After this call, core events reach mibReceivedAuthEvent, mibReceivedGadgetEvent and
        // mibReceivedHubEvent. Until JavaScript calls subscribe, those methods only log the event
        // or drop it.
        microBot.setReceiveEvent(this);

        // Both location permissions are requested at startup. The request is asynchronous and its
        // outcome is not handled here. getLocationAuthorizedStatus later checks only the
        // fine-location grant.
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        ActivityCompat.requestPermissions(cordova.getActivity(), permissions, 1001);

        // The service renders the core, which every action below runs through.
        cordova.getActivity().startService(new Intent(cordova.getActivity(), MicroBotService.class));

        // Logged after the service start request, so this message shows that initialization
        // reached its end.
        Log.d(TAG, "Initialized " + TAG);
    }

    @Override
    public void onDestroy() {
        // Only logs. The receiver registration and the service started in initialize are left as
        // they are.
        super.onDestroy();
        Log.d(TAG, "Destroyed " + TAG);
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // Tells the core service that the app is in the foreground. onPause sends the matching
        // background notice, so the two calls follow the host Activity's lifecycle.
        MIBService.INSTANCE.notifyForeground();
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // Pairs with onResume. Each pause reports background state to MIBService.
        MIBService.INSTANCE.notifyBackground();
    }

    /**
     * Executes the request.
     *
     * @param action          The action to execute.
     * @param args            The exec() arguments.
     * @param callbackContext The callback context used when calling back into JavaScript.
     * @return Whether the action was valid.
     */
    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "MicroBot Plugin execute");

        // Actions are matched with exact, case-sensitive string comparison in a single if-else
        // chain. Every handler receives the same args and callbackContext. The only action whose
        // name differs from its handler is changeNetworkStatus, which runs setNetworkStatus. A
        // JSONException thrown while a handler reads its arguments propagates out of execute.
        if (action.equals("initialize")) {
            // This is the private overload that takes CordovaArgs, not the Cordova lifecycle
            // initialize, which Cordova calls itself with a CordovaInterface.
            this.initialize(args, callbackContext);
        } else if (action.equals("subscribe")) {
            this.subscribe(args, callbackContext);
        } else if (action.equals("handleDeepLink")) {
            this.handleDeepLink(args, callbackContext);
        } else if (action.equals("getGadgets")) {
            this.getGadgets(args, callbackContext);
        } else if (action.equals("getHubs")) {
            this.getHubs(args, callbackContext);
        } else if (action.equals("getCurrentHub")) {
            this.getCurrentHub(args, callbackContext);
        } else if (action.equals("getGadget")) {
            this.getGadget(args, callbackContext);
        } else if (action.equals("scan")) {
            this.scan(args, callbackContext);
        } else if (action.equals("pair")) {
            this.pair(args, callbackContext);
        } else if (action.equals("unpair")) {
            this.unpair(args, callbackContext);
        } else if (action.equals("reveal")) {
            this.reveal(args, callbackContext);
        } else if (action.equals("cancelPairing")) {
            this.cancelPairing(args, callbackContext);
        } else if (action.equals("getBattery")) {
            this.getBattery(args, callbackContext);
        } else if (action.equals("getValue")) {
            this.getValue(args, callbackContext);
        } else if (action.equals("setValue")) {
            this.setValue(args, callbackContext);
        } else if (action.equals("push")) {
            this.push(args, callbackContext);
        } else if (action.equals("release")) {
            this.release(args, callbackContext);
        } else if (action.equals("press")) {
            this.press(args, callbackContext);
        } else if (action.equals("setCalibration")) {
            this.setCalibration(args, callbackContext);
        } else if (action.equals("setMode")) {
            this.setMode(args, callbackContext);
        } else if (action.equals("setAlarm")) {
            this.setAlarm(args, callbackContext);
        } else if (action.equals("getInfo")) {
            this.getInfo(args, callbackContext);
        } else if (action.equals("measure")) {
            this.measure(args, callbackContext);
        } else if (action.equals("setTimer")) {
            this.setTimer(args, callbackContext);
        } else if (action.equals("setSensitivity")) {
            this.setSensitivity(args, callbackContext);
        } else if (action.equals("setNoiseState")) {
            this.setNoiseState(args, callbackContext);
        } else if (action.equals("setChemicalState")) {
            this.setChemicalState(args, callbackContext);
        } else if (action.equals("getHistory")) {
            this.getHistory(args, callbackContext);
        } else if (action.equals("soundAlarm")) {
            this.soundAlarm(args, callbackContext);
        } else if (action.equals("setControlState")) {
            this.setControlState(args, callbackContext);
        } else if (action.equals("upgrade")) {
            this.upgrade(args, callbackContext);
        } else if (action.equals("getUsbState")) {
            this.getUsbState(args, callbackContext);
        } else if (action.equals("getLocationAuthorizedStatus")) {
            this.getLocationAuthorizedStatus(args, callbackContext);
        } else if (action.equals("setDuration")) {
            this.setDuration(args, callbackContext);
        } else if (action.equals("isUsedMetricSystem")) {
            this.isUsedMetricSystem(args, callbackContext);
        } else if (action.equals("authorize")) {
            this.authorize(args, callbackContext);
        } else if (action.equals("getBaseCloudURL")) {
            this.getBaseCloudURL(args, callbackContext);
        } else if (action.equals("setBaseCloudURL")) {
            this.setBaseCloudURL(args, callbackContext);
        } else if (action.equals("changeNetworkStatus")) {
            this.setNetworkStatus(args, callbackContext);
        } else if (action.equals("removeHub")) {
            this.removeHub(args, callbackContext);
        } else if (action.equals("setRepeat")) {
            this.setRepeat(args, callbackContext);
        } else if (action.equals("getUser")) {
            this.getUser(args, callbackContext);
        } else if (action.equals("scanHub")) {
            this.scanHub(args, callbackContext);
        } else if (action.equals("connectHub")) {
            this.connectHub(args, callbackContext);
        } else if (action.equals("disconnectHub")) {
            this.disconnectHub(args, callbackContext);
        } else if (action.equals("configure")) {
            this.configure(args, callbackContext);
        } else if (action.equals("scanWifi")) {
            this.scanWifi(args, callbackContext);
        } else if (action.equals("disconnectWifi")) {
            this.disconnectWifi(args, callbackContext);
        } else if (action.equals("authorized")) {
            this.authorized(args, callbackContext);
        } else if (action.equals("updateName")) {
            this.updateName(args, callbackContext);
        } else if (action.equals("updateTags")) {
            this.updateTags(args, callbackContext);
        } else if (action.equals("updateCustom")) {
            this.updateCustom(args, callbackContext);
        } else if (action.equals("upgradeHub")) {
            this.upgradeHub(args, callbackContext);
        } else if (action.equals("authorizeHub")) {
            this.authorizeHub(args, callbackContext);
        } else if (action.equals("setHubProfileImage")) {
            this.setHubProfileImage(args, callbackContext);
        } else if (action.equals("setGadgetProfileImage")) {
            this.setGadgetProfileImage(args, callbackContext);
        } else {
            // Cordova answers an unrecognised action with an invalid-action error.
            return false;
        }

        // true only means the action was recognised. Most handlers send their result later from an
        // asynchronous done callback, after execute has already returned.
        return true;
    }

    /**
     * Initialize microbot for android
     */
    private void initialize(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to initialize");
        // Initializes the auth singleton directly rather than through microBot.getAuth(). OK is
        // sent right after the call, without checking any result from it.
        MIBAuth.INSTANCE.initialize();
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    /**
     * Listen MI auth event and gadget event. When received event, send to javascript callback.
     */
    private void subscribe(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to subscribe");
        // Each subscribe call replaces the stored handler, so only the most recent JavaScript
        // callback receives events. No result is sent at subscription time; the JavaScript
        // callback first fires when an event arrives.
        this._subscribeCallback = new SubscribeHandler() {
            @Override
            public void noty(Map<String, ?> args) {
                // The event map, with its topic, the toJSON of the user, gadget or hub, and the
                // data entry, becomes one JSONObject per event.
                JSONObject result = new JSONObject(args);
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                // keepCallback keeps the JavaScript callback registered, so every later event can
                // go to the same callbackContext.
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
        };
    }

    /**
     * Related MI's auth process with android's deep linking.
     */
    private void handleDeepLink(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to handle deep link");
        args.getString(0);
    }

    /**
     * Get paired gadgets
     */
    private void getGadgets(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to get gadgets");
        // The array is filled inside the done callback, and the lambda captures it because it is
        // final.
        final JSONArray gadgetsList = new JSONArray();
        // getAll is asynchronous and the result is sent from the done callback. The lambda returns
        // null because the callback type expects a return value.
        this.microBot.getGadgets().getAll().done((r) -> {
            // ERROR without a message is the default and is sent when the core returns no gadget
            // array.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
            if (r.getData() != null) {
                MIBGadget[] gadgets = r.getData();
                for (MIBGadget g : gadgets) {
                    // Each listed gadget is cached by id, replacing any older object with that id,
                    // so later actions use the latest instance. Ids missing from this listing stay
                    // in the map.
                    this._pairedGadgets.put(g.getId(), g);
                    JSONObject json = g.toJSON();
                    gadgetsList.put(json);
                }
                // An empty gadget array still gives OK with an empty JSON array. Only a null array
                // gives ERROR.
                pluginResult = new PluginResult(PluginResult.Status.OK, gadgetsList);
            }
            callbackContext.sendPluginResult(pluginResult);
            return null;
        });
    }

    /**
     * Get paired home hubs.
     */
    private void getHubs(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to get hubs");
        this.microBot.getHubs().getAll().done((r) -> {
            PluginResult pluginResult;
            // Unlike getGadgets, a missing hub list gives ERROR with an explanatory message.
            MIBHub[] hubs = r.getData();
            JSONArray hubsJson = new JSONArray();
            if (hubs != null) {
                for (MIBHub hub : hubs) {
                    // Caching here is what lets configure, scanWifi, upgradeHub and the other
                    // paired-hub actions find a hub by id.
                    this._pairedHubs.put(hub.getId(), hub);
                    hubsJson.put(hub.toJSON());
                }
                pluginResult = new PluginResult(PluginResult.Status.OK, hubsJson);
            } else {
                pluginResult = new PluginResult(PluginResult.Status.ERROR, "Failed to get hub list.");
            }
            callbackContext.sendPluginResult(pluginResult);
            return null;
        });
    }

    /**
     * Get current active hub
     */
    private void getCurrentHub(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to get current hub");
        // getCurrentHub returns at once, so this handler answers synchronously and never blocks on
        // a callback.
        MIBHub r = this.microBot.getHubs().getCurrentHub();
        if (r != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, r.toJSON());
            callbackContext.sendPluginResult(pluginResult);
        } else {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "There is no current hub.");
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * Get specific gadget that same with given gadgetId.
     */
    private void getGadget(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to get gadget");
        // The id is read before the asynchronous call and captured by the lambda for comparison.
        final String gadgetId = args.getString(0);

        this.microBot.getGadgets().getAll().done((result) -> {
            PluginResult pluginResult;
            JSONObject gadgetJSON = null;
            if (result.getData() != null) {
                MIBGadget[] gadgets = result.getData();
                for (MIBGadget g : gadgets) {
                    // Fetches the whole gadget list and stops at the first id match. Only that
                    // gadget is cached, and a miss returns ERROR with a message.
                    if (gadgetId.equals(g.getId())) {
                        gadgetJSON = g.toJSON();
                        this._pairedGadgets.put(g.getId(), g);
                        break;
                    }
                }

                if (gadgetJSON != null) {
                    pluginResult = new PluginResult(PluginResult.Status.OK, gadgetJSON);
                } else {
                    pluginResult = new PluginResult(PluginResult.Status.ERROR, "Cannot found gadget by given ID: " + gadgetId);
                }
            } else {
                pluginResult = new PluginResult(PluginResult.Status.ERROR);
            }
            callbackContext.sendPluginResult(pluginResult);
            return null;
        });
    }

    /**
     * Scan microbot to pair. Until received scan message, callback will be called.
     */
    private void scan(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to scan");
        // Each gadget the core reports is cached for pair and sent with keepCallback, so more
        // results can reach the same JavaScript callback. The error branch does not keep the
        // callback, so after an error the JavaScript side gets no further results on it.
        this.microBot.getGadgets().scan().done((result) -> {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
            MIBGadget gadget = result.getData();
            if (gadget != null) {
                this._scanGadgets.put(gadget.getId(), gadget);
                JSONObject scannedGadget = gadget.toJSON();
                pluginResult = new PluginResult(PluginResult.Status.OK, scannedGadget);
                pluginResult.setKeepCallback(true);
            } else {
                // This branch assumes that a result without data carries an error and passes its
                // message to JavaScript.
                pluginResult = new PluginResult(PluginResult.Status.ERROR, result.getError().getMessage());
            }
            callbackContext.sendPluginResult(pluginResult);
            return null;
        });
    }

    /**
     * Pair to microbot that same with given json's id.
     */
    private void pair(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to pair");
        // pair expects a JSON object rather than a plain id string and uses only its id field.
        // Because the cache is keyed by String, the id must be a JSON string: a numeric id would
        // not equal any key and would fall to the ERROR branch.
        JSONObject gadgetJSON = args.getJSONObject(0);
        MIBGadget gadget = _scanGadgets.get(gadgetJSON.get("id"));
        if (gadget != null) {
            gadget.pair("");
            // The gadget is cached as paired and OK is sent right after the pair call, without
            // looking at any result from it. Later progress arrives as gadget events through
            // mibReceivedGadgetEvent.
            this._pairedGadgets.put(gadget.getId(), gadget);
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            callbackContext.sendPluginResult(result);
        } else {
            Log.w(TAG, "Failed to pair to gadget, cannot find gadget by given id.");
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Failed to pair to gadget, seems to not scanned.");
            callbackContext.sendPluginResult(result);
        }
    }

    /**
     * Unpair to microbot that same with given id
     */
    private void unpair(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to unpair");
        final String gadgetId = args.getString(0);
        // unpair is available only for gadgets already in the paired map.
        MIBGadget gadget = _pairedGadgets.get(gadgetId);

        // When the id is not in the paired map, ERROR is sent, as by the other gadget actions.
        if(gadget != null) {
            gadget.unpair().done((result) -> {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
                if (result.getError() == null) {
                    // The gadget is removed from the cache only after the core reports success, so
                    // after a failed unpair it is still usable by the other actions.
                    this._pairedGadgets.remove(gadgetId);
                    pluginResult = new PluginResult(PluginResult.Status.OK);
                }
                callbackContext.sendPluginResult(pluginResult);
                return null;
            });
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    /**
     * Checks the paired map like the other gadget actions. A successful reveal sends OK without
     * data and leaves the caches unchanged.
     */
    private void reveal(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to reveal");
        final String gadgetId = args.getString(0);
        MIBGadget gadget = _pairedGadgets.get(gadgetId);
        if (gadget != null) {
            gadget.reveal().done((result) -> {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
                if (result.getError() == null) {
                    pluginResult = new PluginResult(PluginResult.Status.OK);
                }
                callbackContext.sendPluginResult(pluginResult);
                return null;
            });
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    /**
     * Stop pairing microbot
     */
    private void cancelPairing(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to cancel pairing");
        final String gadgetId = args.getString(0);
        // OK is prepared before the lookup and is sent whether or not the id was cached.
        PluginResult result = new PluginResult(PluginResult.Status.OK);

        // The gadget is removed from the paired map before the cancel call, so later gadget
        // actions for this id answer ERROR until the gadget is fetched or paired again.
        MIBGadget gadget = _pairedGadgets.remove(gadgetId);
        if (gadget != null) {
            gadget.cancelPairing();
        }
        callbackContext.sendPluginResult(result);
    }

    /**
     * Get microbot's battery level.
     */
    private void getBattery(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to get battery");
        String gadgetId = args.getString(0);
        MIBGadget gadget = _pairedGadgets.get(gadgetId);
        if (gadget != null) {
            // On success the core's data goes to JavaScript as the result payload. Any error gives
            // plain ERROR without its message.
            gadget.getBattery().done((result) -> {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
                if (result.getError() == null) {
                    pluginResult = new PluginResult(PluginResult.Status.OK, result.getData());
                }
                callbackContext.sendPluginResult(pluginResult);
                return null;
            });
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    /**
     * Get stored value for the given gadget id and product name.
     */
    private void getValue(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to get value");

        // gadgetId starts empty so that it has a value even when reading argument 0 throws.
        String gadgetId = "";
        String productName;
        try {
            gadgetId = args.getString(0);
            productName = args.getString(1);
        } catch (Exception e) {
            productName = "";
            Log.w(TAG, "Failed to get value.", e);
        }

        if (!gadgetId.isEmpty() && !productName.isEmpty()) {
            this.microBot.getStorage().getValue(gadgetId, productName).done((result) -> {
                PluginResult pluginResult;
                Error error = result.getError();
                if (error == null) {
                    JSONArray value = new JSONArray();
                    // The stored value is wrapped in a one-element JSONArray, so JavaScript
                    // receives [value] rather than the bare value.
                    value.put(result.getData());
                    pluginResult = new PluginResult(PluginResult.Status.OK, value);
                } else {
                    // Unlike most handlers here, a storage error passes its localized message to
                    // JavaScript.
                    pluginResult = new PluginResult(PluginResult.Status.ERROR, error.getLocalizedMessage());
                }
                callbackContext.sendPluginResult(pluginResult);
                return null;
            });
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Failed to get value by given gadget id: " + gadgetId + ", product name: " + productName));
        }
    }

    private void setValue(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to set value");

        // The arguments are ordered gadget id, value object, product name. getValue takes the
        // product name second, setValue third. Any exception while reading or converting them,
        // JSONException included, becomes the fixed ERROR message below instead of leaving
        // execute.
        try {
            String gadgetId = args.getString(0);
            JSONObject json = args.getJSONObject(1);
            // toMap turns the JSON object into plain maps and lists, recursively, before the
            // storage call receives it.
            Map<String, Object> value = toMap(json);
            String productName = args.getString(2);

            this.microBot.getStorage().setValue(gadgetId, value, productName).done((result) -> {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                Error error = result.getError();
                if (error != null) {
                    pluginResult = new PluginResult(PluginResult.Status.ERROR, error.getLocalizedMessage());
                }
                callbackContext.sendPluginResult(pluginResult);
                return null;
            });
        } catch (Exception e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Failed to set value."));
        }
    }

    private void push(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to push");
        String gadgetId = args.getString(0);
        MIBGadget gadget = _pairedGadgets.get(gadgetId);
        if (gadget != null) {
            // The done callback does not check result.getError(). getPluginResultForMapResult
            // gives OK only when the data is a map and gives ERROR with Unknown response value
            // otherwise, including when the data is null.
            gadget.callEndpoint(0, "push", "").done((result) -> {
                PluginResult pluginResult = this.getPluginResultForMapResult(result.getData());
                callbackContext.sendPluginResult(pluginResult);
                return null;
            });
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    private void release(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to release");
        String gadgetId = args.getString(0);
        MIBGadget gadget = _pairedGadgets.get(gadgetId);
        if (gadget != null) {
            gadget.callEndpoint(0, "release", "").done((result) -> {
                PluginResult pluginResult = this.getPluginResultForMapResult(result.getData());
                callbackContext.sendPluginResult(pluginResult);
                return null;
            });
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    private void press(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to press");
        String gadgetId = args.getString(0);
        // The key index is read with getInt, so a missing or non-numeric second argument throws
        // JSONException out of execute before any lookup happens.
        int keyIndex = args.getInt(1);
        MIBGadget gadget = _pairedGadgets.get(gadgetId);
        if (gadget != null) {
            gadget.callEndpoint(0, "press", keyIndex).done((result) -> {
                PluginResult pluginResult = this.getPluginResultForMapResult(result.getData());
                callbackContext.sendPluginResult(pluginResult);
                return null;
            });
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    private void setCalibration(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to set calibration");
        String gadgetId = args.getString(0);
        // The calibration value from argument 1 is sent to the set_calibration endpoint unchanged.
        // This handler does not check its range.
        int calibration = args.getInt(1);
        MIBGadget gadget = _pairedGadgets.get(gadgetId);
        if (gadget != null) {
            gadget.callEndpoint(
                    0,
                    "set_calibration",
                    calibration
            )
            .done((result) -> {
                PluginResult pluginResult = this.getPluginResultForMapResult(result.getData());
                callbackContext.sendPluginResult(pluginResult);
                return null;
            });
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    private void setMode(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to set mode");
        String gadgetId = args.getString(0);
        // The mode from argument 1 goes straight to the set_mode endpoint. The reply is converted
        // by getPluginResultForMapResult like the other map-returning endpoints.
        int mode = args.getInt(1);
        MIBGadget gadget = _pairedGadgets.get(gadgetId);
        if (gadget != null) {
            gadget.callEndpoint(0, "set_mode", mode)
                .done((result) -> {
                    PluginResult pluginResult = this.getPluginResultForMapResult(result.getData());
                    callbackContext.sendPluginResult(pluginResult);
                    return null;
                });
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    private void setAlarm(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to set alarm");
        // setAlarm reads eleven positional arguments, the gadget id at index 0 and ten integers at
        // indexes 1 to 10, and passes the integers in that order to the set_timer endpoint. The
        // setTimer action uses a different endpoint, timer_setting.
        String gadgetId = args.getString(0);
        int wakeupDuration = args.getInt(1);
        int vibeStrength = args.getInt(2);
        int vibeDuration = args.getInt(3);
        int buzzVolume = args.getInt(4);
        int buzzDuration = args.getInt(5);
        int redLedDuration = args.getInt(6);
        int greenLedDuration = args.getInt(7);
        int blueLedDuration = args.getInt(8);
        int ledFadeTime = args.getInt(9);
        int weekFlags = args.getInt(10);

        MIBGadget gadget = _pairedGadgets.get(gadgetId);
        if (gadget != null) {
            gadget.callEndpoint(
                    0,
                    "set_timer",
                    wakeupDuration,
                    vibeStrength,
                    vibeDuration,
                    buzzVolume,
                    buzzDuration,
                    redLedDuration,
                    greenLedDuration,
                    blueLedDuration,
                    ledFadeTime,
                    weekFlags
            )
            .done((result) -> {
                PluginResult pluginResult = this.getPluginResultForMapResult(result.getData());
                callbackContext.sendPluginResult(pluginResult);
                return null;
            });
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    private void getInfo(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to get information");
        String gadgetId = args.getString(0);
        MIBGadget gadget = _pairedGadgets.get(gadgetId);
        if (gadget != null) {
            // get_info takes no real parameter, so an empty string is passed in the parameter
            // position, as for push, release, measure and the other query endpoints.
            gadget.callEndpoint(0, "get_info", "").done((result) -> {
                PluginResult pluginResult = this.getPluginResultForMapResult(result.getData());
                callbackContext.sendPluginResult(pluginResult);
                return null;
            });
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    /**
     * [getAirMeasure] Measure nearby air.
     */
    private void measure(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to measure");
        String gadgetId = args.getString(0);
        MIBGadget gadget = _pairedGadgets.get(gadgetId);
        if (gadget != null) {
            // The measure action calls the get_measure endpoint and returns its map reply wrapped
            // as [object].
            gadget.callEndpoint(0, "get_measure", "").done((result) -> {
                PluginResult pluginResult = this.getPluginResultForMapResult(result.getData());
                callbackContext.sendPluginResult(pluginResult);
                return null;
            });
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    private void setTimer(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to set timer");
        String gadgetId = args.getString(0);
        // Two integer arguments, the measure minute then the setting minute, are sent in that
        // order to the timer_setting endpoint.
        int measureMinute = args.getInt(1);
        int settingMinute = args.getInt(2);

        MIBGadget gadget = _pairedGadgets.get(gadgetId);
        if (gadget != null) {
            gadget.callEndpoint(0, "timer_setting", measureMinute, settingMinute)
                .done((result) -> {
                    PluginResult pluginResult = this.getPluginResultForMapResult(result.getData());
                    callbackContext.sendPluginResult(pluginResult);
                    return null;
                });
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    private void setSensitivity(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to set sensitivity");
        String gadgetId = args.getString(0);
        int sensitivity = args.getInt(1);

        MIBGadget gadget = _pairedGadgets.get(gadgetId);
        if (gadget != null) {
            // Unlike the endpoints handled by getPluginResultForMapResult, this one checks
            // result.getError() first and then casts the data to a Map. It expects map data on
            // success and wraps it as a one-element array.
            gadget.callEndpoint(0, "movement_sensitivity", sensitivity)
                .done((result) -> {
                    PluginResult pluginResult;
                    JSONArray pluginResultValues = new JSONArray();
                    pluginResult = new PluginResult(PluginResult.Status.ERROR);
                    if (result.getError() == null) {
                        JSONObject r = new JSONObject((Map<?, ?>) result.getData());
                        pluginResultValues.put(r);
                        pluginResult = new PluginResult(PluginResult.Status.OK, pluginResultValues);
                    }

                    callbackContext.sendPluginResult(pluginResult);
                    return null;
                });
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    /**
     * Set noise buzz alarm state.
     */
    private void setNoiseState(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to set noise state");
        String gadgetId = args.getString(0);
        // The state integer from argument 1 is sent to the noise_setting endpoint unchanged.
        int state = args.getInt(1);
        MIBGadget gadget = _pairedGadgets.get(gadgetId);
        if (gadget != null) {
            gadget.callEndpoint(0, "noise_setting", state)
                .done((result) -> {
                    PluginResult pluginResult = this.getPluginResultForMapResult(result.getData());
                    callbackContext.sendPluginResult(pluginResult);
                    return null;
                });
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    /**
     * Set chemical alarm state.
     */
    private void setChemicalState(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to set chemical state");
        String gadgetId = args.getString(0);
        // The two state integers are passed to chemical_setting in argument order, argument 1 then
        // argument 2.
        int coState = args.getInt(1);
        int colState = args.getInt(2);

        MIBGadget gadget = _pairedGadgets.get(gadgetId);
        if (gadget != null) {
            gadget.callEndpoint(0, "chemical_setting", coState, colState)
                .done((result) -> {
                    PluginResult pluginResult = this.getPluginResultForMapResult(result.getData());
                    callbackContext.sendPluginResult(pluginResult);
                    return null;
                });
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    /**
     * Get history data.
     */
    private void getHistory(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to get history data");
        String gadgetId = args.getString(0);
        MIBGadget gadget = _pairedGadgets.get(gadgetId);
        if (gadget != null) {
            gadget.callEndpoint(0, "get_history", "")
                .done((result) -> {
                    PluginResult pluginResult;
                    JSONArray pluginResultValues = new JSONArray();
                    pluginResult = new PluginResult(PluginResult.Status.ERROR);
                    if (result.getError() == null) {
                        // The history data is put into the array as returned, without map
                        // conversion, so its JSON form depends on the type the core delivers.
                        pluginResultValues.put(result.getData());
                        pluginResult = new PluginResult(PluginResult.Status.OK, pluginResultValues);
                    }

                    callbackContext.sendPluginResult(pluginResult);
                    return null;
                });
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    private void soundAlarm(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to sound alarm");
        String gadgetId = args.getString(0);
        int frequency = args.getInt(1);
        int duration = args.getInt(2);

        MIBGadget gadget = _pairedGadgets.get(gadgetId);
        if (gadget != null) {
            // The frequency and duration from arguments 1 and 2 are passed to play_piezo in that
            // order.
            gadget.callEndpoint(0, "play_piezo", frequency, duration).done((result) -> {
                PluginResult pluginResult = this.getPluginResultForMapResult(result.getData());
                callbackContext.sendPluginResult(pluginResult);
                return null;
            });
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    private void setControlState(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to set control state");
        String gadgetId = args.getString(0);
        int state = args.getInt(1);

        MIBGadget gadget = _pairedGadgets.get(gadgetId);
        if (gadget != null) {
            // The state integer goes to the set_onoff endpoint, and the map reply is converted by
            // getPluginResultForMapResult.
            gadget.callEndpoint(0, "set_onoff", state).done((result) -> {
                PluginResult pluginResult = this.getPluginResultForMapResult(result.getData());
                callbackContext.sendPluginResult(pluginResult);
                return null;
            });
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    /**
     * Upgrading firmware for gadget.
     */
    private void upgrade(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to upgradeGadget");
        String gadgetId = args.getString(0);
        MIBGadget gadget = _pairedGadgets.get(gadgetId);
        if (gadget != null) {
            // Firmware upgrade runs through the gadget's own upgrade call, not callEndpoint. On
            // success its data is wrapped as a one-element array.
            gadget.upgrade().done((result) -> {
                PluginResult pluginResult;
                JSONArray pluginResultValues = new JSONArray();
                pluginResult = new PluginResult(PluginResult.Status.ERROR);
                if (result.getError() == null) {
                    pluginResultValues.put(result.getData());
                    pluginResult = new PluginResult(PluginResult.Status.OK, pluginResultValues);
                }

                callbackContext.sendPluginResult(pluginResult);
                return null;
            });
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    private void getUsbState(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to get usb state");
        String gadgetId;
        try {
            gadgetId = args.getString(0);
        } catch (Exception e) {
            gadgetId = "";
            Log.w(TAG, "Failed to get usb state, invalid args.", e);
        }

        MIBGadget gadget = _pairedGadgets.get(gadgetId);
        if (gadget != null) {
            gadget.callEndpoint(0, "get_usb_state", "")
                    .done((result) -> {
                        PluginResult pluginResult = this.getPluginResultForMapResult(result.getData());
                        callbackContext.sendPluginResult(pluginResult);
                        return null;
                    });
        } else {
            // As in the other gadget actions, an unknown id answers JavaScript with ERROR.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    private void getLocationAuthorizedStatus(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        // Only fine location is checked, although initialize requests coarse location too. The
        // answer is always an OK result carrying the integer below.
        boolean status = ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // 3 when fine location is granted, otherwise -1.
        int result = status ? 3 : -1;
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
    }

    private void setDuration(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to set duration");
        String gadgetId = args.getString(0);
        int duration = args.getInt(1);

        MIBGadget gadget = _pairedGadgets.get(gadgetId);
        if (gadget != null) {
            gadget.callEndpoint(0, "set_duration", duration).done((result) -> {
                PluginResult pluginResult;
                JSONArray pluginResultValues = new JSONArray();
                pluginResult = new PluginResult(PluginResult.Status.ERROR);
                if (result.getError() == null) {
                    pluginResultValues.put(result.getData());
                    pluginResult = new PluginResult(PluginResult.Status.OK, pluginResultValues);
                }

                callbackContext.sendPluginResult(pluginResult);
                return null;
            });
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    private void isUsedMetricSystem(CordovaArgs args, final CallbackContext callbackContext) {
        Log.d(TAG, "Try check metric system.");
        String country = Locale.getDefault().getCountry();
        // true unless the default locale's country code is exactly US, LR or MM. For example, a
        // locale with country US gives false, a locale with country DE gives true, and a locale
        // with no country gives an empty code and so true.
        Boolean r = !("US".equals(country) || "LR".equals(country) || "MM".equals(country));
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, r));
    }

    private void authorize(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to authorize");
        String deeplink = args.getString(0);
        // The deep link string and the preview flag are passed together to the auth authorize
        // call. A missing flag throws JSONException before the call starts.
        Boolean isPreview = args.getBoolean(1);

        this.microBot.getAuth().authorize(deeplink, isPreview).done((r) -> {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
            // Success sends OK without data. Any error gives plain ERROR without its message.
            if (r.getError() == null) {
                pluginResult = new PluginResult(PluginResult.Status.OK);
            }
            callbackContext.sendPluginResult(pluginResult);
            return null;
        });
    }

    private void setNetworkStatus(CordovaArgs args, final CallbackContext callbackContext) {
        Log.d(TAG, "Try set network status");

        // The int is boxed into an Integer so that null can mark unreadable input. The handler
        // then sends ERROR instead of letting a JSONException leave execute.
        Integer networkStatus;
        try {
            networkStatus = args.getInt(0);
        } catch (Exception e) {
            networkStatus = null;
            Log.w(TAG, "Failed to get network status", e);
        }

        PluginResult pr;
        if (networkStatus != null) {
            // changeNetworkStatus is called synchronously and OK follows at once, without waiting
            // for any outcome.
            this.microBot.getAuth().changeNetworkStatus(networkStatus);
            pr = new PluginResult(PluginResult.Status.OK);
        } else {
            pr = new PluginResult(PluginResult.Status.ERROR);
        }

        callbackContext.sendPluginResult(pr);
    }

    private void scanHub(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to scan hub");
        // Hub scanning follows the same pattern as gadget scan: each found hub is cached for
        // connectHub and sent with keepCallback, and an error ends the stream with its message.
        this.microBot.getHubs().scan().done((r) -> {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
            MIBHub hub = r.getData();
            if (hub != null) {
                this._scanningHubs.put(hub.getId(), hub);
                JSONObject hubJSON = hub.toJSON();
                pluginResult = new PluginResult(PluginResult.Status.OK, hubJSON);
                pluginResult.setKeepCallback(true);
            } else {
                pluginResult = new PluginResult(PluginResult.Status.ERROR, r.getError().getMessage());
            }
            callbackContext.sendPluginResult(pluginResult);
            return null;
        });
    }

    private void connectHub(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to connect hub");
        String hubId = args.getString(0);

        // Only hubs found by scanHub can be connected. A hub known only from getHubs is not in
        // this map.
        MIBHub hub = _scanningHubs.get(hubId);
        if (hub != null) {
            hub.connect().done((r) -> {
                PluginResult result = new PluginResult(PluginResult.Status.ERROR);
                if (r.getError() == null) {
                    // A successful connect makes this hub the connecting hub, replacing any
                    // previous one. disconnectWifi and authorizeHub then accept only its id.
                    this._connectingHub = hub;
                    result = new PluginResult(PluginResult.Status.OK);
                }
                callbackContext.sendPluginResult(result);
                return null;
            });
        } else {
            Log.w(TAG, "Failed to connect to hub, cannot find hub by given id.");
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Failed to connect to hub, seems to not scanned.");
            callbackContext.sendPluginResult(result);
        }
    }

    private void disconnectHub(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to disconnect hub");
        String hubId = args.getString(0);

        // Disconnect also looks in the scan map, so the hub must have been scanned in this plugin
        // instance.
        MIBHub hub = _scanningHubs.get(hubId);
        if (hub != null) {
            hub.disconnect().done((r) -> {
                PluginResult result = new PluginResult(PluginResult.Status.ERROR);
                if (r.getError() == null) {
                    // On a successful disconnect, this hub is no longer the connected one.
                    if (this._connectingHub != null && this._connectingHub.getId().equals(hub.getId())) {
                        this._connectingHub = null;
                    }
                    result = new PluginResult(PluginResult.Status.OK);
                }
                callbackContext.sendPluginResult(result);
                return null;
            });
        } else {
            Log.w(TAG, "Failed to disconnect to hub, cannot find hub by given id.");
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Failed to disconnect to hub, seems to not scanned.");
            callbackContext.sendPluginResult(result);
        }
    }

    private void getBaseCloudURL(CordovaArgs args, final CallbackContext callbackContext) {
        // Always answers ERROR with Not supported. No core call is made; setBaseCloudURL below
        // does the same.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Not supported"));
    }

    private void setBaseCloudURL(CordovaArgs args, final CallbackContext callbackContext) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Not supported"));
    }

    private void removeHub(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try remove hub");
        String hubId = args.getString(0);

        // Only hubs in the paired map can be removed. A hub known only from scanning answers
        // ERROR.
        MIBHub hub = _pairedHubs.get(hubId);
        if (hub != null) {
            hub.delete().done((r) -> {
                PluginResult pr = new PluginResult(PluginResult.Status.ERROR);
                if (r.getError() == null) {
                    // The id is removed from the cache only after the core confirms the delete, so
                    // after a failed delete the hub is still available to the other paired-hub
                    // actions.
                    this._pairedHubs.remove(hubId);
                    pr = new PluginResult(PluginResult.Status.OK);
                }
                callbackContext.sendPluginResult(pr);
                return null;
            });
        } else {
            Log.w(TAG, "Failed to remove hub by cannot found by given id(" + hubId + ")");
            PluginResult pr = new PluginResult(PluginResult.Status.ERROR);
            callbackContext.sendPluginResult(pr);
        }
    }

    private void setRepeat(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to set repeat");
        String gadgetId = args.getString(0);
        int minute = args.getInt(1);
        int frequency = args.getInt(2);

        MIBGadget gadget = _pairedGadgets.get(gadgetId);
        if (gadget != null) {
            // The minute and frequency from arguments 1 and 2 go to set_repeat. A successful reply
            // is wrapped raw as a one-element array, as in setDuration.
            gadget.callEndpoint(0, "set_repeat", minute, frequency)
                .done((result) -> {
                    PluginResult pluginResult;
                    JSONArray pluginResultValues = new JSONArray();
                    pluginResult = new PluginResult(PluginResult.Status.ERROR);
                    if (result.getError() == null) {
                        pluginResultValues.put(result.getData());
                        pluginResult = new PluginResult(PluginResult.Status.OK, pluginResultValues);
                    }

                    callbackContext.sendPluginResult(pluginResult);
                    return null;
                });
        } else {
            Log.w(TAG, "Failed to connect to hub, cannot find hub by given id.");
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Failed to pair to hub, seems to not scanned.");
            callbackContext.sendPluginResult(result);
        }
    }

    private void getUser(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try get current user");
        this.microBot.getUsers().getUser().done((r) -> {
            PluginResult pr = new PluginResult(PluginResult.Status.ERROR);
            if (r.getError() == null) {
                // On success the user's toJSON object is the result. This branch expects data to
                // be present whenever there is no error.
                pr = new PluginResult(PluginResult.Status.OK, r.getData().toJSON());
            }
            callbackContext.sendPluginResult(pr);
            return null;
        });
    }

    private void configure(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to configure ");
        // configure reads seven string arguments in fixed order: hub id, ssid, bssid, password,
        // timezone, security, and a time-server string. All are read before the hub lookup, so a
        // missing argument throws even when the hub is unknown.
        String hubId = args.getString(0);
        String ssid = args.getString(1);
        String bssid = args.getString(2);
        String password = args.getString(3);
        String timezone = args.getString(4);
        String security = args.getString(5);

        String timeServers = args.getString(6);
        // The time-server string is converted by Util.Converter and cast to a list of strings.
        // This conversion also runs before the hub is looked up.
        ArrayList<String> timeServersStringList = (ArrayList<String>)Util.Converter.INSTANCE.to(timeServers);

        // configure looks in the paired-hub map, not at the connecting hub, so the hub must come
        // from getHubs or an added event.
        MIBHub hub = _pairedHubs.get(hubId);
        if (hub != null) {
            hub.configure(ssid, bssid, password, timezone, security, timeServersStringList).done((r) -> {
                PluginResult pr = new PluginResult(PluginResult.Status.ERROR);
                if (r.getError() == null) {
                    JSONArray result = new JSONArray();
                    result.put(r.getData());
                    pr = new PluginResult(PluginResult.Status.OK, result);
                }
                callbackContext.sendPluginResult(pr);
                return null;
            });
        } else {
            Log.w(TAG, "Failed to disconnect to hub, cannot find hub by given id.");
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Failed to disconnect to hub, seems to not scanned.");
            callbackContext.sendPluginResult(result);
        }
    }

    private void scanWifi(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to scan wifi");
        String hubId = args.getString(0);

        JSONArray result = new JSONArray();
        MIBHub hub = _pairedHubs.get(hubId);
        if (hub != null) {
            hub.scanWifi().done((r) -> {
                PluginResult pr = new PluginResult(PluginResult.Status.ERROR);
                if (r.getError() == null) {
                    // Each network entry is a map that becomes one JSONObject, so JavaScript
                    // receives an array of objects in the order the core returned them.
                    List<Map<String, Object>> wifiList = r.getData();
                    for (Map<String, Object> wifi :
                            wifiList) {
                        result.put(new JSONObject(wifi));
                    }

                    pr = new PluginResult(PluginResult.Status.OK, result);
                }
                callbackContext.sendPluginResult(pr);
                return null;
            });
        } else {
            Log.w(TAG, "Failed to scan wifi to hub, there is no hub connected.");
            PluginResult pr = new PluginResult(PluginResult.Status.ERROR, "Failed to scan wifi to hub, there is no hub connected");
            callbackContext.sendPluginResult(pr);
        }
    }

    private void disconnectWifi(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to scan wifi");
        String hubId = args.getString(0);

        // disconnectWifi works only on the hub from the last successful connectHub, and the given
        // id must match that hub.
        if (this._connectingHub != null) {
            if (this._connectingHub.getId().equals(hubId)) {
                this._connectingHub.disconnectWifi().done((r) -> {
                    PluginResult pr = new PluginResult(PluginResult.Status.ERROR);
                    if (r.getError() == null) {
                        pr = new PluginResult(PluginResult.Status.OK);
                    }
                    callbackContext.sendPluginResult(pr);
                    return null;
                });
            } else {
                Log.w(TAG, "Failed to disconnect wifi to hub, cannot find hub by given id.");
                PluginResult pr = new PluginResult(PluginResult.Status.ERROR, "Failed to disconnect wifi to hub, seems to not scanned.");
                callbackContext.sendPluginResult(pr);
            }
        } else {
            Log.w(TAG, "Failed to disconnect wifi to hub, there is no hub connected.");
            PluginResult pr = new PluginResult(PluginResult.Status.ERROR, "Failed to disconnect wifi to hub, there is no hub connected");
            callbackContext.sendPluginResult(pr);
        }
    }

    private void authorized(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to authorized");
        Boolean authorized = this.microBot.getAuth().authorized();
        // authorized is read synchronously and unboxed, and the flag is sent as an OK boolean
        // result.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, authorized.booleanValue()));
    }

    private void updateName(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to update name");
        String id = args.getString(0);
        String updateName = args.getString(1);

        // The id is checked in both maps, and the gadget map is checked first. If a gadget and a
        // hub share an id, only the gadget is renamed.
        MIBGadget gadget = _pairedGadgets.get(id);
        MIBHub hub = _pairedHubs.get(id);
        if (gadget != null) {
            gadget.updateName(updateName).done((r) -> {
                PluginResult pr = new PluginResult(PluginResult.Status.ERROR);
                if (r.getError() == null) {
                    pr = new PluginResult(PluginResult.Status.OK);
                }
                callbackContext.sendPluginResult(pr);
                return null;
            });
        } else if (hub != null) {
            hub.updateName(updateName).done((r) -> {
                PluginResult pr = new PluginResult(PluginResult.Status.ERROR);
                if (r.getError() == null) {
                    pr = new PluginResult(PluginResult.Status.OK);
                }
                callbackContext.sendPluginResult(pr);
                return null;
            });
        } else {
            Log.w(TAG, "Failed to update microbot, cannot find microbot by given id.");
            PluginResult pr = new PluginResult(PluginResult.Status.ERROR, "Failed to update microbot, seems to not paired");
            callbackContext.sendPluginResult(pr);
        }
    }

    private void updateTags(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to update tags");
        String id = args.getString(0);
        String tagsString = args.getString(1);

        // The tags argument is a string holding a JSON array. For example, ["a","b"] gives a list
        // of two tags, a and b. Parsing happens before the id lookup, so invalid tags are reported
        // even when the id is unknown.
        ArrayList<String> tags = new ArrayList<>();
        // If the tags string is not a JSON array of strings, the error is logged and sent to
        // JavaScript, and no tags are saved.
        try {
            JSONArray tagsArray = new JSONArray(tagsString);
            for (int i = 0, count = tagsArray.length(); i < count; i++) {
                tags.add(tagsArray.getString(i));
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to convert json to jsonarray", e);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Failed to update tags, invalid tags"));
            return;
        }

        // As in updateName, a gadget with the id takes priority over a hub with the same id.
        MIBGadget gadget = _pairedGadgets.get(id);
        MIBHub hub = _pairedHubs.get(id);
        if (gadget != null) {
            gadget.updateTags(tags).done((r) -> {
                PluginResult pr = new PluginResult(PluginResult.Status.ERROR);
                if (r.getError() == null) {
                    pr = new PluginResult(PluginResult.Status.OK);
                }
                callbackContext.sendPluginResult(pr);
                return null;
            });
        } else if (hub != null) {
            hub.updateTags(tags).done((r) -> {
                PluginResult pr = new PluginResult(PluginResult.Status.ERROR);
                if (r.getError() == null) {
                    pr = new PluginResult(PluginResult.Status.OK);
                }
                callbackContext.sendPluginResult(pr);
                return null;
            });
        } else {
            Log.w(TAG, "Failed to update microbot, cannot find microbot by given id.");
            PluginResult pr = new PluginResult(PluginResult.Status.ERROR, "Failed to update microbot, seems to not paired");
            callbackContext.sendPluginResult(pr);
        }
    }

    private void updateCustom(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to update custom");
        String gadgetId = args.getString(0);
        String customString = args.getString(1);

        MIBGadget gadget = _pairedGadgets.get(gadgetId);
        // customMap stays null when the custom string cannot be converted. The check below then
        // sends the same not-paired error as an unknown gadget id.
        HashMap<String, Object> customMap = null;
        try {
            customMap = Util.Converter.INSTANCE.toAnyMap(customString);
        } catch (Exception e) {
            Log.w(TAG, "Failed to convert json to custom map", e);
        }

        if (gadget != null && customMap != null) {
            gadget.updateCustom(customMap).done((r) -> {
                PluginResult pr = new PluginResult(PluginResult.Status.ERROR);
                if (r.getError() == null) {
                    pr = new PluginResult(PluginResult.Status.OK);
                }
                callbackContext.sendPluginResult(pr);
                return null;
            });
        } else {
            Log.w(TAG, "Failed to update microbot, cannot find microbot by given id.");
            PluginResult pr = new PluginResult(PluginResult.Status.ERROR, "Failed to update microbot, seems to not paired");
            callbackContext.sendPluginResult(pr);
        }
    }

    private void upgradeHub(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

        // The hub must be in the paired map. The attempt is logged only when a hub is found, and
        // an unknown id logs a warning instead.
        String hubId = args.getString(0);
        MIBHub hub = _pairedHubs.get(hubId);
        if (hub != null) {
            Log.d(TAG, "Try upgrade hub id: " + hubId);
            hub.upgrade().done((r) -> {
                PluginResult pr = new PluginResult(PluginResult.Status.ERROR);
                if (r.getError() == null) {
                    pr = new PluginResult(PluginResult.Status.OK);
                }
                callbackContext.sendPluginResult(pr);
                return null;
            });
        } else {
            Log.w(TAG, "Failed to upgrade hub by cannot found by given id(" + hubId + ")");
            PluginResult pr = new PluginResult(PluginResult.Status.ERROR);
            callbackContext.sendPluginResult(pr);
        }
    }

    private void authorizeHub(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to initialize hub authorize ");
        String hubId = args.getString(0);
        JSONArray authorizeUrl = new JSONArray();
        // The hub must be the connecting hub, so connectHub must succeed first. A hub added event
        // for the same id clears it, and a new connect is then needed.
        if (this._connectingHub != null && this._connectingHub.getId().equals(hubId)) {
            this._connectingHub.authorize().done((r) -> {
                PluginResult result = new PluginResult(PluginResult.Status.ERROR);
                if (r.getError() == null) {
                    // The authorize result data is wrapped as a one-element array for JavaScript.
                    authorizeUrl.put(r.getData());
                    result = new PluginResult(PluginResult.Status.OK, authorizeUrl);
                }
                callbackContext.sendPluginResult(result);
                return null;
            });

        } else {
            Log.w(TAG, "Failed to disconnect to hub, cannot find hub by given id.");
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Failed to disconnect to hub, seems to not scanned.");
            callbackContext.sendPluginResult(result);
        }
    }

    private void setHubProfileImage(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to set hub profile image");
        String hubId = args.getString(0);
        String uriPath = args.getString(1);

        // The profile image path is passed to the paired hub unchanged. On success the returned
        // data is wrapped as a one-element array.
        MIBHub hub = _pairedHubs.get(hubId);
        JSONArray resumableUrl = new JSONArray();
        if (hub != null) {
            hub.setProfileImage(uriPath).done((r) -> {
                PluginResult result = new PluginResult(PluginResult.Status.ERROR);
                if (r.getError() == null) {
                    resumableUrl.put(r.getData());
                    result = new PluginResult(PluginResult.Status.OK, resumableUrl);
                }
                callbackContext.sendPluginResult(result);
                return null;
            });

        } else {
            Log.w(TAG, "Failed to disconnect to hub, cannot find hub by given id.");
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Failed to disconnect to hub, seems to not scanned.");
            callbackContext.sendPluginResult(result);
        }
    }

    private void setGadgetProfileImage(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Try request to set gadget profile image");
        String gadgetId = args.getString(0);
        String uriPath = args.getString(1);

        // Works like setHubProfileImage, but the gadget must be in the paired-gadget map.
        MIBGadget gadget = _pairedGadgets.get(gadgetId);
        JSONArray resumableUrl = new JSONArray();
        if (gadget != null) {
            gadget.setProfileImage(uriPath).done((r) -> {
                PluginResult result = new PluginResult(PluginResult.Status.ERROR);
                if (r.getError() == null) {
                    resumableUrl.put(r.getData());
                    result = new PluginResult(PluginResult.Status.OK, resumableUrl);
                }
                callbackContext.sendPluginResult(result);
                return null;
            });

        } else {
            Log.w(TAG, "Failed to disconnect to hub, cannot find hub by given id.");
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Failed to disconnect to hub, seems to not scanned.");
            callbackContext.sendPluginResult(result);
        }
    }

    @Override
    public void mibReceivedAuthEvent(MIBUser user, String event, Map<String, ?> data) {
        // Returns early only when all three arguments are null. Any other combination goes on to
        // the subscriber check.
        if (user == null && event == null && data == null) {
            Log.e(TAG, "Failed to handle auth event, given args cannot be empty.");
            return;
        }

        if (_subscribeCallback != null) {
            // The topic is the event name with a user. prefix, so an event named x is published as
            // user.x, with the user's JSON and the raw data map.
            String topic = "user." + event;
            Map<String, Object> subscribeEvent = new HashMap<>();
            subscribeEvent.put("topic", topic);
            subscribeEvent.put("user", user.toJSON());
            subscribeEvent.put("data", data);

            _subscribeCallback.noty(subscribeEvent);
        } else {
            Log.w(TAG, "Received auth event, but there is no subscriber.");
        }
    }

    /**
     * Gadget events are published only while a subscriber exists. With no subscriber they are
     * dropped silently, and paired or added gadgets are then not cached either, because both cache
     * updates are inside that check.
     */
    @Override
    public void mibReceivedGadgetEvent(MIBGadget gadget, String event, Map<String, ?> data) {
        if (gadget == null && event == null && data == null) {
            return;
        }

        if (_subscribeCallback != null) {
            if ("paired".equals(event)) {
                // A paired gadget is cached before the notification goes out, so a JavaScript
                // action sent in response to gadget.paired finds it.
                this._pairedGadgets.put(gadget.getId(), gadget);
            }

            String topic = "gadget." + event;
            Map<String, Object> subscribeEvent = new HashMap<>();
            subscribeEvent.put("topic", topic);
            subscribeEvent.put("gadget", gadget.toJSON());
            subscribeEvent.put("data", data);

            _subscribeCallback.noty(subscribeEvent);

            // The cache is updated again after the notification for both paired and added. For
            // added, this is the only place the gadget enters the map.
            if (event.equals("paired") || "added".equals(event)) {
                this._pairedGadgets.put(gadget.getId(), gadget);
            }
        }
    }

    @Override
    public void mibReceivedHubEvent(MIBHub hub, String event, Map<String, ?> data) {
        if (hub == null && event == null && data == null) {
            return;
        }

        if (_subscribeCallback != null) {
            // Hub events use the hub. prefix and carry the hub's JSON and the raw data, like the
            // gadget events.
            String topic = "hub." + event;
            Map<String, Object> subscribeEvent = new HashMap<>();
            subscribeEvent.put("topic", topic);
            subscribeEvent.put("hub", hub.toJSON());
            subscribeEvent.put("data", data);

            _subscribeCallback.noty(subscribeEvent);

            // An added hub enters the paired-hub map. If it was the connecting hub, that link is
            // cleared, so disconnectWifi and authorizeHub for it need a new connectHub.
            if (event.equals("added")) {
                this._pairedHubs.put(hub.getId(), hub);
                if (this._connectingHub != null && this._connectingHub.getId().equals(hub.getId())) {
                    this._connectingHub = null;
                }
            }
        }
    }

    /**
     * Private methods
     */
    private Map<String, Object> toMap(JSONObject object) throws JSONException {
        // Converts a JSONObject into a HashMap and recurses into nested objects and arrays through
        // toList. Other values, JSONObject.NULL included, are stored as they are. Key order is not
        // kept because the result is a HashMap.
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Mirrors toMap for arrays: it keeps element order and turns nested arrays and objects into
     * lists and maps, so setValue passes only plain Java collections to storage.
     */
    private List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * The cast is unchecked because of generic erasure, so it checks only that the data is a Map.
     * A non-map throws ClassCastException, which is caught and leads to ERROR. A null passes the
     * cast and also leads to ERROR. A map such as {a: 1} gives OK with [{a: 1}].
     */
    private PluginResult getPluginResultForMapResult(Object data) {
        Map<String, ?> result;
        try {
            result = (Map<String, ?>) data;
        } catch (Exception e) {
            result = null;
            Log.w(TAG, "Failed to cast object to map.", e);
        }

        PluginResult pr;
        if (result != null) {
            JSONArray rs = new JSONArray();
            // The map is wrapped in a one-element array, so every endpoint handled here answers
            // JavaScript in the same [object] shape.
            rs.put(new JSONObject(result));
            pr = new PluginResult(PluginResult.Status.OK, rs);
        } else {
            pr = new PluginResult(PluginResult.Status.ERROR, "Unknown response value");
        }

        return pr;
    }
}
