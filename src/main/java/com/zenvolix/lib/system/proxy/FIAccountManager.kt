/*
 * Answers the android.accounts.IAccountManager binder methods from the per-user account store held
 * by AccountManagerService.instance. Each nested class handles one method, named in its
 * ProxyMethod annotation. It receives the raw argument array and the caller's UserSpace, casts the
 * arguments by position, and takes the user id from userSpace, except CopyAccountToUser, which
 * takes both users from its arguments. Reads and writes of account records hold the user's lock,
 * and every change to a record ends with service.save(). Calls that need an authenticator build a
 * session, call bind() and return 0, and the real answer reaches the caller through the
 * IAccountManagerResponse.
 */
package com.zenvolix.lib.system.proxy

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AuthenticatorDescription
import android.accounts.IAccountManagerResponse
import android.os.Binder
import android.os.Bundle
import android.os.RemoteException
import com.zenvolix.lib.system.binder.FInvocationHandler.UserSpace
import com.zenvolix.lib.system.proxy.hook.ProxyMethod
import java.lang.reflect.Method
import java.util.Objects
import unnamed.AccountManagerService
import unnamed.AccountResponseCallback
import unnamed.AddAccountSession
import unnamed.CopyAccountSession
import unnamed.EditPropertiesSession
import unnamed.GetAuthTokenLabelSession
import unnamed.GetAuthTokenSession
import unnamed.InvocationResultHook
import unnamed.Logger
import unnamed.MethodProxy
import unnamed.ProxyTarget
import unnamed.ServiceProxy
import unnamed.UpdateCredentialsSession

/**
 * Routes the annotated IAccountManager methods to the nested MethodProxy classes by their
 * ProxyMethod names; the outer class holds no state, so every handler reaches shared data through
 * AccountManagerService.instance.
 */
@ProxyTarget("android.accounts.IAccountManager")
class FIAccountManager : ServiceProxy() {


    @ProxyMethod("getPassword")
    class GetPassword : MethodProxy() {

