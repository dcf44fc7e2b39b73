/*
 * Holds one process-wide scheduled thread pool, sized at twice the available processors.
 */
package unnamed

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ScheduledExecutorHolder {

    var executor: ExecutorService
        private set

    init {
        executor = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2)
    }
}
