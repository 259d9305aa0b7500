/*
 * A describable command handler placed at a location.
 */
package me.qualelio.text.adventure.api;

public interface Entity extends Describable, CommandProcessor {
    Location getLocation();
}
