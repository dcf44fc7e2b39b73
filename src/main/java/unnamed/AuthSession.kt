/*
 * Runs each account-manager request of a virtual app against the authenticator service of its
 * account type, with one session per request. The caller builds a subclass and calls bind. The
 * space's activity manager reports the binder through the connection stub, onServiceConnected
 * stores it and runs the subclass's execute, and the authenticator answers through this object's
 * own onResult or onError. Every closing answer goes through close, which unbinds and hands out
 * the app's response once, so a later answer finds null and is dropped. The subclasses differ only
 * in the authenticator call they make and in the flags they pass to the base.
 */
package unnamed

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.IAccountAuthenticator
import android.accounts.IAccountAuthenticatorResponse
import android.accounts.IAccountManagerResponse
import android.app.IServiceConnection
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import com.zenvolix.lib.system.server.accounts.FUserAccounts

/**
 * One request to the authenticator of [accountType], the service an installed virtual app declares
 * for it: [bind] binds that service in the space for the user of [accounts] (the virtual activity
 * manager starts the app's process in its slot and creates the service there), [execute] asks it
 * once connected, and its answer goes to the app's [response] (an error code in the answer as an
 * error), after which the service is unbound. An answer that carries an activity to launch keeps
 * the session open when the app expects one. [updateLastAuthenticatedTime]: a successful answer
 * marks [accountName] authenticated; [authDetailsRequired]: the answer carries when it last was.
 */
