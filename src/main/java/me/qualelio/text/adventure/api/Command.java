/*
 * Carries one line of input together with the actor that typed it. sendMessage passes replies to
 * the callback, which PlayerEntity.act sets to the player's own sendMessage.
 */
package me.qualelio.text.adventure.api;

import java.util.function.Consumer;

public class Command {
    private String command;
    private Actor source;
    private Consumer<String> callBack;

    public Command(Actor source, String command, Consumer<String> callBack) {
        this.source = source;
        this.command = command;
        this.callBack = callBack;
    }

    public String getInput() {
        return command;
    }

    public Actor getSource() {
        return source;
    }

    public void sendMessage(String message) {
        callBack.accept(message);
    }
}
