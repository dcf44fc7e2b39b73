/*
 * Stores a virtual app's broadcast and its user in a stub intent's extras, and reads them back.
 * Its keys differ from those of the activity and pending records, so no record overwrites
 * another's extras.
 */
package com.zenvolix.lib.client.proxy.record

import android.content.Intent

/** What the host's stub broadcast carries: the virtual app's own broadcast and its user. */
class ProxyBroadcastRecord(@JvmField val mIntent: Intent?, @JvmField val mUserId: Int) {
    companion object {
        @JvmStatic
        fun saveStub(stub: Intent, target: Intent, userId: Int) {
            stub.putExtra("_f_|_b_user_id_", userId)
            stub.putExtra("_f_|_b_target_", target)
        }

        /**
         * When the extras are absent, this gives a null intent and user 0.
         */
        @JvmStatic
        fun create(intent: Intent) = ProxyBroadcastRecord(
            intent.getParcelableExtra("_f_|_b_target_"), intent.getIntExtra("_f_|_b_user_id_", 0)
        )
    }
}
