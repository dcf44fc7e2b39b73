/*
 * Builds forwarding classes at runtime with DexMaker, one per system service interface. Each class
 * extends the interface's Stub, or a named base class, and passes each declared method to a
 * wrapped real object. createClassLoader looks up each collected service name in the service
 * manager and resolves its interface from the binder descriptor through the alias map. It then
 * adds a fixed list of interfaces by hand and writes everything into a single jar in the cache
 * directory. The jar name is stored for ClassLoaderProvider, which reaches createClassLoader
 * through the lazy value behind getClassLoader.
 */
package unnamed

import android.os.IBinder

import com.android.dx.DexMaker
import com.android.dx.TypeId
import com.zenvolix.lib.system.proxy.content.FIContentProvider

import java.io.File
import java.lang.reflect.Modifier

private const val TAG = "ServiceStubGenerate"

object ServiceStubRegistry {

    /**
     * Pairs an interface to generate with the class its generated type extends; used for the
     * manual list and the IActivityManager fallback.
     */
    data class GenerateMethod(
        var realClass: String,
        var superClass: String
    )

    /**
     * Built on first access by InterfaceAliasProvider.
     */
    private val interfaceAliases by lazy(InterfaceAliasProvider)

    /**
     * Names of generated types already declared; generateStub returns early for any name listed
     * here, so an interface found by both the scan and the manual list is declared once.
     */
    private val generatedClasses = ArrayList<String>()
    val registryHolder = ProxyRegistry()

    private val cacheDirLazy = lazy(CacheDirProvider)
    /**
     * Uses the default synchronized lazy, so concurrent first callers share one generate-or-load
     * result.
     */
    private val classLoaderLazy = lazy(ClassLoaderProvider)

    fun getCacheDir(): File = cacheDirLazy.value

    fun getClassLoader(): ClassLoader = classLoaderLazy.value

