/*
 * Carries one line of input together with the actor that typed it. sendMessage passes replies to
 * the callback, which PlayerEntity.act sets to the player's own sendMessage.
 */
package me.qualelio.text.adventure.api;

import java.util.function.Consumer;

public class Command {
    private String input;
    private Actor source;
    private Consumer<String> callBack;

    public Command(Actor source, String input, Consumer<String> callBack) {
        this.source = source;
        this.input = input;
        this.callBack = callBack;
    }

    public String getInput() {
        return input;
    }

    public Actor getSource() {
        return source;
    }

    public void sendMessage(String message) {
        callBack.accept(message);
    }
}
