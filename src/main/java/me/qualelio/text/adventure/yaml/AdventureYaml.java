/*
 * Sets up a SnakeYAML parser for adventure assets. Custom tags compile inline Lua, Lua files or
 * classpath resources into chunks with the game's Globals. Tagged objects map to LuaProcessor and
 * YamlLocation, and untagged scalars shaped like a two-way link are parsed into YamlLocationLink.
 * Dumping uses block style and plain scalars. Each tag handler is a one-step Construct built by
 * create, so every tagged value is finished on first visit.
 */
package me.qualelio.text.adventure.yaml;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.qualelio.text.adventure.Game;
import me.qualelio.text.adventure.lua.LuaProcessor;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Construct;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;

public class AdventureYaml extends Yaml {
    public static final Tag LOCATION = new Tag("!location");
    public static final Tag LOCATION_LINK = new Tag("!locationLink");
    public static final Tag INLINE_LUA = new Tag("!lua");
    public static final Tag FILE_LUA = new Tag("!fileLua");
    public static final Tag RESOURCE_LUA = new Tag("!resourceLua");

    // Matches "formerName(formerLink) <-> (latterLink)latterName"
    public static final Pattern LOCATION_LINK_PATTERN
            = Pattern.compile("(.+)\\((.+?)\\) <-> \\((.+?)\\)(.+)");

    public AdventureYaml() {
        super(new AdventureConstructor());
        addTypeDescription(new TypeDescription(LuaProcessor.class, INLINE_LUA));
        addTypeDescription(new TypeDescription(YamlLocation.class, LOCATION));
        // Untagged plain scalars that match the pattern resolve to the link tag; the null
        // first-character list means every scalar is tested against it.
        addImplicitResolver(LOCATION_LINK, LOCATION_LINK_PATTERN, null);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setDefaultScalarStyle(DumperOptions.ScalarStyle.PLAIN);
    }

    private static class AdventureConstructor extends Constructor {
        private AdventureConstructor() {
            yamlConstructors.put(INLINE_LUA, create(this::constructLua));
            yamlConstructors.put(FILE_LUA, create(this::constructFileLua));
            yamlConstructors.put(RESOURCE_LUA, create(this::constructResourceLua));
            yamlConstructors.put(LOCATION_LINK, create(this::constructLocationLink));
        }

        /**
         * Only compiles the scalar text into a chunk; the chunk is not run here.
         */
        private LuaValue constructLua(Node node) {
            Globals globals = Game.INSTANCE.getGlobals();
            return globals.load(constructScalar((ScalarNode) node));
        }

        private LuaValue constructFileLua(Node node) {
            Globals globals = Game.INSTANCE.getGlobals();
            // A relative path resolves against the working directory.
            Path file = Paths.get(constructScalar((ScalarNode) node));
            try {
                // Any failure, such as a missing file or a Lua syntax error, is printed and yields
                // null instead of a chunk.
                return globals.load(
                        String.join("\n", Files.readAllLines(file)));
            } catch (Exception e) {
                System.err.println("Failed to construct lua");
                e.printStackTrace();
            }
            return null;
        }

        private LuaValue constructResourceLua(Node node) {
            String resource = constructScalar((ScalarNode) node);
            // The name is resolved by the class loader relative to the classpath root, so it has
            // no leading slash.
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
                if (in == null) {
                    System.err.println("Resource " + resource + " was not found");
                    return null;
                }
                // Decodes the bytes with the platform default charset.
                return Game.INSTANCE.getGlobals().load(new String(in.readAllBytes()));
            } catch (IOException ex) {
                System.err.println("Couldn't load resource: " + resource);
                ex.printStackTrace();
            }
            return null;
        }

        private YamlLocationLink constructLocationLink(Node node) {
            String s = constructScalar((ScalarNode) node);
            Matcher matcher = LOCATION_LINK_PATTERN.matcher(s);
            // For example, "Hall(north) <-> (south)Kitchen" gives formerName Hall, formerLink
            // north, latterLink south and latterName Kitchen.
            if (matcher.matches()) {
                YamlLocationLink result = new YamlLocationLink();
                result.setFormerName(matcher.group(1));
                result.setFormerLink(matcher.group(2));
                result.setLatterLink(matcher.group(3));
                result.setLatterName(matcher.group(4));
                return result;
            }
            // A scalar tagged explicitly as a link but not in that shape yields null.
            return null;
        }
    }

    /**
     * construct2ndStep does nothing because construct already returns a finished value.
     */
    public static Construct create(Function<Node, ?> function) {
        return new Construct() {
            @Override
            public Object construct(Node node) {
                return function.apply(node);
            }

            @Override
            public void construct2ndStep(Node node, Object o) { }
        };
    }
}
