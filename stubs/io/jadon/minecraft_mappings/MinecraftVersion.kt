// Stand-in for io.jadon's minecraft-mappings, which no reachable registry serves: builds a
// version's Spigot mappings from Spigot's BuildData. Like Spigot.kt, it fetches
// https://<host>/<path> from <mirror>/<host>/<path> when -Dmappings.mirror=<mirror> is set.
package io.jadon.minecraft_mappings

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.Reader
import java.net.URL
import net.fabricmc.lorenztiny.TinyMappingsWriter
import org.cadixdev.bombe.type.MethodDescriptor
import org.cadixdev.bombe.type.signature.FieldSignature
import org.cadixdev.bombe.type.signature.MethodSignature
import org.cadixdev.lorenz.io.proguard.ProGuardReader
import org.cadixdev.lorenz.io.srg.csrg.CSrgReader
import org.cadixdev.lorenz.io.srg.csrg.CSrgWriter

object MinecraftVersion {
    private const val BUILD_DATA = "https://hub.spigotmc.org/stash/projects/SPIGOT/repos/builddata/browse"

    /**
     * Writes <outDir>/<mcVersion>/<mcVersion>.tiny (official -> spigot: classes, fields and
     * methods, with official descriptors) and <outDir>/<mcVersion>/spigot2obf.csrg (the class
     * mappings turned round). Only the Spigot mappings are made here.
     */
    @JvmStatic
    fun write(mcVersion: String, mcpVersion: String?, mcpConfig: Boolean, spigot: Boolean, outDir: File) {
        val commit = json("https://hub.spigotmc.org/versions/$mcVersion.json")["refs"].asJsonObject["BuildData"].asString
        val info = json("$BUILD_DATA/info.json?at=$commit&raw")
        val classes = CSrgReader(open("$BUILD_DATA/mappings/${info["classMappings"].asString}?at=$commit&raw")).use { it.read() }
        val toOfficial = classes.reverse()
        val dir = File(outDir, mcVersion)
        dir.mkdirs()
        CSrgWriter(File(dir, "spigot2obf.csrg").writer()).use { it.write(toOfficial) }
        // BuildData's field lines carry no type, so the types come from the Mojang maps.
        val spigotVersion = info["spigotVersion"].asString
        val mojang = ProGuardReader(
            open("https://maven.elmakers.com/repository/org/spigotmc/minecraft-server/$spigotVersion/minecraft-server-$spigotVersion-maps-mojang.txt")
        ).use { it.read() }.reverse()
        // Member lines: "<spigot class> <official name> <spigot name>" for a field, and
        // "<spigot class> <official name> <descriptor in spigot names> <spigot name>" for a method.
        val members = open("$BUILD_DATA/mappings/${info["memberMappings"].asString}?at=$commit&raw").use { it.readLines() }
        for (parts in members.filter { !it.startsWith("#") }.map { it.split(" ") }.filter { it.size >= 3 }) {
            val owner = toOfficial.getClassMapping(parts[0]).map { it.fullDeobfuscatedName }.orElse(parts[0])
            val cls = classes.getOrCreateClassMapping(owner)
            if (parts.size == 3) {
                val type = mojang.getClassMapping(owner).flatMap { it.getFieldMapping(parts[1]) }.flatMap { it.type }
                cls.getOrCreateFieldMapping(FieldSignature(parts[1], type.orElse(null))).setDeobfuscatedName(parts[2])
            } else {
                val descriptor = toOfficial.deobfuscate(MethodDescriptor.of(parts[2]))
                cls.getOrCreateMethodMapping(MethodSignature(parts[1], descriptor)).setDeobfuscatedName(parts[3])
            }
        }
        TinyMappingsWriter(File(dir, "$mcVersion.tiny").writer(), "official", "spigot").use { it.write(classes) }
    }

    private fun open(url: String): Reader {
        val mirror = System.getProperty("mappings.mirror")
        return URL(if (mirror == null) url else url.replaceFirst("https://", "$mirror/")).openStream().reader()
    }

    private fun json(url: String): JsonObject = open(url).use { JsonParser.parseReader(it) }.asJsonObject
}
