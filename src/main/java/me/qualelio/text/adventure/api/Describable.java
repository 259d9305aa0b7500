/*
 * Text that identifies an object, including how it looks from a neighbouring location.
 */
package me.qualelio.text.adventure.api;

public interface Describable {
    String getDescription();
    String getName();
    String getDistanceDescription();
}
