/*
 * A mutable room whose fields are all set through setters. Its command handling is delegated to a
 * pluggable processor.
 */
package me.qualelio.text.adventure.api;

import java.util.HashMap;
import java.util.Map;

import me.qualelio.text.adventure.Game;

public class SimpleRoom implements Location {
    private String description, distance, name;
    /**
     * By default the room handles no commands, so Game goes on to the entities in the room.
     */
    private CommandProcessor processor = CommandProcessor.NOTHING;
    private Map<String, Game.LocationLink> links = new HashMap<>();

    public SimpleRoom(){
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Map<String, Game.LocationLink> getLinks() {
        // Returns the live map, so callers can add links directly. setLinks replaces the map
        // itself instead of copying it.
        return links;
    }

    public void setLinks(Map<String, Game.LocationLink> links) {
        this.links = links;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CommandProcessor getProcessor() {
        return processor;
    }

    public void setProcessor(CommandProcessor processor) {
        this.processor = processor;
    }

    @Override
    public boolean process(Command input) {
        return processor.process(input);
    }

    @Override
    public String getDistanceDescription() {
        return distance;
    }

    public void setDistanceDescription(String distance) {
        this.distance = distance;
    }
}
