/*
 * Defines a Binder contract for a package-manager-style service, covering component lookups,
 * intent queries, install and removal, per-user package state and package blocking, and gives both
 * ends of the call. A client gets an implementation from Stub.asInterface: in its own process it
 * gets the Stub directly, and in another process it gets a Proxy. The Proxy writes the interface
 * token and each argument into a Parcel and calls transact with a method's TRANSACTION code.
 * Stub.onTransact checks the token, reads the arguments in the same order, calls the abstract
 * method and writes an exception header followed by the result. The two ends share only the
 * descriptor string, the TRANSACTION codes and the per-method field order.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.zenvolix.lib.common.pm.InstallOption;
import com.zenvolix.lib.common.pm.InstallResult;
import com.zenvolix.lib.common.pm.InstalledPackage;
import com.zenvolix.lib.system.server.pm.FPackage;
import com.zenvolix.lib.system.server.pm.FPackageSettings;

import java.util.List;

/**
 * For every method, the parameter order is also the wire order used by Stub.onTransact and Proxy.
 * Changing a signature means changing both the read order and the write order together.
 */
public interface IFPackageManagerService extends IInterface {
    /**
     * May return null. The Stub then sends presence marker 0, and Proxy returns null to its
     * caller.
     */
    ResolveInfo resolveIntent(Intent intent, int flags, String resolvedType, int userId) throws RemoteException;

    /**
     * Uses the same layout as resolveIntent: an Intent with a presence marker, then flags,
     * resolvedType and userId. The Stub writes marker 0 for a null result.
     */
    ResolveInfo resolveActivity(Intent intent, int flags, String resolvedType, int userId) throws RemoteException;

    /**
     * On the wire, the String goes first, followed by the two ints as flags and then userId.
     */
    ProviderInfo resolveContentProvider(String authority, int flags, int userId) throws RemoteException;

    /**
     * The Proxy always writes presence marker 1 and calls writeToParcel on the intent, so a remote
     * caller must pass a non-null Intent here.
     */
    ResolveInfo resolveIntentWithType(Intent intent, String type, int flags, int userId) throws RemoteException;

    /**
     * Sent as packageName, flags and userId. A null result comes back as marker 0, and the Proxy
     * turns that into null.
     */
    ApplicationInfo getApplicationInfo(String packageName, int flags, int userId) throws RemoteException;

    /**
     * Has the same wire shape as getApplicationInfo and differs only in its transaction code and
     * result type.
     */
    PackageInfo getPackageInfo(String packageName, int flags, int userId) throws RemoteException;

    /**
     * The Proxy writes marker 1 and the component without a null check, so remote callers must
     * pass a non-null ComponentName. The Stub still accepts marker 0 and passes null on.
     */
    ServiceInfo getServiceInfo(ComponentName component, int flags, int userId) throws RemoteException;

    /**
     * Sent as marker, ComponentName, flags and userId. The result is nullable and carries a
     * presence marker.
     */
    ActivityInfo getActivityInfo(ComponentName component, int flags, int userId) throws RemoteException;

    /**
     * Returns an ActivityInfo and has exactly the same layout as getActivityInfo. Only the
     * transaction code decides which of the two methods the Stub runs.
     */
    ActivityInfo getReceiverInfo(ComponentName component, int flags, int userId) throws RemoteException;

    /**
     * Has the same layout as the other ComponentName lookups, with a nullable ProviderInfo result.
     */
    ProviderInfo getProviderInfo(ComponentName component, int flags, int userId) throws RemoteException;

    /**
     * The list crosses as a typed list. A null list is sent as count -1 and comes back as null,
     * while an empty list comes back as an empty ArrayList.
     */
    List<ApplicationInfo> getInstalledApplications(int flags, int userId) throws RemoteException;

    /**
     * Uses the same typed-list transfer as getInstalledApplications, with PackageInfo elements.
     */
    List<PackageInfo> getInstalledPackages(int flags, int userId) throws RemoteException;

    /**
     * Wire order is Intent with marker, flags, type, then userId. This differs from the parameter
     * order of resolveIntentWithType, where type comes before flags.
     */
    List<ResolveInfo> queryIntentActivities(Intent intent, int flags, String type, int userId) throws RemoteException;

    /**
     * Has the same layout as queryIntentActivities under a different transaction code.
     */
    List<ResolveInfo> queryIntentReceivers(Intent intent, int flags, String type, int userId) throws RemoteException;

    /**
     * Sends no type String, only the Intent, flags and userId.
     */
    List<ResolveInfo> queryIntentServices(Intent intent, int flags, int userId) throws RemoteException;

    /**
     * The String goes first on the wire, followed by uid, flags and userId as three consecutive
     * ints.
     */
    List<ProviderInfo> queryContentProviders(String processName, int uid, int flags, int userId) throws RemoteException;

    //region  SIMPLE API

    /**
     * @param packageName 包名
     * @param option      安装选项
     * @param userId      用户id
     * @return InstallResult
     * @throws RemoteException rp exception
     */
    InstallResult installPackage(String packageName, InstallOption option, int userId) throws RemoteException;

    /**
     * Returns nothing, so the reply holds only the exception header. The Proxy still waits for the
     * reply so that a remote exception reaches the caller.
     */
    void clearPackageData(String packageName, int userId) throws RemoteException;

    /**
     * Takes no userId, so only the package name crosses the wire.
     */
    void deletePackage(String packageName) throws RemoteException;

