/*
 * Each of the four resolvers keeps components by name and a flat list of their intent filters.
 * Packages are added kind by kind but removed by name from all four at once. A query walks the
 * filters and keeps those that IntentFilter.match accepts, honouring the intent's target package.
 * It builds a ResolveInfo from the asked user's state and sorts the results. Provider authorities
 * get an index of their own, where the first owner of an authority wins.
 */
package unnamed

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.util.ArrayMap
import com.zenvolix.lib.system.server.pm.FPackage
import com.zenvolix.lib.system.server.pm.FPackageUserState

/**
 * The registered components of every virtual package, with one intent resolver per kind. Callers
 * hold [lock] around everything but [removeAllComponents].
 */
class ComponentResolver {
    @JvmField
    val lock = Any()

    @JvmField
    val activityResolver = ActivityIntentResolver()

    /**
     * Receivers use the activity resolver type because they are FPackage.Activity components too.
     */
    @JvmField
    val receiverResolver = ActivityIntentResolver()

    @JvmField
    val serviceResolver = ServiceIntentResolver()

    @JvmField
    val providerResolver = ProviderIntentResolver()

    /**
     * Authority to provider; an authority that is already taken keeps its first provider.
     */
    @JvmField
    val providersByAuthority = HashMap<String, FPackage.Provider>()

    fun addServicesLocked(pkg: FPackage) {
        for (s in pkg.services) {
            // The component's process name is replaced by processNameOrDefault of the app's and
            // its own process name before indexing.
            s.info.processName = PackageManagerService.processNameOrDefault(pkg.applicationInfo.processName, s.info.processName)
            serviceResolver.addComponent(s)
        }
    }

    fun addProvidersLocked(pkg: FPackage) {
        for (p in pkg.providers) {
            p.info.processName = PackageManagerService.processNameOrDefault(pkg.applicationInfo.processName, p.info.processName)
            providerResolver.addComponent(p)
            // A provider may list several authorities separated by ';', so "a;b" adds the keys a
            // and b.
            p.info.authority?.split(';')?.forEach { providersByAuthority.putIfAbsent(it, p) }
        }
    }

    fun removeAllComponents(pkg: FPackage?) {
        pkg ?: return
        // Takes the lock itself, unlike the Locked methods, whose callers must already hold it.
        synchronized(lock) { removeAllComponentsLocked(pkg) }
    }

    /** Drops every component of the package's name, whichever copy of it registered them. */
    fun removeAllComponentsLocked(pkg: FPackage) {
        for (resolver in listOf(activityResolver, receiverResolver, serviceResolver, providerResolver)) {
            resolver.removePackage(pkg.packageName)
        }
        // Removal goes by owner name, so every authority of the package is dropped, whichever copy
        // registered it.
        providersByAuthority.values.removeAll { it.owner.packageName == pkg.packageName }
    }

    /**
     * Matches intents against the registered filters (IntentFilter.match on action, type, data
     * and categories) and turns each match into a ResolveInfo for the asked user; [flags] are the
     * query's PackageManager flags. Results come by priority, then preferred order, default first.
     */
    abstract class IntentResolver<I : FPackage.IntentInfo, C : FPackage.Component<I>> {
        /**
         * Components by name, for lookup; queries search the filter list instead.
         */
        @JvmField
        val components = ArrayMap<ComponentName, C>()

        /**
         * Every filter of every added component, in add order; queryIntent searches this list, not
         * components.
         */
        private val filters = ArrayList<I>()

        @JvmField
        var flags = 0

        fun addComponent(c: C) {
            components[c.componentName] = c
            filters.addAll(c.intents)
        }

        fun removePackage(packageName: String) {
            components.keys.removeAll { it.packageName == packageName }
            // Filters go by their component's owner, so both collections drop the same package.
            filters.removeAll { it.component.owner.packageName == packageName }
        }

        fun queryIntent(intent: Intent, resolvedType: String?, defaultOnly: Boolean, userId: Int): List<ResolveInfo> =
            match(intent, resolvedType, defaultOnly, filters, userId)

        /**
         * Flattens the given filter arrays and searches only them.
         */
        fun queryIntentFromList(
            intent: Intent, resolvedType: String?, defaultOnly: Boolean, listCut: List<Array<out I>>, userId: Int
        ): List<ResolveInfo> = match(intent, resolvedType, defaultOnly, listCut.flatMap { it.asList() }, userId)

