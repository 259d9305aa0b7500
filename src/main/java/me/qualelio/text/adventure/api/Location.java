/*
 * A place that handles commands and links to other places through named directions.
 */
package me.qualelio.text.adventure.api;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.qualelio.text.adventure.Game;

public interface Location extends CommandProcessor, Describable{
    default List<Entity> getEntities(){
        // Scans every registered entity on each call and keeps those whose location equals this
        // one.
        return Game.INSTANCE.getEntities().stream().filter(e -> e.getLocation().equals(this)).collect(Collectors.toList());
    }

    Map<String, Game.LocationLink> getLinks();

    default Game.LocationLink toLink(){
        // Builds the link with Game.INSTANCE as the enclosing instance, so the link resolves names
        // against the shared location map.
        return Game.INSTANCE.new LocationLink(getName());
    }
}
