/*
 * Writes a DexMaker's generated dex into a jar named after the dex's content hash, loads it, and
 * can reload such a jar later from its name alone. Because the name comes from the content, the
 * same generated classes always map to the same file.
 */
package unnamed

import com.android.dx.DexMaker
import dalvik.system.DexClassLoader

import java.io.File
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream

/**
 * A jar of generated dex and the loader that serves its classes. [jar] is the jar file; its
 * name is what DexMakerConfig keeps so that a later start can [load] it again.
 */
class DexJar(val classLoader: ClassLoader, val jar: File)

/**
 * dexmaker's own generateAndLoad returns only the loader and hides the jar's name, so this writes
 * the same kind of jar (classes.dex inside, read-only as Android 14 demands) and loads it.
 */
fun DexMaker.generateAndLoadJar(parent: ClassLoader?, dir: File): DexJar {
    val dex = generate()
    val jar = File(dir, "Generated_${dex.contentHashCode()}.jar")
    /**
     * An earlier read-only jar of the same name is removed first, because a read-only file cannot
     * be opened for writing.
     */
    jar.delete()
    JarOutputStream(jar.outputStream().buffered()).use { out ->
        out.putNextEntry(JarEntry("classes.dex").apply { size = dex.size.toLong() })
        out.write(dex)
        out.closeEntry()
    }
    jar.setReadOnly()
    return DexJar(load(parent, dir, jar.name), jar)
}

/** Loads the jar [name] that generateAndLoadJar left in [dir]. */
fun DexMaker.load(parent: ClassLoader?, dir: File, name: String): ClassLoader {
    val jar = File(dir, name)
    // Fails early on a missing or empty jar rather than inside the class loader.
    require(jar.isFile && jar.length() > 0) { "no generated jar at $jar" }
    // The jar's own folder also serves as the optimized-dex directory.
    return DexClassLoader(jar.path, dir.absolutePath, null, parent)
}
