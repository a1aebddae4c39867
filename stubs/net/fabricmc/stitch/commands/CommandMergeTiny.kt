// Stand-in for Stitch's command of that name, which no reachable registry serves: merges through
// mapping-io.
package net.fabricmc.stitch.commands

import java.nio.file.Paths
import net.fabricmc.mappingio.MappingReader
import net.fabricmc.mappingio.MappingWriter
import net.fabricmc.mappingio.format.MappingFormat
import net.fabricmc.mappingio.tree.MemoryMappingTree

class CommandMergeTiny {
    /** Arguments: two tiny v1 files that share their first namespace, then the merged output. */
    fun run(args: Array<String>) {
        val tree = MemoryMappingTree()
        MappingReader.read(Paths.get(args[0]), MappingFormat.TINY_FILE, tree)
        MappingReader.read(Paths.get(args[1]), MappingFormat.TINY_FILE, tree)
        MappingWriter.create(Paths.get(args[2]), MappingFormat.TINY_FILE)!!.use { tree.accept(it) }
    }
}
