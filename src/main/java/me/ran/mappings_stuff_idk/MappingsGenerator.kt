/*
 * Builds one merged Tiny mappings file for a Minecraft version out of Spigot, Mojang ProGuard,
 * Yarn and Intermediary mappings, and wraps the command-line tools that merge, convert and reorder
 * Tiny files. generateMojmapSpigotMappings does the main work. It fetches the inputs through
 * Spigot and reads them into Lorenz MappingSets. It then rebuilds the Spigot set class by class,
 * using checkBroken to drop some inner classes, and writes the Mojang set and the rebuilt Spigot
 * set as Tiny files. Finally it reorders Yarn with reorder and passes four files to mergeTinyV2.
 * The other helpers only build an argument array, run one command and return the output file they
 * were given.
 */
package me.ran.mappings_stuff_idk

import cuchaz.enigma.command.ConvertMappingsCommand
import cuchaz.enigma.translation.mapping.serde.MappingParseException
import java.io.File
import java.io.IOException
import java.nio.file.Files
import me.ran.mappings_stuff_idk.stitch.tinyv2.CommandMergeTinyV2
import me.ran.mappings_stuff_idk.util.Spigot
import net.fabricmc.lorenztiny.TinyMappingFormat
import net.fabricmc.lorenztiny.TinyMappingsWriter
import net.fabricmc.stitch.commands.CommandMergeTiny
import net.fabricmc.stitch.commands.tinyv2.CommandReorderTinyV2
import org.cadixdev.bombe.type.FieldType
import org.cadixdev.bombe.type.signature.FieldSignature
import org.cadixdev.bombe.type.signature.MethodSignature
import org.cadixdev.lorenz.MappingSet
import org.cadixdev.lorenz.io.proguard.ProGuardReader
import org.cadixdev.lorenz.io.srg.csrg.CSrgReader
import org.cadixdev.lorenz.model.FieldMapping
import org.cadixdev.lorenz.model.InnerClassMapping
import org.cadixdev.lorenz.model.MethodMapping
import org.cadixdev.lorenz.model.TopLevelClassMapping

/**
 * Has no fields of its own; the only state shared between steps is the file properties on Spigot,
 * which this code both reads and reassigns.
 */