abstract class AuthSession(
    protected val accounts: FUserAccounts,
    private var response: IAccountManagerResponse?,
    protected val accountType: String,
    private val expectActivityLaunch: Boolean,
    private val stripAuthTokenFromResult: Boolean,
    private val accountName: String?,
    private val authDetailsRequired: Boolean,
    private val updateLastAuthenticatedTime: Boolean = false
) : IAccountAuthenticatorResponse.Stub(), ServiceConnection {

    /**
     * This is set when the service connects and cleared on disconnect or close. The execute
     * methods call through it with ?., so a call made after close does nothing.
     */
    @JvmField
    protected var authenticator: IAccountAuthenticator? = null

    /**
     * This is true only between a successful bind and close. Close unbinds only when it is set, so
     * the service is never unbound twice.
     */
    private var bound = false

    /** How the space's activity manager tells the session of the authenticator's binder (BindServiceAction). */
    private val connection = object : IServiceConnection.Stub() {
        // A null binder counts as a disconnect, which ends the session with an error. The dead
        // flag is not read.
        override fun connected(name: ComponentName, service: IBinder?, dead: Boolean) =
            if (service != null) onServiceConnected(name, service) else onServiceDisconnected(name)
    }

    /**
     * Looked up through AccountManagerService.get() on each use rather than held.
     */
    private val service: AccountManagerService get() = AccountManagerService.get()

    open fun describeRequest(requestCode: Long): String =
        "Session: accountType $accountType, expectLaunch $expectActivityLaunch, connected ${authenticator != null}, at $requestCode"

    /** Asks the connected authenticator. */
    @Throws(RemoteException::class)
    abstract fun execute()

    /**
     * Logs the request, then binds the authenticator registered for accountType for the user of
     * accounts.
     */
    fun bind() {
        LogUtils.d(TAG, describeRequest(System.currentTimeMillis()))
        val component = service.authenticatorCache.authenticators[accountType]?.componentName
        val intent = Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setComponent(component)
        // A bind counts as made only when a component is known and bindService returns null. An
        // unknown account type, or any non-null return, ends the session at once with
        // ERROR_CODE_REMOTE_EXCEPTION, and because bound stays false, close does not unbind.
        bound = component != null && ActivityManagerService.instance.bindService(intent, connection, null, accounts.userId) == null
        if (!bound) onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "bind failure")
    }

    /**
     * Only a RemoteException from execute becomes an error for the app. Other exceptions propagate
     * to whoever delivered the connection.
     */
    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        authenticator = IAccountAuthenticator.Stub.asInterface(binder)
        try {
            execute()
        } catch (e: RemoteException) {
            onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "remote exception")
        }
    }

    /**
     * A disconnect before the answer ends the request with an error. After close the response is
     * already null, so this only clears the interface.
     */
    override fun onServiceDisconnected(name: ComponentName) {
        authenticator = null
        onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "disconnected")
    }

    /**
     * Nothing to do here: the session stays open until onResult or onError.
     */
    override fun onRequestContinued() {
    }

    override fun onResult(result: Bundle?) {
        // The record is looked up only when the session names an account. With no accountName, or
        // an account the store lacks, record is null.
        val record = accountName?.let { synchronized(accounts.lock) { accounts.findAccount(Account(it, accountType)) } }
        // The time is stamped only for a successful answer: KEY_BOOLEAN_RESULT is true, or the
        // bundle names both an account name and a type. For example, an answer carrying only
        // KEY_INTENT stamps nothing.
        if (result != null && record != null && updateLastAuthenticatedTime && (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT) ||
                result.containsKey(AccountManager.KEY_ACCOUNT_NAME) && result.containsKey(AccountManager.KEY_ACCOUNT_TYPE))
        ) {
            // The stamp is written and saved under the same accounts lock that guards the lookup.
            synchronized(accounts.lock) {
                record.lastAuthenticatedTime = System.currentTimeMillis()
                service.save()
            }
        }
        // When details are asked for, the answer gets the record's last authenticated time,
        // including a stamp made just above, or -1 when there is no record.
        if (result != null && authDetailsRequired) result.putLong(AccountManager.KEY_LAST_AUTHENTICATED_TIME, record?.lastAuthenticatedTime ?: -1)
        // When the app expects an activity launch and the answer carries an intent, the session is
        // not closed: the binding and the response stay, so the authenticator can answer again
        // after the activity. Any other answer closes the session first, so the response is taken
        // only once.
        val launch = result != null && expectActivityLaunch && result.containsKey(AccountManager.KEY_INTENT)
        val response = if (launch) response else close()
        try {
            when {
                // A null response means the request was answered already, so this answer is
                // dropped.
                response == null -> {}
                result == null -> response.onError(AccountManager.ERROR_CODE_INVALID_RESPONSE, "null bundle returned")
                // An error code above 0 is treated as an error only when there is no intent to
                // launch. A missing code reads as -1 and is passed on as a result, with the token
                // removed in place when stripping is set.
                result.getInt(AccountManager.KEY_ERROR_CODE, -1) > 0 && !result.containsKey(AccountManager.KEY_INTENT) ->
                    response.onError(result.getInt(AccountManager.KEY_ERROR_CODE), result.getString(AccountManager.KEY_ERROR_MESSAGE))
                else -> response.onResult(result.apply { if (stripAuthTokenFromResult) remove(AccountManager.KEY_AUTHTOKEN) })
            }
        } catch (e: RemoteException) {
            LogUtils.e(TAG, "failed to answer the client", e)
        }
    }

    /**
     * Closes the session before answering, so the app gets at most one error and none after a
     * result that closed the session.
     */
    override fun onError(errorCode: Int, errorMessage: String?) {
        try {
            close()?.onError(errorCode, errorMessage)
        } catch (e: RemoteException) {
            LogUtils.e(TAG, "failed to answer the client", e)
        }
    }

    /** Unbinds the authenticator; the response, which is answered once. */
    private fun close(): IAccountManagerResponse? {
        // Clearing response while returning it is what turns every later answer into a no-op.
        if (bound) ActivityManagerService.instance.unbindService(connection, accounts.userId)
        bound = false
        authenticator = null
        return response.also { response = null }
    }

    companion object {
        private const val TAG = "AuthSession"
    }
}

/** Adding an account of [accountType]: the authenticator adds it or names the activity that does. */
class AddAccountSession(
    service: AccountManagerService, accounts: FUserAccounts, response: IAccountManagerResponse, accountType: String,
    expectActivityLaunch: Boolean, private val authTokenType: String?, private val requiredFeatures: Array<String>?,
    private val options: Bundle
) : AuthSession(accounts, response, accountType, expectActivityLaunch, true, null, false, true) {
    /**
     * The base gets no account name, so although updateLastAuthenticatedTime is set, onResult
     * finds no record to stamp. Any token in the answer is stripped before the app sees it.
     */
    override fun execute() {
        authenticator?.addAccount(this, accountType, authTokenType, requiredFeatures, options)
    }
}