    /**
     * Sent as packageName then userId, and the reply holds only the exception header.
     */
    void setPackageStopped(String packageName, int userId) throws RemoteException;

    /**
     * Has the same wire shape as setPackageStopped under its own transaction code.
     */
    void uninstallPackage(String packageName, int userId) throws RemoteException;

    /**
     * Sent as packageName then userId, and the reply holds only the exception header.
     */
    void clearPackageCache(String packageName, int userId) throws RemoteException;

    /**
     * Takes no arguments, so the request holds only the interface token.
     */
    void resetPackages() throws RemoteException;

    /**
     * The request holds the token and a single int.
     */
    void onUserRemoved(int userId) throws RemoteException;

    /**
     * The boolean crosses as an int. The Stub writes 1 or 0, and the Proxy treats any nonzero
     * value as true.
     */
    boolean isPackageInstalled(String packageName, int userId) throws RemoteException;

    /**
     * A null list crosses as count -1 and the Proxy returns null, while an empty list stays empty.
     */
    List<InstalledPackage> getInstalledPackageList(int userId) throws RemoteException;

    /**
     * The result array may be null. A null array crosses as length -1 and is rebuilt as null by
     * Proxy.
     */
    String[] getPackagesForUid(int uid, int userId) throws RemoteException;

    /**
     * Returned as a raw int with no presence marker. Whatever value the implementation returns,
     * negative values included, reaches the caller unchanged.
     */
    int getUidForPackage(String packageName, int userId) throws RemoteException;

    /**
     * Sent as packageName then userId, and the reply carries one raw int.
     */
    int getTargetSdkVersion(String packageName, int userId) throws RemoteException;

    /**
     * Takes no userId, so only the package name is sent. The reply is one raw int.
     */
    int getAppId(String packageName) throws RemoteException;

    //endregion  SIMPLE API

    /**
     * 取包配置
     */
    FPackageSettings getPackageSettings(String packageName) throws RemoteException;

    /**
     * FPackage crosses with a presence marker. Both ends allow null, which is sent as marker 0.
     */
    void registerPackage(FPackage pkg) throws RemoteException;

    /**
     * The boolean is sent as an int between the package name and the userId.
     */
    void setPackageBlocked(String packageName, boolean blocked, int userId) throws RemoteException;

    /**
     * Only the package name is sent, and the reply holds only the exception header.
     */
    void reloadPackage(String packageName) throws RemoteException;

    /**
     * The request carries only the interface token. The reply is an int, and the Proxy reads any
     * nonzero value as true.
     */
    boolean isInitialized() throws RemoteException;

    /**
     * Unlike setPackageBlocked, this takes no userId, so the request is just the token and the
     * package name.
     */
    boolean isPackageBlocked(String packageName) throws RemoteException;


    /**
     * Server-side base class: a subclass provides the method bodies, and onTransact turns each
     * incoming transaction into one call on them. Because it extends Binder, an instance can be
     * handed out as the IBinder that remote Proxies wrap.
     */
    abstract class Stub extends Binder implements IFPackageManagerService {
        public static int errorCode = 0;

        /**
         * The constructor registers this object under the descriptor.
         */
        public Stub() {
            // attachInterface is what makes queryLocalInterface on this binder return this object.
            // The descriptor here must equal the one used in asInterface, writeInterfaceToken and
            // enforceInterface, character for character, or local lookup and token checks fail.
            this.attachInterface(this, "com.zenvolix.lib.system.server.pm.IFPackageManagerService");
        }

        /**
         * Chooses between a direct call and a Proxy for a given binder, so callers can use the
         * returned object without knowing which process serves it.
         */
        public static IFPackageManagerService asInterface(IBinder binder) {
            // A null binder gives a null result rather than a Proxy around null, so callers must
            // check before use.
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                // In the same process, queryLocalInterface returns the Stub itself, so calls are
                // direct Java calls with no parceling. Across processes, a Proxy wraps the
                // binder, and every argument and result is copied through a Parcel.
                return null != localInterface && localInterface instanceof IFPackageManagerService ? (IFPackageManagerService) localInterface : new Proxy(binder);
            }
        }

