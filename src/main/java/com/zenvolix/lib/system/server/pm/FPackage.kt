/*
 * Holds a parsed package in a form that can be stored and sent. The PackageParser constructor
 * copies fields and wraps each component with copies of its intent filters. writeToParcel flattens
 * the package, and the Parcel constructor rebuilds it in the same order. Components point back to
 * their FPackage and each IntentInfo to its component, so a matched filter leads back to both.
 */
package com.zenvolix.lib.system.server.pm

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ComponentInfo
import android.content.pm.PackageParser
import android.content.pm.ProviderInfo
import android.content.pm.ServiceInfo
import android.content.pm.Signature
import android.os.Parcel
import android.os.Parcelable

/**
 * A parsed virtual package: what Android's PackageParser read from the APK, kept with the
 * package's own components and their intent filters. [settings] is set by whoever loads the
 * package's record and does not cross a parcel.
 */
class FPackage() : Parcelable {

    lateinit var packageName: String

    /** The APK the package runs from (its copy in the virtual space once installed). */
    lateinit var codePath: String

    /**
     * Same value as codePath under another name; nothing separate is stored.
     */
    val apkPath: String get() = codePath

    lateinit var applicationInfo: ApplicationInfo

    var versionCode = 0L

    var versionName: String? = null

    var sharedUserId: String? = null

    var requestedPermissions = ArrayList<String>()

    var signatures: Array<Signature>? = null

    val activities = ArrayList<Activity>()

    val receivers = ArrayList<Activity>()

    val services = ArrayList<Service>()

    val providers = ArrayList<Provider>()

    /**
     * Reading this before the owner assigns it throws UninitializedPropertyAccessException, which
     * is always the state of a package just read from a parcel.
     */
    lateinit var settings: FPackageSettings

    constructor(p: PackageParser.Package) : this() {
        packageName = p.packageName
        codePath = p.baseCodePath ?: p.codePath
        // The parser's ApplicationInfo object itself is kept, so the processName default below
        // writes into it as well.
        applicationInfo = p.applicationInfo
        // the app's default process, for components that name none
        if (applicationInfo.processName == null) applicationInfo.processName = packageName
        versionCode = p.longVersionCode
        versionName = p.mVersionName
        sharedUserId = p.mSharedUserId
        requestedPermissions.addAll(p.requestedPermissions)
        // Null when the parser set no signing details; writeTypedArray then writes a null array,
        // which createTypedArray reads back as null.
        signatures = p.mSigningDetails?.signatures
        // Each component keeps the parser's info object, while its filters are copied into
        // IntentInfo objects tied to the new component.
        p.activities.mapTo(activities) { a -> Activity(this, a.info).also { it.addIntents(a.intents) } }
        // Receivers are kept as Activity entries because the parser describes them with
        // ActivityInfo, just as it does activities.
        p.receivers.mapTo(receivers) { a -> Activity(this, a.info).also { it.addIntents(a.intents) } }
        // the parser keeps a service's meta-data beside its info (an authenticator names its XML there)
        p.services.mapTo(services) { s -> Service(this, s.info.also { it.metaData = s.metaData }).also { it.addIntents(s.intents) } }
        p.providers.mapTo(providers) { r -> Provider(this, r.info).also { it.addIntents(r.intents) } }
    }

    constructor(parcel: Parcel) : this() {
        packageName = parcel.readString()!!
        codePath = parcel.readString()!!
        applicationInfo = ApplicationInfo.CREATOR.createFromParcel(parcel)
        versionCode = parcel.readLong()
        versionName = parcel.readString()
        sharedUserId = parcel.readString()
        parcel.readStringList(requestedPermissions)
        signatures = parcel.createTypedArray(Signature.CREATOR)
        // Component lists must be read in the order writeToParcel wrote them: activities,
        // receivers, services, providers.
        readComponents(parcel, activities) { Activity(this, ActivityInfo.CREATOR.createFromParcel(it)) }
        readComponents(parcel, receivers) { Activity(this, ActivityInfo.CREATOR.createFromParcel(it)) }
        readComponents(parcel, services) { Service(this, ServiceInfo.CREATOR.createFromParcel(it)) }
        readComponents(parcel, providers) { Provider(this, ProviderInfo.CREATOR.createFromParcel(it)) }
    }

