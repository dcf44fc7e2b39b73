/*
 * Keeps each virtual user's account store in memory in this process and syncs it with Storage as
 * marshalled Parcel bytes. getUserAccounts re-parses a store whenever the saved bytes differ from
 * the copy in records, and save writes back only stores whose marshalled bytes changed, so the
 * byte comparison is what links processes. Mutators take the store's lock, change the record, then
 * call save while still holding it. Visibility falls back from the stored per-package value, to
 * the adding package, to the legacy key. Removal and feature checks run as AuthSession subclasses
 * that answer through the client's response, and AuthenticatorCache re-reads authenticator
 * declarations on every access.
 */
package unnamed

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerResponse
import android.accounts.AuthenticatorDescription
import android.accounts.IAccountManagerResponse
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import android.os.RemoteException
import com.zenvolix.lib.FCore
import com.zenvolix.lib.abs.ISystemService
import com.zenvolix.lib.system.server.accounts.FAccount
import com.zenvolix.lib.system.server.accounts.FUserAccounts
import org.xmlpull.v1.XmlPullParser

/**
 * The virtual account service: each virtual user's account store, saved in Storage and read back
 * on first use and whenever another process saved it; the authenticators the installed virtual
 * apps declare; the custom-token cache; and the sessions that answer through the store. It is an
 * object of each process that uses it (the FIAccountManager hooks in a virtual app's process, the
 * uninstall chain in the server), so the saved store is what they share.
 */
class AccountManagerService : ISystemService {
    /**
     * Live stores by user id. A re-read replaces only the accounts list of the existing object, so
     * a caller already holding an FUserAccounts sees the new data; entries go only when
     * systemReady clears the map.
     */
    private val userAccounts = HashMap<Int, FUserAccounts>()

    /** The bytes of each user's store that this process last read or saved. */
    private val records = HashMap<Int, ByteArray>()

    /**
     * Cached custom tokens, guarded by synchronizing on the set itself, as removeAccountInternal
     * does.
     */
    @JvmField
    val tokenCaches: MutableSet<AuthTokenEntry> = HashSet()

    @JvmField
    val authenticatorCache = AuthenticatorCache()

    /**
     * Fetched from FCore on every read rather than kept.
     */
    val context: Context get() = FCore.getContext()

    /** A start: each store is read again from what was saved, on first use. */
    override fun systemReady() = synchronized(records) {
        // Clearing records as well is required: with stale records left, the next getUserAccounts
        // would find the saved bytes equal to them and skip parsing into the new empty store.
        userAccounts.clear()
        records.clear()
    }

    override fun systemStarted() {
    }

    /** The user's live account store, created empty on first use, re-read when its saved copy changed. */
    fun getUserAccounts(userId: Int): FUserAccounts = synchronized(records) {
        // getOrPut keeps one object per user across calls, so a re-read changes that store in
        // place.
        val accounts = userAccounts.getOrPut(userId) { FUserAccounts().also { it.userId = userId } }
        // Read on every call, not once, because another process may have saved since; a missing
        // key (null) leaves the in-memory store as it is.
        val saved = Storage.kv.decodeBytes(KEY_PREFIX + userId)
        // contentEquals against a null record is false, so the first saved copy is always parsed;
        // equal bytes mean this process already holds that state, and parsing is skipped.
        if (saved != null && !saved.contentEquals(records[userId])) {
            records[userId] = saved
            val parcel = Parcel.obtain()
            try {
                parcel.unmarshall(saved, 0, saved.size)
                // unmarshall leaves the position at the end of the data, so it must be rewound
                // before the FUserAccounts constructor reads.
                parcel.setDataPosition(0)
                accounts.accounts = FUserAccounts(parcel).accounts
            } finally {
                // Recycled in finally, so the parcel goes back to the pool even when parsing
                // throws.
                parcel.recycle()
            }
        }
        accounts
    }

    /** Writes each user's store that changed since it was read or saved. */
    fun save() = synchronized(records) {
        // Every store is marshalled, changed or not, because comparing the resulting bytes is the
        // only change test.
        for ((userId, accounts) in userAccounts) {
            val parcel = Parcel.obtain()
            val bytes = try {
                accounts.writeToParcel(parcel, 0)
                // The bytes are taken before the finally block recycles the parcel.
                parcel.marshall()
            } finally {
                parcel.recycle()
            }
            // Only differing bytes are written; storing them in records also keeps getUserAccounts
            // from re-parsing what this process itself just saved.
            if (!bytes.contentEquals(records[userId])) {
                Storage.kv.putBytes(KEY_PREFIX + userId, bytes)
                records[userId] = bytes
            }
        }
    }