    /**
     * Declares a public class that extends superClass, holds a private field of type real, and
     * gives each declared method of real a body that calls the same method on that field.
     */
    private fun generateStub(
        dexMaker: DexMaker,
        real: Class<*>,
        superClass: Class<*>,
        proxyClass: Class<*>? = null
    ) {
        // The cast lets the interface type serve as both the field type and the parameter type of
        // setRealInterface.
        val remoteType = TypeId.get(real) as TypeId<Any>
        val superType = TypeId.get(superClass)
        // The name is built from the interface, so android.app.IActivityManager becomes
        // Lcom/zenvolix/lib/generate/android_app_IActivityManager;.
        val generatedType =
            "L${"com.zenvolix.lib.generate".replace(".", "/")}/${real.name.replace(".", "_")};"
        val impl = TypeId.get<Any>(generatedType)
        if (generatedClasses.contains(impl.name).not()) {
            dexMaker.declare(impl, "ZenvoLix", Modifier.PUBLIC, superType)

            val realInterfaceField = impl.getField(remoteType, "real")
            dexMaker.declare(realInterfaceField, Modifier.PRIVATE, null)

            // The instance method setRealInterface stores the target that every
            // generated method forwards to, so it must be called before any forwarded call.
            val setRealInterface = impl.getMethod(TypeId.VOID, "setRealInterface", remoteType)
            val code = dexMaker.declare(setRealInterface, Modifier.PUBLIC)
            code.iput(realInterfaceField, code.getThis(impl), code.getParameter(0, remoteType))
            code.returnVoid()

            // declaredMethods holds only the methods declared on the interface itself, not those
            // it inherits from a parent interface.
            real.declaredMethods.forEach { method ->
                val isVoid = method.returnType == Void.TYPE
                // The same TypeIds form both the generated method's signature and the interface
                // method it calls, so the two signatures match exactly.
                val ptype = method.parameterTypes.mapIndexed { idx, clazz ->
                    TypeId.get(clazz)
                }.toTypedArray()
                val mid = impl.getMethod(TypeId.get(method.returnType), method.name, *ptype)
                // An IllegalStateException skips only this method; any other exception leaves
                // generateStub and reaches the catch in createClassLoader.
                try {
                    val code = dexMaker.declare(mid, Modifier.PUBLIC)
                    val thisRef = code.getThis(impl)
                    // Both locals are allocated before iget emits the first instruction, because
                    // DexMaker's Code refuses to allocate locals once instructions exist.
                    val realObj = code.newLocal(realInterfaceField.type)
                    val rvalue = code.newLocal(TypeId.get(method.returnType) as TypeId<Any>)
                    val realArgs =
                        method.parameterTypes.mapIndexed { idx, clazz ->
                            code.getParameter(idx, ptype[idx])
                        }.toTypedArray()
                    // Reads the stored target; if setRealInterface was never called, it is null
                    // and the interface call throws at run time.
                    code.iget(realInterfaceField, realObj, thisRef)
                    val remoteTypeMethod = realInterfaceField.type.getMethod(
                        TypeId.get(method.returnType) as TypeId<Any>,
                        method.name,
                        *ptype
                    )
                    // Void methods pass null as the result target and return nothing.
                    if (isVoid) {
                        code.invokeInterface(
                            remoteTypeMethod,
                            null,
                            realObj,
                            *realArgs
                        )
                        code.returnVoid()
                    } else {
                        code.invokeInterface(
                            remoteTypeMethod,
                            rvalue,
                            realObj,
                            *realArgs
                        )
                        code.returnValue(rvalue)
                    }
                } catch (_: IllegalStateException) {
                    // skip methods that cannot be declared
                }
            }

            // 处理一些动态方法
            if (superClass.name == "android.content.ContentProviderNative") {
                // Classes based on ContentProviderNative also get getProviderName, which returns
                // FIContentProvider.getProviderName called statically with this.
                val getProviderName =
                    impl.getMethod(TypeId.get(String::class.java), "getProviderName")
                try {
                    val code = dexMaker.declare(getProviderName, Modifier.PUBLIC)
                    val thisRef = code.getThis(impl)

                    val rvalue = code.newLocal(TypeId.get(String::class.java))

                    code.invokeStatic(
                        TypeId.get(FIContentProvider::class.java).getMethod(
                            TypeId.get(String::class.java),
                            "getProviderName",
                            TypeId.OBJECT
                        ),
                        rvalue, thisRef
                    )
                    code.returnValue(rvalue)
                } catch (_: IllegalStateException) {
                    // skip methods that cannot be declared
                }
            }
            // Recorded only after all methods are declared, so a later call for the same interface
            // skips the whole class.
            generatedClasses += impl.name
        }
    }

