package me.qualelio.text.adventure.api;

import me.qualelio.text.adventure.Game;

public interface MovableEntity extends Entity {
    void setLocation(Game.LocationLink location);
}
