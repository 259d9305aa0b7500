/*
 * Something that can accept a command, returning true if it handled it.
 */
package me.qualelio.text.adventure.api;

@FunctionalInterface
public interface CommandProcessor {

    /**
     * Accepts nothing. SimpleRoom uses it as its default processor.
     */
    CommandProcessor NOTHING = c -> false;

    boolean process(Command input);
}