object MappingsGenerator {
    /**
     * Returns the merged file, or null when the Intermediary or Yarn file is not available after
     * download. Any read or parse failure of the input files is rethrown wrapped in a
     * RuntimeException.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun generateMojmapSpigotMappings(mcVersion: String, mappingsDir: File): File? {
        val time = System.currentTimeMillis()
        // This output path also serves as the cache: any file already there is returned unread, so
        // a file left by an earlier run is never regenerated while it exists.
        val mojmapSpigotFile = File("${mappingsDir.toPath()}/$mcVersion/$mcVersion-mojmap-spigot.tiny")
        if (mojmapSpigotFile.exists()) {
            return mojmapSpigotFile
        }
        println("Downloading mappings...")
        Spigot.getSpigotVersion(mcVersion)
        Spigot.generateSpigotMappings(mcVersion, mappingsDir)
        Spigot.downloadProguardMappings(mcVersion, mappingsDir)
        val spigotMappings = Spigot.tinyMappingsFile
        val csrgSpigotMappings = Spigot.getCsrgMappingsFile(mcVersion, mappingsDir)
        val proguardMappings = Spigot.proguardMappingsFile
        // The !! operators throw NullPointerException if the helper left a property null. Only the
        // Tiny and ProGuard files are checked for existence here; the CSRG file is not.
        if (!spigotMappings!!.exists() || !proguardMappings!!.exists()) {
            throw RuntimeException("Failed to download mappings! *dies")
        }
        println("Mappings successfully downloaded!")
        println("Generating mappings...")

        var csrgSpigotMappingSet: MappingSet? = null
        var tinySpigotMappingSet: MappingSet? = null
        var proguardMappingsSet: MappingSet? = null
        try {
            TinyMappingFormat.DETECT.createReader(spigotMappings.toPath(), "official", "spigot").use {
                tinySpigotMappingSet = it.read()
            }
            // The CSRG set is used only to look up replacement names for top-level classes whose
            // Tiny entry maps a name to itself.
            CSrgReader(Files.newBufferedReader(csrgSpigotMappings!!.toPath())).use {
                csrgSpigotMappingSet = it.read()
            }
            println("Spigot mappings successfully generated!")
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
        try {
            val reader = ProGuardReader(Files.newBufferedReader(proguardMappings.toPath()))
            reader.use {
                proguardMappingsSet = it.read()
            }
            println("Proguard mappings successfully generated!")
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
        proguardMappingsSet = proguardMappingsSet!!.reverse()
        println("Fixing spigot mappings...")
        val fixedSpigotMappingsSet: MappingSet = MappingSet.create()
        // Holds the methods of inner classes whose Tiny entry maps a name to itself, keyed to
        // their rebuilt inner class. Their descriptors still need remapping, so they are added
        // only after every class exists in the rebuilt set.
        val brokenInnerMethods = HashMap<MethodMapping, InnerClassMapping>()
        // Every kept field is recorded with its rebuilt owner. It is written last, with its type
        // taken from the ProGuard set rather than from the Tiny data.
        val fieldOwners = HashMap<FieldMapping, FieldOwner>()
        // "1.18.2" becomes 1182 and "1.17.1" becomes 1171. A version without a patch number is read
        // with ".0", so "1.19" becomes 1190. A version with non-digit text, such as a pre-release
        // suffix, throws NumberFormatException here.
        val mcVersionNumber = (if (mcVersion.count { it == '.' } == 1) "$mcVersion.0" else mcVersion).replace(".", "").toInt()
        if (mcVersionNumber < 1182) {
            for (topLevelClassMapping in tinySpigotMappingSet!!.topLevelClassMappings) {
                val fixedClassMapping: TopLevelClassMapping = if (topLevelClassMapping.obfuscatedName == topLevelClassMapping.deobfuscatedName) {
                    fixedSpigotMappingsSet.createTopLevelClassMapping(
                        csrgSpigotMappingSet!!.getTopLevelClassMapping(topLevelClassMapping.obfuscatedName).get().deobfuscatedName,
                        topLevelClassMapping.deobfuscatedName
                    )!!
                } else {
                    fixedSpigotMappingsSet.createTopLevelClassMapping(topLevelClassMapping.obfuscatedName, topLevelClassMapping.deobfuscatedName)!!
                }
                for (methodMapping in topLevelClassMapping.methodMappings) {
                    fixedClassMapping.createMethodMapping(methodMapping.signature, methodMapping.deobfuscatedName)
                }
                for (fieldMapping in topLevelClassMapping.fieldMappings) {
                    fieldOwners[fieldMapping] = FieldOwner().set(fixedClassMapping)
                }
                for (innerClassMapping in topLevelClassMapping.innerClassMappings) {
                    var broken = false
                    val fixedInnerClassMapping: InnerClassMapping = if (innerClassMapping.obfuscatedName == innerClassMapping.deobfuscatedName) {
                        broken = true
                        // The part after the first $ becomes the inner name, so a$b yields b. When
                        // there is no $, indexOf gives -1, startIndex becomes 0 and the whole name
                        // is kept.
                        val startIndex = innerClassMapping.obfuscatedName.indexOf('$') + 1
                        val innerClassName = innerClassMapping.obfuscatedName.substring(startIndex)
                        // When checkBroken rejects the name, continue drops this inner class
                        // entirely, including its methods and fields.
                        if (checkBroken(fixedClassMapping, innerClassName)) continue
                        fixedClassMapping.createInnerClassMapping(innerClassName, innerClassName)!!
                    } else {
                        if (checkBroken(fixedClassMapping, innerClassMapping.obfuscatedName)) continue
                        fixedClassMapping.createInnerClassMapping(innerClassMapping.obfuscatedName, innerClassMapping.deobfuscatedName)!!
                    }
                    // Methods of self-mapped inner classes are deferred to the pass below; the
                    // others are copied now with their signature unchanged.
                    if (broken) {
                        for (methodMapping in innerClassMapping.methodMappings) {
                            brokenInnerMethods[methodMapping] = fixedInnerClassMapping
                        }
                    } else {
                        for (methodMapping in innerClassMapping.methodMappings) {
                            fixedInnerClassMapping.createMethodMapping(methodMapping.signature, methodMapping.deobfuscatedName)
                        }
                    }
                    // Fields of each kept inner class are recorded with both owners, because the
                    // ProGuard lookup goes through the top-level class to reach the inner one.
                    for (fieldMapping in innerClassMapping.fieldMappings) {
                        fieldOwners[fieldMapping] = FieldOwner().set(fixedInnerClassMapping, fixedClassMapping)
                    }
                }
            }
            for (methodMapping in brokenInnerMethods.keys) {
                val fixer = fixedSpigotMappingsSet.reverse()
                val fixed = fixer.deobfuscate(methodMapping.descriptor)
                val fixedSignature = MethodSignature(methodMapping.obfuscatedName, fixed)
                val innerClassMapping = brokenInnerMethods[methodMapping]!!
                innerClassMapping.createMethodMapping(fixedSignature, methodMapping.deobfuscatedName)
            }
            for (fieldMapping in fieldOwners.keys) {
                val fixer = proguardMappingsSet!!
                val owner = fieldOwners[fieldMapping]!!
                var fieldType: FieldType? = null
                var signature: FieldSignature? = null
                if (owner.isInner) {
                    val proguardClassMapping = fixer.getTopLevelClassMapping(owner.topLevelClassMapping.obfuscatedName).get()
                    val proguardInnerClassMapping = proguardClassMapping.getInnerClassMapping(owner.innerClassMapping!!.obfuscatedName).get()
                    for (proguardFieldMapping in proguardInnerClassMapping.fieldMappings) {
                        if (proguardFieldMapping.obfuscatedName == fieldMapping.obfuscatedName) {
                            if (proguardFieldMapping.type.isPresent) {
                                fieldType = proguardFieldMapping.type.get()
                                continue
                            }
                            signature = proguardFieldMapping.signature
                        }
                    }
                } else {
                    val proguardClassMapping = fixer.getTopLevelClassMapping(owner.topLevelClassMapping.obfuscatedName).get()
                    for (proguardFieldMapping in proguardClassMapping.fieldMappings) {
                        if (proguardFieldMapping.obfuscatedName == fieldMapping.obfuscatedName) {
                            if (proguardFieldMapping.type.isPresent) {
                                fieldType = proguardFieldMapping.type.get()
                                continue
                            }
                            signature = proguardFieldMapping.signature
                        }
                    }
                }
                // With no untyped match, the signature is built from the field name and the last
                // type found, or with fieldType still null when nothing matched at all.
                if (signature == null) {
                    signature = FieldSignature(fieldMapping.obfuscatedName, fieldType)
                }
                if (owner.isInner) {
                    owner.innerClassMapping!!.createFieldMapping(signature, fieldMapping.deobfuscatedName)
                } else {
                    owner.topLevelClassMapping.createFieldMapping(signature, fieldMapping.deobfuscatedName)
                }
            }
        } else {
            // Repeats the steps of the branch above; the only change is in the names handed to
            // createMethodMapping and createFieldMapping.
            println(">= 1.18.2 Detected")
            for (topLevelClassMapping in tinySpigotMappingSet!!.topLevelClassMappings) {
                val fixedClassMapping: TopLevelClassMapping = if (topLevelClassMapping.obfuscatedName == topLevelClassMapping.deobfuscatedName) {
                    fixedSpigotMappingsSet.createTopLevelClassMapping(
                        csrgSpigotMappingSet!!.getTopLevelClassMapping(topLevelClassMapping.obfuscatedName).get().deobfuscatedName,
                        topLevelClassMapping.deobfuscatedName
                    )!!
                } else {
                    fixedSpigotMappingsSet.createTopLevelClassMapping(topLevelClassMapping.obfuscatedName, topLevelClassMapping.deobfuscatedName)!!
                }
                for (methodMapping in topLevelClassMapping.methodMappings) {
                    fixedClassMapping.createMethodMapping(methodMapping.signature, methodMapping.obfuscatedName)
                }
                for (fieldMapping in topLevelClassMapping.fieldMappings) {
                    fieldOwners[fieldMapping] = FieldOwner().set(fixedClassMapping)
                }
                for (innerClassMapping in topLevelClassMapping.innerClassMappings) {
                    var broken = false
                    val fixedInnerClassMapping: InnerClassMapping = if (innerClassMapping.obfuscatedName == innerClassMapping.deobfuscatedName) {
                        broken = true
                        val startIndex = innerClassMapping.obfuscatedName.indexOf('$') + 1
                        val innerClassName = innerClassMapping.obfuscatedName.substring(startIndex)
                        if (checkBroken(fixedClassMapping, innerClassName)) continue
                        fixedClassMapping.createInnerClassMapping(innerClassName, innerClassName)!!
                    } else {
                        if (checkBroken(fixedClassMapping, innerClassMapping.obfuscatedName)) continue
                        fixedClassMapping.createInnerClassMapping(innerClassMapping.obfuscatedName, innerClassMapping.deobfuscatedName)!!
                    }
                    if (broken) {
                        for (methodMapping in innerClassMapping.methodMappings) {
                            brokenInnerMethods[methodMapping] = fixedInnerClassMapping
                        }
                    } else {
                        for (methodMapping in innerClassMapping.methodMappings) {
                            fixedInnerClassMapping.createMethodMapping(methodMapping.signature, methodMapping.obfuscatedName)
                        }
                    }
                    for (fieldMapping in innerClassMapping.fieldMappings) {
                        fieldOwners[fieldMapping] = FieldOwner().set(fixedInnerClassMapping, fixedClassMapping)
                    }
                }
            }
            for (methodMapping in brokenInnerMethods.keys) {
                val fixer = fixedSpigotMappingsSet.reverse()
                val fixed = fixer.deobfuscate(methodMapping.descriptor)
                val fixedSignature = MethodSignature(methodMapping.obfuscatedName, fixed)
                val innerClassMapping = brokenInnerMethods[methodMapping]!!
                innerClassMapping.createMethodMapping(fixedSignature, methodMapping.obfuscatedName)
            }
            for (fieldMapping in fieldOwners.keys) {
                val fixer = proguardMappingsSet!!
                val owner = fieldOwners[fieldMapping]!!
                var fieldType: FieldType? = null
                var signature: FieldSignature? = null
                if (owner.isInner) {
                    val proguardClassMapping = fixer.getTopLevelClassMapping(owner.topLevelClassMapping.obfuscatedName).get()
                    val proguardInnerClassMapping = proguardClassMapping.getInnerClassMapping(owner.innerClassMapping!!.obfuscatedName).get()
                    for (proguardFieldMapping in proguardInnerClassMapping.fieldMappings) {
                        if (proguardFieldMapping.obfuscatedName == fieldMapping.obfuscatedName) {
                            if (proguardFieldMapping.type.isPresent) {
                                fieldType = proguardFieldMapping.type.get()
                                continue
                            }
                            signature = proguardFieldMapping.signature
                        }
                    }
                } else {
                    val proguardClassMapping = fixer.getTopLevelClassMapping(owner.topLevelClassMapping.obfuscatedName).get()
                    for (proguardFieldMapping in proguardClassMapping.fieldMappings) {
                        if (proguardFieldMapping.obfuscatedName == fieldMapping.obfuscatedName) {
                            if (proguardFieldMapping.type.isPresent) {
                                fieldType = proguardFieldMapping.type.get()
                                continue
                            }
                            signature = proguardFieldMapping.signature
                        }
                    }
                }
                if (signature == null) {
                    signature = FieldSignature(fieldMapping.obfuscatedName, fieldType)
                }
                if (owner.isInner) {
                    owner.innerClassMapping!!.createFieldMapping(signature, fieldMapping.obfuscatedName)
                } else {
                    owner.topLevelClassMapping.createFieldMapping(signature, fieldMapping.obfuscatedName)
                }
            }
        }
        println("Spigot mappings fixed!")

        println("Generating mojmap -> spigot mappings...")

        // Mojmap -> Spigot
        val mojmapFile = File("${mappingsDir.toPath()}/$mcVersion/$mcVersion-mojmap.tiny")
        // The reversed ProGuard set is written with official as the first namespace and mojang as
        // the second, to the file that is merged first below.
        val pWriter = TinyMappingsWriter(Files.newBufferedWriter(mojmapFile.toPath()), "official", "mojang")
        pWriter.use {
            it.write(proguardMappingsSet!!)
        }
        val spigotFile = File("${mappingsDir.toPath()}/$mcVersion/$mcVersion-spigot.tiny")
        val writer = TinyMappingsWriter(Files.newBufferedWriter(spigotFile.toPath()), "official", "spigot")
        writer.use {
            it.write(fixedSpigotMappingsSet)
        }
        Spigot.downloaadIntermediaryMappings(mcVersion, mappingsDir)
        Spigot.downloaadYarnMappings(mcVersion, mappingsDir)
        val yarnMappingsFile = Spigot.yarnMappingsFile
        if (yarnMappingsFile != null) {
            val reorderedYarnFile = File("${mappingsDir.toPath()}/$mcVersion/$mcVersion-yarn.tiny")
            // The Yarn file is rewritten with its namespaces ordered official, named,
            // intermediary. The helper's property is then pointed at the reordered copy, which is
            // the file the merge reads.
            Spigot.yarnMappingsFile = reorder(yarnMappingsFile, reorderedYarnFile)
        }
        val intemediaryMappingsFile = Spigot.intemediaryMappingsFile
        // Merging needs both the Intermediary and the Yarn file. If either property is null,
        // nothing is merged and null is returned, so the cache check at the top finds no file and
        // the next call runs everything again.
        val mergedFile = if (intemediaryMappingsFile != null) {
            val yarnFile = Spigot.yarnMappingsFile
            if (yarnFile != null) mergeTinyV2(mojmapFile, spigotFile, yarnFile, intemediaryMappingsFile, mojmapSpigotFile) else null
        } else {
            null
        }
        // The elapsed time is in seconds with fractions, and dividing by 60 gives minutes; 90000
        // ms prints as 1.5m (90.0s).
        val elapsed = (System.currentTimeMillis() - time) / 1000.0
        println("Mappings generated! Took ${elapsed / 60}m ($elapsed" + "s)")
        return mergedFile
    }

    private fun checkBroken(fixedClassMapping: TopLevelClassMapping, innerClassName: String): Boolean {
        return if (Character.isLowerCase(fixedClassMapping.obfuscatedName.codePointAt(0))) {
            Character.isUpperCase(innerClassName.codePointAt(0))
        } else {
            false
        }
    }

    /**
     * Passes the four input paths and then the output path to CommandMergeTinyV2, and returns
     * output unchanged. generateMojmapSpigotMappings supplies them in the order Mojang, Spigot,
     * Yarn, Intermediary.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun mergeTinyV2(mergeA: File, mergeB: File, mergeC: File, mergeD: File, output: File): File {
        val args = arrayOf(mergeA.path, mergeB.path, mergeC.path, mergeD.path, output.path)
        CommandMergeTinyV2().run(args)
        return output
    }

    /**
     * Runs Stitch's Tiny merge on two input paths and one output path, and returns output. Nothing
     * in this object calls it.
     */
    @JvmStatic
    @Throws(IOException::class, Exception::class)
    fun mergeTiny(mergeA: File, mergeB: File, output: File): File {
        val args = arrayOf(mergeA.path, mergeB.path, output.path)
        CommandMergeTiny().run(args)
        return output
    }

    /**
     * Runs Enigma's convert command with tinyv2 as the source format and a target spec of
     * tiny:official followed by the given namespace. Returns output as given.
     */
    @JvmStatic
    @Throws(MappingParseException::class, IOException::class)
    fun v2Tov1(tiny: File, output: File, namespace: String): File {
        val args: Array<String> = arrayOf("tinyv2", tiny.path, "tiny:official:$namespace", output.path)
        ConvertMappingsCommand().run(*args)
        return output
    }

    /**
     * Does the reverse of v2Tov1: the source format is tiny and the target spec is tinyv2:official
     * followed by the given namespace.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun v1Tov2(tiny: File, output: File, namespace: String): File {
        val args = arrayOf("tiny", tiny.path, "tinyv2:official:$namespace", output.path)
        ConvertMappingsCommand().run(*args)
        return output
    }

    /**
     * Runs Stitch's Tiny v2 reorder from tiny into output with official, named, intermediary as
     * the namespace order, and returns output. generateMojmapSpigotMappings uses it on the Yarn
     * file.
     */
    fun reorder(tiny: File, output: File): File {
        val args = arrayOf(tiny.path, output.path, "official", "named", "intermediary")
        CommandReorderTinyV2().run(args)
        return output
    }
}
