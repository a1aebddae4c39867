package me.ran.mappings_stuff_idk

import hosts.HostsServer
import java.io.File
import net.fabricmc.mappingio.MappingReader
import net.fabricmc.mappingio.tree.MappingTreeView
import net.fabricmc.mappingio.tree.MemoryMappingTree

/** The stand-in for the download hosts, serving stubs/hosts/data, started once for all tests. */
object SampleHosts {
    val server: HostsServer by lazy {
        File("cache").deleteRecursively()
        HostsServer(File(System.getProperty("basedir"), "stubs/hosts/data")).also {
            System.setProperty("mappings.mirror", "http://localhost:${it.port}")
        }
    }
}

fun readTiny(file: File): MemoryMappingTree = MemoryMappingTree().also { MappingReader.read(file.toPath(), it) }

fun namespaces(tree: MappingTreeView) = listOf(tree.srcNamespace) + tree.dstNamespaces

/** The names of one row, source namespace first. */
fun row(element: MappingTreeView.ElementMappingView?) = (-1 until element!!.tree.dstNamespaces.size).map { element.getName(it) }