    /**
     * Collects every stub into one DexMaker and every handled class name into externalClasses. It
     * hands that list to a ClassRefGenerator task, then writes and loads the jar.
     */
    internal fun createClassLoader(): ClassLoader {
        val out = File(AppDataPaths.dataDir(), "Classes")
        val dexMaker = DexMaker()

        // These five framework classes, plus each interface that generated without error, make up
        // the list given to ClassRefGenerator.
        val externalClasses = ArrayList<String>()
        externalClasses += "android.app.ActivityThread"
        externalClasses += "android.app.ActivityManager"
        externalClasses += "android.app.ContextImpl"
        externalClasses += "android.app.LoadedApk"
        externalClasses += "android.app.ApplicationPackageManager"

        val fixServiceClassList = arrayListOf<GenerateMethod>()

        val serviceManager = LogUtils.serviceManager()

        ServiceNameCollector
            .collectServiceNames().forEach {
                // A name whose service lookup returns null is skipped.
                val service = serviceManager.getService(it) ?: return@forEach
                val interfaceName = getInterfaceName(service)

                if (interfaceName.isNullOrBlank()) {
                    return@forEach
                }

                try {
                    val clazz = findClass(interfaceName) ?: return@forEach
                    // Stub is a nested class, so its binary name uses $, as in
                    // android.os.IPowerManager$Stub; a missing Stub throws and is caught below.
                    var stubClass = Class.forName("${clazz.name}\$Stub")

                    generateStub(
                        dexMaker,
                        clazz,
                        stubClass
                    )

                    externalClasses += interfaceName
                    LogUtils.i(TAG, "generate $interfaceName")
                } catch (e: Throwable) {
                    LogUtils.d(TAG, "generate fail $interfaceName", e)

                    // IActivityManager is the only interface with a fallback: it is tried again in
                    // the manual pass with ActivityManagerNative as its base class.
                    if (interfaceName == "android.app.IActivityManager") {
                        fixServiceClassList += GenerateMethod(
                            "android.app.IActivityManager",
                            "android.app.ActivityManagerNative"
                        )
                    }
                }
            }

        // 只能手动添加了
        fixServiceClassList.add(
            GenerateMethod("android.content.IContentProvider", "android.content.ContentProviderNative")
        )
        // The manual entries are added unconditionally; any that the scan already generated are
        // skipped inside generateStub by generatedClasses.
        fixServiceClassList.add(
            GenerateMethod("android.view.IWindowSession", "android.view.IWindowSession\$Stub")
        )

        fixServiceClassList.add(
            GenerateMethod(
                "android.app.IActivityClientController",
                "android.app.IActivityClientController\$Stub"
            )
        )

        fixServiceClassList.add(
            GenerateMethod("android.location.ILocationListener", "android.location.ILocationListener\$Stub")
        )

        fixServiceClassList.add(
            GenerateMethod(
                "android.bluetooth.IBluetoothHeadset",
                "android.bluetooth.IBluetoothHeadset\$Stub"
            )
        )
        fixServiceClassList.add(
            GenerateMethod("android.bluetooth.IBluetooth", "android.bluetooth.IBluetooth\$Stub")
        )

        fixServiceClassList.add(
            GenerateMethod(
                "android.os.storage.IMountService",
                "android.os.storage.IMountService\$Stub"
            )
        )

        // 查缺人员补缺
        fixServiceClassList.forEach {
            // An interface absent on this system is skipped silently, while a missing base class
            // throws and is logged as an error.
            try {
                val clazz = findClass(it.realClass)
                    ?: return@forEach

                generateStub(
                    dexMaker,
                    clazz,
                    Class.forName(it.superClass)
                )
                externalClasses += it.realClass
                LogUtils.i(TAG, "generate $it")
            } catch (e: Throwable) {
                LogUtils.e(TAG, "generate fail ${it.realClass}", e)
            }
        }

        // The class list is passed on before the jar is written, so externalClasses is already
        // complete at this point.
        LogUtils.runTask(
            null,
            ClassRefGenerator(out, externalClasses)
        )
        // The output is written to the cache dir. Its file name is stored in jarName so that
        // ClassLoaderProvider can load it later without regenerating.
        val result = dexMaker.generateAndLoadJar(this.javaClass.classLoader, getCacheDir())
        val classLoader = result.classLoader
        DexMakerConfig.jarName = result.jar.name

        // A failed copy to patch.jar is ignored, and the loaded class loader is still returned.
        runCatching {
            result.jar.copyTo(
                File(AppDataPaths.dataDir(), "patch.jar"),
                overwrite = true
            )
        }

        return classLoader
    }

    /**
     * A descriptor found in the alias map is replaced, so IMountService becomes
     * android.os.storage.IMountService; other descriptors, null included, are returned unchanged.
     */
    private fun getInterfaceName(iBinder: IBinder): String? {
        return if (interfaceAliases.containsKey(iBinder.interfaceDescriptor)) {
            interfaceAliases[iBinder.interfaceDescriptor]
        } else {
            iBinder.interfaceDescriptor
        }
    }

    /**
     * Any Throwable, including linkage errors, yields null.
     */
    private fun findClass(name: String): Class<*>? {
        return try {
            Class.forName(name)
        } catch (e: Throwable) {
            null
        }
    }
}
