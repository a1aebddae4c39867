package me.ran.mappings_stuff_idk.util

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import fr.stevecohen.jarmanager.JarUnpacker
import io.jadon.minecraft_mappings.MinecraftVersion
import java.io.File
import java.io.Reader
import java.net.URL
import java.nio.file.Files
import me.ran.mappings_stuff_idk.MappingsGenerator

/**
 * Holds the mapping file locations as shared mutable state. Each download or generate method sets
 * one of the fields below and later callers read it, so a field stays null until the method that
 * produces it has run.
 */
object Spigot {
    var tinyMappingsFile: File? = null

    var proguardMappingsFile: File? = null

    var csrgMappingsFile: File? = null

    var intemediaryMappingsFile: File? = null

    var yarnMappingsFile: File? = null

    @JvmStatic
    private fun getBuildDataCommit(mcVersion: String): String {
        // The per-version cache of BuildData commits lives in a JSON file under a relative "cache"
        // directory, so it resolves against the process working directory.
        val cacheFile = File("cache/info.json")
        val cacheInfo = if (cacheFile.exists()) {
            CacheInfo.loadFrom(cacheFile)
        } else {
            CacheInfo()
        }
        // A cache hit skips the network entirely. Only a miss fetches the version manifest and
        // takes its refs.BuildData string, which is then saved for the next call.
        var res = cacheInfo.buildDataCommits[mcVersion]
        if (res == null) {
            res = url("https://hub.spigotmc.org/versions/$mcVersion.json").loadJson()
                .asJsonObject["refs"].asJsonObject["BuildData"].asString
            cacheInfo.buildDataCommits[mcVersion] = res
            // The directory is created before saving because writing the file fails if its parent
            // is absent.
            if (!File("cache").exists()) {
                File("cache").mkdir()
            }
            cacheInfo.saveTo(cacheFile)
        }
        return res
    }

    @JvmStatic
    fun getSpigotVersion(mcVersion: String): String {
        val commit = getBuildDataCommit(mcVersion)
        // The info.json is read at the cached commit, so the result follows the BuildData revision
        // tied to that Minecraft version. This fetch itself is never cached and runs on every
        // call.
        val info = url("https://hub.spigotmc.org/stash/projects/SPIGOT/repos/builddata/browse//info.json?at=$commit&raw")
            .loadJson().asJsonObject
        return info["spigotVersion"].asString
    }

    /**
     * Does the same lookup as getSpigotVersion but returns any named top-level string. An absent
     * key gives a null element, and calling asString on it then throws.
     */
    @JvmStatic
    fun getSpigotStuffFromJson(mcVersion: String, stuff: String): String {
        val commit = getBuildDataCommit(mcVersion)
        val info = url("https://hub.spigotmc.org/stash/projects/SPIGOT/repos/builddata/browse//info.json?at=$commit&raw")
            .loadJson().asJsonObject
        return info[stuff].asString
    }

    fun downloadProguardMappings(mcVersion: String, mappingDir: File) {
        val version = getSpigotVersion(mcVersion)
        // The local file name uses the Spigot version, not mcVersion, and downloadTo skips the
        // fetch when that file already exists.
        url("https://maven.elmakers.com/repository/org/spigotmc/minecraft-server/$version/minecraft-server-$version-maps-mojang.txt").downloadTo(
            File(mappingDir, "proguardMappings-$version.txt")
        )
        proguardMappingsFile = File(mappingDir, "proguardMappings-$version.txt")
    }

    fun downloaadIntermediaryMappings(mcVersion: String, mappingDir: File) {
        // The fetched file is tiny v1. It is saved with an -old suffix and converted to v2 by
        // MappingsGenerator.v1Tov2, and the file that call returns becomes the intermediary field.
        url("https://raw.githubusercontent.com/FabricMC/intermediary/master/mappings/$mcVersion.tiny").downloadTo(
            File(mappingDir, "intermediary-$mcVersion-old.tiny")
        )
        intemediaryMappingsFile = MappingsGenerator.v1Tov2(
            File(mappingDir, "intermediary-$mcVersion-old.tiny"),
            File(mappingDir, "intermediary-$mcVersion.tiny"),
            "intermediary"
        )
    }