/**
 * A token the store could not answer: the authenticator's token is kept in the store, or, for an
 * authenticator with custom tokens, in the token cache until the expiry it gives.
 */
class GetAuthTokenSession(
    private val service: AccountManagerService, accounts: FUserAccounts, response: IAccountManagerResponse,
    expectActivityLaunch: Boolean, private val loginOptions: Bundle, private val account: Account,
    private val authTokenType: String, notifyOnAuthFailure: Boolean, private val customTokens: Boolean,
    private val callerPackage: String?, accountType: String, accountName: String
) : AuthSession(accounts, response, accountType, expectActivityLaunch, false, accountName, false) {
    /**
     * The token stays in the answer to the app, because this session tells the base not to strip
     * it.
     */
    override fun execute() {
        authenticator?.getAuthToken(this, account, authTokenType, loginOptions)
    }

    override fun onResult(result: Bundle?) {
        val token = result?.getString(AccountManager.KEY_AUTHTOKEN)
        // Only an answer that carries a token is recorded. A null bundle, or one without a token,
        // goes straight to the base.
        if (token != null) {
            val name = result.getString(AccountManager.KEY_ACCOUNT_NAME)
            val type = result.getString(AccountManager.KEY_ACCOUNT_TYPE)
            // A token without both an account name and a type fails the whole request with
            // ERROR_CODE_INVALID_RESPONSE, and the token is neither stored nor passed on.
            if (name.isNullOrEmpty() || type.isNullOrEmpty()) {
                return onError(AccountManager.ERROR_CODE_INVALID_RESPONSE, "the type and name should not be empty")
            }
            if (!customTokens) {
                synchronized(accounts.lock) {
                    // The token is stored under the account named in the answer, which may differ
                    // from the requested account. A second token of the same type replaces the
                    // first.
                    accounts.getAuthTokens(Account(name, type))[authTokenType] = token
                    service.save()
                }
            }
            // A missing expiry reads as 0. A custom token is cached only when its expiry is in the
            // future: expiry now+60000 ms is cached, 0 is not.
            val expiresAt = result.getLong(AbstractAccountAuthenticator.KEY_CUSTOM_TOKEN_EXPIRY, 0)
            if (customTokens && expiresAt > System.currentTimeMillis()) {
                synchronized(service.tokenCaches) {
                    // The entry keys on the requested account rather than the one in the answer,
                    // and a null caller package becomes an empty string.
                    service.tokenCaches += AuthTokenEntry(accounts.userId, account, callerPackage.orEmpty(), authTokenType, token, expiresAt)
                }
            }
        }
        // The base then answers the app. Because both base flags are false here, it stamps no time
        // and adds no details.
        super.onResult(result)
    }
}

/**
 * Strips the token from the answer and, on success, stamps the named account as authenticated now.
 */
class UpdateCredentialsSession(
    service: AccountManagerService, accounts: FUserAccounts, response: IAccountManagerResponse, expectActivityLaunch: Boolean,
    private val account: Account, private val authTokenType: String?, private val loginOptions: Bundle?,
    accountType: String, accountName: String
) : AuthSession(accounts, response, accountType, expectActivityLaunch, true, accountName, false, true) {
    override fun execute() {
        authenticator?.updateCredentials(this, account, authTokenType, loginOptions)
    }
}

/**
 * Strips any token from the answer and stamps no account, since no account name is given.
 */
class EditPropertiesSession(
    service: AccountManagerService, accounts: FUserAccounts, response: IAccountManagerResponse, accountType: String,
    expectActivityLaunch: Boolean
) : AuthSession(accounts, response, accountType, expectActivityLaunch, true, null, false) {
    override fun execute() {
        authenticator?.editProperties(this, accountType)
    }
}

/**
 * Never expects an activity launch, so every answer closes the session. The response may be null,
 * in which case the answer is dropped.
 */
class GetAuthTokenLabelSession(
    service: AccountManagerService, accounts: FUserAccounts, response: IAccountManagerResponse?, accountType: String,
    private val authTokenType: String
) : AuthSession(accounts, response, accountType, false, false, null, false) {
    override fun execute() {
        authenticator?.getAuthTokenLabel(this, authTokenType)
    }
}
