package unnamed

import com.zenvolix.lib.system.server.accounts.FUserAccounts

/**
 * The virtual account service, so far only each virtual user's account store (what the uninstall
 * chain reads): kept in memory for now.
 */
class AccountManagerService {
    private val userAccounts = HashMap<Int, FUserAccounts>()

    /** The user's live account store, created empty on first use. */
    fun getUserAccounts(userId: Int): FUserAccounts = synchronized(userAccounts) {
        userAccounts.getOrPut(userId) { FUserAccounts().also { it.userId = userId } }
    }

    companion object {
        @JvmField
        val instance = AccountManagerService()

        @JvmStatic
        fun get(): AccountManagerService = instance
    }
}
