/*
 * Keeps one user's list of account records and answers lookups over it by scanning the list and
 * comparing wrapped accounts. Lookups return the stored maps themselves, or a fresh empty map when
 * no record matches. The lock object is never taken inside this class, so callers sharing an
 * instance must synchronize on it themselves. Parceling writes the user id and then the typed
 * list.
 */
package com.zenvolix.lib.system.server.accounts

import android.accounts.Account
import android.os.Parcel
import android.os.Parcelable

open class FUserAccounts() : Parcelable {

    val lock = Any()

    var userId: Int = 0

    @JvmField
    var accounts: MutableList<FAccount> = ArrayList()

    constructor(parcel: Parcel) : this() {
        userId = parcel.readInt()
        // A list written as null reads back as null, so this falls back to an empty list.
        accounts = parcel.createTypedArrayList(FAccount.CREATOR) ?: ArrayList()
    }

    fun getAccounts(): Array<Account> {
        val list = ArrayList<Account>()
        for (account in accounts) {
            list.add(account.account)
        }
        return list.toTypedArray()
    }

    /**
     * Linear scan that returns the first match; a later record with an equal account is never
     * reached.
     */
    fun findAccount(account: Account): FAccount? {
        for (ac in accounts) {
            if (account == ac.account) {
                return ac
            }
        }
        return null
    }

    fun getUserData(account: Account): Map<String, String> {
        // The declared type is read-only, but a found map is the live stored object.
        return findAccount(account)?.userData ?: HashMap()
    }

    /**
     * Like getUserData: the stored map itself when found; writes to the empty fallback are not kept.
     */
    fun getAuthTokens(account: Account): MutableMap<String, String> {
        return findAccount(account)?.authTokens ?: HashMap()
    }

    fun getAccountsByType(type: String): Array<Account> {
        val list = ArrayList<Account>()
        for (account in accounts) {
            // Exact, case-sensitive string match on the account type.
            if (account.account.type == type) {
                list.add(account.account)
            }
        }
        return list.toTypedArray()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(userId)
        // Each record is written through its own writeToParcel, the counterpart of
        // createTypedArrayList above.
        dest.writeTypedList(accounts)
    }

    companion object CREATOR : Parcelable.Creator<FUserAccounts> {
        override fun createFromParcel(parcel: Parcel): FUserAccounts {
            return FUserAccounts(parcel)
        }

        override fun newArray(size: Int): Array<FUserAccounts?> {
            return arrayOfNulls(size)
        }
    }
}
