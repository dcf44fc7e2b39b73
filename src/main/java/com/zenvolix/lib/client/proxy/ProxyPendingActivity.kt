/*
 * The host-side activity a pending intent fires. It reads the wrapped intent and user that
 * ProxyPendingRecord stored in its extras and hands them to the virtual activity manager to start.
 * It finishes in onCreate, so it is never shown. Fifty empty subclasses give distinct component
 * names and share all behaviour with the base class.
 */
package com.zenvolix.lib.client.proxy

import android.app.Activity
import android.os.Bundle
import com.zenvolix.lib.client.proxy.record.ProxyPendingRecord
import unnamed.ActivityManagerServiceHolder

/**
 * The host activity a virtual app's pending intent names (one per process slot): when the system
 * fires it, the app's own intent starts in the space.
 */
open class ProxyPendingActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Saved state is dropped, because the activity finishes at once and restores nothing.
        super.onCreate(null)
        // finish comes before the start, so this trampoline leaves even when the record has no
        // target.
        finish()
        val record = ProxyPendingRecord.create(intent)
        // When there is no wrapped intent, nothing is started.
        val target = record.mTarget ?: return
        // Only the target and the recorded user are passed; the other arguments are left null or
        // at fixed defaults.
        ActivityManagerServiceHolder.get().startActivity(record.mUserId, target, null, null, null, -1, 0, null)
    }

    /**
     * The subclasses add no code; each exists only so it can be named as a separate component.
     */
    class P0 : ProxyPendingActivity()
    class P1 : ProxyPendingActivity()
    class P2 : ProxyPendingActivity()
    class P3 : ProxyPendingActivity()
    class P4 : ProxyPendingActivity()
    class P5 : ProxyPendingActivity()
    class P6 : ProxyPendingActivity()
    class P7 : ProxyPendingActivity()
    class P8 : ProxyPendingActivity()
    class P9 : ProxyPendingActivity()
    class P10 : ProxyPendingActivity()
    class P11 : ProxyPendingActivity()
    class P12 : ProxyPendingActivity()
    class P13 : ProxyPendingActivity()
    class P14 : ProxyPendingActivity()
    class P15 : ProxyPendingActivity()
    class P16 : ProxyPendingActivity()
    class P17 : ProxyPendingActivity()
    class P18 : ProxyPendingActivity()
    class P19 : ProxyPendingActivity()
    class P20 : ProxyPendingActivity()
    class P21 : ProxyPendingActivity()
    class P22 : ProxyPendingActivity()
    class P23 : ProxyPendingActivity()
    class P24 : ProxyPendingActivity()
    class P25 : ProxyPendingActivity()
    class P26 : ProxyPendingActivity()
    class P27 : ProxyPendingActivity()
    class P28 : ProxyPendingActivity()
    class P29 : ProxyPendingActivity()
    class P30 : ProxyPendingActivity()
    class P31 : ProxyPendingActivity()
    class P32 : ProxyPendingActivity()
    class P33 : ProxyPendingActivity()
    class P34 : ProxyPendingActivity()
    class P35 : ProxyPendingActivity()
    class P36 : ProxyPendingActivity()
    class P37 : ProxyPendingActivity()
    class P38 : ProxyPendingActivity()
    class P39 : ProxyPendingActivity()
    class P40 : ProxyPendingActivity()
    class P41 : ProxyPendingActivity()
    class P42 : ProxyPendingActivity()
    class P43 : ProxyPendingActivity()
    class P44 : ProxyPendingActivity()
    class P45 : ProxyPendingActivity()
    class P46 : ProxyPendingActivity()
    class P47 : ProxyPendingActivity()
    class P48 : ProxyPendingActivity()
    class P49 : ProxyPendingActivity()
}
