/*
 * Runs a compiled Lua chunk as a command handler, passing the command as coerced userdata. Only a
 * boolean true result counts as handled. The chunk can be set directly or compiled from source
 * text with the game's shared Globals.
 */
package me.qualelio.text.adventure.lua;

import me.qualelio.text.adventure.Game;
import me.qualelio.text.adventure.api.Command;
import me.qualelio.text.adventure.api.CommandProcessor;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;

public class LuaProcessor implements CommandProcessor {
    private String luaText;
    private LuaValue chunk;

    public LuaProcessor(LuaValue chunk) {
        setChunk(chunk);
    }

    public String getLua() {
        return luaText;
    }

    public void setLua(String lua) {
        this.luaText = lua;
        // Compiles at once, so a Lua syntax error is raised here as a LuaError rather than when a
        // command is processed.
        this.chunk = Game.INSTANCE.getGlobals().load(luaText);
    }

    public void setChunk(LuaValue chunk) {
        // A null chunk leaves both fields unchanged; when this happens in the constructor they
        // stay null, and process then returns false.
        if (chunk != null) {
            this.chunk = chunk;
            luaText = chunk.tojstring();
        }
    }

    @Override
    public boolean process(Command command) {
        LuaValue convertedCommand = CoerceJavaToLua.coerce(command);
        if (chunk != null && ! chunk.isnil()) {
            LuaValue result = chunk.call(convertedCommand);
            // A non-boolean result such as a number or a string counts as not handled, unlike the
            // truthiness rule in LuaLocation.process.
            return result.isboolean() && result.checkboolean();
        }
        return false;
    }
}
