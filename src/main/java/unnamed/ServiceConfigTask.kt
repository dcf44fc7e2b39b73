package unnamed

import android.app.Service
import android.content.Context
import android.content.res.Configuration
import android.os.ConditionVariable

/**
 * Runs onConfigurationChanged, then opens the condition so a thread blocked on it can continue,
 * also when the callback throws.
 */
class ServiceConfigTask(
    val service: Service,
    val configuration: Configuration,
    val condition: ConditionVariable
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        try {
            service.onConfigurationChanged(configuration)
        } finally {
            condition.open()
        }
    }
}
