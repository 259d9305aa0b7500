/*
 * Builds a Lua library table that gives scripts four game functions. Two of them pass YAML asset
 * files to AssetLoader, and two create links between locations registered with Game. The outer
 * call runs when the library is loaded into a Lua environment and returns the table. Each entry is
 * a separate LuaJ function object that turns its Lua arguments into Java strings with tojstring
 * before calling the Java singletons.
 */
package me.qualelio.text.adventure.lua;

import java.nio.file.Path;
import java.nio.file.Paths;

import me.qualelio.text.adventure.Game;
import me.qualelio.text.adventure.yaml.AssetLoader;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;

public class GameLib extends TwoArgFunction {
    @Override
    public LuaValue call(LuaValue modName, LuaValue env) {
        LuaValue library = tableOf();
        library.set("loadPathYaml", new LoadPathYaml());
        library.set("loadResourceYaml", new LoadResourceYaml());
        library.set("linkLocation", new LinkLocation());
        library.set("linkOf", new LinkOf());
        return library;
    }

    private static class LoadPathYaml extends OneArgFunction {
        @Override
        public LuaValue call(LuaValue luaPath) {
            Path path = Paths.get(luaPath.tojstring());
            // Returns a Lua boolean that mirrors loadYamlFile: true when the file was opened and
            // loaded, false when opening or reading it failed.
            return LuaValue.valueOf(
                    AssetLoader.INSTANCE.loadYamlFile(path));
        }
    }

    private static class LoadResourceYaml extends OneArgFunction {
        @Override
        public LuaValue call(LuaValue resource) {
            return LuaValue.valueOf(
                    AssetLoader.INSTANCE.loadYamlResource(resource.tojstring()));
        }
    }

    private static class LinkLocation extends ThreeArgFunction {
        @Override
        public LuaValue call(
                LuaValue luaLocationName,
                LuaValue luaDirection,
                LuaValue luaTargetLocationName) {

            // Puts the new link into the source location's link map under the direction string,
            // which replaces any link already stored under that direction; the target is named,
            // not looked up.
            Game.INSTANCE.getLocation(luaLocationName.tojstring())
                .getLinks()
                .put(luaDirection.tojstring(),
                        Game.INSTANCE.new LocationLink(luaTargetLocationName.tojstring()));
            return LuaValue.valueOf(true);
        }
    }

    private static class LinkOf extends OneArgFunction {
        @Override
        public LuaValue call(LuaValue luaName) {
            // Wraps the new LocationLink as Lua userdata through CoerceJavaToLua, so a script
            // holds the Java object itself.
            return CoerceJavaToLua.coerce(
                    Game.INSTANCE.new LocationLink(luaName.tojstring()));
        }
    }
}
