// Stand-in for net.fabricmc:lorenz-tiny, which no reachable registry serves: reads and writes tiny
// files as lorenz mapping sets, with mapping-io doing the parsing and writing.
package net.fabricmc.lorenztiny

import java.io.Reader
import java.io.Writer
import java.nio.file.Files
import java.nio.file.Path
import net.fabricmc.mappingio.MappedElementKind
import net.fabricmc.mappingio.MappingReader
import net.fabricmc.mappingio.MappingWriter
import net.fabricmc.mappingio.format.MappingFormat
import net.fabricmc.mappingio.tree.MemoryMappingTree
import org.cadixdev.lorenz.MappingSet
import org.cadixdev.lorenz.io.MappingsReader
import org.cadixdev.lorenz.io.MappingsWriter
import org.cadixdev.lorenz.model.ClassMapping

/**
 * Only DETECT exists here, while lorenz-tiny's enum also has constants for fixed tiny versions.
 */
enum class TinyMappingFormat {
    /** Tiny v1 or v2, told apart by the file's header. */
    DETECT;

    fun createReader(path: Path, from: String, to: String): MappingsReader =
        TinyMappingsReader(Files.newBufferedReader(path), from, to)
}

/** Reads the [from] -> [to] mappings of a tiny v1 or v2 file. */
class TinyMappingsReader(private val reader: Reader, private val from: String, private val to: String) : MappingsReader() {
    override fun read(mappings: MappingSet): MappingSet {
        val tree = MemoryMappingTree()
        MappingReader.read(reader, tree)
        for (cls in tree.classes) {
            val mapping = mappings.getOrCreateClassMapping(cls.getName(from))
            mapping.setDeobfuscatedName(cls.getName(to) ?: cls.getName(from))
            for (field in cls.fields) {
                mapping.getOrCreateFieldMapping(field.getName(from), field.getDesc(from))
                    .setDeobfuscatedName(field.getName(to) ?: field.getName(from))
            }
            for (method in cls.methods) {
                mapping.getOrCreateMethodMapping(method.getName(from), method.getDesc(from))
                    .setDeobfuscatedName(method.getName(to) ?: method.getName(from))
            }
        }
        return mappings
    }

    override fun close() = reader.close()
}

/** Writes a mapping set as a tiny v2 file with the namespaces [from] and [to]. */
class TinyMappingsWriter(private val writer: Writer, private val from: String, private val to: String) : MappingsWriter() {
    private val tiny = MappingWriter.create(writer, MappingFormat.TINY_2_FILE)!!

    override fun write(mappings: MappingSet) {
        tiny.visitHeader()
        tiny.visitNamespaces(from, listOf(to))
        tiny.visitContent()
        mappings.topLevelClassMappings.forEach { write(it) }
        tiny.visitEnd()
    }

    private fun write(cls: ClassMapping<*, *>) {
        tiny.visitClass(cls.fullObfuscatedName)
        visit(MappedElementKind.CLASS, cls.fullDeobfuscatedName)
        for (field in cls.fieldMappings) {
            tiny.visitField(field.obfuscatedName, field.type.map { it.toString() }.orElse(null))
            visit(MappedElementKind.FIELD, field.deobfuscatedName)
        }
        for (method in cls.methodMappings) {
            tiny.visitMethod(method.obfuscatedName, method.obfuscatedDescriptor)
            visit(MappedElementKind.METHOD, method.deobfuscatedName)
        }
        cls.innerClassMappings.forEach { write(it) }
    }

    private fun visit(kind: MappedElementKind, name: String) {
        tiny.visitDstName(kind, 0, name)
        tiny.visitElementContent(kind)
    }

    override fun close() = writer.close()
}
