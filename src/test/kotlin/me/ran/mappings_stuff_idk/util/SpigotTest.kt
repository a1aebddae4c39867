/*
 * Tests the Spigot lookups, downloads and cache handling against the local sample server, which
 * SampleHosts starts once before all tests. The server's hit counter shows which lookups made
 * requests, and the cache folder, cleared once at startup, is shared by every test.
 */
package me.ran.mappings_stuff_idk.util

import java.io.File
import java.net.URL
import java.util.zip.ZipFile
import me.ran.mappings_stuff_idk.SampleHosts
import me.ran.mappings_stuff_idk.util.Spigot.downloadTo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SpigotTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun startHosts() {
            SampleHosts.server
        }
    }

    @Test
    fun `lookups answer from BuildData, the second taking the commit from cache info_json`() {
        assertEquals("1.17.1-R0.1-SNAPSHOT", Spigot.getSpigotVersion("1.17.1"))
        val hits = SampleHosts.server.hits.get()
        assertEquals("bukkit-1.17.1-cl.csrg", Spigot.getSpigotStuffFromJson("1.17.1", "classMappings"))
        // only BuildData's info.json was fetched: versions/1.17.1.json was not asked for again
        assertEquals(hits + 1, SampleHosts.server.hits.get())
    }

    @Test
    fun `downloadTo leaves a file that exists as it is`(@TempDir dir: File) {
        val file = File(dir, "kept.txt")
        file.writeText("kept")
        // The server would answer 404 for this path, so the test passes only if no request
        // replaces the existing file.
        URL("http://localhost:${SampleHosts.server.port}/nothing-here").downloadTo(file)
        assertEquals("kept", file.readText())
    }

    @Test
    fun `downloadServerJar saves the jar under cache`() {
        val jar = Spigot.downloadServerJar("1.18.2")
        // The path is relative to the working directory.
        assertEquals(File("cache/minecraft-server-1.18.2-R0.1-SNAPSHOT.jar"), jar)
        // The server zips a folder named .jar, so the test checks for an entry of that folder.
        assertNotNull(ZipFile(jar).use { it.getEntry("version.json") })
    }

    @Test
    fun `getCsrgMappingsFile throws with neither a stored file nor a version`() {
        // The stored file is cleared first, because an earlier test may have set it.
        Spigot.csrgMappingsFile = null
        assertThrows<IllegalStateException> { Spigot.getCsrgMappingsFile(null, null) }
    }
}
