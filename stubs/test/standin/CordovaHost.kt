// Stand-in for the Cordova app and its page: boots Robolectric (SDK 35) with Cordova 8.1.0's own
// classes (an Activity with CordovaInterfaceImpl, a CordovaWebView whose plugin entries
// ConfigXmlParser reads from plugin.xml), starts each service the code starts as Android would,
// and sends actions through CordovaBridge as cordova.js's exec does, reading replies back as
// cordova.js reads them. `main` runs it on commands typed on standard input.
package standin

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.util.Xml
import java.io.File
import java.io.FileReader
import org.apache.cordova.ConfigXmlParser
import org.apache.cordova.CordovaBridge
import org.apache.cordova.CordovaInterfaceImpl
import org.apache.cordova.CordovaWebViewImpl
import org.apache.cordova.PluginResult
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class CordovaHost(devicesFile: File) {
    /** A message as the page receives it: cordova.callbackFromNative(callbackId, success, status, payload, keepCallback). */
    data class Reply(val callbackId: String, val success: Boolean, val status: Int, val keepCallback: Boolean, val payload: Any?) {
        override fun toString() = "$callbackId ${PluginResult.Status.values()[status]} keep=$keepCallback ${payload ?: "null"}"
    }

    val activity: Activity
    private val bridge: CordovaBridge
    private val secret: Int
    private var callbackCount = 0
    private var startedServices = 0
    private val batches = ArrayList<String>()

    init {
        Phone.setUp(devicesFile)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val parser = ConfigXmlParser()
        parser.parse(Xml.newPullParser().apply { setInput(FileReader("plugin.xml")) })
        val webView = CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.preferences))
        webView.init(CordovaInterfaceImpl(activity), parser.pluginEntries, parser.preferences)
        val field = webView.engine.javaClass.getDeclaredField("bridge")
        field.isAccessible = true
        bridge = field.get(webView.engine) as CordovaBridge
        startServices()
        // cordova.js: bridgeSecret = +prompt('', 'gap_init:' + nativeToJsBridgeMode), here POLLING (0).
        secret = bridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:0").toInt()
    }

    /** Does what Android does for each service the code asked to start: creates and starts it. */
    private fun startServices() {
        while (true) {
            val intent: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            Robolectric.buildService(type, intent).create().startCommand(0, ++startedServices)
        }
    }

    /** cordova.exec(success, fail, "MicroBot", action, args): returns the callback id. */
    fun exec(action: String, argsJson: String): String {
        val callbackId = "MicroBot" + ++callbackCount
        bridge.jsExec(secret, "MicroBot", action, callbackId, argsJson)?.let { batches.add(it) }
        return callbackId
    }

    /** Lets the main looper and the background work settle, then reads every message waiting for the page. */
    fun replies(rounds: Int = 5): List<Reply> {
        Phone.settle(rounds)
        startServices()
        while (true) batches.add(bridge.jsRetrieveJsMessages(secret, false) ?: break)
        val replies = ArrayList<Reply>()
        batches.forEach { batch ->
            var rest = batch
            // cordova.js also runs J messages as script. Here they would be misread as replies.
            while (rest.isNotEmpty() && rest != "*") {
                val space = rest.indexOf(' ')
                val length = rest.substring(0, space).toInt()
                replies.add(decode(rest.substring(space + 1, space + 1 + length)))
                rest = rest.substring(space + 1 + length)
            }
        }
        batches.clear()
        return replies
    }

    private fun decode(message: String): Reply {
        val space = message.indexOf(' ', 2)
        val nextSpace = message.indexOf(' ', space + 1)
        return Reply(message.substring(space + 1, nextSpace), message[0] == 'S', message.substring(2, space).toInt(),
            message[1] == '1', payload(message.substring(nextSpace + 1)))
    }

    /**
     * cordova.js also decodes A (ArrayBuffer), S (binary string) and M (multipart) payloads, which
     * here fall through to JSON. An empty payload gives "" here, where cordova.js's JSON.parse
     * would throw.
     */
    private fun payload(message: String): Any? = when {
        message.isEmpty() -> ""
        message == "t" -> true
        message == "f" -> false
        message == "N" -> null
        message[0] == 'n' -> JSONTokener(message.substring(1)).nextValue()
        message[0] == 's' -> message.substring(1)
        else -> JSONTokener(message).nextValue()
    }
}

/** Runs the host on the commands typed on standard input: `<action> <JSON array of arguments>`, one a line. */
@RunWith(RobolectricTestRunner::class)
class CordovaHostRun {
    @Test
    fun run() {
        val host = CordovaHost(File(System.getProperty("devices", "stubs/devices.json")))
        host.replies().forEach { println(it) }
        generateSequence(::readLine).filter { it.isNotBlank() }.forEach { line ->
            val action = line.trim().substringBefore(' ')
            val args = line.trim().substringAfter(' ', "[]")
            println("> $action $args")
            host.exec(action, args)
            host.replies().forEach { println(it) }
        }
    }
}

fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore.runClasses(CordovaHostRun::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
