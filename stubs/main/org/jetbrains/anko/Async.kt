// Stand-in for anko's doAsync and uiThread (anko is not served by any registry): only the two
// members HTTPService calls. doAsync runs the block on a background thread, uiThread posts to the
// main looper.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

class AnkoAsyncContext<T>(val receiver: T)

private val executor = Executors.newCachedThreadPool()

fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit) {
    val context = AnkoAsyncContext(this)
    executor.execute { context.task() }
}

fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit) {
    // Anko runs f at once when already on the main thread. This always posts.
    Handler(Looper.getMainLooper()).post { f(receiver) }
}
