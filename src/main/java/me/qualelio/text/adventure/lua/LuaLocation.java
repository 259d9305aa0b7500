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
    private LuaValue chunk;

    public LuaLocation(LuaValue value) {
        this.chunk = value;
    }

    @Override
    public Map<String, Game.LocationLink> getLinks() {
        if (!chunk.get("links").istable())
            return Collections.emptyMap();

        LuaTable links = (LuaTable) chunk.get("links");
        return new LuaMap<>(links,
                v -> Game.INSTANCE.new LocationLink(v.tojstring()),
                l -> LuaValue.valueOf(l.getName()));
    }

    @Override
    public boolean process(Command command) {
        LuaValue processor = chunk.get("processor");
        if (!processor.isfunction() || processor.isnil())
            return false;

        return processor.call(CoerceJavaToLua.coerce(command)).toboolean();
    }

    @Override
    public String getDescription() {
        return chunk.get("description").tojstring();
    }

    @Override
    public String getName() {
        return chunk.get("name").tojstring();
    }

    @Override
    public String getDistanceDescription() {
        return chunk.get("distanceDescription").tojstring();
    }
}
