/*
 * Robolectric tests that drive a virtual app's account calls from end to end. appProcess installs
 * the app and the authenticator app for one user, starts the app's process (which swaps the
 * binders) and keeps the swapped IAccountManager in am. Account state lives in
 * AccountManagerService, and its systemReady rereads the saved stores, so tests call it to check
 * what survives a restart. Calls that need the authenticator reach AuthenticatorService, which
 * appends to its shared ran list, and asynchronous answers come back through Answers. fresh() runs
 * before each test and resets the swap record, the processes and ran, so each test gets a new
 * process and sees only its own calls.
 */
package unnamed

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.accounts.IAccountManager
import android.accounts.IAccountManagerResponse
import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.Process
import com.zenvolix.lib.FCore
import com.zenvolix.lib.common.pm.InstallOption
import com.zenvolix.lib.testing.TestApks
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The app's side of the IAccountManager the engine swapped in its process ("account"): its calls go through the hooks. */
private fun swappedAccountManager(): IAccountManager {
    // The map is read reflectively on every call, so it returns whatever the latest swap
    // installed; the cast fails if "account" does not hold a ProxyBinder.
    val swapped: Map<String, IBinder> = FieldAccessor.on(Class.forName("android.os.ServiceManager")).field("sCache").get()
    return (swapped["account"] as ProxyBinder).interfaceProxy as IAccountManager
}

/**
 * The authenticator app's service (its APK names this class; a JVM cannot load the APK's dex), made
 * by the library in the app's slot process when a session binds it. Each call is recorded with the
 * process it ran in; tokens are "fresh-<type>", feature "f" is ann's, credentials are cloned through
 * the password.
 */
class AuthenticatorService : Service() {
    /** The space's record of this service, the token it was made under: its user and process. */
    private val record get() = FieldAccessor.of(this).field("mToken").get<BindingRegistry.ConnectionRecord>()

    /**
     * Each bind creates a new Authenticator, whose binder forwards to the overrides below.
     */
    override fun onBind(intent: Intent?): IBinder = Authenticator().iBinder

    /** [block] on the swapped IAccountManager as this process calls it (its pid as registerClient records it). */
    private fun <T> asThisProcess(block: (IAccountManager) -> T): T {
        // A record with no pid yet gets one derived from its slot, for example myPid 4000 and fpid
        // 2 give 4102, so it differs from the app process, whose pid is myPid. The value is stored
        // on the shared record, so later calls from the same record reuse it.
        val process = record.process.apply { if (pid <= 0) pid = Process.myPid() + 100 + fpid }
        // The hooks read the caller's pid, so this makes the following call count as the
        // authenticator's process. The finally block sets it back to myPid, which is the pid the
        // app process was given.
        ShadowBinder.setCallingPid(process.pid)
        try {
            return block(swappedAccountManager())
        } finally {
            ShadowBinder.setCallingPid(Process.myPid())
        }
    }

    private fun ran(call: String) {
        // Entries look like "getAuthToken in com.t.auth@4" (process name @ user id), which is the
        // exact form the tests compare.
        ran += "$call in ${record.process.processName}@${record.process.userId}"
    }

    inner class Authenticator : AbstractAccountAuthenticator(this@AuthenticatorService) {
        /**
         * Always answers at once with a token built from the requested type, so a request for
         * "write" yields "fresh-write".
         */
        override fun getAuthToken(r: AccountAuthenticatorResponse?, account: Account, type: String, o: Bundle?) = Bundle().apply {
            ran("getAuthToken")
            putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
            putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
            putString(AccountManager.KEY_AUTHTOKEN, "fresh-$type")
        }

        /**
         * Ignores the requested features and does not record itself in ran; only an account named
         * "ann" has them.
         */
        override fun hasFeatures(r: AccountAuthenticatorResponse?, account: Account, f: Array<out String>?) =
            Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, account.name == "ann") }

        /**
         * Reads the password through the hooks as this record's process, so it comes from the
         * store of the user that this authenticator instance was bound for, which is the source
         * user during a copy.
         */
        override fun getAccountCredentialsForCloning(r: AccountAuthenticatorResponse?, account: Account) = Bundle().apply {
            ran("getAccountCredentialsForCloning")
            putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true)
            putString(AccountManager.KEY_PASSWORD, asThisProcess { it.getPassword(account) })
        }

        /**
         * Runs in the target user's instance and adds the account there under AUTH, with the
         * password taken from the cloning bundle; the answer is whether the add succeeded.
         */
        override fun addAccountFromCredentials(r: AccountAuthenticatorResponse?, account: Account, credentials: Bundle): Bundle {
            ran("addAccountFromCredentials")
            val added = asThisProcess { it.addAccountExplicitly(account, credentials.getString(AccountManager.KEY_PASSWORD), null, AccountsTest.AUTH) }
            return Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, added) }
        }

        override fun editProperties(r: AccountAuthenticatorResponse?, t: String?): Bundle? = null
        override fun addAccount(r: AccountAuthenticatorResponse?, t: String?, a: String?, f: Array<out String>?, o: Bundle?): Bundle? = null
        override fun confirmCredentials(r: AccountAuthenticatorResponse?, a: Account?, o: Bundle?): Bundle? = null
        override fun getAuthTokenLabel(t: String?): String? = null
        override fun updateCredentials(r: AccountAuthenticatorResponse?, a: Account?, t: String?, o: Bundle?): Bundle? = null
    }

    companion object {
        /**
         * Shared by every instance and every test in the JVM; fresh() empties it before each test.
         */
        val ran = ArrayList<String>()
    }
}

