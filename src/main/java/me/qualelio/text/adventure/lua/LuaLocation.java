/*
 * Adapts a Lua table to the Location interface by reading its name, description,
 * distanceDescription, links and processor fields on every call. Nothing is cached, so a script's
 * later changes to the table show through at once.
 */
package me.qualelio.text.adventure.lua;

import java.util.Collections;
import java.util.Map;

import me.qualelio.text.adventure.Game;
import me.qualelio.text.adventure.api.Command;
import me.qualelio.text.adventure.api.Location;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;

public class LuaLocation implements Location {
    private LuaValue table;

    public LuaLocation(LuaValue table) {
        this.table = table;
    }

    @Override
    public Map<String, Game.LocationLink> getLinks() {
        // A missing or non-table links field yields an immutable empty map, so a put on it fails;
        // only a real table gets a writable view.
        if (!table.get("links").istable())
            return Collections.emptyMap();

        LuaTable links = (LuaTable) table.get("links");
        // In Lua each link is stored only as its target name string, and a fresh LocationLink is
        // built from that string on every read.
        return new LuaMap<>(links,
                v -> Game.INSTANCE.new LocationLink(v.tojstring()),
                l -> LuaValue.valueOf(l.getName()));
    }

    @Override
    public boolean process(Command command) {
        LuaValue processor = table.get("processor");
        // Without a processor function the command counts as not handled.
        if (!processor.isfunction() || processor.isnil())
            return false;

        // The command goes in as coerced userdata, and the result is read by Lua truthiness, so
        // any value other than nil or false counts as handled.
        return processor.call(CoerceJavaToLua.coerce(command)).toboolean();
    }

    @Override
    public String getDescription() {
        return table.get("description").tojstring();
    }

    @Override
    public String getName() {
        return table.get("name").tojstring();
    }

    @Override
    public String getDistanceDescription() {
        return table.get("distanceDescription").tojstring();
    }
}
