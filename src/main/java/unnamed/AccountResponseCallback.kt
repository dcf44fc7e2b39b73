/*
 * Relays an account-manager binder reply: onResult turns the Bundle's account array into an Array
 * of Account and hands it to the owning AccountManagerService, while onError drops the error.
 */
package unnamed

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.IAccountManagerResponse
import android.os.Bundle
import android.os.Parcelable

/**
 *
 * Account辅助类，返回对象代理
 */
class AccountResponseCallback(
    private val owner: AccountManagerService,
    private val response: IAccountManagerResponse,
    private val callingPackage: String,
    private val userId: Int
) : IAccountManagerResponse.Stub() {

    override fun onResult(value: Bundle) {
        // The !! throws when KEY_ACCOUNTS is absent, and the cast below throws on any element that
        // is not an Account.
        val parcelables: Array<Parcelable> = value.getParcelableArray(AccountManager.KEY_ACCOUNTS)!!
        val accounts = Array<Account>(parcelables.size) { index ->
            parcelables[index] as Account
        }
        // Accounts are handed back to the owner with the caller's package and user captured at
        // construction.
        owner.handleAccountsResult(response, accounts, callingPackage, userId)
    }

    override fun onError(errorCode: Int, errorMessage: String) {}
}