/**
 * A virtual app's IAccountManager calls, made on the binder the engine swapped in its process
 * ("account"), answered by the FIAccountManager hooks from AccountManagerService. Another installed
 * app, AUTH, declares the authenticator for TYPE (AuthenticatorService). Each test works in its own
 * virtual user.
 */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    /**
     * The APKs that install() builds are written here, so each test gets its own files.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * One instance shared by the test and the hooks; each systemReady() call rereads the saved
     * stores, which stands for a restart in these tests.
     */
    private val service = AccountManagerService.instance
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * ann's type is the one AUTH declares an authenticator for, so its sessions bind
     * AuthenticatorService; bob's type has no authenticator.
     */
    private val ann = Account("ann", TYPE)
    private val bob = Account("bob", "com.t.other")
    private lateinit var am: IAccountManager
    /**
     * Collects the asynchronous answers of the session calls for the whole test.
     */
    private val answers = Answers()

    @Before
    fun fresh() {
        // Clearing the record of swapped services makes the next process start swap the binders
        // again, into this test's fresh Robolectric services.
        FieldAccessor.of(ServiceHook.get()).field("swapped").get<MutableSet<String>>().clear()
        // Drops process records left by earlier tests, so findProcess(AUTH, ...) starts out null.
        ProcessManager.get().clearProcesses()
        service.systemReady()
        AuthenticatorService.ran.clear()
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER") // what an authenticator checks of its caller
    }

    /** Installs the app and the authenticator's app for [userId]. */
    private fun install(userId: Int) {
        // The manifest's @xml/authenticator points at the resource written here as
        // res/xml/authenticator.xml, which declares TYPE.
        val auth = TestApks.build(tmp.root, AUTH, manifest = AUTH_MANIFEST, resources = mapOf("xml/authenticator.xml" to AUTHENTICATOR))
        assertTrue(PackageManagerService.get().installPackage(auth.path, InstallOption(), userId).success)
        assertTrue(PackageManagerService.get().installPackage(TestApks.build(tmp.root, PKG).path, InstallOption(), userId).success)
    }

    /** Installs the apps for [userId] and starts the app's process there, which calls in as this process. */
    private fun appProcess(userId: Int): IAccountManager {
        // The packages have to be installed before the process starts, because starting it is what
        // swaps the binders.
        install(userId)
        // what registerClient records; here every slot's client is one binder, so it cannot tell them apart
        ProcessManager.get().startProcess(PKG, PKG, 10200, userId, 0)!!.pid = Process.myPid()
        // Read only after startProcess, which performed the swap; the result is also kept in am,
        // so callers can ignore the return value.
        return swappedAccountManager().also { am = it }
    }

    @Test
    fun job1and2_accountsWrittenReadAndReadBackAfterRestart() {
        appProcess(3)
        // The password "pw" and the user data k=v are stored; k is removed again below.
        assertTrue(am.addAccountExplicitly(ann, "pw", Bundle().apply { putString("k", "v") }, PKG))
        // Visibility 1 is AccountManager.VISIBILITY_VISIBLE, so com.t.reader can see bob.
        assertTrue(am.addAccountExplicitlyWithVisibility(bob, null, null, mapOf("com.t.reader" to 1), PKG))
        // A second add of the same account is refused, so the password stays "pw" until
        // setPassword changes it.
        assertFalse(am.addAccountExplicitly(ann, "other", null, PKG))
        am.setPassword(ann, "pw2")
        // A null value removes the key, so "k" reads back as null after the restart.
        am.setUserData(ann, "k", null)
        am.setUserData(ann, "k2", "v2")
        am.setAuthToken(ann, "read", "t1")
        am.setAuthToken(ann, "write", "t2")
        // A null token clears "write", so only "read" = "t1" is kept.
        am.setAuthToken(ann, "write", null)
        // Hides ann from com.t.reader, which is why the reader's query below returns only bob.
        assertTrue(am.setAccountVisibility(ann, "com.t.reader", AccountManager.VISIBILITY_NOT_VISIBLE))
        // Marks ann as authenticated, which sets the lastAuthenticatedTime checked after the
        // restart; an account that does not exist is refused.
        assertTrue(am.accountAuthenticated(ann))
        assertFalse(am.accountAuthenticated(Account("nobody", TYPE)))

        service.systemReady() // a restart: the stores are read from what was saved
        assertEquals("pw2", am.getPassword(ann))
        assertNull(am.getUserData(ann, "k"))
        assertEquals("v2", am.getUserData(ann, "k2"))
        assertEquals("t1", am.peekAuthToken(ann, "read"))
        assertNull(am.peekAuthToken(ann, "write"))
        assertTrue(service.getUserAccounts(3).findAccount(ann)!!.lastAuthenticatedTime > 0)
        // Accounts come back in the order they were added.
        assertArrayEquals(arrayOf(ann, bob), am.getAccountsAsUser(null, 3, PKG)) // AccountManager.getAccounts()
        assertArrayEquals(arrayOf(bob), am.getAccountsAsUser(bob.type, 3, PKG))
        assertArrayEquals(arrayOf(ann, bob), am.getAccountsForPackage(PKG, 10200, PKG)) // the app that added them
        // With a null type the result is filtered only by visibility: ann was hidden from
        // com.t.reader and bob was made visible to it.
        assertArrayEquals(arrayOf(bob), am.getAccountsByTypeForPackage(null, "com.t.reader", PKG))
        assertEquals(AccountManager.VISIBILITY_NOT_VISIBLE, am.getAccountVisibility(ann, "com.t.reader"))
        // A package that was never given a visibility for bob gets
        // VISIBILITY_USER_MANAGED_NOT_VISIBLE.
        assertEquals(AccountManager.VISIBILITY_USER_MANAGED_NOT_VISIBLE, am.getAccountVisibility(bob, "com.t.stranger"))
        assertEquals(listOf(TYPE), am.getAuthenticatorTypes(3).map { it.type }) // declared, though no account of it yet

        val otherProcess = AccountManagerService() // the service's copy in another process: it reads the saved store
        assertEquals("pw2", otherProcess.getUserAccounts(3).findAccount(ann)!!.password)
        // Tokens are invalidated by type and token value, which removes ann's "read" token "t1".
        am.invalidateAuthToken(TYPE, "t1")
        am.clearPassword(ann)
        // The removal is checked after the next restart, where only ann is left.
        assertTrue(am.removeAccountExplicitly(bob))
        service.systemReady()
        assertNull(am.peekAuthToken(ann, "read"))
        assertNull(am.getPassword(ann))
        assertNull(otherProcess.getUserAccounts(3).findAccount(ann)!!.password) // read again once changed
        assertArrayEquals(arrayOf(ann), am.getAccountsAsUser(null, 3, PKG))
    }

    @Test
    fun job3_sessionsBindTheAuthenticatorInItsAppsProcess() {
        appProcess(4)
        // amy has the same type, so she is still listed after ann is removed below.
        am.addAccountExplicitly(ann, "pw", null, PKG)
        am.addAccountExplicitly(Account("amy", TYPE), "pw", null, PKG)
        // With a token stored for "read", the first request is answered from the store without
        // binding the authenticator.
        am.setAuthToken(ann, "read", "stored")
        // The options name the calling package for the session.
        val options = Bundle().apply { putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, PKG) }
        am.getAuthToken(answers, ann, "read", false, false, options)
        assertEquals("stored", answers.next().getString(AccountManager.KEY_AUTHTOKEN))
        assertNull(ProcessManager.get().findProcess(AUTH, AUTH, 4)) // answered from the store

        // No token is stored for "write", so this session has to bind AUTH's authenticator.
        am.getAuthToken(answers, ann, "write", false, false, options)
        assertEquals("fresh-write", answers.next().getString(AccountManager.KEY_AUTHTOKEN))
        assertEquals(listOf("getAuthToken in $AUTH@4"), AuthenticatorService.ran) // in its app's process, which the library started
        assertNotNull(ProcessManager.get().findProcess(AUTH, AUTH, 4))
        assertEquals("fresh-write", am.peekAuthToken(ann, "write")) // kept
        assertTrue(ActivityManagerService.instance.getServices(AUTH, 4).mRunningServiceInfoList!!.isEmpty()) // unbound

        // The feature check runs in the authenticator, where only ann has "f", so amy is filtered
        // out.
        am.getAccountsByFeatures(answers, TYPE, arrayOf("f"), PKG)
        assertArrayEquals(arrayOf(ann), answers.next().getParcelableArray(AccountManager.KEY_ACCOUNTS))
        // Authenticator does not override getAccountRemovalAllowed, so the base class's default
        // answer decides; after the removal only amy remains.
        am.removeAccountAsUser(answers, ann, false, 4)
        assertTrue(answers.next().getBoolean(AccountManager.KEY_BOOLEAN_RESULT))
        assertArrayEquals(arrayOf(Account("amy", TYPE)), am.getAccountsAsUser(TYPE, 4, PKG))

        // no authenticator declared for the type; no account
        am.getAuthToken(answers, Account("x", "com.t.none"), "read", false, false, options)
        // The errors are read right after the calls without pumping the looper, so both must
        // already have been delivered when the calls return: a remote-exception error for the type
        // that has no authenticator, then a bad-arguments error for the null account.
        am.getAuthToken(answers, null, "read", false, false, options)
        assertEquals(listOf(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, AccountManager.ERROR_CODE_BAD_ARGUMENTS), answers.errors.toList())
    }

    @Test
    fun job4_accountCopiedToAnotherUser() {
        // User 6 gets the apps but no process of its own, and appProcess(5) then makes am act as
        // the app in user 5.
        install(6)
        appProcess(5)
        am.addAccountExplicitly(ann, "secret", null, PKG)
        // Copies ann from user 5 to user 6; this runs through the authenticator's two cloning
        // calls, recorded below.
        am.copyAccountToUser(answers, ann, 5, 6)
        assertTrue(answers.next().getBoolean(AccountManager.KEY_BOOLEAN_RESULT))
        // the credentials were read in the source user's process of the authenticator, added in the target user's
        assertEquals(listOf("getAccountCredentialsForCloning in $AUTH@5", "addAccountFromCredentials in $AUTH@6"), AuthenticatorService.ran)
        // The copy is checked after a restart, so the password must have been saved in user 6's
        // store.
        service.systemReady()
        assertEquals("secret", service.getUserAccounts(6).findAccount(ann)!!.password)
    }

    @Test
    fun job5_uninstallDropsThePackagesAccounts() {
        appProcess(7)
        am.addAccountExplicitly(ann, "pw", null, PKG)
        am.addAccountExplicitly(bob, "pw", null, PKG)
        service.systemReady() // the server process had not read them
        // Both accounts were added with PKG as the calling package, and bob's type has no
        // authenticator, yet both disappear with the uninstall.
        PackageManagerService.get().uninstallPackage(PKG, 7)
        service.systemReady()
        assertTrue(service.getUserAccounts(7).accounts.isEmpty())
    }

    /**
     * Results and errors go into separate thread-safe queues, because the binder callbacks may
     * arrive on threads other than the test's.
     */
    class Answers : IAccountManagerResponse.Stub() {
        private val results = LinkedBlockingQueue<Bundle>()
        val errors = LinkedBlockingQueue<Int>()
        override fun onResult(value: Bundle) { results += value }
        override fun onError(errorCode: Int, errorMessage: String?) { errors += errorCode }

        /** The next answer; the main thread runs meanwhile, as the app process's services run there. */
        fun next(): Bundle {
            // Each round runs the work queued on the main looper (where the service binds and
            // runs) and then waits up to 50 ms, so next() gives up after about 100 × 50 ms = 5 s.
            repeat(100) {
                shadowOf(Looper.getMainLooper()).idle()
                // The return leaves next() directly from inside the inline repeat and let lambdas,
                // handing back the first result that arrives.
                results.poll(50, TimeUnit.MILLISECONDS)?.let { return it }
            }
            // The error codes are included in the message so a failed session shows why it did not
            // answer.
            throw AssertionError("no answer; errors ${errors.toList()}")
        }
    }

    companion object {
        const val PKG = "com.t.mail"
        const val AUTH = "com.t.auth"
        const val TYPE = "com.t.type"
        val AUTH_MANIFEST = """
            <manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$AUTH">
                <application><service android:name="unnamed.AuthenticatorService" android:exported="true">
                    <intent-filter><action android:name="android.accounts.AccountAuthenticator"/></intent-filter>
                    <meta-data android:name="android.accounts.AccountAuthenticator" android:resource="@xml/authenticator"/>
                </service></application>
            </manifest>""".trimIndent()
        /**
         * Installed as res/xml/authenticator.xml, it declares TYPE, which is why
         * getAuthenticatorTypes lists TYPE before any account of that type exists.
         */
        const val AUTHENTICATOR = """<account-authenticator xmlns:android="http://schemas.android.com/apk/res/android"
            android:accountType="$TYPE"/>"""
    }
}
