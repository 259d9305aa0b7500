/*
 * An entity that can move, take a turn and receive text.
 */
package me.qualelio.text.adventure.api;

public interface Actor extends MovableEntity {
    void act();
    void sendMessage(String message);
}
