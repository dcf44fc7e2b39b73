/*
 * Holds one Android account together with its password, auth tokens, per-key visibility values,
 * user data, last authentication time and a package name, and carries them through a Parcel. The
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them, with the
 * three maps sent as Serializable objects. Equality and hashing look only at the wrapped account,
 * so lists of these records match on the account alone.
 */
package com.zenvolix.lib.system.server.accounts

import android.accounts.Account
import android.os.Parcel
import android.os.Parcelable

class FAccount() : Parcelable {

    lateinit var account: Account

    var password: String? = null

    var authTokens: HashMap<String, String> = LinkedHashMap()

    var visibility: HashMap<String, Int> = LinkedHashMap()

    var userData: HashMap<String, String> = LinkedHashMap()

    var lastAuthenticatedTime: Long = 0

    var packageName: String? = null

    constructor(parcel: Parcel) : this() {
        // The !! throws if the parcel held a null account; every read here must stay in step with
        // the write order below.
        account = parcel.readParcelable(Account::class.java.classLoader)!!
        password = parcel.readString()
        // The cast is unchecked; a LinkedHashMap written by writeSerializable comes back as a
        // LinkedHashMap, which satisfies the HashMap type.
        authTokens = parcel.readSerializable() as HashMap<String, String>
        visibility = parcel.readSerializable() as HashMap<String, Int>
        userData = parcel.readSerializable() as HashMap<String, String>
        lastAuthenticatedTime = parcel.readLong()
        packageName = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(account, flags)
        dest.writeString(password)
        dest.writeSerializable(authTokens)
        dest.writeSerializable(visibility)
        dest.writeSerializable(userData)
        dest.writeLong(lastAuthenticatedTime)
        dest.writeString(packageName)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FAccount) return false

        // Two records with the same account but different tokens or passwords compare equal,
        // matching hashCode.
        if (account != other.account) return false

        return true
    }

    override fun hashCode(): Int {
        return account.hashCode()
    }

    override fun toString(): String {
        // Password, tokens and user data are left out of the text.
        return "FAccount(account=$account, packageName=$packageName)"
    }

    companion object CREATOR : Parcelable.Creator<FAccount> {
        override fun createFromParcel(parcel: Parcel): FAccount {
            return FAccount(parcel)
        }

        override fun newArray(size: Int): Array<FAccount?> {
            return arrayOfNulls(size)
        }
    }
}
