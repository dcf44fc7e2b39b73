/*
 * Asks the account's authenticator for the credentials needed to clone an account from one user to
 * another. The base session is built with the source user's accounts, and execute passes this
 * session itself as the callback, so the authenticator's reply comes back through onResult. A
 * result whose boolean flag is true starts a second session that installs those credentials for
 * the target user; any other result goes to the base handling.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountManagerResponse;
import android.os.Bundle;
import android.os.RemoteException;

import com.zenvolix.lib.system.server.accounts.FUserAccounts;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CopyAccountSession extends AuthSession {

    public final AccountManagerService owner;
    public final IAccountManagerResponse response;
    public final Account account;
    public final FUserAccounts userAccount;
    /**
     * Not used here except to pass on, unchanged, to the clone session.
     */
    public final int fromUserId;

    public CopyAccountSession(AccountManagerService accountManagerService, FUserAccounts fromAccounts, IAccountManagerResponse iAccountManagerResponse, Account account, FUserAccounts toAccounts, int fromUserId, String accountType, String accountName) {
        // The base session gets the accounts of the user copied from, and those of the target are kept for the clone step.
        super(fromAccounts, iAccountManagerResponse, accountType, false, false, accountName, false, false);
        this.owner = accountManagerService;
        this.response = iAccountManagerResponse;
        this.account = account;
        this.userAccount = toAccounts;
        this.fromUserId = fromUserId;
    }

    @NotNull
    @Override
    public String describeRequest(long ident) {
        // For example, an account of type "x" yields the base description followed by ",
        // getAccountCredentialsForClone, x".
        return super.describeRequest(ident) + ", getAccountCredentialsForClone, " + this.account.type;
    }

    @Override
    public void execute() throws RemoteException {
        // Reading the field once means the null check and the call use the same reference.
        IAccountAuthenticator iAccountAuthenticator = this.authenticator;
        if (iAccountAuthenticator != null) {
            iAccountAuthenticator.getAccountCredentialsForCloning(this, this.account);
        }
    }

    @Override
    public void onResult(@Nullable Bundle result) {
        // On success, start a second session that installs the fetched credentials for the target user
        if (result != null && result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT,
                false)) {
            // The bundle from the authenticator becomes the clone session's input, and the
            // original response travels with it so the caller still gets the final answer.
            new CloneAccountCredentialsSession(this.owner,
                    this.userAccount,
                    this.response,
                    this.account,
                    this.fromUserId,
                    result,
                    this.account.type,
                    this.account.name).bind();
        } else {
            // A null bundle, or one whose boolean result is false or absent, ends the copy here.
            super.onResult(result);
        }
    }
}