    /** The package of the virtual app making the current call. */
    fun getCallingPackage(): String = VirtualBinder.resolveUserSpace(Binder.getCallingPid()).packageName

    /** Adds the account for the calling package; false when it is already there. */
    fun addAccountExplicitly(account: Account, password: String?, userData: Bundle?, visibility: Map<String, Int>?, userId: Int): Boolean {
        // Fetched, and refreshed from Storage if needed, before locking, so the duplicate check
        // sees what other processes saved.
        val accounts = getUserAccounts(userId)
        synchronized(accounts.lock) {
            // An existing match leaves the store untouched: nothing is saved and the caller gets
            // false.
            if (accounts.findAccount(account) != null) return false
            accounts.accounts.add(FAccount().also {
                it.account = account
                it.password = password
                // The caller becomes the owner, which resolveAccountVisibility treats as visible.
                it.packageName = getCallingPackage()
                // Only String values are kept: a key whose getString is null, because it is
                // missing or holds another type, is dropped.
                userData?.keySet()?.forEach { key -> userData.getString(key)?.let { value -> it.userData[key] = value } }
                // The given per-package visibilities are copied in; null adds none.
                visibility?.let(it.visibility::putAll)
            })
            // Saved while the store's lock is still held, so no other mutator of this store can
            // change it between the edit and the write.
            save()
        }
        return true
    }

    /**
     * Removes every record whose account equals [account] and saves only when one was removed; the
     * user's cached tokens for that account are dropped either way. Returns whether anything was
     * removed.
     */
    fun removeAccountInternal(accounts: FUserAccounts, account: Account): Boolean {
        val removed = synchronized(accounts.lock) { accounts.accounts.removeAll { it.account == account }.also { if (it) save() } }
        // The token cache is locked only after the store's lock is released, so the two locks are
        // never held together here.
        synchronized(tokenCaches) { tokenCaches.removeAll { it.userId == accounts.userId && it.account == account } }
        return removed
    }

    /** Sets or clears the password; the account's tokens go with the old one. */
    fun setPassword(account: Account, password: String?, userId: Int) {
        val accounts = getUserAccounts(userId)
        synchronized(accounts.lock) {
            // An unknown account is ignored silently: nothing is changed or saved.
            val record = accounts.findAccount(account) ?: return
            record.password = password
            record.authTokens.clear()
            save()
        }
    }

    /**
     * False only when the account is not in the store; otherwise the package's value is
     * overwritten and saved.
     */
    fun setAccountVisibility(account: Account, packageName: String, newVisibility: Int, accounts: FUserAccounts): Boolean {
        synchronized(accounts.lock) {
            val record = accounts.findAccount(account) ?: return false
            record.visibility[packageName] = newVisibility
            save()
        }
        return true
    }

    /** The visibility stored for the package, 0 when none is. */
    fun getStoredVisibility(account: Account, packageName: String?, accounts: FUserAccounts): Int =
        synchronized(accounts.lock) { accounts.findAccount(account)?.visibility?.get(packageName) ?: 0 }

    /**
     * The stored visibility; else visible to the package that added the account; else what is
     * stored for apps without one (the legacy-not-visible key), by default user managed, not visible.
     */
    fun resolveAccountVisibility(account: Account, packageName: String?, accounts: FUserAccounts): Int {
        val stored = getStoredVisibility(account, packageName, accounts)
        // Example: nothing stored for package p, added by p → VISIBILITY_VISIBLE; nothing stored,
        // added by q, legacy key unset → VISIBILITY_USER_MANAGED_NOT_VISIBLE.
        return when {
            // 0 means unset (the default of getStoredVisibility), so any stored constant wins,
            // including the not-visible ones.
            stored != 0 -> stored
            packageName == synchronized(accounts.lock) { accounts.findAccount(account)?.packageName } -> AccountManager.VISIBILITY_VISIBLE
            else -> getStoredVisibility(account, AccountManager.PACKAGE_NAME_KEY_LEGACY_NOT_VISIBLE, accounts)
                .takeIf { it != 0 } ?: AccountManager.VISIBILITY_USER_MANAGED_NOT_VISIBLE
        }
    }

