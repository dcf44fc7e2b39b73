package unnamed

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.accounts.IAccountManager
import android.accounts.IAccountManagerResponse
import android.app.Application
import android.content.ComponentName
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

/**
 * A virtual app's IAccountManager calls, made on the binder the engine swapped in its process
 * ("account"), answered by the FIAccountManager hooks from AccountManagerService. The app declares
 * an authenticator for TYPE; the JVM cannot load its dex, so the binder Android would get from the
 * app's service is the test's Authenticator. Each test works in its own virtual user.
 */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val service = AccountManagerService.instance
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val ann = Account("ann", TYPE)
    private val bob = Account("bob", "com.t.other")
    private lateinit var am: IAccountManager
    private var targetPid = 0

    @Before
    fun fresh() {
        FieldAccessor.of(ServiceHook.get()).field("swapped").get<MutableSet<String>>().clear()
        ProcessManager.get().clearProcesses()
        service.systemReady()
    }

    /** Installs the app for [userId] and starts its process there, which calls in as [pid]. */
    private fun appProcess(userId: Int, pid: Int = Process.myPid()): IAccountManager {
        val apk = TestApks.build(tmp.root, PKG, manifest = MANIFEST, resources = mapOf("xml/authenticator.xml" to AUTHENTICATOR))
        assertTrue(PackageManagerService.get().installPackage(apk.path, InstallOption(), userId).success)
        // what registerClient records; here every slot's client is one binder, so it cannot tell them apart
        ProcessManager.get().startProcess(PKG, PKG, 10200, userId, 0)!!.pid = pid
        val swapped: Map<String, IBinder> = FieldAccessor.on(Class.forName("android.os.ServiceManager")).field("sCache").get()
        return ((swapped["account"] as ProxyBinder).interfaceProxy as IAccountManager).also { am = it }
    }

    /** Android binding the app's declared authenticator service: it gets the app's binder. */
    private fun authenticatorInstalled() {
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER")
        shadowOf(app).setComponentNameAndServiceForBindService(COMPONENT, Authenticator().iBinder)
    }

    @Test
    fun job1and2_accountsWrittenReadAndReadBackAfterRestart() {
        appProcess(3)
        assertTrue(am.addAccountExplicitly(ann, "pw", Bundle().apply { putString("k", "v") }, PKG))
        assertTrue(am.addAccountExplicitlyWithVisibility(bob, null, null, mapOf("com.t.reader" to 1), PKG))
        assertFalse(am.addAccountExplicitly(ann, "other", null, PKG))
        am.setPassword(ann, "pw2")
        am.setUserData(ann, "k", null)
        am.setUserData(ann, "k2", "v2")
        am.setAuthToken(ann, "read", "t1")
        am.setAuthToken(ann, "write", "t2")
        am.setAuthToken(ann, "write", null)
        assertTrue(am.setAccountVisibility(ann, "com.t.reader", AccountManager.VISIBILITY_NOT_VISIBLE))
        assertTrue(am.accountAuthenticated(ann))
        assertFalse(am.accountAuthenticated(Account("nobody", TYPE)))

        service.systemReady() // a restart: the stores are read from what was saved
        assertEquals("pw2", am.getPassword(ann))
        assertNull(am.getUserData(ann, "k"))
        assertEquals("v2", am.getUserData(ann, "k2"))
        assertEquals("t1", am.peekAuthToken(ann, "read"))
        assertNull(am.peekAuthToken(ann, "write"))
        assertTrue(service.getUserAccounts(3).findAccount(ann)!!.lastAuthenticatedTime > 0)
        assertArrayEquals(arrayOf(ann, bob), am.getAccountsAsUser(null, 3, PKG)) // AccountManager.getAccounts()
        assertArrayEquals(arrayOf(bob), am.getAccountsAsUser(bob.type, 3, PKG))
        assertArrayEquals(arrayOf(ann, bob), am.getAccountsForPackage(PKG, 10200, PKG)) // the app that added them
        assertArrayEquals(arrayOf(bob), am.getAccountsByTypeForPackage(null, "com.t.reader", PKG))
        assertEquals(AccountManager.VISIBILITY_NOT_VISIBLE, am.getAccountVisibility(ann, "com.t.reader"))
        assertEquals(AccountManager.VISIBILITY_USER_MANAGED_NOT_VISIBLE, am.getAccountVisibility(bob, "com.t.stranger"))
        assertEquals(listOf(TYPE), am.getAuthenticatorTypes(3).map { it.type }) // declared, though no account of it yet

        val otherProcess = AccountManagerService() // the service's copy in another process: it reads the saved store
        assertEquals("pw2", otherProcess.getUserAccounts(3).findAccount(ann)!!.password)
        am.invalidateAuthToken(TYPE, "t1")
        am.clearPassword(ann)
        assertTrue(am.removeAccountExplicitly(bob))
        service.systemReady()
        assertNull(am.peekAuthToken(ann, "read"))
        assertNull(am.getPassword(ann))
        assertNull(otherProcess.getUserAccounts(3).findAccount(ann)!!.password) // read again once changed
        assertArrayEquals(arrayOf(ann), am.getAccountsAsUser(null, 3, PKG))
    }

    @Test
    fun job3_sessionsBindTheAppsAuthenticator() {
        appProcess(4)
        authenticatorInstalled()
        am.addAccountExplicitly(ann, "pw", null, PKG)
        am.addAccountExplicitly(Account("amy", TYPE), "pw", null, PKG)
        am.setAuthToken(ann, "read", "stored")
        val options = Bundle().apply { putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, PKG) }
        val answers = Answers()
        am.getAuthToken(answers, ann, "read", false, false, options)
        assertEquals("stored", answers.results.removeAt(0).getString(AccountManager.KEY_AUTHTOKEN))
        assertNull(shadowOf(app).nextStartedService) // answered from the store

        am.getAuthToken(answers, ann, "write", false, false, options)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(COMPONENT, shadowOf(app).nextStartedService.component)
        assertEquals("fresh-write", answers.results.removeAt(0).getString(AccountManager.KEY_AUTHTOKEN))
        assertEquals("fresh-write", am.peekAuthToken(ann, "write")) // kept

        am.getAccountsByFeatures(answers, TYPE, arrayOf("f"), PKG)
        shadowOf(Looper.getMainLooper()).idle()
        assertArrayEquals(arrayOf(ann), answers.results.removeAt(0).getParcelableArray(AccountManager.KEY_ACCOUNTS))
        am.removeAccountAsUser(answers, ann, false, 4)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(answers.results.removeAt(0).getBoolean(AccountManager.KEY_BOOLEAN_RESULT))
        assertArrayEquals(arrayOf(Account("amy", TYPE)), am.getAccountsAsUser(TYPE, 4, PKG))

        // no authenticator declared for the type; no account
        am.getAuthToken(answers, Account("x", "com.t.none"), "read", false, false, options)
        am.getAuthToken(answers, null, "read", false, false, options)
        assertEquals(listOf(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, AccountManager.ERROR_CODE_BAD_ARGUMENTS), answers.errors)
    }

    @Test
    fun job4_accountCopiedToAnotherUser() {
        targetPid = Process.myPid() + 1
        appProcess(6, targetPid)
        appProcess(5)
        authenticatorInstalled()
        am.addAccountExplicitly(ann, "secret", null, PKG)
        val answers = Answers()
        am.copyAccountToUser(answers, ann, 5, 6)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(answers.results.single().getBoolean(AccountManager.KEY_BOOLEAN_RESULT))
        service.systemReady()
        assertEquals("secret", service.getUserAccounts(6).findAccount(ann)!!.password)
    }

    @Test
    fun job5_uninstallDropsThePackagesAccounts() {
        appProcess(7)
        am.addAccountExplicitly(ann, "pw", null, PKG)
        am.addAccountExplicitly(bob, "pw", null, PKG)
        service.systemReady() // the server process had not read them
        PackageManagerService.get().grantPermissions(PKG, 7) // the contract's name for uninstall-for-one-user
        service.systemReady()
        assertTrue(service.getUserAccounts(7).accounts.isEmpty())
    }

    /** The app's authenticator: tokens "fresh-<type>", feature "f" for ann, credentials cloned through the password. */
    inner class Authenticator : AbstractAccountAuthenticator(app) {
        override fun getAuthToken(r: AccountAuthenticatorResponse?, account: Account, type: String, o: Bundle?) = Bundle().apply {
            putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
            putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
            putString(AccountManager.KEY_AUTHTOKEN, "fresh-$type")
        }

        override fun hasFeatures(r: AccountAuthenticatorResponse?, account: Account, f: Array<out String>?) =
            Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, account == ann) }

        override fun getAccountCredentialsForCloning(r: AccountAuthenticatorResponse?, account: Account) = Bundle().apply {
            putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true)
            putString(AccountManager.KEY_PASSWORD, am.getPassword(account))
        }

        /** Runs in the target user's process of the app. */
        override fun addAccountFromCredentials(r: AccountAuthenticatorResponse?, account: Account, credentials: Bundle): Bundle {
            ShadowBinder.setCallingPid(targetPid)
            val added = am.addAccountExplicitly(account, credentials.getString(AccountManager.KEY_PASSWORD), null, PKG)
            ShadowBinder.setCallingPid(Process.myPid())
            return Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, added) }
        }

        override fun editProperties(r: AccountAuthenticatorResponse?, t: String?): Bundle? = null
        override fun addAccount(r: AccountAuthenticatorResponse?, t: String?, a: String?, f: Array<out String>?, o: Bundle?): Bundle? = null
        override fun confirmCredentials(r: AccountAuthenticatorResponse?, a: Account?, o: Bundle?): Bundle? = null
        override fun getAuthTokenLabel(t: String?): String? = null
        override fun updateCredentials(r: AccountAuthenticatorResponse?, a: Account?, t: String?, o: Bundle?): Bundle? = null
    }

    class Answers : IAccountManagerResponse.Stub() {
        val results = ArrayList<Bundle>()
        val errors = ArrayList<Int>()
        override fun onResult(value: Bundle) { results += value }
        override fun onError(errorCode: Int, errorMessage: String?) { errors += errorCode }
    }

    companion object {
        const val PKG = "com.t.auth"
        const val TYPE = "com.t.type"
        val COMPONENT = ComponentName(PKG, "$PKG.AuthService")
        val MANIFEST = """
            <manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$PKG">
                <application><service android:name=".AuthService" android:exported="true">
                    <intent-filter><action android:name="android.accounts.AccountAuthenticator"/></intent-filter>
                    <meta-data android:name="android.accounts.AccountAuthenticator" android:resource="@xml/authenticator"/>
                </service></application>
            </manifest>""".trimIndent()
        const val AUTHENTICATOR = """<account-authenticator xmlns:android="http://schemas.android.com/apk/res/android"
            android:accountType="$TYPE"/>"""
    }
}
