/*
 * Stores a virtual app's intent and its user in a stub intent's extras, and reads them back. Its
 * keys differ from those of the activity and broadcast records.
 */
package com.zenvolix.lib.client.proxy.record

import android.content.Intent

/** What a host stub of a pending intent carries: the virtual app's own intent and its user. */
class ProxyPendingRecord(@JvmField val mTarget: Intent?, @JvmField val mUserId: Int) {
    companion object {
        @JvmStatic
        fun saveStub(stub: Intent, target: Intent, userId: Int) {
            stub.putExtra("_f_|_p_user_id_", userId)
            stub.putExtra("_f_|_p_target_", target)
        }

        /**
         * Read by ProxyPendingActivity and ProxyPendingService. Absent extras give a null target,
         * which both of them skip, and user 0.
         */
        @JvmStatic
        fun create(intent: Intent) = ProxyPendingRecord(
            intent.getParcelableExtra("_f_|_p_target_"), intent.getIntExtra("_f_|_p_user_id_", 0)
        )
    }
}
