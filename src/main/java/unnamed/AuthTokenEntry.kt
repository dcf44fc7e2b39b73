/*
 * Holds one auth token cached for a user, account, caller package and token type, with its expiry.
 * Equality and hashing use all six fields, so entries that differ only in token or expiry are
 * distinct.
 */
package unnamed

import android.accounts.Account

import java.util.Objects

class AuthTokenEntry(
    var userId: Int,
    var account: Account,
    var callerPkg: String,
    var tokenType: String,
    var token: String,
    var expiresAt: Long
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AuthTokenEntry) return false
        return (userId == other.userId) and (expiresAt == other.expiresAt) and  (account == other.account) and (token == other.token) and (tokenType == other.tokenType) and  (callerPkg == other.callerPkg)
    }

    override fun hashCode(): Int {
        return Objects.hash(userId, account, expiresAt, token, tokenType, callerPkg)
    }
}
