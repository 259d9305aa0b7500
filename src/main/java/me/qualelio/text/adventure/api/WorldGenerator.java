/*
 * Builds a world from command-line arguments and returns the location where players start.
 */
package me.qualelio.text.adventure.api;

import java.io.IOException;

public interface WorldGenerator {
    Location generateWorld(String[] args) throws IOException;
}
