// Stand-in for Enigma's command of that name, which no reachable registry serves: converts tiny
// and tiny v2 files through mapping-io.
package cuchaz.enigma.command

import java.nio.file.Paths
import net.fabricmc.mappingio.MappingReader
import net.fabricmc.mappingio.MappingWriter
import net.fabricmc.mappingio.adapter.MappingDstNsReorder
import net.fabricmc.mappingio.adapter.MappingSourceNsSwitch
import net.fabricmc.mappingio.format.MappingFormat
import net.fabricmc.mappingio.tree.MemoryMappingTree

class ConvertMappingsCommand {
    /**
     * Arguments: source format ("tiny" or "tinyv2"), source file, result format
     * ("tiny:<ns>:<ns>..." or "tinyv2:<ns>:<ns>..."), result file. The result holds the named
     * namespaces in that order, the first one as its source namespace.
     */
    fun run(vararg args: String) {
        val tree = MemoryMappingTree()
        MappingReader.read(Paths.get(args[1]), format(args[0]), tree)
        val result = args[2].split(":")
        MappingWriter.create(Paths.get(args[3]), format(result[0]))!!.use {
            tree.accept(MappingSourceNsSwitch(MappingDstNsReorder(it, result.drop(2)), result[1]))
        }
    }

    private fun format(name: String) = if (name == "tinyv2") MappingFormat.TINY_2_FILE else MappingFormat.TINY_FILE
}
