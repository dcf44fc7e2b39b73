/*
 * Runs the clone-credentials step of an account session: it checks that the given account is
 * listed for the source user and then asks the inherited authenticator to add that account from
 * the stored options bundle. Results and errors go straight to the base session.
 */
package unnamed

import android.accounts.Account
import android.accounts.IAccountManagerResponse
import android.os.Bundle
import com.zenvolix.lib.system.server.accounts.FUserAccounts

class CloneAccountCredentialsSession(
    private val service: AccountManagerService,
    accounts: FUserAccounts,
    response: IAccountManagerResponse,
    private val account: Account,
    fromUserId: Int,
    private val options: Bundle,
    accountType: String,
    accountName: String
) : AuthSession(accounts, response, accountType, false, false, accountName, false, false) {

    /**
     * Kept as a property because execute() looks up accounts by this user id, not by the
     * FUserAccounts passed to the base class.
     */
    private val fromUserId = fromUserId

    override fun describeRequest(requestCode: Long): String {
        return super.describeRequest(requestCode) + ", getAccountCredentialsForClone, " + this.account.type
    }

    override fun onResult(result: Bundle?) {
        super.onResult(result)
    }

    override fun onError(errorCode: Int, errorMessage: String?) {
        super.onError(errorCode, errorMessage)
    }

    override fun execute() {
        service.context.packageName
        // The !! throws NullPointerException if the service has no accounts object for the source
        // user.
        val accounts = service.getUserAccounts(this.fromUserId)!!

        // Only forward the credentials if the account still exists for this user
        for (account in accounts.getAccounts()) {
            // android.accounts.Account equality compares name and type. The break below stops
            // after the first match, so the authenticator is called at most once. If nothing
            // matches or the authenticator is null, no call is made from here.
            if (account != this.account) continue
            authenticator?.addAccountFromCredentials(this, this.account, this.options)
            break
        }
    }

}
