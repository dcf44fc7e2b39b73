/*
 * Intercepts calls to the system location service so that, when virtual location is turned on for
 * a user and package, apps see a stored location and a GPS-only provider set. Each nested class is
 * bound by @ProxyMethod to one ILocationManager method and gets the caller's UserSpace, the
 * reflected Method, its arguments and an InvocationResultHook. A hook either returns its own value
 * without using callBack, or hands the call on through callBack.getResultAndReplace, in some cases
 * after swapping a listener argument or before editing the result. Most hooks ask
 * LocationHelper.isVirtualLocationEnabled with the caller's userId and packageName, so that check
 * must be settled before they run.
 */
package com.zenvolix.lib.system.proxy

import android.annotation.SuppressLint
import android.location.ILocationListener
import android.location.LocationManager
import android.os.IInterface
import com.zenvolix.lib.common.location.FLocation
import com.zenvolix.lib.system.binder.FInvocationHandler
import com.zenvolix.lib.system.proxy.hook.ProxyMethod
import com.zenvolix.mirror.android.location.provider.ProviderPropertiesContext
import java.lang.reflect.Method
import top.niunaijun.blackreflection.BlackReflection
import unnamed.ArrayTypeSearch
import unnamed.BaseBinderProxy
import unnamed.InvocationResultHook
import unnamed.ListenerCallbackWrapper
import unnamed.LocationHelper
import unnamed.MethodProxy
import unnamed.ProxyTarget
import unnamed.ServiceProxy

@ProxyTarget("android.location.ILocationManager")
class FILocationManager : ServiceProxy() {