        /**
         * Returns the stored password of an account in the caller's user space, or null when that
         * user has no account store or the store has no such account.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any? {

            val service = AccountManagerService.instance
            val account = args!![0] as Account?
            val userId = userSpace.userId
            // A null account fails here with IllegalArgumentException before the store is touched.
            require(account != null) { "account is null" }
            val userAccounts = service.getUserAccounts(userId)
            val password = if (userAccounts == null) {
                null
            } else {
                // The lookup holds the user's lock, the same lock the handlers below hold while
                // they change records, so it never sees a half-made change.
                synchronized(userAccounts.lock) {
                    userAccounts.findAccount(account)?.password
                }
            }
            // The log line records the binder caller's uid and pid; the password itself stays out
            // of the message.
            Logger.d(
                "AccountManagerService",
                "getPassword: $account, caller's uid ${Binder.getCallingUid()}, pid ${Binder.getCallingPid()}"
            )
            return password
        }
    }

    @ProxyMethod("getUserData")
    class GetUserData : MethodProxy() {

        /**
         * Looks up one user-data value by key; both arguments are cast to non-null types, so a
         * null account or key fails the cast before any lookup.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any? {

            val service = AccountManagerService.instance
            val account = args!![0] as Account
            val key = args[1] as String
            val userId = userSpace.userId
            val userAccounts = service.getUserAccounts(userId)
            val value = if (userAccounts == null) {
                null
            } else {
                synchronized(userAccounts.lock) {
                    // An unknown account falls back to an empty map, so the result is null rather
                    // than an exception; key "k" on a missing account yields null.
                    val userData = userAccounts.findAccount(account)?.userData ?: HashMap()
                    userData[key]
                }
            }
            // Four placeholders are filled in order by the account, the key, the calling uid and
            // the calling pid.
            val message = String.format(
                "getUserData( account: %s, key: %s, callerUid: %s, pid: %s",
                account, key, Binder.getCallingUid(), Binder.getCallingPid()
            )
            Logger.d("AccountManagerService", message)
            return value
        }
    }

    @ProxyMethod("getAuthenticatorTypes")
    class GetAuthenticatorTypes : MethodProxy() {

        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {

            val service = AccountManagerService.instance
            val types = ArrayList<AuthenticatorDescription>()
            // Every installed authenticator, whether or not the user has an account of its type.
            for (info in service.authenticatorCache.authenticators.values) {
                types.add(info.description)
            }
            // Converted to an array because the binder method returns AuthenticatorDescription[]
            // rather than a list.
            return types.toTypedArray()
        }
    }

    @ProxyMethod("getAccountsForPackage")
    class GetAccountsForPackage : MethodProxy() {

        /**
         * Lists the current user's accounts that the given package may see; a user with no account
         * store makes the !! below throw NullPointerException.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {
            val service = AccountManagerService.instance
            val packageName = args!![0] as String
            val uid = args[1] as Int
            val userAccounts = service.getUserAccounts(userSpace.userId)
            val result = ArrayList<Account>()
            synchronized(userAccounts!!.lock) {
                for (account in userAccounts.accounts) {
                    // Visibility constants are 0 UNDEFINED, 1 VISIBLE, 2 USER_MANAGED_VISIBLE, 3
                    // NOT_VISIBLE and 4 USER_MANAGED_NOT_VISIBLE; the range 1..2 keeps both
                    // visible kinds, so an account that resolves to 3 for this package is left
                    // out.
                    if (service.resolveAccountVisibility(account.account, packageName, userAccounts) in AccountManager.VISIBILITY_VISIBLE..AccountManager.VISIBILITY_USER_MANAGED_VISIBLE) {
                        result.add(account.account)
                    }
                }
            }
            return result.toTypedArray()
        }
    }


    @ProxyMethod("getAccountsByTypeForPackage")
    class GetAccountsByTypeForPackage : MethodProxy() {

        /**
         * Same visibility filter as GetAccountsForPackage plus a type match; a null accountType
         * matches every type, and a null package name goes to resolveAccountVisibility as it is.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any? {
            val service = AccountManagerService.instance
            val accountType = args!![0] as String?
            val packageName = args[1] as String?
            val userAccounts = service.getUserAccounts(userSpace.userId)
            val result = ArrayList<Account>()
            synchronized(userAccounts!!.lock) {
                for (account in userAccounts.accounts) {
                    // && stops at the first false, so with accountType "a" an account of type "b"
                    // is skipped before its visibility is resolved.
                    if ((accountType == null || account.account.type == accountType)
                        && service.resolveAccountVisibility(account.account, packageName, userAccounts) in AccountManager.VISIBILITY_VISIBLE..AccountManager.VISIBILITY_USER_MANAGED_VISIBLE
                    ) {
                        result.add(account.account)
                    }
                }
            }
            return result.toTypedArray()
        }
    }

    @ProxyMethod("getAccountByTypeAndFeatures")
    class GetAccountByTypeAndFeatures : MethodProxy() {

        /**
         * Works asynchronously: the matching accounts go to the response callback, and the
         * returned 0 carries no result.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {
            val service = AccountManagerService.instance
            val response = args!![0] as IAccountManagerResponse?
            val accountType = args[1] as String?
            val features = args[2] as Array<String>?
            val userId = userSpace.userId
            require(response != null) { "response is null" }
            require(accountType != null) { "accountType is null" }
            // The package that visibility is checked against comes from the service, not from the
            // argument list.
            val callingPackage = service.getCallingPackage()
            val userAccounts = service.getUserAccounts(userId)
            // With no features to test, the visible accounts are known at once and go straight to
            // handleAccountsResult; otherwise the features session must ask the authenticator
            // after bind().
            if (features == null || features.isEmpty()) {
                service.handleAccountsResult(
                    response,
                    service.getVisibleAccounts(userAccounts, accountType, callingPackage, true),
                    callingPackage,
                    userId
                )
            } else {
                // In this branch the session reports to an AccountResponseCallback built from the
                // same service, response, package and user as the direct branch, not to the raw
                // response.
                val callback = AccountResponseCallback(service, response, callingPackage, userId)
                service.GetAccountsByFeaturesSession(
                    userAccounts, callback, accountType, features, userId, callingPackage, true
                ).bind()
            }
            return 0

        }

    }

    @ProxyMethod("getAccountsByFeatures")
    class GetAccountsByFeatures : MethodProxy() {

        /**
         * Same checks as GetAccountByTypeAndFeatures; the differences are that the session gets
         * the raw response with a false flag, and that the no-features branch builds and sends the
         * Bundle itself.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {
            val service = AccountManagerService.instance
            val response = args!![0] as IAccountManagerResponse?
            val accountType = args[1] as String?
            val features = args[2] as Array<String>?
            val userId = userSpace.userId
            require(response != null) { "response is null" }
            require(accountType != null) { "accountType is null" }
            val callingPackage = service.getCallingPackage()
            val userAccounts = service.getUserAccounts(userId)
            if (features != null && features.isNotEmpty()) {
                service.GetAccountsByFeaturesSession(
                    userAccounts, response, accountType, features, userId, callingPackage, false
                ).bind()
            } else {
                val accounts = service.getVisibleAccounts(userAccounts, accountType, callingPackage, false)
                // The array goes under the key "accounts", the key AccountManager reads for this
                // call.
                val result = Bundle()
                result.putParcelableArray("accounts", accounts)
                service.sendResponse(response, result)
            }
            return 0
        }
    }


    @ProxyMethod("getAccountsAsUser")
    class GetAccountsAsUser : MethodProxy() {

        /**
         * Returns the user's accounts of one type, or all of them when accountType is null, with
         * no visibility filter; a user with no account store makes the !! below throw.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {

            val service = AccountManagerService.instance
            val accountType = args!![0] as String?
            val userAccounts = service.getUserAccounts(userSpace.userId)
            val result = ArrayList<Account>()
            synchronized(userAccounts!!.lock) {
                for (account in userAccounts.accounts) {
                    if (accountType == null || account.account.type == accountType) {
                        result.add(account.account)
                    }
                }
            }
            return result.toTypedArray()

        }
    }


    @ProxyMethod("addAccountExplicitly")
    class AddAccountExplicitly : MethodProxy() {

        /**
         * Passes null as the visibility map, the one difference from
         * AddAccountExplicitlyWithVisibility; the service's return value goes back unchanged.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {
            val service = AccountManagerService.instance
            val account = args!![0] as Account
            val password = args[1] as String?
            val userData = args[2] as Bundle?
            return service.addAccountExplicitly(account, password, userData, null, userSpace.userId)

        }
    }

    @ProxyMethod("removeAccountAsUser")
    class RemoveAccountAsUser : MethodProxy() {

        /**
         * Starts a removal session and returns at once; the outcome reaches the caller through
         * response when the session finishes.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {

            val service = AccountManagerService.instance
            val response = args!![0] as IAccountManagerResponse
            val account = args[1] as Account
            val expectActivityLaunch = args[2] as Boolean
            val userAccounts = service.getUserAccounts(userSpace.userId)
            service.RemoveAccountSession(userAccounts, response, account, expectActivityLaunch).bind()
            return 0
        }

    }

    @ProxyMethod("removeAccountExplicitly")
    class RemoveAccountExplicitly : MethodProxy() {

        /**
         * Removes the account synchronously after logging the caller's uid and pid, and returns
         * removeAccountInternal's result directly.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {
            val service = AccountManagerService.instance
            val account = args!![0] as Account
            val userId = userSpace.userId
            val callingUid = Binder.getCallingUid()
            Logger.d(
                "AccountManagerService",
                "removeAccountExplicitly: $account, caller's uid $callingUid, pid ${Binder.getCallingPid()}"
            )
            return service.removeAccountInternal(service.getUserAccounts(userId), account)

        }
    }

    @ProxyMethod("copyAccountToUser")
    class CopyAccountToUser : MethodProxy() {

        /**
         * Unlike the other handlers, the source and target users come from args[2] and args[3],
         * not from userSpace.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {
            val service = AccountManagerService.instance
            val response = args!![0] as IAccountManagerResponse?
            val account = args[1] as Account
            val userFrom = args[2] as Int
            val userTo = args[3] as Int
            val fromAccounts = service.getUserAccounts(userFrom)
            val toAccounts = service.getUserAccounts(userTo)
            // The copy runs only when both users have an account store; copying from user 0 to a
            // user with no store reports booleanResult false instead.
            if (fromAccounts != null && toAccounts != null) {
                Logger.i("AccountManagerService", "Copying account $account from user $userFrom to user $userTo")
                CopyAccountSession(
                    service, fromAccounts, response, account, toAccounts, userFrom, account.type, account.name
                ).bind()
            } else if (response != null) {
                val result = Bundle()
                result.putBoolean("booleanResult", false)
                try {
                    response.onResult(result)
                } catch (e: RemoteException) {
                    Logger.e("AccountManagerService", "Failed to report error back to the client.$e")
                }
            }
            return 0
        }

    }

    @ProxyMethod("invalidateAuthToken")
    class InvalidateAuthToken : MethodProxy() {

        /**
         * Drops the token from the stored per-account token maps and from the service's token
         * cache, taking each lock in turn so the two are never held together.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {

            val service = AccountManagerService.instance
            val accountType = args!![0] as String
            val authToken = args[1] as String
            val userId = userSpace.userId
            val userAccounts = service.getUserAccounts(userId)
            synchronized(userAccounts!!.lock) {
                var changed = false
                for (account in userAccounts.accounts) {
                    if (account.account.type == accountType) {
                        // values.remove deletes one mapping whose value equals authToken from the
                        // backing map; changed is set for any account of the type, so save() runs
                        // even when no token matched.
                        account.authTokens.values.remove(authToken)
                        changed = true
                    }
                }
                if (changed) {
                    service.save()
                }
            }
            // A cache entry must also match the user and the exact token, so an equal token cached
            // for another user or type stays.
            synchronized(service.tokenCaches) {
                // The explicit iterator lets entries be removed during the walk without a
                // ConcurrentModificationException.
                val iterator = service.tokenCaches.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    if (entry.account.type == accountType && entry.userId == userId && entry.token == authToken) {
                        iterator.remove()
                    }
                }
            }
            return 0
        }

    }

    @ProxyMethod("peekAuthToken")
    class PeekAuthToken : MethodProxy() {

        /**
         * Returns the stored token of the given type without contacting an authenticator: null
         * when the user has no store or holds no token of that type.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any? {

            val service = AccountManagerService.instance
            val account = args!![0] as Account
            val authTokenType = args[1] as String
            val userAccounts = service.getUserAccounts(userSpace.userId)
            return if (userAccounts == null) {
                null
            } else {
                synchronized(userAccounts.lock) {
                    userAccounts.getAuthTokens(account)[authTokenType]
                }
            }
        }
    }

    @ProxyMethod("setAuthToken")
    class SetAuthToken : MethodProxy() {

        /**
         * Stores the token of one type for an account, or removes it when authToken is null;
         * nothing changes when the user has no account store.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {

            val service = AccountManagerService.instance
            val account = args!![0] as Account?
            val authTokenType = args[1] as String
            val authToken = args[2] as String?
            Objects.requireNonNull(account, "account cannot be null")
            val userAccounts = service.getUserAccounts(userSpace.userId)
            if (userAccounts != null) {
                synchronized(userAccounts.lock) {
                    val tokens = userAccounts.getAuthTokens(account!!)
                    if (authToken == null) tokens.remove(authTokenType) else tokens[authTokenType] = authToken
                    // save() runs inside the lock, so the persisted state matches the map just
                    // changed.
                    service.save()
                }
            }
            return 0
        }
    }

    @ProxyMethod("setPassword")
    class SetPassword : MethodProxy() {
        /**
         * Hands the work to service.setPassword; a null password is passed through unchanged.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {
            val service = AccountManagerService.instance
            service.setPassword(args!![0] as Account, args[1] as String?, userSpace.userId)
            return 0
        }

    }

    @ProxyMethod("clearPassword")
    class ClearPassword : MethodProxy() {

        /**
         * Clearing is setPassword with null, so both calls share one path in the service.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {
            val service = AccountManagerService.instance
            val account = args!![0] as Account
            service.setPassword(account, null, userSpace.userId)
            return 0
        }
    }

    @ProxyMethod("setUserData")
    class SetUserData : MethodProxy() {

        /**
         * Sets one user-data entry, or removes it when value is null; key is checked before
         * account, so with both null the error names the key.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {
            val service = AccountManagerService.instance
            val account = args!![0] as Account?
            val key = args[1] as String?
            val value = args[2] as String?
            require(key != null) { "key is null" }
            require(account != null) { "account is null" }
            val userAccounts = service.getUserAccounts(userSpace.userId)
            if (userAccounts != null) {
                synchronized(userAccounts.lock) {
                    // When the account is not found, the edit lands in a fresh map that nothing
                    // keeps, so no data is stored, though save() still runs.
                    val userData = userAccounts.findAccount(account)?.userData ?: HashMap()
                    if (value == null) userData.remove(key) else userData[key] = value
                    service.save()
                }
            }
            return 0
        }

    }

    @ProxyMethod("updateAppPermission")
    class UpdateAppPermission : MethodProxy() {

        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {
            // The arguments are only type-checked; permissions are not stored.
            val account = args!![0] as Account
            val authTokenType = args[1] as String?
            val uid = args[2] as Int
            val value = args[3] as Boolean
            return 0
        }

    }

    @ProxyMethod("getAuthToken")
    class GetAuthToken : MethodProxy() {

        /**
         * Resolves a token in up to three steps and stops at the first that answers: a stored
         * token for ordinary authenticators, an unexpired cached token for custom-token ones, else
         * a GetAuthTokenSession that asks the authenticator.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {

            val service = AccountManagerService.instance
            val response = args!![0] as IAccountManagerResponse
            val account = args[1] as Account?
            val authTokenType = args[2] as String?
            val notifyOnAuthFailure = args[3] as Boolean
            val expectActivityLaunch = args[4] as Boolean
            val loginOptions = args[5] as Bundle?
            val userId = userSpace.userId
            // Argument errors go to response.onError with ERROR_CODE_BAD_ARGUMENTS and the hook
            // returns, so nothing is thrown back through the binder call.
            if (account == null) {
                try {
                    Logger.e("AccountManagerService", "getAuthToken called with null account")
                    response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "account is null")
                } catch (e: RemoteException) {
                    Logger.e("AccountManagerService", "Failed to report error back to the client.$e")
                }
                return 0
            }
            if (authTokenType == null) {
                try {
                    Logger.e("AccountManagerService", "getAuthToken called with null authTokenType")
                    response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "authTokenType is null")
                } catch (e: RemoteException) {
                    Logger.e("AccountManagerService", "Failed to report error back to the client.$e")
                }
                return 0
            }
            val userAccounts = service.getUserAccounts(userId)
            // customTokens is false when no authenticator of the account's type is registered, so
            // such accounts take the stored-token path.
            val info = service.authenticatorCache.authenticators[account.type]
            val customTokens = info != null && info.description.customTokens
            // loginOptions must be non-null here; the caller's package is read from it, and the
            // same bundle, stamped with the binder caller's uid and pid, later goes to the
            // session.
            val callerPackage = loginOptions!!.getString("androidPackageName")
            loginOptions.putInt("callerUid", Binder.getCallingUid())
            loginOptions.putInt("callerPid", Binder.getCallingPid())
            if (notifyOnAuthFailure) {
                loginOptions.putBoolean("notifyOnAuthFailure", true)
            }
            // For ordinary authenticators a stored token is sent back at once with the account
            // name and type, and no session starts.
            if (!customTokens) {
                val authToken = if (userAccounts == null) {
                    null
                } else {
                    synchronized(userAccounts.lock) {
                        userAccounts.getAuthTokens(account)[authTokenType]
                    }
                }
                if (authToken != null) {
                    val result = Bundle()
                    result.putString("authtoken", authToken)
                    result.putString("authAccount", account.name)
                    result.putString("accountType", account.type)
                    service.sendResponse(response, result)
                    return 0
                }
            }
            if (customTokens) {
                val now = System.currentTimeMillis()
                // Look up a cached custom token; expired matches are dropped on the way.
                val cachedToken = synchronized(service.tokenCaches) {
                    var found: String? = null
                    var searching = true
                    val iterator = service.tokenCaches.iterator()
                    // The walk stops at the first unexpired match; with now = 1500, a matching
                    // entry expiring at 1000 is removed and the walk goes on, while one expiring
                    // at 2000 is returned.
                    while (searching && iterator.hasNext()) {
                        val entry = iterator.next()
                        // Cache entries are keyed by user, account, token type and caller package,
                        // so a token cached for another package is never returned here.
                        if (entry.userId == userAccounts!!.userId && entry.account == account
                            && entry.tokenType == authTokenType && entry.callerPkg == callerPackage
                        ) {
                            if (entry.expiresAt > now) {
                                found = entry.token
                                searching = false
                            } else {
                                iterator.remove()
                            }
                        }
                    }
                    found
                }
                if (cachedToken != null) {
                    Logger.d("AccountManagerService", "getAuthToken: cache hit ofr custom token authenticator.")
                    val result = Bundle()
                    result.putString("authtoken", cachedToken)
                    result.putString("authAccount", account.name)
                    result.putString("accountType", account.type)
                    service.sendResponse(response, result)
                    return 0
                }
            }
            // Reached on a miss in either path; the session gets customTokens and callerPackage
            // along with the request, and its answer goes out through response.
            GetAuthTokenSession(
                service,
                userAccounts,
                response,
                expectActivityLaunch,
                loginOptions,
                account,
                authTokenType,
                notifyOnAuthFailure,
                customTokens,
                callerPackage,
                account.type,
                account.name
            ).bind()
            return 0
        }
    }

    @ProxyMethod("addAccount")
    class AddAccount : MethodProxy() {

        /**
         * Checks response and accountType, then passes everything to AddAccountSession; any new
         * account is reported through response.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {

            val service = AccountManagerService.instance
            val response = args!![0] as IAccountManagerResponse?
            val accountType = args[1] as String?
            val authTokenType = args[2] as String?
            val requiredFeatures = args[3] as Array<String>?
            val expectActivityLaunch = args[4] as Boolean
            var optionsIn = args[5] as Bundle?
            val userId = userSpace.userId
            require(response != null) { "response is null" }
            require(accountType != null) { "accountType is null" }
            // A missing options bundle is replaced by an empty one, so the session always receives
            // a non-null Bundle.
            if (optionsIn == null) {
                optionsIn = Bundle()
            }
            val userAccounts = service.getUserAccounts(userId)
            AddAccountSession(
                service,
                userAccounts,
                response,
                accountType,
                expectActivityLaunch,
                authTokenType,
                requiredFeatures,
                optionsIn
            ).bind()
            return 0
        }
    }


    @ProxyMethod("addAccountAsUser")
    class AddAccountAsUser : MethodProxy() {

        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {

            // The arguments are only type-checked; no account is added.
            val response = args!![0] as IAccountManagerResponse
            val accountType = args[1] as String?
            val authTokenType = args[2] as String?
            val requiredFeatures = args[3] as Array<String>?
            val expectActivityLaunch = args[4] as Boolean
            val optionsIn = args[5] as Bundle?
            return 0

        }
    }

    @ProxyMethod("updateCredentials")
    class UpdateCredentials : MethodProxy() {

        /**
         * Starts a session in which the authenticator updates the account's credentials;
         * loginOptions may be null and is passed on as it is.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {

            val service = AccountManagerService.instance
            val response = args!![0] as IAccountManagerResponse?
            val account = args[1] as Account?
            val authTokenType = args[2] as String?
            val expectActivityLaunch = args[3] as Boolean
            val loginOptions = args[4] as Bundle?
            val userId = userSpace.userId
            require(response != null) { "response is null" }
            require(account != null) { "account is null" }
            // Clearing the calling identity makes the session start under this process's identity,
            // not the caller's; the finally block restores it even when bind() throws.
            val identity = Binder.clearCallingIdentity()
            try {
                val userAccounts = service.getUserAccounts(userId)
                UpdateCredentialsSession(
                    service,
                    userAccounts,
                    response,
                    expectActivityLaunch,
                    account,
                    authTokenType,
                    loginOptions,
                    account.type,
                    account.name
                ).bind()
            } finally {
                Binder.restoreCallingIdentity(identity)
            }
            return 0
        }
    }

    @ProxyMethod("editProperties")
    class EditProperties : MethodProxy() {

        /**
         * Opens the authenticator's property editing for an account type through a session; only
         * the type is needed, not an account.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {

            val service = AccountManagerService.instance
            val response = args!![0] as IAccountManagerResponse?
            val accountType = args[1] as String?
            val expectActivityLaunch = args[2] as Boolean
            val userId = userSpace.userId
            require(response != null) { "response is null" }
            require(accountType != null) { "accountType is null" }
            val userAccounts = service.getUserAccounts(userId)
            EditPropertiesSession(service, userAccounts, response, accountType, expectActivityLaunch).bind()
            return 0

        }
    }

    @ProxyMethod("confirmCredentialsAsUser")
    class ConfirmCredentialsAsUser : MethodProxy() {

        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {

            // The arguments are only type-checked; no confirmation is started.
            val response = args!![0] as IAccountManagerResponse?
            val account = args[1] as Account?
            val options = args[2] as Bundle?
            val expectActivityLaunch = args[3] as Boolean
            return 0

        }
    }

    @ProxyMethod("accountAuthenticated")
    class AccountAuthenticated : MethodProxy() {
        /**
         * Sets the record's lastAuthenticatedTime to the current time and saves it; returns false
         * when the account is not in the user's store.
         */
        override fun hook(
            userSpace: UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook
        ): Any {
            val service = AccountManagerService.instance
            val account = args!![0] as Account
            val userAccounts = service.getUserAccounts(userSpace.userId)
            // A boolean method: whether the account is there.
            synchronized(userAccounts.lock) {
                // Kotlin's synchronized is inline and releases its monitor in a finally, so this
                // early return still frees the lock.
                val record = userAccounts.findAccount(account) ?: return false
                record.lastAuthenticatedTime = System.currentTimeMillis()
                service.save()
            }
            return true
        }

    }

