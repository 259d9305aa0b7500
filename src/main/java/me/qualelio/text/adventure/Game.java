/*
 * Holds the single shared game state: every registered entity, and the locations keyed by name. It
 * also routes each player command to whichever object accepts it first. Player threads reach it
 * through INSTANCE. They register and remove themselves while it runs, and world generators fill
 * in locations before any player connects. Locations are reached through LocationLink objects that
 * look up a name on each call. The first registered location becomes the starting point unless
 * setStarting overrides it.
 */
package me.qualelio.text.adventure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.qualelio.text.adventure.api.Actor;
import me.qualelio.text.adventure.api.Command;
import me.qualelio.text.adventure.api.CommandProcessor;
import me.qualelio.text.adventure.api.Entity;
import me.qualelio.text.adventure.api.Location;

import org.luaj.vm2.Globals;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JsePlatform;

public class Game implements CommandProcessor {
    private Set<Entity> entities = Collections.synchronizedSet(new HashSet<>());
    private Map<String, Location> locations = new HashMap<>();

    public static final Game INSTANCE = new Game();

    private Location starting;

    private Game() {
    }

    public void printHelp(Command command) {
        command.sendMessage("Use move to move around (ex: move right)\n" +
                "Use exit to exit the program.\n" +
                "Good luck and try to win, and not die! :D");
    }

    @Override
    public boolean process(Command command) {
        // Tries the sending actor first, then its current location, then every other entity in
        // that location, and stops at the first one that returns true. For example, "move left" is
        // taken by the player itself, so the room never sees it. If nothing accepts the input, the
        // player gets an echo of the input plus the help text, and the method returns false.
        Actor player = command.getSource();
        Location current = player.getLocation();
        if (!command.getSource().process(command)
                && ! current.process(command)
                && ! current.getEntities().stream().filter(e -> e != command.getSource()).anyMatch(e -> e.process(command))) {
            command.sendMessage("Unprocessed Input: " + command.getInput());
            printHelp(command);
            return false;
        }
        return true;
    }

    public void registerEntity(Entity entity) {
        entities.add(entity);
    }

    public void destroyEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<Entity> getEntities() {
        // Returns a copy, taken under the set's lock (ArrayList copies through toArray), so callers
        // can iterate while other threads register or remove entities.
        return new ArrayList<>(entities);
    }

    public void registerLocation(Location location) {
        // A second location with the same name replaces the first in the map. Only the first call
        // ever fills starting while it is null.
        locations.put(location.getName(), location);
        if (starting == null) {
            starting = location;
        }
    }

    public Location getStartingLocation(){
        return starting;
    }

    public void setStarting(Location starting) {
        this.starting = starting;
    }

    public Location getLocation(String name) {
        return locations.get(name);
    }

    public void removeLocation(String name) {
        locations.remove(name);
    }

    public List<String> getLocationNames() {
        return new ArrayList<>(locations.keySet());
    }

    public Globals getGlobals(){
        // Builds fresh standard Lua globals on every call, with this game bound as the global
        // "game" so scripts can register locations and entities.
        Globals result = JsePlatform.standardGlobals();
        result.set("game", CoerceJavaToLua.coerce(this));
        return result;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /**
     * Refers to a location by name instead of holding it, so every getLocation call looks it up
     * again. A link whose location was removed returns null, and a replaced location is picked up
     * automatically.
     */
    public class LocationLink {
        private String name;

        public LocationLink(String name) {
            this.name = name;
        }

        public Location getLocation() {
            return locations.get(name);
        }

        public String getName() {
            return name;
        }
    }
}
