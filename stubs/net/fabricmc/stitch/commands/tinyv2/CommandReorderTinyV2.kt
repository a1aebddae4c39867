// Stand-in for Stitch's command of that name, which no reachable registry serves.
package net.fabricmc.stitch.commands.tinyv2

import cuchaz.enigma.command.ConvertMappingsCommand

class CommandReorderTinyV2 {
    /** Arguments: input, output, then the namespaces in their new order, the first as the source. */
    fun run(args: Array<String>) {
        ConvertMappingsCommand().run("tinyv2", args[0], "tinyv2:" + args.drop(2).joinToString(":"), args[1])
    }
}
