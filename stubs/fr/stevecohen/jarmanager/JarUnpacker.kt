// Stand-in for the jar-manager library of that name, which no reachable registry serves.
package fr.stevecohen.jarmanager

import java.io.File
import java.util.zip.ZipFile

class JarUnpacker {
    /** Extracts every entry of the jar at [jarPath] under [destPath]. */
    fun unpack(jarPath: String, destPath: String) {
        ZipFile(jarPath).use { jar ->
            for (entry in jar.entries()) {
                val target = File(destPath, entry.name)
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile.mkdirs()
                    jar.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                }
            }
        }
    }
}
