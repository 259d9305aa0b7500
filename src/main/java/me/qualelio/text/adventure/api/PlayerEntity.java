/*
 * Represents one connected human player, reading commands from a stream and writing replies to
 * another. The stream constructor asks for a name and a multi-line description before it returns.
 * After that, Server calls act repeatedly. Each call prints the room when the player has just
 * moved, reads one line and hands it to Game.process. Game.process calls back into process, which
 * handles move, look, say and exit. The described flag links setLocation to act, and the exited
 * flag links process and exit to Server's loop.
 */
package me.qualelio.text.adventure.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Scanner;
import java.util.stream.Collectors;

import me.qualelio.text.adventure.Game;

public class PlayerEntity implements Actor {

    public static final String DESCRIBE_LINK = "To the %s you see %s";

    private Game.LocationLink locationLink;

    private String name, description, distance;
    private Scanner in;
    private PrintStream out;
    /**
     * Cleared by setLocation, so the next act prints the new room once.
     */
    private boolean described = true;
    /**
     * Volatile, because stop() sets it from another thread while the player's thread polls
     * exited().
     */
    private volatile boolean exited;
    private final InputStream inputStream;

    public PlayerEntity() {
        inputStream = System.in;
        in = new Scanner(inputStream);
        out = System.out;
    }

    public PlayerEntity(InputStream in, OutputStream out) {
        this.inputStream = in;
        this.in = new Scanner(in);
        this.out = new PrintStream(out);
        this.out.println("Please enter your name: ");
        this.out.flush();
        this.name = this.in.nextLine();
        System.out.println("Got name: " + this.name);
        this.out.println("Please describe yourself, input ends with '[done]': ");
        this.out.flush();
        description = "";
        String line;
        // Every line before the terminating one is kept with a newline. For "tall\nstrong[done]",
        // the description becomes "tall\nstrong" once the last six characters are cut from the
        // final line.
        while (!(line = this.in.nextLine()).endsWith("[done]")){
            description += line + "\n";
        }
        //Chop '[done]'
        description = description + line.substring(0, line.length() - 6);
    }

    @Override
    public void setLocation(Game.LocationLink location) {
        locationLink = location;
        described = false;
    }

    @Override
    public Location getLocation() {
        return locationLink.getLocation();
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDistanceDescription(String distance){
        this.distance = distance;
    }

    @Override
    public String getDistanceDescription() {
        return distance;
    }

    @Override
    public boolean process(Command command){
        // Ignores commands typed by other players, so a broadcast through Game never makes this
        // player act for someone else.
        if (command.getSource() != this){
            return false;
        }
        final String line = command.getInput();
        // Requires at least one character after "move ". "move right" looks up the link "right" in
        // the current location's links.
        if (line.startsWith("move") && line.length() > 5){
            String to = line.substring(5);
            Game.LocationLink location = locationLink.getLocation().getLinks().get(to);
            if (location != null) {
                this.setLocation(location);
            } else {
                out.println("Couldn't find " + to);
            }
        } else if (line.startsWith("look")){
            // "look" alone describes the room, and "look right" describes a linked direction. Any
            // other word is matched exactly against entity names in the room. Link names win over
            // entity names.
            String arg = line.substring(4).trim();
            if (arg.isEmpty()){
                out.println(describe());
            } else if (locationLink.getLocation().getLinks().containsKey(arg)){
                out.printf(DESCRIBE_LINK + "%n", arg, locationLink.getLocation().getLinks().get(arg).getLocation().getDistanceDescription());
            } else {
                String message = locationLink.getLocation().getEntities()
                        .stream()
                        .filter(e -> e.getName().equals(arg))
                        .map(e -> e.getName() + ":" + e.getDescription())
                        .findFirst()
                        .orElse("You don't see any " + arg);
                out.println(message);
            }
        } else if (line.startsWith("say") && line.length() > 4) {
            // "say hi" sends 'Name says "hi"' to every actor in the room, including the speaker.
            String saying = command.getSource().getName() + " says \"" + command.getInput().substring(4) + "\"";
            locationLink.getLocation().getEntities()
                    .stream()
                    .filter(e -> e instanceof Actor)
                    .map(Actor.class::cast)
                    .forEach(a -> a.sendMessage(saying));
        } else if (line.equalsIgnoreCase("exit")) {
            exited = true;
        } else {
            // Returning false lets Game offer the input to the location and to other entities.
            return false;
        }
        return true;
    }

    /**
     * Blocks on nextLine until the player sends a line. If the stream ends, the exception
     * propagates to Server's player thread.
     */
    @Override
    public void act(){
        if (!described) {
            out.println(describe());
            described = true;
        }
        out.println("Your move: ");
        String input = in.nextLine();
        Game.INSTANCE.process(new Command(this, input, this::sendMessage));
    }

    @Override
    public void sendMessage(String message) {
        out.println(message);
    }

    private String describe(){
        Location location = locationLink.getLocation();
        // Lists every other entity by name, and every linked direction whose target has a distance
        // description. Links with a null distance description are left out.
        String entityDescription = location.getEntities()
                .stream()
                .filter(e -> e != this)
                .map(Describable::getName)
                .map(s -> "You see " + s)
                .collect(Collectors.joining("\n"));
        String directionDescription = location.getLinks()
                .entrySet().stream().filter(e -> e.getValue().getLocation().getDistanceDescription() != null)
                .map(e -> String.format(DESCRIBE_LINK, e.getKey(), e.getValue().getLocation().getDistanceDescription()))
                .collect(Collectors.joining("\n"));
        // Produces "----", the room name, "====", the description, the entity lines and the
        // direction lines, then a closing "----".
        return "----\n"
                + location.getName()
                + "\n====\n"
                + location.getDescription()
                + "\n"+ entityDescription
                + "\n" + directionDescription
                + "\n----";
    }

    public boolean exited(){
        return exited;
    }

    /**
     * Closing the input lets Server.stop end a player whose thread is blocked reading input.
     */
    public void exit() {
        exited = true;
        try {
            inputStream.close();
        } catch (IOException ex) {
            System.err.println("Couldn't close input stream on Player Entity.");
        }
    }
}