    @ProxyMethod("getAuthTokenLabel")
    class GetAuthTokenLabel : MethodProxy() {

        /**
         * Asks the authenticator of accountType, through a session, for the label of
         * authTokenType; response is passed on without a null check.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {
            val service = AccountManagerService.instance
            val response = args!![0] as IAccountManagerResponse?
            val accountType = args[1] as String
            val authTokenType = args[2] as String
            val userAccounts = service.getUserAccounts(userSpace.userId)
            GetAuthTokenLabelSession(service, userAccounts, response, accountType, authTokenType).bind()
            return 0

        }

    }

    @ProxyMethod("getPackagesAndVisibilityForAccount")
    class GetPackagesAndVisibilityForAccount : MethodProxy() {

        /**
         * Always returns an empty map, so no package is listed with a stored visibility for the
         * account.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {
            val account = args!![0] as Account
            return HashMap<String, Int>()

        }
    }

    @ProxyMethod("addAccountExplicitlyWithVisibility")
    class AddAccountExplicitlyWithVisibility : MethodProxy() {

        /**
         * Same as AddAccountExplicitly, but it forwards the package-to-visibility map from
         * args[3].
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {

            val service = AccountManagerService.instance
            val account = args!![0] as Account
            val password = args[1] as String?
            val userData = args[2] as Bundle?
            val visibility = args[3] as Map<String, Int>?
            return service.addAccountExplicitly(account, password, userData, visibility, userSpace.userId)

        }
    }


    @ProxyMethod("setAccountVisibility")
    class SetAccountVisibility : MethodProxy() {

        /**
         * Returns false when the user has no account store; otherwise it returns the service's
         * boolean result.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {
            val service = AccountManagerService.instance
            val account = args!![0] as Account
            val packageName = args[1] as String
            val newVisibility = args[2] as Int
            val userAccounts = service.getUserAccounts(userSpace.userId)
            return if (userAccounts == null) {
                false
            } else {
                service.setAccountVisibility(account, packageName, newVisibility, userAccounts)
            }

        }

    }

    @ProxyMethod("getAccountVisibility")
    class GetAccountVisibility : MethodProxy() {

        /**
         * The two legacy keys are read as stored values with their own defaults, while real
         * package names go through full resolution.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {

            val service = AccountManagerService.instance
            val account = args!![0] as Account
            val packageName = args[1] as String
            val userAccounts = service.getUserAccounts(userSpace.userId)
            var visibility: Int
            // No stored value for the legacy-visible key gives UNDEFINED (0), which becomes
            // USER_MANAGED_VISIBLE (2); the same case for the legacy-not-visible key becomes
            // USER_MANAGED_NOT_VISIBLE (4).
            if ("android:accounts:key_legacy_visible" == packageName) {
                visibility = service.getStoredVisibility(account, packageName, userAccounts)
                if (visibility == AccountManager.VISIBILITY_UNDEFINED) {
                    visibility = AccountManager.VISIBILITY_USER_MANAGED_VISIBLE
                }
            } else if ("android:accounts:key_legacy_not_visible" == packageName) {
                visibility = service.getStoredVisibility(account, packageName, userAccounts)
                if (visibility == AccountManager.VISIBILITY_UNDEFINED) {
                    visibility = AccountManager.VISIBILITY_USER_MANAGED_NOT_VISIBLE
                }
            } else {
                visibility = service.resolveAccountVisibility(account, packageName, userAccounts)
            }
            return visibility

        }

    }

    @ProxyMethod("getAccountsAndVisibilityForPackage")
    class GetAccountsAndVisibilityForPackage : MethodProxy() {

        /**
         * Returns only explicitly stored visibility values; an account of the type with no entry
         * for the package is left out of the map rather than shown as UNDEFINED.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {

            val service = AccountManagerService.instance
            val packageName = args!![0] as String?
            val accountType = args[1] as String
            val result = HashMap<Account, Int>()
            val userAccounts = service.getUserAccounts(userSpace.userId)
            synchronized(userAccounts!!.lock) {
                for (account in userAccounts.accounts) {
                    if (account.account.type == accountType) {
                        // The record is looked up again by its Account; a missing record yields an
                        // empty map and therefore no entry.
                        val visibility = userAccounts.findAccount(account.account)?.visibility ?: HashMap()
                        val value = visibility[packageName]
                        if (value != null) {
                            result[account.account] = value
                        }
                    }
                }
            }
            return result

        }

    }

    @ProxyMethod("registerAccountListener")
    class RegisterAccountListener : MethodProxy() {

        /**
         * Both arguments are cast, so arguments of the wrong type still fail here; the call always
         * returns 0.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {
            // Listeners are not tracked.
            val accountTypes = args!![0] as Array<String>?
            val opPackageName = args[1] as String?
            return 0
        }
    }

    @ProxyMethod("unregisterAccountListener")
    class UnregisterAccountListener : MethodProxy() {

        /**
         * Mirrors RegisterAccountListener: the arguments are cast and 0 is returned.
         */
        override fun hook(
            userSpace: UserSpace, method: Method, args: Array<Any?>?, callBack: InvocationResultHook
        ): Any {
            // Listeners are not tracked.
            val accountTypes = args!![0] as Array<String>?
            val opPackageName = args[1] as String?
            return 0
        }
    }


}