        fun queryIntentForPackage(
            intent: Intent, resolvedType: String?, flags: Int, packageComponents: List<C>, userId: Int
        ): List<ResolveInfo> {
            this.flags = flags
            // With MATCH_DEFAULT_ONLY, only filters that carry CATEGORY_DEFAULT can match.
            val defaultOnly = flags and PackageManager.MATCH_DEFAULT_ONLY != 0
            return match(intent, resolvedType, defaultOnly, packageComponents.flatMap { it.intents }, userId)
        }

        private fun match(
            intent: Intent, resolvedType: String?, defaultOnly: Boolean, candidates: List<I>, userId: Int
        ): List<ResolveInfo> {
            val results = ArrayList<ResolveInfo>()
            for (filter in candidates) {
                val owner = filter.component.owner
                // An intent aimed at one package skips the filters of every other package.
                if (intent.`package` != null && intent.`package` != owner.packageName) continue
                if (defaultOnly && !filter.hasCategory(Intent.CATEGORY_DEFAULT)) continue
                val match = filter.match(intent.action, resolvedType, intent.scheme, intent.data, intent.categories, TAG)
                // IntentFilter.match returns a negative code for any mismatch; otherwise it
                // returns a category-and-data rank that is kept as ri.match.
                if (match < 0) continue
                @Suppress("UNCHECKED_CAST")
                val c = filter.component as C
                val state = owner.settings.getUserState(userId)
                // A null from newResult means no info for this user's state, and the match is
                // dropped.
                val ri = newResult(c, state, userId) ?: continue
                if (flags and PackageManager.GET_RESOLVED_FILTER != 0) ri.filter = filter
                ri.priority = filter.priority
                ri.match = match
                ri.isDefault = filter.hasCategory(Intent.CATEGORY_DEFAULT)
                results.add(ri)
            }
            // Sort keys in order: priority, preferredOrder (never set here), default category,
            // then match rank; a priority of 5 comes before 0 whatever the rest.
            results.sortWith(compareByDescending<ResolveInfo> { it.priority }.thenByDescending { it.preferredOrder }
                .thenByDescending { it.isDefault }.thenByDescending { it.match })
            return results
        }

        /**
         * Builds the kind-specific info through PackageInfoBuilder with the current flags;
         * returning null drops the candidate.
         */
        protected abstract fun newResult(
            c: C, state: FPackageUserState, userId: Int
        ): ResolveInfo?
    }

    class ActivityIntentResolver : IntentResolver<FPackage.ActivityIntentInfo, FPackage.Activity>() {
        override fun newResult(c: FPackage.Activity, state: FPackageUserState, userId: Int) =
            PackageInfoBuilder.buildActivityInfo(c, flags, state, userId, true)?.let { ResolveInfo().apply { activityInfo = it } }

        companion object {
            /** Registers an activity (type "activity") or a receiver ("receiver") with resolver. */
            @JvmStatic
            fun addActivity(
                resolver: ActivityIntentResolver, a: FPackage.Activity, type: String,
                newIntents: MutableList<FPackage.ActivityIntentInfo>?
            ) {
                // When newIntents is given, it also collects the added filters for the caller.
                resolver.addComponent(a)
                newIntents?.addAll(a.intents)
                LogUtils.d(TAG, "added $type ${a.componentName.flattenToShortString()}")
            }
        }
    }

    class ServiceIntentResolver : IntentResolver<FPackage.ServiceIntentInfo, FPackage.Service>() {
        override fun newResult(c: FPackage.Service, state: FPackageUserState, userId: Int) =
            PackageInfoBuilder.buildServiceInfo(c, flags, state, userId, true)?.let { ResolveInfo().apply { serviceInfo = it } }
    }

    class ProviderIntentResolver : IntentResolver<FPackage.ProviderIntentInfo, FPackage.Provider>() {
        override fun newResult(c: FPackage.Provider, state: FPackageUserState, userId: Int) =
            PackageInfoBuilder.buildProviderInfo(c, flags, state, userId, true)?.let { ResolveInfo().apply { providerInfo = it } }
    }

    companion object {
        private const val TAG = "ComponentResolver"
    }
}
