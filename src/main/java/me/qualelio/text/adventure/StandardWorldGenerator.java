/*
 * Builds the world from a "-file=" or "-resource=" command-line argument. The extension of that
 * argument chooses the format: YAML data loaded through AssetLoader, or a Lua script that runs
 * against the game's globals. The outer generator only decides which inner generator to use.
 * BaseGenerator then finds the argument again, reads the text from disk or the classpath, and
 * passes it to the format-specific generateWorld(String). Both formats report their result as a
 * Location: the Lua path uses the script's return value, and the YAML path uses Game's starting
 * location.
 */
package me.qualelio.text.adventure;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.qualelio.text.adventure.api.Location;
import me.qualelio.text.adventure.api.WorldGenerator;
import me.qualelio.text.adventure.yaml.AssetLoader;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.jse.CoerceLuaToJava;

public class StandardWorldGenerator implements WorldGenerator {
    private static final Supplier<IllegalArgumentException> MISSING_ARGUMENT = () ->  new IllegalArgumentException("Need either -file={filename} or -resource={resourceName}");

    @Override
    public Location generateWorld(String[] args) throws IOException {
        // Needs a whole argument such as "-resource=maps/start.YML". Group 1 is then "YML", which
        // is lowercased to "yml" and starts with "y", so YAML is chosen. "-file=a.lua" chooses
        // Lua. If no argument matches, MISSING_ARGUMENT is thrown.
        final Pattern EXT_PATTERN = Pattern.compile("(?i)-(?:file|resource)=.*(?:\\.(ya?ml|lua))$");

        String ext = Arrays.stream(args)
                .map(EXT_PATTERN::matcher)
                .filter(Matcher::matches)
                .map(m -> m.group(1))
                .findFirst()
                .orElseThrow(MISSING_ARGUMENT);

        // Only the Lua generator needs the arguments, because it forwards them to the script.
        WorldGenerator subGenerator = ext.toLowerCase().startsWith("y") ? new YamlWorldGenerator() : new LuaWorldGenerator(args);
        return subGenerator.generateWorld(args);
    }

    private static abstract class BaseGenerator implements WorldGenerator {
        private static final Pattern
                FILE_PATTERN = Pattern.compile("(?i)-file=(.*)"),
                RESOURCE_PATTERN = Pattern.compile("(?i)-resource=(.*)");

        @Override
        public Location generateWorld(String[] args) throws IOException {
            // Takes the first argument that starts with -file= or -resource=, ignoring case,
            // whatever its extension.
            String arg = Arrays.stream(args)
                    .filter(FILE_PATTERN.asPredicate().or(RESOURCE_PATTERN.asPredicate()))
                    .findFirst()
                    .orElseThrow(MISSING_ARGUMENT);

            Matcher matcher;
            String text;
            if ((matcher = FILE_PATTERN.matcher(arg)).matches()) {
                text = loadFile(matcher.group(1));
            } else if ((matcher = RESOURCE_PATTERN.matcher(arg)).matches()){
                text = loadResource(matcher.group(1));
            } else {
                throw new AssertionError("This can never happen, IllegalArgumentException has already been thrown.");
            }

            return generateWorld(text);
        }

        private String loadFile(String pathStr) throws IOException {
            Path path = Paths.get(pathStr);
            // Joining lines with "\n" normalises line endings and drops any final newline.
            return String.join("\n", Files.readAllLines(path));
        }

        private String loadResource(String resourceStr) throws IOException {
            // Resources are looked up through the class loader, so the name is a classpath path
            // with no leading slash.
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(resourceStr)) {
                if (in == null) {
                    throw new IllegalArgumentException("Resource cannot be found " + resourceStr);
                }
                // All bytes are decoded at once with the platform default charset, so no character
                // is split.
                return new String(in.readAllBytes());
            }
        }

        protected abstract Location generateWorld(String text);
    }

    private static class LuaWorldGenerator extends BaseGenerator{
        private String[] args;

        public LuaWorldGenerator(String[] args) {
            this.args = args;
        }

        @Override
        protected Location generateWorld(String text) {
            // Compiles the script as a chunk in globals where "game" is bound to Game.INSTANCE.
            LuaValue result = Game.INSTANCE.getGlobals().load(text);
            // Every command-line argument is passed to the chunk as a string vararg.
            LuaValue[] values = Arrays.stream(args).map(LuaValue::valueOf).toArray(LuaValue[]::new);
            Varargs varargs = LuaValue.varargsOf(values);
            // The chunk's first return value must be coercible to a Location, and that becomes the
            // starting location.
            return (Location) CoerceLuaToJava.coerce(result.invoke(varargs).arg1(),Location.class);
        }
    }

    private static class YamlWorldGenerator extends BaseGenerator{
        private YamlWorldGenerator(){}

        @Override
        protected Location generateWorld(String text) {
            // Loading is expected to register locations with Game, so the result is whatever
            // starting location Game holds afterwards.
            AssetLoader.INSTANCE.loadYamlString(text);
            return Game.INSTANCE.getStartingLocation();
        }
    }
}