        /**
         * The Stub is itself the Binder, so it returns this object and no wrapper.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case reads its arguments in exactly the order the matching Proxy method writes
         * them. A Parcel carries no field names, so swapping two reads of the same type mixes up
         * the values silently instead of failing.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // This local copy of the descriptor is used both for enforceInterface and for the
            // INTERFACE_TRANSACTION reply. It must stay identical to the other copies of the
            // string.
            String DESCRIPTOR = "com.zenvolix.lib.system.server.pm.IFPackageManagerService";
            // These locals are shared by all cases. Each case assigns a value before reading it,
            // so no value carries over from one transaction to the next.
            Object result, result2;
            String resolvedType;
            int userId;
            int flagsIn;
            InstallOption option;
            Intent intent;
            String packageName;
            String type;
            // code is one of the TRANSACTION constants set by the Proxy. A code with no matching
            // case falls through to Binder's default handling at the end.
            switch (code) {
                // Binder sends this code to ask for the interface descriptor. It is answered
                // before any token check, because such a request carries no interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_resolveIntent: {
                    // The Proxy writes the interface token first, so it must be checked before any
                    // argument is read. A token that does not match this descriptor makes
                    // enforceInterface throw, and the method is never called.
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int of 0 means the caller passed null, and any other value means a
                    // parcelled Intent follows. Proxy writes exactly 1 or 0.
                    if (data.readInt() != 0) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent = null;
                    }
                    // This assigns over the method's own flags parameter. Every case that does so
                    // returns before the final super.onTransact, so that call still receives the
                    // original transaction flags.
                    flags = data.readInt();
                    resolvedType = data.readString();
                    userId = data.readInt();

                    // If the implementation throws, writeNoException below is never reached, and
                    // any reporting of the error to the caller is left to Binder's own handling.
                    result = this.resolveIntent(intent, flags, resolvedType, userId);
                    // The header goes first because every Proxy method calls readException before
                    // reading its result. The reply layout is header, marker, then the object
                    // fields.
                    reply.writeNoException();
                    // For example, a found match gives a reply of header, 1 and the ResolveInfo
                    // fields, while no match gives header and 0, and the Proxy then returns null.
                    if (null != result) {
                        reply.writeInt(1);
                        ((ResolveInfo) result).writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                }
                // Identical to the resolveIntent case except for the code and the method called,
                // so the two must be kept in step when either layout changes.
                case TRANSACTION_resolveActivity: {
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent = null;
                    }
                    // Again this overwrites the flags parameter, and the case returns before the
                    // final super.onTransact.
                    flags = data.readInt();
                    resolvedType = data.readString();
                    userId = data.readInt();
                    result = this.resolveActivity(intent, flags, resolvedType, userId);
                    reply.writeNoException();
                    if (null != result) {
                        reply.writeInt(1);
                        ((ResolveInfo) result).writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                }
                case TRANSACTION_resolveContentProvider: {
                    data.enforceInterface(DESCRIPTOR);
                    String authority = data.readString();
                    int flags2 = data.readInt();
                    // The values are read in wire order, authority, flags and userId, the same
                    // slots the Proxy writes; only their position links them.
                    userId = data.readInt();

                    // The separate local result3 holds the ProviderInfo result, so the shared
                    // Object locals are not used here.
                    ProviderInfo result3 = this.resolveContentProvider(authority, flags2, userId);
                    reply.writeNoException();
                    if (result3 != null) {
                        reply.writeInt(1);
                        result3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                }
                case TRANSACTION_resolveIntentWithType: {
                    data.enforceInterface(DESCRIPTOR);
                    // The Proxy for this method always sends marker 1, so the null branch is
                    // reached only by callers that build the Parcel themselves.
                    if (data.readInt() != 0) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent = null;
                    }
                    // Here the type String sits between the Intent and the flags. In
                    // queryIntentActivities and queryIntentReceivers it comes after the flags
                    // instead.
                    String type2 = data.readString();
                    flagsIn = data.readInt();
                    userId = data.readInt();

                    // The local type2 is the second argument here, which matches the interface
                    // order of intent, type, flags and userId.
                    result = this.resolveIntentWithType(intent, type2, flagsIn, userId);
                    reply.writeNoException();
                    if (null != result) {
                        reply.writeInt(1);
                        ((ResolveInfo) result).writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                }
                case TRANSACTION_getApplicationInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    // readString gives back null when a null String was written, so a null
                    // packageName reaches the implementation unchanged.
                    packageName = data.readString();
                    flagsIn = data.readInt();
                    userId = data.readInt();

                    // A null ApplicationInfo is allowed and is signalled below with marker 0
                    // rather than an empty object.
                    result = this.getApplicationInfo(packageName, flagsIn, userId);
                    reply.writeNoException();
                    if (null != result) {
                        reply.writeInt(1);
                        ((ApplicationInfo) result).writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }


                    return true;
                }
                case TRANSACTION_getPackageInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    packageName = data.readString();
                    flagsIn = data.readInt();
                    userId = data.readInt();
                    // Same reply scheme as getApplicationInfo: marker 1 and the PackageInfo
                    // fields, or marker 0 for null.
                    result = this.getPackageInfo(packageName, flagsIn, userId);
                    reply.writeNoException();
                    if (null != result) {
                        reply.writeInt(1);
                        ((PackageInfo) result).writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                }
                case TRANSACTION_getServiceInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName component;
                    int flags3;
                    // The same marker test used for Intents applies to ComponentName, where 0
                    // yields a null component.
                    if (data.readInt() != 0) {
                        component = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        component = null;
                    }

                    flags3 = data.readInt();
                    userId = data.readInt();
                    // The result is typed directly as ServiceInfo, so no cast is needed when it is
                    // written back.
                    ServiceInfo serviceInfo = this.getServiceInfo(component, flags3, userId);
                    reply.writeNoException();
                    if (serviceInfo != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells the object it is being written as a
                        // return value. The Proxy reads it back with ServiceInfo.CREATOR.
                        serviceInfo.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getActivityInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName component;
                    if (data.readInt() != 0) {
                        component = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        component = null;
                    }
                    flags = data.readInt();
                    userId = data.readInt();
                    // result2 holds the lookup as an Object and is cast to ActivityInfo for
                    // writing. It is shared with the getReceiverInfo case.
                    result2 = this.getActivityInfo(component, flags, userId);
                    reply.writeNoException();
                    if (null != result2) {
                        reply.writeInt(1);
                        ((ActivityInfo) result2).writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getReceiverInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName component;
                    if (data.readInt() != 0) {
                        component = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        component = null;
                    }
                    flags = data.readInt();
                    userId = data.readInt();
                    // This reads the same fields as the getActivityInfo case and differs only in
                    // the method called.
                    result2 = this.getReceiverInfo(component, flags, userId);
                    reply.writeNoException();
                    if (null != result2) {
                        reply.writeInt(1);
                        ((ActivityInfo) result2).writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getProviderInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName component;
                    if (data.readInt() != 0) {
                        component = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        component = null;
                    }
                    flags = data.readInt();
                    userId = data.readInt();
                    // result3 here is a ProviderInfo local scoped to this case block, and is
                    // separate from the boolean result3 used later.
                    ProviderInfo result3 = this.getProviderInfo(component, flags, userId);
                    reply.writeNoException();
                    if (null != result3) {
                        reply.writeInt(1);
                        result3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getInstalledApplications: {
                    data.enforceInterface(DESCRIPTOR);
                    flagsIn = data.readInt();
                    userId = data.readInt();
                    // The list may be null or empty, and writeTypedList below handles both.
                    List<ApplicationInfo> applications = this.getInstalledApplications(flagsIn, userId);
                    reply.writeNoException();
                    // writeTypedList writes the element count, then a presence marker and the
                    // fields for each element. A null list is written as count -1, which
                    // createTypedArrayList on the Proxy turns back into null.
                    reply.writeTypedList(applications);


                    return true;
                }
                case TRANSACTION_getInstalledPackages: {
                    data.enforceInterface(DESCRIPTOR);
                    flagsIn = data.readInt();
                    userId = data.readInt();
                    // Same list transfer as getInstalledApplications, element type PackageInfo.
                    List<PackageInfo> packages = this.getInstalledPackages(flagsIn, userId);
                    reply.writeNoException();
                    reply.writeTypedList(packages);


                    return true;
                }
                case TRANSACTION_queryIntentActivities: {
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent = null;
                    }
                    flagsIn = data.readInt();
                    // The String after the flags is the type argument. Proxy.queryIntentActivities
                    // fills this slot from its parameter named resolvedType.
                    type = data.readString();
                    userId = data.readInt();
                    // The arguments go to the implementation in interface order: intent, flags,
                    // type and userId.
                    List<ResolveInfo> activities = this.queryIntentActivities(intent, flagsIn, type, userId);
                    reply.writeNoException();
                    reply.writeTypedList(activities);


                    return true;
                }
                case TRANSACTION_queryIntentReceivers: {
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent = null;
                    }
                    flagsIn = data.readInt();
                    // The String follows the flags here, just as in the queryIntentActivities
                    // case.
                    type = data.readString();
                    userId = data.readInt();
                    List<ResolveInfo> receivers = this.queryIntentReceivers(intent, flagsIn, type, userId);
                    reply.writeNoException();
                    reply.writeTypedList(receivers);


                    return true;
                }
                case TRANSACTION_queryIntentServices: {
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent = null;
                    }
                    flagsIn = data.readInt();
                    // No String is read between the flags and the userId, which matches the
                    // shorter Proxy layout for this method.
                    userId = data.readInt();
                    List<ResolveInfo> services = this.queryIntentServices(intent, flagsIn, userId);
                    reply.writeNoException();
                    reply.writeTypedList(services);


                    return true;
                }
                case TRANSACTION_queryContentProviders: {
                    data.enforceInterface(DESCRIPTOR);
                    packageName = data.readString();
                    // The uid, flags and userId ints here are three plain ints in a row, so only this
                    // read order and Proxy.queryContentProviders fix which value is which.
                    int uidIn = data.readInt();
                    flags = data.readInt();
                    userId = data.readInt();

                    // packageName here is the value the Proxy sent from its processName parameter,
                    // passed on as the first argument.
                    List<ProviderInfo> providers = this.queryContentProviders(packageName, uidIn, flags, userId);
                    reply.writeNoException();
                    reply.writeTypedList(providers);
                    return true;
                }
                case TRANSACTION_installPackage: {
                    data.enforceInterface(DESCRIPTOR);
                    packageName = data.readString();
                    // InstallOption crosses with its own presence marker. The marker and the
                    // option bytes must both be consumed before the trailing userId can be read.
                    if (data.readInt() != 0) {
                        option = InstallOption.CREATOR.createFromParcel(data);
                    } else {
                        option = null;
                    }
                    // This int is installPackage's userId argument, read after the optional
                    // InstallOption.
                    userId = data.readInt();
                    // A null InstallResult is allowed and is signalled below with marker 0.
                    InstallResult installResult = this.installPackage(packageName, option, userId);
                    reply.writeNoException();
                    if (null != installResult) {
                        reply.writeInt(1);
                        installResult.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                }
                case TRANSACTION_clearPackageData: {
                    data.enforceInterface(DESCRIPTOR);
                    packageName = data.readString();
                    userId = data.readInt();
                    // Void method: after the call only the exception header is written, and the
                    // Proxy reads nothing more.
                    this.clearPackageData(packageName, userId);
                    reply.writeNoException();


                    return true;
                }
                case TRANSACTION_deletePackage: {
                    data.enforceInterface(DESCRIPTOR);
                    // The request carries only the package name, with no userId.
                    packageName = data.readString();
                    this.deletePackage(packageName);
                    reply.writeNoException();


                    return true;
                }
                case TRANSACTION_setPackageStopped: {
                    data.enforceInterface(DESCRIPTOR);
                    packageName = data.readString();
                    userId = data.readInt();
                    // Void call. The reply is just the exception header.
                    this.setPackageStopped(packageName, userId);
                    reply.writeNoException();


                    return true;
                }
                case TRANSACTION_uninstallPackage: {
                    data.enforceInterface(DESCRIPTOR);
                    packageName = data.readString();
                    userId = data.readInt();
                    // Void call with the same packageName-then-userId layout as setPackageStopped.
                    this.uninstallPackage(packageName, userId);
                    reply.writeNoException();


                    return true;
                }
                case TRANSACTION_clearPackageCache: {
                    data.enforceInterface(DESCRIPTOR);
                    packageName = data.readString();
                    userId = data.readInt();
                    // Void call. The reply is just the exception header.
                    this.clearPackageCache(packageName, userId);
                    reply.writeNoException();


                    return true;
                }
                case TRANSACTION_resetPackages: {
                    data.enforceInterface(DESCRIPTOR);
                    // Nothing follows the token in the request, so no argument is read before the
                    // call.
                    this.resetPackages();
                    reply.writeNoException();


                    return true;
                }
                case TRANSACTION_onUserRemoved: {
                    data.enforceInterface(DESCRIPTOR);
                    // The only argument is the userId int.
                    userId = data.readInt();
                    this.onUserRemoved(userId);
                    reply.writeNoException();


                    return true;
                }
                case TRANSACTION_isPackageInstalled: {
                    data.enforceInterface(DESCRIPTOR);
                    packageName = data.readString();
                    userId = data.readInt();
                    boolean result3 = this.isPackageInstalled(packageName, userId);
                    reply.writeNoException();
                    // The boolean is sent as the int 1 or 0, and the Proxy reads any nonzero value
                    // as true.
                    reply.writeInt(result3 ? 1 : 0);


                    return true;
                }
                case TRANSACTION_getInstalledPackageList: {
                    data.enforceInterface(DESCRIPTOR);
                    userId = data.readInt();
                    List<InstalledPackage> installedPackages = this.getInstalledPackageList(userId);
                    reply.writeNoException();
                    // The same count-then-elements encoding as the other typed lists. A null list
                    // crosses as -1.
                    reply.writeTypedList(installedPackages);


                    return true;
                }
                case TRANSACTION_getPackagesForUid: {
                    data.enforceInterface(DESCRIPTOR);
                    int uid = data.readInt();
                    userId = data.readInt();
                    String[] result4 = this.getPackagesForUid(uid, userId);
                    reply.writeNoException();
                    // writeStringArray writes the length followed by each String. An empty array
                    // crosses as length 0 and comes back empty, which keeps it distinct from null.
                    reply.writeStringArray(result4);


                    return true;
                }
                case TRANSACTION_getUidForPackage: {
                    data.enforceInterface(DESCRIPTOR);
                    packageName = data.readString();
                    userId = data.readInt();
                    int uid4 = this.getUidForPackage(packageName, userId);
                    reply.writeNoException();
                    // Raw int with no marker. The Proxy reads it back with one readInt.
                    reply.writeInt(uid4);


                    return true;
                }
                case TRANSACTION_getTargetSdkVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    packageName = data.readString();
                    userId = data.readInt();
                    int targetSdkVersion = this.getTargetSdkVersion(packageName, userId);
                    reply.writeNoException();
                    // Sent back the same way as getUidForPackage, as a single int after the
                    // header.
                    reply.writeInt(targetSdkVersion);


                    return true;
                }
                case TRANSACTION_getAppId: {
                    data.enforceInterface(DESCRIPTOR);
                    packageName = data.readString();
                    // The request holds only the package name. The reply is header plus one int.
                    int appId = this.getAppId(packageName);
                    reply.writeNoException();
                    reply.writeInt(appId);


                    return true;
                }
                case TRANSACTION_getPackageSettings: {
                    data.enforceInterface(DESCRIPTOR);
                    packageName = data.readString();
                    // A null FPackageSettings is allowed and produces marker 0, which the Proxy
                    // returns as null.
                    FPackageSettings result77 = this.getPackageSettings(packageName);
                    reply.writeNoException();
                    if (result77 != null) {
                        reply.writeInt(1);
                        result77.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }


                    return true;
                }
                case TRANSACTION_registerPackage: {
                    FPackage pkg;
                    data.enforceInterface(DESCRIPTOR);
                    // The FPackage is rebuilt with its CREATOR only when the marker is nonzero.
                    // Marker 0 passes null to registerPackage.
                    if (data.readInt() != 0) {
                        pkg = FPackage.CREATOR.createFromParcel(data);
                    } else {
                        pkg = null;
                    }
                    this.registerPackage(pkg);
                    reply.writeNoException();


                    return true;
                }
                case TRANSACTION_setPackageBlocked: {
                    data.enforceInterface(DESCRIPTOR);
                    packageName = data.readString();
                    // Any nonzero int counts as blocked. Proxy writes exactly 1 or 0.
                    boolean blocked = data.readInt() != 0;
                    // The last int binds to setPackageBlocked's userId. Proxy writes it from its
                    // parameter of that name.
                    userId = data.readInt();
                    // The argument order matches the interface: packageName, blocked, userId.
                    this.setPackageBlocked(packageName, blocked, userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reloadPackage: {
                    data.enforceInterface(DESCRIPTOR);
                    packageName = data.readString();
                    // Void call with a single String argument.
                    this.reloadPackage(packageName);
                    reply.writeNoException();


                    return true;
                }
                case TRANSACTION_isInitialized: {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments are read, so enforceInterface is the only read before the call.
                    boolean result6 = this.isInitialized();
                    reply.writeNoException();
                    reply.writeInt(result6 ? 1 : 0);


                    return true;
                }
                case TRANSACTION_isPackageBlocked: {
                    data.enforceInterface(DESCRIPTOR);
                    packageName = data.readString();
                    // The request holds only the package name. The boolean reply crosses as 1 or
                    // 0.
                    boolean result7 = this.isPackageBlocked(packageName);
                    reply.writeNoException();
                    reply.writeInt(result7 ? 1 : 0);


                    return true;
                }
            }
            // Binder's default onTransact handles the codes it knows and returns false for any
            // other. A Proxy sees false as the return value of transact.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side of the contract. Each method takes two Parcels from the pool, writes the
         * token and arguments, makes a blocking transact with flags 0, reads the exception header
         * and then the result, and recycles both Parcels in finally.
         */
        public static class Proxy implements IFPackageManagerService {
            /**
             * The binder that every method of this Proxy sends through. It is set once in the
             * constructor.
             */
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * Returns the wrapped remote binder, so this Proxy can be passed on to another Binder
             * call as that same binder.
             */
            public IBinder asBinder() {
                return this.remote;
            }

