/*
 * A single-method interface, so a Kotlin lambda can stand for it.
 */
package unnamed

/** Something that is brought up to date one pass at a time (ServiceTimerTask runs a pass each time its timer fires). */
fun interface SyncService {
    fun runSync()
}