    /**
     * Answers true at once and never hands the call on, so no GNSS status callback is registered
     * through this service.
     */
    @ProxyMethod("registerGnssStatusCallback")
    class RegisterGnssStatusCallback : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook,
        ): Any = true
    }

    /**
     * Answers 0 without handing the call on, so NMEA callbacks are never registered through this
     * service.
     */
    @ProxyMethod("registerGnssNmeaCallback")
    class RegisterGnssNmeaCallback : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook,
        ): Any = 0
    }

    @ProxyMethod("getLastLocation")
    class GetLastLocation : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook,
        ): Any? {
            // With virtual location on, the stored location is converted to a system Location; if
            // none is stored, the let is skipped and null is returned rather than the real last
            // location.
            if (LocationHelper.get().isVirtualLocationEnabled(userSpace.userId, userSpace.packageName)) {
                return LocationHelper.get().getLocation(userSpace.userId, userSpace.packageName)
                    ?.let( FLocation::convert2SystemLocation )
            }
            return callBack.getResultAndReplace(userSpace, method, args)
        }
    }

    @ProxyMethod("getLastKnownLocation")
    class GetLastKnownLocation : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook,
        ): Any? {
            // Same rule as getLastLocation: a virtual-enabled caller never gets the device's real
            // last known location, only the stored one or null.
            if (LocationHelper.get().isVirtualLocationEnabled(userSpace.userId, userSpace.packageName)) {
                return LocationHelper.get().getLocation(userSpace.userId, userSpace.packageName)
                    ?.let( FLocation::convert2SystemLocation )
            }
            return callBack.getResultAndReplace(userSpace, method, args)
        }
    }

    @ProxyMethod("requestLocationUpdates")
    class RequestLocationUpdates : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook,
        ): Any? {
            // Throws if the call came with no arguments, since index 1 is read below.
            args!!
            // The listener sits at index 1; it is wrapped only when virtual location is on, so
            // other callers register their listener unchanged.
            if (LocationHelper.get().isVirtualLocationEnabled(userSpace.userId, userSpace.packageName) &&
                args[1] is IInterface
            ) {
                (args[1] as IInterface?)?.let { iInterface ->
                    args[1] = ILocationListener.Stub.asInterface(
                        BaseBinderProxy(
                            iInterface.asBinder(),
                            callback = ListenerCallbackWrapper(userSpace)
                        )
                    )
                }
                    ?: return callBack.getResultAndReplace(userSpace, method, args)
            }

            return callBack.getResultAndReplace(userSpace, method, args)
        }
    }

    @ProxyMethod("removeUpdates")
    class RemoveUpdates : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook,
        ): Any? {
            args!!
            // Unlike requestLocationUpdates, this wraps the listener at index 0 whether or not
            // virtual location is on.
            if (args[0] is IInterface) {
                (args[0] as IInterface?)?.let { iInterface ->
                    args[0] = ILocationListener.Stub.asInterface(
                        BaseBinderProxy(
                            iInterface.asBinder(),
                            callback = ListenerCallbackWrapper(userSpace)
                        )
                    )
                }
                    ?: return callBack.getResultAndReplace(userSpace, method, args)
            }

            return callBack.getResultAndReplace(userSpace, method, args)
        }
    }

    @ProxyMethod("registerLocationListener")
    @SuppressLint("PrivateApi")
    class RegisterLocationListener : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook,
        ): Any? {
            args!!
            val iListenerClass = ILocationListener::class.java
            // The listener's position is found by its type rather than a fixed index; -1 means no
            // ILocationListener argument, and the call is handed on unchanged.
            val index = ArrayTypeSearch.indexOfType(args, iListenerClass)
            if (index == -1) return callBack.getResultAndReplace(userSpace, method, args)

            // Wraps the found listener the same way requestLocationUpdates does, replacing it in
            // place at the found index.
            if (args[index] is IInterface) {
                (args[index] as IInterface?)?.let { iInterface ->
                    args[index] = ILocationListener.Stub.asInterface(
                        BaseBinderProxy(
                            iInterface.asBinder(),
                            callback = ListenerCallbackWrapper(userSpace)
                        )
                    )
                }
                    ?: return callBack.getResultAndReplace(userSpace, method, args)
            }

            return callBack.getResultAndReplace(userSpace, method, args)
        }
    }

    @ProxyMethod("getProviderProperties")
    class GetProviderProperties : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook,
        ): Any? {
            // The result is fetched first because the flags below are set on that returned
            // properties object.
            val res = callBack.getResultAndReplace(userSpace, method, args)
            if (LocationHelper.get().isVirtualLocationEnabled(userSpace.userId, userSpace.packageName)) {
                // Ensure GPS providers don't require access to the network.
                BlackReflection.create(ProviderPropertiesContext::class.java, res, false)
                    ._set_mHasNetworkRequirement(false)

                // Check current cell Location is null
                if (LocationHelper.get().getCellLocation(userSpace.userId, userSpace.packageName) == null) {
                    // Cleared only when no cell location is stored; if one exists, the cell
                    // requirement reported by the service is kept.
                    BlackReflection.create(ProviderPropertiesContext::class.java, res, false)
                        ._set_mHasCellRequirement(false)
                }

            }
            return res
        }
    }


    /**
     * Answers 0 without handing the call on.
     */
    @ProxyMethod("removeGpsStatusListener")
    class RemoveGpsStatusListener : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook,
        ): Any = 0
    }

    @ProxyMethod("getBestProvider")
    class GetBestProvider : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook,
        ): Any? {
            if (
                LocationHelper.get().isVirtualLocationEnabled(
                    userSpace.userId,
                    userSpace.packageName
                )
            ) {
                // With virtual location on, the GPS provider is named best regardless of the given
                // criteria, without asking the service.
                return LocationManager.GPS_PROVIDER
            }
            return callBack.getResultAndReplace(userSpace, method, args)
        }
    }

    @ProxyMethod("getAllProviders")
    class GetAllProviders : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook,
        ): Any = if (
            LocationHelper.get().isVirtualLocationEnabled(
                userSpace.userId,
                userSpace.packageName
            )
        ) {
            // Only "gps" is listed, so apps do not pick the network provider.
            listOf(LocationManager.GPS_PROVIDER)
        } else {
            // Without virtual location, the list still holds just these two providers, not
            // whatever the device reports.
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        }

    }

    @ProxyMethod("isProviderEnabledForUser")
    class IsProviderEnabledForUser : MethodProxy() {
        /**
         * True only when the first argument equals "gps", whatever the user or the virtual
         * setting; for example "network" gives false. Throws if args is null or its first element
         * is not a String.
         */
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook,
        ): Any = args!![0] as String == LocationManager.GPS_PROVIDER
    }


    @ProxyMethod("setExtraLocationControllerPackageEnabled")
    class SetExtraLocationControllerPackageEnabled : MethodProxy() {
        /**
         * Answers 0 without handing the call on.
         */
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook,
        ): Any = 0
    }

    @ProxyMethod("addGnssMeasurementsListener")
    class AddGnssMeasurementsListener : MethodProxy() {
        /**
         * Hands the call straight on with its arguments untouched.
         */
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook,
        ): Any? = callBack.getResultAndReplace(userSpace, method, args)
    }
}
