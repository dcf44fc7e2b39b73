/*
 * Runs the block at once when called on the main thread and otherwise posts it. From any other
 * thread the block runs later, after this call has returned.
 */
package unnamed

import android.content.Context

/** Runs block with context on the main thread: at once when already there, else posted. */
fun runOnContext(context: Context, block: (Context) -> Unit) {
    if (Thread.currentThread() == MainThreadHelper.mainThread) {
        block(context)
    } else {
        MainThreadHelper.mainHandler.post(ContextCallbackRunnable(context, block))
    }
}