    /** The accounts of [accountType] (null: all) that [callingPackage] may see. */
    fun getVisibleAccounts(accounts: FUserAccounts, accountType: String?, callingPackage: String?, includeManagedNotVisible: Boolean): Array<Account> =
        synchronized(accounts.lock) { accounts.getAccounts() }.filter {
            (accountType == null || it.type == accountType) && when (resolveAccountVisibility(it, callingPackage, accounts)) {
                // Both visible states pass the filter.
                AccountManager.VISIBILITY_VISIBLE, AccountManager.VISIBILITY_USER_MANAGED_VISIBLE -> true
                // A user-managed account the caller cannot yet see is listed only when the caller
                // asks for those.
                AccountManager.VISIBILITY_USER_MANAGED_NOT_VISIBLE -> includeManagedNotVisible
                else -> false
            }
        }.toTypedArray()

    /**
     * Answers a request for one account: the single one found (none: an empty answer); with a choice
     * to make, Android's account chooser asks the user and answers the response.
     */
    fun handleAccountsResult(response: IAccountManagerResponse, accounts: Array<Account>, callingPackage: String, userId: Int) {
        // singleOrNull is null both for no accounts and for several; the size check tells those
        // two apart.
        val single = accounts.singleOrNull()
        // The user must choose when there are several accounts, or when the only one is
        // managed-not-visible to the caller and so needs the user's grant.
        if (accounts.size > 1 || single != null &&
            resolveAccountVisibility(single, callingPackage, getUserAccounts(userId)) == AccountManager.VISIBILITY_USER_MANAGED_NOT_VISIBLE
        ) {
            // The system's own chooser is started from the host context; NEW_TASK is needed
            // because that context is not an activity. The chooser answers through the wrapped
            // response, which is why this branch returns without sending anything.
            context.startActivity(Intent().setClassName("android", "android.accounts.ChooseAccountActivity")
                .putExtra(AccountManager.KEY_ACCOUNTS, accounts)
                .putExtra(AccountManager.KEY_ACCOUNT_MANAGER_RESPONSE, AccountManagerResponse(response))
                .putExtra(AccountManager.KEY_ANDROID_PACKAGE_NAME, callingPackage)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        // No accounts gives an empty bundle; one account gives its name and type.
        sendResponse(response, Bundle().apply {
            single?.let { putString(AccountManager.KEY_ACCOUNT_NAME, it.name); putString(AccountManager.KEY_ACCOUNT_TYPE, it.type) }
        })
    }

    /**
     * A null response is skipped. A RemoteException from a dead client is logged and not rethrown,
     * so the service call still completes.
     */
    fun sendResponse(response: IAccountManagerResponse?, result: Bundle) {
        try {
            response?.onResult(result)
        } catch (e: RemoteException) {
            LogUtils.e(TAG, "failed to answer the client", e)
        }
    }

    /** Removal through the authenticator: the account goes when it allows it. */
    inner class RemoveAccountSession(
        accounts: FUserAccounts, response: IAccountManagerResponse?, private val account: Account, expectActivityLaunch: Boolean
    ) : AuthSession(accounts, response, account.type, expectActivityLaunch, true, account.name, false) {

        /**
         * Asks the authenticator; its answer arrives later through onResult. With no
         * authenticator, nothing is asked here.
         */
        override fun execute() {
            authenticator?.getAccountRemovalAllowed(this, account)
        }

        override fun onResult(result: Bundle?) {
            // Errors, a missing boolean, or an intent for the user go to AuthSession unchanged,
            // and the account is kept.
            if (result == null || !result.containsKey(AccountManager.KEY_BOOLEAN_RESULT) || result.containsKey(AccountManager.KEY_INTENT)) {
                return super.onResult(result)
            }
            val allowed = result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)
            // The account goes only when the authenticator allowed it.
            if (allowed) removeAccountInternal(accounts, account)
            // The client receives only the boolean, not the authenticator's other keys.
            super.onResult(Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, allowed) })
        }
    }

    /** The caller's accounts of a type that the authenticator says have all [features], asked one by one. */
    inner class GetAccountsByFeaturesSession(
        accounts: FUserAccounts, response: IAccountManagerResponse, accountType: String, private val features: Array<String>,
        userId: Int, private val callingPackage: String, private val includeManagedNotVisible: Boolean
    ) : AuthSession(accounts, response, accountType, false, true, null, false) {
        /**
         * Sequential loop state: the candidate snapshot, the accounts that passed, and the index
         * of the one being asked about.
         */
        private var candidates = emptyArray<Account>()
        private val found = ArrayList<Account>()
        private var current = 0

        override fun execute() {
            // The visible accounts are taken once, when the session runs; later changes to the
            // store do not affect this pass.
            candidates = getVisibleAccounts(accounts, accountType, callingPackage, includeManagedNotVisible)
            checkNext()
        }

        private fun checkNext() {
            // Example with candidates [a, b]: hasFeatures(a) → onResult, current 1 →
            // hasFeatures(b) → onResult, current 2 → the found accounts are sent. An empty list
            // answers at once with an empty array.
            if (current < candidates.size) {
                authenticator?.hasFeatures(this, candidates[current], features)
            } else {
                // The final answer goes straight to AuthSession.onResult, skipping this class's
                // per-account handling.
                super.onResult(Bundle().apply { putParcelableArray(AccountManager.KEY_ACCOUNTS, found.toTypedArray()) })
            }
        }

        override fun onResult(result: Bundle?) {
            // A null answer ends the session with an error, and the remaining accounts are not
            // checked.
            if (result == null) return onError(AccountManager.ERROR_CODE_INVALID_RESPONSE, "null bundle")
            // A missing boolean counts as false, so the account is left out.
            if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) found += candidates[current]
            // Advanced before the next ask, so each answer is matched to the account that was
            // asked about.
            current++
            checkNext()
        }
    }

    /** The authenticators of the installed virtual apps by account type, read from their declarations on each use. */
    class AuthenticatorCache {
        /**
         * Pairs the parsed description with the service component that implements it.
         */
        class Info(@JvmField val description: AuthenticatorDescription, @JvmField val componentName: ComponentName)

        /** Every installed package counts, whichever users have it. */
        val authenticators: Map<String, Info>
            get() = PackageManagerService.get().queryIntentServices(
                Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT), PackageManager.GET_META_DATA or PackageManager.MATCH_UNINSTALLED_PACKAGES, 0
            ).mapNotNull { read(it.serviceInfo) }.associateBy { it.description.type }

        /** The `account-authenticator` element its meta-data names; null when it has none or it cannot be read. */
        private fun read(service: ServiceInfo): Info? = runCatching {
            // !! turns a null Resources into an exception, which runCatching logs and maps to
            // null.
            val resources = PluginResourcesFactory().createResources(FCore.getContext(), service.applicationInfo)!!
            // The meta-data holds the XML resource id; a missing metaData bundle throws and is
            // caught the same way. use closes the parser.
            resources.getXml(service.metaData.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME)).use { parser ->
                while (parser.next() != XmlPullParser.START_TAG) continue
                // Any other root element is not an authenticator. Because runCatching and use are
                // inline, this return leaves read itself with null, and the parser is still
                // closed.
                if (parser.name != AccountManager.AUTHENTICATOR_ATTRIBUTES_NAME) return null
                // A missing resource attribute reads as 0.
                fun id(name: String) = parser.getAttributeResourceValue(ANDROID_NS, name, 0)
                // customTokens defaults to false when it is not declared.
                val description = AuthenticatorDescription(
                    parser.getAttributeValue(ANDROID_NS, "accountType"), service.packageName, id("label"), id("icon"),
                    id("smallIcon"), id("accountPreferences"), parser.getAttributeBooleanValue(ANDROID_NS, "customTokens", false)
                )
                // The component names the declaring service, so the authenticator can be bound
                // later.
                Info(description, ComponentName(service.packageName, service.name))
            }
        }.onFailure { LogUtils.e(TAG, "bad authenticator ${service.name}", it) }.getOrNull()
    }

    companion object {
        private const val TAG = "AccountManagerService"
        /**
         * The Storage key is this prefix plus the user id; for example, user 10 →
         * "_f_accounts_10".
         */
        private const val KEY_PREFIX = "_f_accounts_"
        private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"

        /**
         * The process's shared instance, the one get() returns.
         */
        @JvmField
        val instance = AccountManagerService()

        @JvmStatic
        fun get(): AccountManagerService = instance
    }
}
