/*
 * Tests MappingsGenerator's public calls against the local sample server and small tiny files
 * written into a fresh temporary folder for each test. The companion starts the server once before
 * any test, which also clears the cache folder and sets the mappings.mirror property. tiny writes
 * each fixture, and readTiny, namespaces and row from SampleHosts.kt read results back as lists of
 * names. Nothing else is reset between tests, so the server's hit counter and the cache folder
 * carry over from one test to the next.
 */
package me.ran.mappings_stuff_idk

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class MappingsGeneratorTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun startHosts() {
            // Reading the lazy property is what starts the server, so this line must run before
            // any generator call.
            SampleHosts.server
        }
    }

    @TempDir
    lateinit var dir: File

    /**
     * Lines are joined with newlines plus a final one, and every space becomes a tab, so "c a
     * Block" is written as "c\ta\tBlock". A name in a fixture can therefore never hold a space.
     */
    private fun tiny(name: String, vararg lines: String) =
        File(dir, name).apply { writeText(lines.joinToString("\n", postfix = "\n").replace(' ', '\t')) }

    /** The merged file's namespaces, then the rows of [cls], of its field a and of its method a. */
    private fun mergedRows(merged: File, cls: String, fieldDesc: String, methodDesc: String): List<List<String?>> {
        val tree = readTiny(merged)
        val mapping = tree.getClass(cls)!!
        // The field and method are both looked up as "a", with descriptors written in official
        // names.
        return listOf(namespaces(tree), row(mapping), row(mapping.getField("a", fieldDesc)), row(mapping.getMethod("a", methodDesc)))
    }

    @Test
    fun `below 1_18_2 the merged file carries Spigot's member names`() {
        val merged = MappingsGenerator.generateMojmapSpigotMappings("1.17.1", dir)!!
        val expected = listOf(
            listOf("official", "mojang", "spigot", "named", "intermediary"),
            listOf("a", "net/minecraft/world/level/block/Block", "net/minecraft/world/level/block/BlockBase", "net/minecraft/block/Block", "net/minecraft/class_2248"),
            listOf("a", "lightEmission", "lightLevel", "luminance", "field_10634"),
            listOf("a", "asItem", "getItem", "asItem", "method_8389")
        )
        // Each row follows the namespace order: official, mojang, spigot, named, intermediary.
        assertEquals(expected, mergedRows(merged, "a", "I", "()Lb;"))
    }

    @Test
    fun `from 1_18_2 the spigot column keeps the official member names, and a second call downloads nothing`() {
        val merged = MappingsGenerator.generateMojmapSpigotMappings("1.18.2", dir)!!
        val expected = listOf(
            listOf("official", "mojang", "spigot", "named", "intermediary"),
            listOf("c\$a", "net/minecraft/world/level/block/Block\$Properties", "net/minecraft/world/level/block/BlockBase\$Info", "net/minecraft/block/Block\$Settings", "net/minecraft/class_2248\$class_2251"),
            listOf("a", "destroyTime", "a", "hardness", "field_10669"),
            listOf("a", "strength", "a", "strength", "method_9632")
        )
        // Here the field and method keep "a" in the spigot column, the same name as in the
        // official column.
        assertEquals(expected, mergedRows(merged, "c\$a", "F", "(F)Lc\$a;"))

        val hits = SampleHosts.server.hits.get()
        assertEquals(merged, MappingsGenerator.generateMojmapSpigotMappings("1.18.2", dir))
        // An unchanged hit count shows that the second call, given the same folder, returned the
        // same file without asking the server for anything.
        assertEquals(hits, SampleHosts.server.hits.get())

        // 1.19 has no patch number; its sample data is 1.18.2's.
        assertEquals(expected, mergedRows(MappingsGenerator.generateMojmapSpigotMappings("1.19", dir)!!, "c\$a", "F", "(F)Lc\$a;"))
    }

    @Test
    fun `a version with a non-digit part stops with NumberFormatException`() {
        // The "-rc1" suffix leaves a version part that is not a number, and the exception must
        // come out as it is, not wrapped.
        assertThrows<NumberFormatException> { MappingsGenerator.generateMojmapSpigotMappings("1.18.2-rc1", dir) }
    }

    @Test
    fun `mergeTinyV2 keeps each namespace once and matches rows on the first namespace`() {
        // The namespaces come out in order of first appearance, so intermediary, which both c and
        // d carry, appears only once.
        val merged = MappingsGenerator.mergeTinyV2(
            tiny("a.tiny", "tiny 2 0 official mojang", "c a Block", "\tf I a light"),
            tiny("b.tiny", "tiny 2 0 official spigot", "c a BlockBase", "\tf I a lightLevel"),
            tiny("c.tiny", "tiny 2 0 official named intermediary", "c a YarnBlock class_1", "c b YarnItem class_2"),
            tiny("d.tiny", "tiny 2 0 official intermediary", "c a class_1", "c b class_2"),
            File(dir, "merged.tiny")
        )
        val tree = readTiny(merged)
        assertEquals(listOf("official", "mojang", "spigot", "named", "intermediary"), namespaces(tree))
        assertEquals(listOf("a", "Block", "BlockBase", "YarnBlock", "class_1"), row(tree.getClass("a")))
        // The field exists only in a and b, so its named and intermediary columns are null.
        assertEquals(listOf("a", "light", "lightLevel", null, null), row(tree.getClass("a")!!.getField("a", "I")))
        // Class b exists only in c and d, so its mojang and spigot columns are null.
        assertEquals(listOf("b", null, null, "YarnItem", "class_2"), row(tree.getClass("b")))
    }

    @Test
    fun `mergeTiny joins two tiny v1 files on their first namespace`() {
        val merged = MappingsGenerator.mergeTiny(
            tiny("a.tiny", "v1 official intermediary", "CLASS a class_1"),
            tiny("b.tiny", "v1 official named", "CLASS a Block"),
            File(dir, "merged.tiny")
        )
        val tree = readTiny(merged)
        // The first file's namespaces come first, followed by the second file's new one.
        assertEquals(listOf("official", "intermediary", "named"), namespaces(tree))
        assertEquals(listOf("a", "class_1", "Block"), row(tree.getClass("a")))
    }

    @Test
    fun `v1Tov2 then v2Tov1 keeps the rows`() {
        val v1 = tiny("v1.tiny", "v1 official intermediary", "CLASS a class_1", "FIELD a I b field_2", "METHOD a ()V c method_3")
        val v2 = MappingsGenerator.v1Tov2(v1, File(dir, "v2.tiny"), "intermediary")
        assertEquals("tiny\t2\t0\tofficial\tintermediary", v2.readLines().first())
        val back = MappingsGenerator.v2Tov1(v2, File(dir, "back.tiny"), "intermediary")
        // Lines are sorted before comparing, so only their content is checked and not the order in
        // which they were written.
        assertEquals(v1.readLines().sorted(), back.readLines().sorted())
    }

    @Test
    fun `reorder puts the namespaces in the order official, named, intermediary`() {
        val yarn = tiny("yarn.tiny", "tiny 2 0 official intermediary named", "c a class_1 Block")
        val tree = readTiny(MappingsGenerator.reorder(yarn, File(dir, "reordered.tiny")))
        assertEquals(listOf("official", "named", "intermediary"), namespaces(tree))
        // The named and intermediary columns swap places together with their namespaces.
        assertEquals(listOf("a", "Block", "class_1"), row(tree.getClass("a")))
    }
}