    /**
     * Reads a count, then for each component its info, a filter count and that many filters,
     * matching the layout writeToParcel produces.
     */
    private fun <C : Component<*>> readComponents(parcel: Parcel, into: MutableList<C>, create: (Parcel) -> C) {
        repeat(parcel.readInt()) {
            val c = create(parcel)
            // Points every rebuilt component at the package's single ApplicationInfo, so a change
            // made through one is seen by all of them.
            c.info.applicationInfo = applicationInfo
            val filters = ArrayList<IntentFilter>()
            repeat(parcel.readInt()) { filters.add(IntentFilter.CREATOR.createFromParcel(parcel)) }
            c.addIntents(filters)
            into.add(c)
        }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(packageName)
        out.writeString(codePath)
        applicationInfo.writeToParcel(out, flags)
        out.writeLong(versionCode)
        out.writeString(versionName)
        out.writeString(sharedUserId)
        out.writeStringList(requestedPermissions)
        out.writeTypedArray(signatures, flags)
        // A list of two activities with one filter each writes 2, info, 1, filter, info, 1,
        // filter. An empty list writes only 0.
        for (list in listOf(activities, receivers, services, providers)) {
            out.writeInt(list.size)
            for (c in list) {
                c.info.writeToParcel(out, flags)
                out.writeInt(c.intents.size)
                // IntentInfo is an IntentFilter, so it is written as one and read back as a plain
                // IntentFilter before addIntents wraps it again.
                for (filter in c.intents) filter.writeToParcel(out, flags)
            }
        }
    }

    override fun describeContents(): Int = 0

    override fun toString(): String = "FPackage{$packageName}"

    /** A manifest component with the intent filters it declares. */
    abstract class Component<I : IntentInfo>(@JvmField val owner: FPackage) {
        @JvmField
        val intents = ArrayList<I>()

        abstract val info: ComponentInfo

        val componentName: ComponentName get() = ComponentName(info.packageName, info.name)

        protected abstract fun newIntent(filter: IntentFilter): I

        fun addIntents(filters: List<IntentFilter>) {
            filters.mapTo(intents) { newIntent(it) }
        }
    }

    class Activity(owner: FPackage, override val info: ActivityInfo) : Component<ActivityIntentInfo>(owner) {
        override fun newIntent(filter: IntentFilter) = ActivityIntentInfo(this, filter)
    }

    class Service(owner: FPackage, override val info: ServiceInfo) : Component<ServiceIntentInfo>(owner) {
        override fun newIntent(filter: IntentFilter) = ServiceIntentInfo(this, filter)
    }

    class Provider(owner: FPackage, override val info: ProviderInfo) : Component<ProviderIntentInfo>(owner) {
        override fun newIntent(filter: IntentFilter) = ProviderIntentInfo(this, filter)
    }

    /** A copy of one declared intent filter that knows its component. */
    open class IntentInfo(@JvmField val component: Component<*>, filter: IntentFilter) : IntentFilter(filter)

    /**
     * Keeps a typed reference to its Activity alongside the generic component field; both point at
     * the same object.
     */
    class ActivityIntentInfo(@JvmField val activity: Activity, filter: IntentFilter) : IntentInfo(activity, filter)

    class ServiceIntentInfo(@JvmField val service: Service, filter: IntentFilter) : IntentInfo(service, filter)

    class ProviderIntentInfo(@JvmField val provider: Provider, filter: IntentFilter) : IntentInfo(provider, filter)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FPackage> {
            override fun createFromParcel(source: Parcel) = FPackage(source)
            override fun newArray(size: Int): Array<FPackage?> = arrayOfNulls(size)
        }
    }
}