    fun downloaadYarnMappings(mcVersion: String, mappingDir: File) {
        val yarnMappingsDir = File(mappingDir, "yarn-$mcVersion+build.1-mergedv2")
        // If an earlier unpack left mappings/mappings.tiny in place, the field is set here
        // already. The download and unpack below still run, though downloadTo returns at once when
        // the jar is cached.
        if (yarnMappingsDir.exists()) {
            val mappingsDir = File(yarnMappingsDir, "mappings")
            if (mappingsDir.exists()) {
                val mappingsFile = File(mappingsDir, "mappings.tiny")
                if (mappingsFile.exists()) {
                    Spigot.yarnMappingsFile = mappingsFile
                }
            }
        }
        // The plus sign is percent-encoded in the URL path but kept literal in the local file
        // name. Only build.1 is ever requested.
        url("https://maven.fabricmc.net/net/fabricmc/yarn/$mcVersion%2Bbuild.1/yarn-$mcVersion+build.1-mergedv2.jar").downloadTo(
            File(mappingDir, "yarn-$mcVersion+build.1-mergedv2.jar")
        )
        val jar = File(mappingDir, "yarn-$mcVersion+build.1-mergedv2.jar")
        JarUnpacker().unpack(
            jar.absolutePath,
            yarnMappingsDir.absolutePath
        )
        // The field is set only when the unpacked jar contains mappings/mappings.tiny. Otherwise
        // it keeps its earlier value, which may be null.
        val mappingsDir = File(yarnMappingsDir, "mappings")
        if (mappingsDir.exists()) {
            val mappingsFile = File(mappingsDir, "mappings.tiny")
            if (mappingsFile.exists()) {
                yarnMappingsFile = mappingsFile
            }
        }
    }

    @JvmStatic
    fun downloadServerJar(mcVersion: String): File {
        val version = getSpigotVersion(mcVersion)
        // This method does not create the cache directory itself; getSpigotVersion has already
        // ensured it exists through the commit cache.
        url("https://maven.elmakers.com/repository/org/spigotmc/minecraft-server/$version/minecraft-server-$version.jar").downloadTo(
            File("cache/minecraft-server-$version.jar")
        )
        return File("cache/minecraft-server-$version.jar")
    }

    fun generateSpigotMappings(mcVersion: String, outDir: File) {
        if (!outDir.exists()) {
            outDir.mkdirs()
        }
        // The output lands under outDir/<mcVersion>/. The two paths below point to files there by
        // fixed names and are stored without checking that they exist.
        MinecraftVersion.write(
            mcVersion,
            null,
            false,
            true,
            outDir
        )
        tinyMappingsFile = File("${outDir.path}/$mcVersion/$mcVersion.tiny")
        csrgMappingsFile = File("${outDir.path}/$mcVersion/spigot2obf.csrg")
    }

    fun getCsrgMappingsFile(mcVersion: String?, mappingDir: File?): File? {
        // Returns the stored file if it is set. Given both a version and a directory, it asks
        // MappingsGenerator.generateMojmapSpigotMappings to produce the mappings and returns the
        // field, which is null unless that call assigned it. A missing directory or a missing
        // version throws IllegalStateException.
        return if (csrgMappingsFile != null) {
            csrgMappingsFile
        } else if (mcVersion != null && csrgMappingsFile == null) {
            if (mappingDir != null) {
                MappingsGenerator.generateMojmapSpigotMappings(
                    mcVersion,
                    mappingDir
                )
                csrgMappingsFile
            } else {
                throw IllegalStateException("No CSRG mappings file found!")
            }
        } else if (mcVersion == null && csrgMappingsFile == null) {
            throw IllegalStateException("No CSRG mappings file found!")
        } else {
            null
        }
    }

    /**
     * Every download URL goes through here. With -Dmappings.mirror=<mirror> set,
     * https://<host>/<path> is fetched from <mirror>/<host>/<path>; unset, the URL is used as is.
     */
    private fun url(spec: String): URL {
        val mirror = System.getProperty("mappings.mirror")
        return URL(if (mirror == null) spec else spec.replaceFirst("https://", "$mirror/"))
    }

    /**
     * Parses the whole stream as one JSON tree, and use closes the reader even if parsing throws.
     */
    @JvmStatic
    fun URL.loadJson(): JsonElement = openStream().reader().use { JsonParser().parse(it) }

    /**
     * The reified T lets the anonymous TypeToken capture the full generic type, so
     * CacheInfo.loadFrom needs no class argument.
     */
    inline fun <reified T : Any> Gson.fromJson(reader: Reader): T =
        fromJson(reader, object : TypeToken<T>() {}.type)

    @JvmStatic
    fun URL.downloadTo(target: File) {
        if (target.exists()) return
        // A target that already exists is never downloaded again. The download goes to a .part file
        // that takes the target's name only once complete, so a broken one is not reused.
        val part = File(target.path + ".part")
        // After a failed copy the .part file stays behind. The next attempt reopens it with
        // outputStream, which truncates it first.
        openStream().use { input -> part.outputStream().use { output -> input.copyTo(output) } }
        // Files.move without options throws if the target appeared in the meantime, rather than
        // overwriting it.
        Files.move(part.toPath(), target.toPath())
    }


    /**
     * Gson stores this as a JSON object whose buildDataCommits map goes from Minecraft version to
     * commit string.
     */
    class CacheInfo(
        val buildDataCommits: MutableMap<String, String> = HashMap()
    ) {
        companion object {
            fun loadFrom(file: File): CacheInfo =
                file.reader().use { Gson().fromJson(it) }
        }

        /**
         * Writes the whole map and replaces any previous content of the file.
         */
        fun saveTo(file: File): Unit =
            file.writer().use { Gson().toJson(this, it) }
    }

}
