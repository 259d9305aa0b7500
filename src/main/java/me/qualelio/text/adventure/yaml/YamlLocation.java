/*
 * Plain mutable holder for a room's name, description, distance description and a Lua processor
 * value, with no checks or defaults, so each property stays null until its setter is called.
 */
package me.qualelio.text.adventure.yaml;

import org.luaj.vm2.LuaValue;

public class YamlLocation {
    private String name;
    private String description;
    private String distanceDescription;
    /**
     * Any Lua value at all; nothing here checks that it is callable or non-nil.
     */
    private LuaValue processor;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDistanceDescription() {
        return distanceDescription;
    }

    public void setDistanceDescription(String distanceDescription) {
        this.distanceDescription = distanceDescription;
    }

    public LuaValue getProcessor() {
        return processor;
    }

    public void setProcessor(LuaValue processor) {
        this.processor = processor;
    }
}
