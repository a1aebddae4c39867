import java.io.File;
import me.ran.mappings_stuff_idk.MappingsGenerator;

/** Builds the merged Mojang/Spigot/yarn/intermediary mappings of a version and prints where they are. */
public class Example {
    public static void main(String[] args) throws Exception {
        File merged = MappingsGenerator.generateMojmapSpigotMappings(args[0], new File(args[1]));
        System.out.println(merged);
    }
}