            public ResolveInfo resolveIntent(Intent intent, int flags, String resolvedType, int userId) throws RemoteException {
                // Parcels come from a shared pool. Both are recycled in the finally block, so
                // neither may be used once this method returns.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                ResolveInfo result;
                try {
                    // Written first because the Stub's enforceInterface reads the token before any
                    // argument. It must be the same descriptor string used in Stub.
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    // The marker lets the Stub tell a null intent apart from one that is present:
                    // 1 means Intent fields follow, 0 means nothing does.
                    if (null != intent) {
                        _data.writeInt(1);
                        // Flags 0 here, since this is an argument. The Stub uses
                        // PARCELABLE_WRITE_RETURN_VALUE only for results.
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // The remaining writes follow the Stub's read order exactly: flags,
                    // resolvedType, then userId.
                    _data.writeInt(flags);
                    _data.writeString(resolvedType);
                    _data.writeInt(userId);

                    // Flags 0 makes this a two-way call, so transact returns only once the Stub
                    // has filled _reply.
                    if (!this.remote.transact(TRANSACTION_resolveIntent, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    // readException rethrows an exception the remote side recorded in the reply.
                    // On success it consumes the header, leaving the marker as the next value to
                    // read.
                    _reply.readException();
                    // A nonzero marker means ResolveInfo fields follow, and 0 means the remote
                    // result was null.
                    if (0 != _reply.readInt()) {
                        result = ResolveInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        result = null;
                    }
                } finally {
                    // The result object is fully built from _reply before this point, so recycling
                    // the Parcels does not affect what is returned.
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            /**
             * Same sequence as resolveIntent with TRANSACTION_resolveActivity, so both must stay
             * in step with their Stub cases.
             */
            public ResolveInfo resolveActivity(Intent intent, int flags, String resolvedType, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                ResolveInfo result;
                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    if (null != intent) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    _data.writeInt(flags);
                    _data.writeString(resolvedType);
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_resolveActivity, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        result = ResolveInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public ProviderInfo resolveContentProvider(String authority, int flags, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                ProviderInfo result;
                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    // No marker is needed for Strings, since writeString itself encodes null.
                    _data.writeString(authority);
                    _data.writeInt(flags);
                    _data.writeInt(userId);

                    // On success the reply holds header, marker and, when the marker is 1, the
                    // ProviderInfo fields.
                    if (!this.remote.transact(TRANSACTION_resolveContentProvider, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        result = ProviderInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            /**
             * Writes type before flags, matching the Stub case for
             * TRANSACTION_resolveIntentWithType.
             */
            public ResolveInfo resolveIntentWithType(Intent intent, String type, int flags, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                ResolveInfo result;
                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    // The marker is always 1 here and intent.writeToParcel runs without a null
                    // check, so a null intent throws a NullPointerException before any transaction
                    // is sent.
                    _data.writeInt(1);
                    intent.writeToParcel(_data, 0);
                    _data.writeString(type);
                    _data.writeInt(flags);
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_resolveIntentWithType, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        result = ResolveInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public ApplicationInfo getApplicationInfo(String packageName, int flags, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                ApplicationInfo result;
                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    // Sent as packageName, flags, userId, the order the Stub reads them in.
                    _data.writeString(packageName);
                    _data.writeInt(flags);
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_getApplicationInfo, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                    // Marker 0 gives null, so the caller must handle a missing ApplicationInfo.
                    if (0 != _reply.readInt()) {
                        result = ApplicationInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public PackageInfo getPackageInfo(String packageName, int flags, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                PackageInfo result;
                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    // The request has the same shape as getApplicationInfo and differs only in the
                    // transaction code.
                    _data.writeString(packageName);
                    _data.writeInt(flags);
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_getPackageInfo, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        result = PackageInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public ServiceInfo getServiceInfo(ComponentName component, int flags, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                ServiceInfo result;
                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    // Marker 1 is written unconditionally and the component is written directly,
                    // so a null component throws before transact.
                    _data.writeInt(1);
                    component.writeToParcel(_data, 0);
                    _data.writeInt(flags);
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_getServiceInfo, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        result = ServiceInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public ActivityInfo getActivityInfo(ComponentName component, int flags, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                ActivityInfo result;
                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    // Same unconditional marker and direct write as getServiceInfo, so component
                    // must be non-null.
                    _data.writeInt(1);
                    component.writeToParcel(_data, 0);
                    _data.writeInt(flags);
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_getActivityInfo, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        result = ActivityInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public ActivityInfo getReceiverInfo(ComponentName component, int flags, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                ActivityInfo result;
                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    // Byte for byte the same request as getActivityInfo; only
                    // TRANSACTION_getReceiverInfo sets the two apart.
                    _data.writeInt(1);
                    component.writeToParcel(_data, 0);
                    _data.writeInt(flags);
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_getReceiverInfo, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        result = ActivityInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public ProviderInfo getProviderInfo(ComponentName component, int flags, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                ProviderInfo result;
                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    // The unconditional marker means component must be non-null here too.
                    _data.writeInt(1);
                    component.writeToParcel(_data, 0);
                    _data.writeInt(flags);
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_getProviderInfo, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        result = ProviderInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public List<ApplicationInfo> getInstalledApplications(int flags, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                List<ApplicationInfo> result;
                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    // Only two ints follow the token, in the order flags then userId.
                    _data.writeInt(flags);
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_getInstalledApplications, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                    // createTypedArrayList reads the count written by writeTypedList and returns
                    // null when it is -1. Otherwise it builds each element with the CREATOR.
                    result = _reply.createTypedArrayList(ApplicationInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public List<PackageInfo> getInstalledPackages(int flags, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                List<PackageInfo> result;
                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    _data.writeInt(flags);
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_getInstalledPackages, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                    // Same list decoding as getInstalledApplications, element type PackageInfo.
                    result = _reply.createTypedArrayList(PackageInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public List<ResolveInfo> queryIntentActivities(Intent intent, int flags, String resolvedType, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                List<ResolveInfo> result;
                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    // Marker 1 is followed by the Intent fields and marker 0 by nothing, matching
                    // the Stub's readInt test.
                    if (null != intent) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // The String after the flags is read by the Stub as queryIntentActivities' type
                    // argument.
                    _data.writeInt(flags);
                    _data.writeString(resolvedType);
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_queryIntentActivities, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                    // A null list sent by the Stub comes back as null here, so callers must check
                    // before iterating.
                    result = _reply.createTypedArrayList(ResolveInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            /**
             * Same request layout as queryIntentActivities; only the transaction code differs.
             */
            public List<ResolveInfo> queryIntentReceivers(Intent intent, int flags, String resolvedType, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                List<ResolveInfo> result;
                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    if (null != intent) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // flags, then resolvedType, then userId, the order the Stub's
                    // queryIntentReceivers case reads them in.
                    _data.writeInt(flags);
                    _data.writeString(resolvedType);
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_queryIntentReceivers, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                    result = _reply.createTypedArrayList(ResolveInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public List<ResolveInfo> queryIntentServices(Intent intent, int flags, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                List<ResolveInfo> result;
                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    if (null != intent) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // Unlike the two query methods above, no String follows the flags here, only
                    // the userId.
                    _data.writeInt(flags);
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_queryIntentServices, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                    // A list of ResolveInfo built from the count and element markers, or null if
                    // the Stub sent a null list.
                    result = _reply.createTypedArrayList(ResolveInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public List<ProviderInfo> queryContentProviders(String processName, int uid, int flags, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                List<ProviderInfo> result;
                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    // The order processName, uid, flags, userId must match the Stub's reads exactly,
                    // because three ints follow the String.
                    _data.writeString(processName);
                    _data.writeInt(uid);
                    _data.writeInt(flags);
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_queryContentProviders, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                    // Decoded with ProviderInfo.CREATOR into a new ArrayList, or null for count
                    // -1.
                    result = _reply.createTypedArrayList(ProviderInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public InstallResult installPackage(String packageName, InstallOption option, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                InstallResult result;
                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    // The package name goes before the option, the order the Stub reads them in.
                    _data.writeString(packageName);
                    // A null option is sent as marker 0 with no option bytes. The Stub then passes
                    // null to installPackage.
                    if (null != option) {
                        _data.writeInt(1);
                        option.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // The userId comes after the optional InstallOption, so the Stub reads it only
                    // once the marker and any option bytes are consumed.
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_installPackage, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                    // A null InstallResult arrives as marker 0 and is returned as null.
                    if (0 != _reply.readInt()) {
                        result = InstallResult.CREATOR.createFromParcel(_reply);
                    } else {
                        result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public void clearPackageData(String packageName, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    _data.writeString(packageName);
                    // The Stub reads the same two values, packageName then userId.
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_clearPackageData, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    // No result follows. This call is made only so that a remote exception is
                    // rethrown to the caller.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void deletePackage(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    // The request is just the token and the name, so the Stub case reads a single
                    // String.
                    _data.writeString(packageName);
                    if (!this.remote.transact(TRANSACTION_deletePackage, _data, _reply, 0)) {
                        int error = errorCode;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setPackageStopped(String packageName, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    _data.writeString(packageName);
                    // Same two-field request as clearPackageData, sent under
                    // TRANSACTION_setPackageStopped.
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_setPackageStopped, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void uninstallPackage(String packageName, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    _data.writeString(packageName);
                    // packageName then userId, the same order as the Stub case.
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_uninstallPackage, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void clearPackageCache(String packageName, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    _data.writeString(packageName);
                    // packageName then userId, read by the Stub's clearPackageCache case in that
                    // order.
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_clearPackageCache, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void resetPackages() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    // No arguments follow the token. The reply is read only to rethrow a remote
                    // exception.
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    if (!this.remote.transact(TRANSACTION_resetPackages, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void onUserRemoved(int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    // The only value after the token.
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_onUserRemoved, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public boolean isPackageInstalled(String packageName, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean result;
                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    _data.writeString(packageName);
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_isPackageInstalled, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                    // Any nonzero int reads as true, so a reply of 1 gives true and 0 gives false.
                    result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public List<InstalledPackage> getInstalledPackageList(int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                List<InstalledPackage> result;
                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_getInstalledPackageList, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                    // Built with InstalledPackage.CREATOR, or null when the Stub wrote a null
                    // list.
                    result = _reply.createTypedArrayList(InstalledPackage.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }

            public String[] getPackagesForUid(int uid, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                String[] result;
                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    // uid then userId, both plain ints, so only this order links each value to its
                    // parameter.
                    _data.writeInt(uid);
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_getPackagesForUid, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                    // createStringArray reads the length first and rebuilds each String in order.
                    result = _reply.createStringArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }

            public int getUidForPackage(String packageName, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int result;
                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    _data.writeString(packageName);
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_getUidForPackage, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                    // The int after the exception header is the result itself, with no marker.
                    result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public int getTargetSdkVersion(String packageName, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int result;
                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    _data.writeString(packageName);
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_getTargetSdkVersion, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                    // Read exactly like getUidForPackage: one int after the header.
                    result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }

            public int getAppId(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int result;
                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    // No userId is sent, matching the single readString in the Stub case.
                    _data.writeString(packageName);

                    if (!this.remote.transact(TRANSACTION_getAppId, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                    result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public FPackageSettings getPackageSettings(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                FPackageSettings result;
                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    _data.writeString(packageName);

                    if (!this.remote.transact(TRANSACTION_getPackageSettings, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                    // Nonzero builds the settings with FPackageSettings.CREATOR. Zero returns
                    // null.
                    if (0 != _reply.readInt()) {
                        result = FPackageSettings.CREATOR.createFromParcel(_reply);
                    } else {
                        result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public void registerPackage(FPackage pkg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    // Marker 1 is followed by the FPackage fields, and a null pkg is sent as
                    // marker 0 with no fields.
                    if (null != pkg) {
                        _data.writeInt(1);
                        pkg.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if (!this.remote.transact(TRANSACTION_registerPackage, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void setPackageBlocked(String packageName, boolean blocked, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    _data.writeString(packageName);
                    // true is written as 1 and false as 0. The int sits between the package name
                    // and the userId.
                    _data.writeInt(blocked ? 1: 0);
                    _data.writeInt(userId);

                    if (!this.remote.transact(TRANSACTION_setPackageBlocked, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void reloadPackage(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    // The only argument. The Stub reads one String before calling reloadPackage.
                    _data.writeString(packageName);

                    if (!this.remote.transact(TRANSACTION_reloadPackage, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public boolean isInitialized() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean result;
                try {
                    // Nothing but the token is written, so the Stub reads no arguments.
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");

                    if (!this.remote.transact(TRANSACTION_isInitialized, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();

                    // The reply int is turned into a boolean: nonzero is true.
                    result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public boolean isPackageBlocked(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean result;
                try {
                    _data.writeInterfaceToken("com.zenvolix.lib.system.server.pm.IFPackageManagerService");
                    // The only argument. The reply int becomes the boolean result.
                    _data.writeString(packageName);

                    if (!this.remote.transact(TRANSACTION_isPackageBlocked, _data, _reply, 0)) {
                        int error = errorCode;
                    }

                    _reply.readException();
                    result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }
        }

        /**
         * Codes are assigned by position from FIRST_CALL_TRANSACTION, which is 1. So
         * TRANSACTION_resolveIntent is 1 and TRANSACTION_isPackageBlocked is 36. Inserting, removing
         * or reordering a constant shifts every later code, so the Stub and every Proxy caller must
         * be built from the same list.
         */
        static final int TRANSACTION_resolveIntent = FIRST_CALL_TRANSACTION + 0;
        /**
         * 1 + 1 = 2. Each constant below is one more than the one before it.
         */
        static final int TRANSACTION_resolveActivity = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_resolveContentProvider = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_resolveIntentWithType = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getApplicationInfo = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getPackageInfo = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getServiceInfo = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getActivityInfo = FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getReceiverInfo = FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getProviderInfo = FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getInstalledApplications = FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getInstalledPackages = FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_queryIntentActivities = FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_queryIntentReceivers = FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_queryIntentServices = FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_queryContentProviders = FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_installPackage = FIRST_CALL_TRANSACTION + 16;
        /**
         * 1 + 17 = 18. Any constant inserted above this line would move clearPackageData to 19 and
         * desynchronise older callers.
         */
        static final int TRANSACTION_clearPackageData = FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_deletePackage = FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_setPackageStopped = FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_uninstallPackage = FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_clearPackageCache = FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_resetPackages = FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_onUserRemoved = FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_isPackageInstalled = FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_getInstalledPackageList = FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_getPackagesForUid = FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_getUidForPackage = FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_getTargetSdkVersion = FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_getAppId = FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_getPackageSettings = FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_registerPackage = FIRST_CALL_TRANSACTION + 31;
        /**
         * 1 + 32 = 33, the code the Proxy sends for setPackageBlocked and the one the Stub switch
         * matches.
         */
        static final int TRANSACTION_setPackageBlocked = FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_reloadPackage = FIRST_CALL_TRANSACTION + 33;
        static final int TRANSACTION_isInitialized = FIRST_CALL_TRANSACTION + 34;
        static final int TRANSACTION_isPackageBlocked = FIRST_CALL_TRANSACTION + 35;
    }
}
