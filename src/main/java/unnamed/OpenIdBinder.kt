/*
 * Wraps an OpenID binder and rewrites each incoming transaction so the service sees the host
 * package name and host signature hash in place of the two leading strings the caller sent.
 * onTransact reads past those strings, builds a fresh parcel holding the host pair followed by the
 * caller's third string, and forwards that parcel through BaseBinderProxy.
 */
package unnamed

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.IBinder
import android.os.Parcel

import com.zenvolix.lib.FCore

import java.security.MessageDigest

class OpenIdBinder(val iBinder: IBinder) : BaseBinderProxy(iBinder) {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        var obtain: Parcel? = null
        return try {
            data.setDataPosition(0)
            // Throws when the token doesn't match the wrapped binder's descriptor, which the catch
            // turns into a false result.
            data.enforceInterface(iBinder.interfaceDescriptor!!)
            data.readString()
            data.readString()
            // Recycled in the finally block whether forwarding succeeds or throws.
            obtain = Parcel.obtain()
            obtain.writeInterfaceToken("com.heytap.openid.IOpenID")
            obtain.writeString(FCore.hostPkg)
            obtain.writeString(hostSignatureHash)
            obtain.writeString(data.readString())
            super.onTransact(code, obtain, reply, flags)
        } catch (th: Exception) {
            false
        } finally {
            obtain?.recycle()
        }
    }

    val hostSignatureHash: String
        get() { return try {
            val hostPkg = FCore.hostPkg
            val packageInfo = FCore.get().packageManager.getPackageInfo(
                hostPkg, PackageManager.GET_SIGNATURES
            )
            val signatures: Array<Signature>? = packageInfo.signatures
            // Only the first signature is hashed; no signatures, or any exception, gives an empty
            // string.
            if (signatures != null && signatures.isNotEmpty()) {
                val byteArray = signatures[0].toByteArray()
                val digest = MessageDigest.getInstance("SHA1").digest(byteArray)
                val builder = StringBuilder()
                for (b in digest) {
                    // OR-ing 256 forces three hex digits and substring keeps the last two, so byte
                    // 0x0A gives "10a", then "0a", yielding 40 lowercase hex characters.
                    builder.append(Integer.toHexString(b.toInt() and 255 or 256).substring(1, 3))
                }
                return builder.toString()
            }
            ""
        } catch (th: Throwable) {
            ""
        } }
}
