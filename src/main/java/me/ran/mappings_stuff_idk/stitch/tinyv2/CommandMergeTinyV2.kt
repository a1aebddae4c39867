package me.ran.mappings_stuff_idk.stitch.tinyv2

import java.nio.file.Paths
import net.fabricmc.mappingio.MappingReader
import net.fabricmc.mappingio.MappingWriter
import net.fabricmc.mappingio.format.MappingFormat
import net.fabricmc.mappingio.tree.MemoryMappingTree

/**
 * Merges tiny v2 files that share their first namespace into one tiny v2 file. Arguments: the
 * inputs in merge order, then the output path. The output's namespaces are the shared one, then
 * each input's others in input order, each once; entries are matched by their first-namespace
 * names and descriptors.
 */
class CommandMergeTinyV2 {
    fun run(args: Array<String>) {
        val tree = MemoryMappingTree()
        for (input in args.dropLast(1)) {
            MappingReader.read(Paths.get(input), MappingFormat.TINY_2_FILE, tree)
        }
        MappingWriter.create(Paths.get(args.last()), MappingFormat.TINY_2_FILE)!!.use { tree.accept(it) }
    }
}
