/*
 * saveStub packs a target's launch data into a stub intent's extras, and create reads them back,
 * so both must use the same keys. The binder travels inside a Bundle, because Intent has no
 * putExtra for an IBinder.
 */
package com.zenvolix.lib.client.proxy.record

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.IBinder

/**
 * What a host stub activity's intent carries: the real target intent, its ActivityInfo, the
 * server's ActivityRecord (a binder; in the app's process its proxy) and the user.
 */
class ProxyActivityRecord(
    @JvmField val mUserId: Int,
    @JvmField val mActivityInfo: ActivityInfo?,
    @JvmField val mTarget: Intent?,
    @JvmField val mActivityRecord: IBinder?
) {
    companion object {
        @JvmStatic
        fun saveStub(stub: Intent, target: Intent, info: ActivityInfo?, record: IBinder?, userId: Int) {
            stub.putExtra("_f_|_user_id_", userId)
            stub.putExtra("_f_|_activity_info_", info)
            stub.putExtra("_f_|_target_", target)
            stub.putExtra("_f_|_record_", Bundle().apply { putBinder("record", record) })
        }

        /**
         * A missing user reads as 0, and missing objects read as null.
         */
        @JvmStatic
        fun create(intent: Intent) = ProxyActivityRecord(
            intent.getIntExtra("_f_|_user_id_", 0),
            intent.getParcelableExtra("_f_|_activity_info_"),
            intent.getParcelableExtra("_f_|_target_"),
            intent.getBundleExtra("_f_|_record_")?.getBinder("record")
        )
    }
}
