/*
 * Loads adventure YAML from a classpath resource, a file or a string and registers what it finds
 * with Game. Each YamlLocation becomes a SimpleRoom, and each YamlLocationLink adds a link in both
 * directions. Items are processed in document order, so a link finds its rooms only if they were
 * registered earlier in the same load or an earlier one. The three public loaders differ only in
 * how they open the stream and report failure.
 */
package me.qualelio.text.adventure.yaml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

import me.qualelio.text.adventure.Game;
import me.qualelio.text.adventure.api.Location;
import me.qualelio.text.adventure.api.SimpleRoom;
import me.qualelio.text.adventure.lua.LuaProcessor;

public class AssetLoader {
    public static final AssetLoader INSTANCE = new AssetLoader();

    private AssetLoader() {

    }

    public boolean loadYamlResource(String resource) {
        // Returns false when the resource is missing or reading fails, true after the whole stream
        // has been loaded.
        try(InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                System.err.println("Couldn't load yaml from resource " + resource);
                return false;
            }
            loadYaml(in);
            return true;
        } catch(IOException ioe) {
            // Only I/O errors land here; parse errors from SnakeYAML are unchecked and propagate
            // to the caller.
            System.err.println("Couldn't load yaml from resource " + resource);
        }
        return false;
    }

    public boolean loadYamlFile(Path path) {
        try(InputStream in = Files.newInputStream(path)) {
            loadYaml(in);
            return true;
        } catch (IOException e) {
            System.err.println("Couldn't load yaml from path " + path);
        }
        return false;
    }

    public boolean loadYamlString(String yaml) {
        // getBytes encodes with the platform default charset.
        try (InputStream in = new ByteArrayInputStream(yaml.getBytes())) {
            loadYaml(in);
            return true;
        } catch (IOException ex) {
            throw new AssertionError("Cannot get an error from loading bytes from a string.");
        }
    }

    private void loadYaml(InputStream in) throws IOException {
        // A new parser for each load; Lua tags are compiled with Game's Globals as the parser
        // reaches them.
        AdventureYaml yaml = new AdventureYaml();
        for (Object o : yaml.loadAll(in)) {
            // A document whose root is a list has each element loaded; any other root is handled
            // as one item, and values that are neither locations nor links are ignored.
            if (o instanceof Collection) {
                for (Object member : ((Collection)o)) {
                    loadItem(member);
                }
            } else
                loadItem(o);
        }
    }

    private void loadItem(Object item) {
        if (item instanceof YamlLocation)
            loadYamlLocation((YamlLocation) item);
        else if (item instanceof YamlLocationLink)
            loadYamlLocationLink((YamlLocationLink) item);
    }

    public SimpleRoom loadYamlLocation(YamlLocation yamlLocation) {
        SimpleRoom location = new SimpleRoom();
        location.setName(yamlLocation.getName());
        location.setDescription(yamlLocation.getDescription());
        location.setDistanceDescription(yamlLocation.getDistanceDescription());
        // The processor chunk may be null, in which case the LuaProcessor keeps no chunk and
        // handles no commands.
        location.setProcessor(new LuaProcessor(yamlLocation.getProcessor()));
        Game.INSTANCE.registerLocation(location);
        return location;
    }

    public boolean loadYamlLocationLink(YamlLocationLink yamlLocationLink) {
        Game game = Game.INSTANCE;
        Location former = game.getLocation(yamlLocationLink.getFormerName());
        Location latter = game.getLocation(yamlLocationLink.getLatterName());
        Game.LocationLink formerToLatter =
                game.new LocationLink(yamlLocationLink.getLatterName());
        Game.LocationLink latterToFormer =
                game.new LocationLink(yamlLocationLink.getFormerName());
        // Both lookups finish before the report, so the message names every missing end, e.g.
        // "Couldn't find location Hall and Attic could not be found".
        if (former == null || latter == null) {
            System.err.println("Couldn't find location "
                    + (former == null ? yamlLocationLink.getFormerName() : "")
                    + ((former == null && latter == null) ? " and " : "")
                    + (latter == null ? yamlLocationLink.getLatterName() : "")
                    + " could not be found");
            return false;
        }
        // Each side is keyed by its own direction: the former's link points to the latter by name,
        // and the latter's link points back; a put under an existing direction replaces it.
        former.getLinks().put(yamlLocationLink.getFormerLink(), formerToLatter);
        latter.getLinks().put(yamlLocationLink.getLatterLink(), latterToFormer);
        return true;
    }
}
