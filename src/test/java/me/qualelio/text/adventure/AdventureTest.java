/*
 * Runs each use the way a user does: Server.main with a pipe for its console, players on localhost
 * sockets, worlds given as -file= or -resource= arguments. Game.INSTANCE is shared by the whole
 * JVM, so every test uses its own room names and clears the starting location before a world loads.
 */
package me.qualelio.text.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.qualelio.text.adventure.api.Location;
import me.qualelio.text.adventure.api.PlayerEntity;
import me.qualelio.text.adventure.api.SimpleRoom;
import me.qualelio.text.adventure.api.WorldGenerator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts the game the way a user would and checks the text players read back.
 */
public class AdventureTest {
    /**
     * Generator class name that Server.main loads; in each server started here it sits just before
     * the port that RunningServer appends.
     */
    private static final String STANDARD = StandardWorldGenerator.class.getName();

    /**
     * JUnit gives each test a fresh directory, so world files written by file() never meet those
     * of another test.
     */
    @TempDir
    Path dir;

    /**
     * Closing the server must also close every player's socket, so each reader gets end of stream
     * and readLine returns null instead of throwing after the 10 s socket timeout.
     */
    @Test
    public void enterStopsServerAndEndsEveryPlayer() throws Exception {
        RunningServer server = new RunningServer("-file=" + file("dock.yml", room("Dock", null)), STANDARD);
        Player ann = server.join("Ann", "tall[done]");
        Player bob = server.join("Bob", "short[done]");
        server.close();
        assertNull(ann.in.readLine());
        assertNull(bob.in.readLine());
    }

    @Test
    public void refusesBadCommandLines() {
        // The resource exists and is used by another test, so here the failure has to come from
        // java.lang.String being given as the generator.
        assertThrows(IllegalArgumentException.class,
                () -> Server.main(new String[] {"-resource=world.yml", "java.lang.String", "0"}));
        // A world argument with neither the -file= nor the -resource= prefix is refused.
        IllegalArgumentException noWorld = assertThrows(IllegalArgumentException.class,
                () -> Server.main(new String[] {"world.yml", STANDARD, "0"}));
        assertTrue(noWorld.getMessage().startsWith("Need either -file="));
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
                () -> Server.main(new String[] {"-resource=missing.yml", STANDARD, "0"}));
        assertEquals("Resource cannot be found missing.yml", missing.getMessage());
    }

    @Test
    public void yamlLinksGoBothWaysAndAnUnknownRoomIsSkipped() throws Exception {
        // The first link line should connect Pier and Boathouse in both directions; the second
        // names Reef, which has no room entry.
        Path world = file("pier.yml", room("Pier", null) + room("Boathouse", null)
                + "- Pier(east) <-> (west)Boathouse\n- Pier(down) <-> (up)Reef\n");
        // System.err is swapped for a buffer to capture the report about Reef, and the finally
        // block restores it so a failed load cannot leave later tests writing into the buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream reported = new ByteArrayOutputStream();
        Location start;
        try {
            System.setErr(new PrintStream(reported, true));
            // Game.INSTANCE keeps the starting location set by earlier tests, so it is cleared
            // before the expected start, Pier, is checked.
            Game.INSTANCE.setStarting(null);
            start = new StandardWorldGenerator().generateWorld(new String[] {"-file=" + world});
        } finally {
            System.setErr(err);
        }
        assertEquals("Pier", start.getName());
        assertEquals("Boathouse", start.getLinks().get("east").getLocation().getName());
        assertEquals("Pier", Game.INSTANCE.getLocation("Boathouse").getLinks().get("west").getLocation().getName());
        // The Reef link is dropped, yet the rest of the world still loads.
        assertFalse(start.getLinks().containsKey("down"));
        assertTrue(reported.toString().contains("Reef"));
    }

    @Test
    public void roomProcessorsReplyToThePlayer() throws Exception {
        // Four rooms cover each processor form: inline !lua, !fileLua with a path relative to the
        // working directory, !resourceLua from the classpath, and none; the inline script gets the
        // command as its varargs value, replies, and returns true to consume the input.
        Path world = file("cellar.yml", room("Cellar", "!lua |\n"
                + "    if (...):getInput() == \"knock\" then (...):sendMessage(\"Echo\") return true end")
                + room("Vault", "!fileLua src/test/resources/knock.lua")
                + room("Crypt", "!resourceLua knock.lua")
                + room("Tunnel", null)
                + "- Cellar(east) <-> (west)Vault\n- Vault(east) <-> (west)Crypt\n- Crypt(east) <-> (west)Tunnel\n");
        try (RunningServer server = new RunningServer("-file=" + world, STANDARD)) {
            Player ann = server.join("Ann", "[done]");
            // The reply is followed directly by the prompt, so a handled command prints nothing
            // else.
            assertEquals("Echo\nYour move: \n", ann.send("knock"));
            ann.send("move east");
            // The file and resource forms run the same knock.lua, and its reply names the current
            // room, which shows that each script ran in its own location.
            assertEquals("Nobody answers in Vault\nYour move: \n", ann.send("knock"));
            ann.send("move east");
            assertEquals("Nobody answers in Crypt\nYour move: \n", ann.send("knock"));
            ann.send("move east");
            // A room without a processor passes the input on to the default handling.
            assertTrue(ann.send("knock").contains("Unprocessed Input: knock"));
        }
    }

    @Test
    public void luaWorldGetsArgumentsAsStringsAndReturnsItsStart() throws Exception {
        // The chunk gets the generator arguments as its varargs, type(first) shows that they
        // arrive as Lua strings, and the chunk's return value becomes the start location.
        Path world = file("args.lua", "local first, second = ...\n"
                + "local room = luajava.newInstance('me.qualelio.text.adventure.lua.LuaLocation',\n"
                + "    {name = 'Study', description = type(first) .. ' ' .. first .. ' ' .. second})\n"
                + "game:registerLocation(room)\n"
                + "return room\n");
        // first is "-file=<path>" and second is "extra", so the description becomes "string
        // -file=<path> extra"; the third argument is never read by the script.
        Location start = new StandardWorldGenerator().generateWorld(new String[] {"-file=" + world, "extra", STANDARD});
        assertEquals("Study", start.getName());
        assertEquals("string -file=" + world + " extra", start.getDescription());
    }

    @Test
    public void gameLibLoadsYamlAndLinksRooms() throws Exception {
        Path shed = file("shed.yml", room("Shed", null));
        // loadResourceYaml reads from the classpath and loadPathYaml from a filesystem path;
        // select(2, ...) is the second generator argument, the shed file's path, and the chunk
        // returns the location behind the Loft link as the start.
        Path world = file("lib.lua", "local GameLib = require 'me.qualelio.text.adventure.lua.GameLib'\n"
                + "assert(GameLib.loadResourceYaml('loft.yml'))\n"
                + "assert(GameLib.loadPathYaml(select(2, ...)))\n"
                + "GameLib.linkLocation('Loft', 'down', 'Shed')\n"
                + "return GameLib.linkOf('Loft'):getLocation()\n");
        Location start = new StandardWorldGenerator().generateWorld(new String[] {"-file=" + world, shed.toString()});
        assertEquals("Loft", start.getName());
        // Only the direction that linkLocation named, Loft down to Shed, is checked.
        assertEquals("Shed", start.getLinks().get("down").getLocation().getName());
    }

    @Test
    public void luaLocationRoomsTakePlayers() throws Exception {
        // Links are given as room names, so Porch can name Yard before either is resolved; the
        // Porch processor handles only "jump" and returns false for everything else, which leaves
        // move and other commands to the normal handling.
        Path world = file("porch.lua", "local GameLib = require 'me.qualelio.text.adventure.lua.GameLib'\n"
                + "local function room(t)\n"
                + "    local location = luajava.newInstance('me.qualelio.text.adventure.lua.LuaLocation', t)\n"
                + "    game:registerLocation(location)\n"
                + "    return location\n"
                + "end\n"
                + "room {name = 'Yard', description = 'A muddy yard.', distanceDescription = 'a yard',\n"
                + "    links = {west = 'Porch'}}\n"
                + "return room {name = 'Porch', description = 'A creaky porch.', distanceDescription = 'a porch',\n"
                + "    links = {east = 'Yard'},\n"
                + "    processor = function(command)\n"
                + "        if command:getInput() ~= 'jump' then return false end\n"
                + "        command:getSource():setLocation(GameLib.linkOf('Yard'))\n"
                + "        return true\n"
                + "    end}\n");
        try (RunningServer server = new RunningServer("-file=" + world, STANDARD)) {
            Player ann = server.join("Ann", "[done]");
            // Room text runs as title, a rule of four '=' signs, the description, a blank line,
            // then "To the <direction> you see" followed by the linked room's distanceDescription.
            assertTrue(ann.seen.contains("Porch\n====\nA creaky porch.\n\nTo the east you see a yard"));
            assertTrue(ann.send("move east").contains("Yard\n====\nA muddy yard."));
            assertTrue(ann.send("move west").contains("Porch"));
            assertTrue(ann.send("jump").contains("Yard"));
        }
    }

    @Test
    public void playerJoinsWithDescriptionAndSeesTheStart() throws Exception {
        try (RunningServer server = new RunningServer("-file=" + file("lobby.yml", room("Lobby", null)), STANDARD)) {
            // The description spans lines until one containing [done], and "look Ann" later prints
            // it with its line break intact.
            Player ann = server.join("Ann", "tall", "strong[done]");
            // Both prompts come before anything else, then a "----" line before the start room is
            // shown.
            assertTrue(ann.seen.startsWith("Please enter your name: \n"
                    + "Please describe yourself, input ends with '[done]': \n"
                    + "----\nLobby\n====\n"));
            assertTrue(ann.send("look Ann").contains("Ann:tall\nstrong\n"));
        }
    }

    @Test
    public void playerCommandsInTheShippedWorld() throws Exception {
        // The world is loaded from the classpath, and the assertions rely on its Hall, with a
        // Kitchen to the north.
        try (RunningServer server = new RunningServer("-resource=world.yml", STANDARD)) {
            Player ann = server.join("Ann", "[done]");
            assertTrue(ann.send("look").contains("Hall\n====\n"));
            assertTrue(ann.send("look north").contains("To the north you see a cold kitchen"));
            assertTrue(ann.send("move north").contains("Kitchen\n====\n"));
            assertTrue(ann.send("move west").contains("Couldn't find west"));
            assertTrue(ann.send("read").contains("It says:"));
            assertTrue(ann.send("say hi").contains("Ann says \"hi\""));
            assertTrue(ann.send("dance").contains("Unprocessed Input: dance\nUse move to move around"));
            // exit closes only this player's connection, so reading to end of stream gives null
            // while the server keeps running until close().
            ann.out.println("exit");
            assertNull(ann.readUntil(null));
        }
    }

    @Test
    public void playersSeeAndHearEachOther() throws Exception {
        try (RunningServer server = new RunningServer("-file=" + file("tavern.yml", room("Tavern", null)), STANDARD)) {
            Player ann = server.join("Ann", "tall[done]");
            Player bob = server.join("Bob", "short[done]");
            assertTrue(ann.send("look").contains("You see Bob"));
            assertTrue(bob.send("look Ann").contains("Ann:tall"));
            bob.send("say hello");
            // This reads Bob's broadcast off Ann's stream before Ann sends anything else.
            ann.readUntil("Bob says \"hello\"");
            bob.out.println("exit");
            assertNull(bob.readUntil(null));
            // After Bob leaves, the room no longer lists him when Ann looks.
            assertFalse(ann.send("look").contains("You see Bob"));
        }
    }

    @Test
    public void entitiesJoinAndLeaveFromManyThreadsAtOnce() throws Exception {
        // As player threads do: register, copy the entities for a look, remove on leaving.
        int before = Game.INSTANCE.getEntities().size();
        // Exceptions thrown in plain threads would not fail the test, so each one is collected
        // here: 8 threads times 2000 rounds gives 16,000 register, read and remove cycles racing
        // on the shared entities.
        List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
        Thread[] threads = new Thread[8];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                try {
                    for (int i = 0; i < 2000; i++) {
                        PlayerEntity player = new PlayerEntity();
                        Game.INSTANCE.registerEntity(player);
                        Game.INSTANCE.getEntities();
                        Game.INSTANCE.removeEntity(player);
                    }
                } catch (Throwable e) {
                    errors.add(e);
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // Comparing with an empty list makes any failure print the exceptions that were collected.
        assertEquals(List.of(), errors);
        // Each thread removes every player it registers, so the count returns to its value before
        // the threads ran.
        assertEquals(before, Game.INSTANCE.getEntities().size());
    }

    @Test
    public void ownWorldGeneratorIsLoadedByName() throws Exception {
        // The only arguments are the generator class name and the port, with no world file at all.
        try (RunningServer server = new RunningServer(Burrow.class.getName())) {
            assertTrue(server.join("Ann", "[done]").seen.contains("----\nBurrow\n====\nA warm burrow."));
        }
    }

    /**
     * Ignores args, registers a single room with the shared Game and returns it as the start.
     */
    public static class Burrow implements WorldGenerator {
        @Override
        public Location generateWorld(String[] args) {
            SimpleRoom room = new SimpleRoom();
            room.setName("Burrow");
            room.setDescription("A warm burrow.");
            Game.INSTANCE.registerLocation(room);
            return room;
        }
    }

    /**
     * Builds one YAML list item tagged !location and adds a processor key only when processor text
     * is given; for example room("Dock", null) gives "- !location\n  name: Dock\n  description:
     * The Dock.\n".
     */
    private static String room(String name, String processor) {
        return "- !location\n  name: " + name + "\n  description: The " + name + ".\n"
                + (processor == null ? "" : "  processor: " + processor + "\n");
    }

    /**
     * Returns the written path, which the tests put into -file= arguments.
     */
    private Path file(String name, String text) throws IOException {
        return Files.writeString(dir.resolve(name), text);
    }

    /**
     * Server.main on its own thread, its console a pipe. close() presses Enter and waits for main.
     */
    private static class RunningServer implements AutoCloseable {
        /**
         * Connected to System.in through a PipedInputStream, so each byte written here is console
         * input for the server.
         */
        private final PipedOutputStream console = new PipedOutputStream();
        private final Thread main;
        private final int port;

        RunningServer(String... worldArgs) throws Exception {
            // Binding port 0 lets the OS choose a free port, and closing that socket at once
            // leaves the port free for the server to bind.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            // The port goes last, after the world arguments and the generator name.
            String[] args = new String[worldArgs.length + 1];
            System.arraycopy(worldArgs, 0, args, 0, worldArgs.length);
            args[worldArgs.length] = String.valueOf(port);
            // System.in is JVM-wide and is replaced before main starts, so only one RunningServer
            // can own the console at a time.
            System.setIn(new PipedInputStream(console));
            Game.INSTANCE.setStarting(null);
            main = new Thread(() -> {
                try {
                    Server.main(args);
                } catch (Exception e) {
                    // Runnable cannot throw checked exceptions, so they are wrapped and end the
                    // server thread.
                    throw new RuntimeException(e);
                }
            });
            main.start();
        }

        Player join(String name, String... description) throws Exception {
            // The server thread may not be listening yet, so joining tries 51 times, sleeping 100
            // ms between tries (about 5 s in all); an IOException while sending the name or
            // reading the prompt also starts a new connection.
            for (int tries = 0; ; tries++) {
                try {
                    Player player = new Player(new Socket("localhost", port));
                    player.out.println(name);
                    for (String line : description) {
                        player.out.println(line);
                    }
                    // Joining ends at the first prompt, so seen then holds the whole welcome text.
                    player.readUntil("Your move: ");
                    return player;
                } catch (IOException e) {
                    if (tries == 50) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
        }

        @Override
        public void close() throws Exception {
            console.write('\n');
            console.flush();
            // Waits at most 10 s, and the assertion fails if main is still running instead of
            // letting the suite hang.
            main.join(10000);
            assertFalse(main.isAlive());
        }
    }

    private static class Player {
        final BufferedReader in;
        final PrintStream out;
        /** Everything read so far, each line followed by a newline. */
        String seen = "";

        Player(Socket socket) throws IOException {
            // A read blocks at most 10 s and then throws SocketTimeoutException, so a line that
            // never arrives fails the test instead of hanging it.
            socket.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Autoflush sends each println to the server at once.
            out = new PrintStream(socket.getOutputStream(), true);
        }

        /** Sends a line and returns the reply, up to the next prompt. */
        String send(String line) throws IOException {
            out.println(line);
            return readUntil("Your move: ");
        }

        /** Reads up to a line holding the text; with null, to the end of the stream, giving null. */
        String readUntil(String text) throws IOException {
            StringBuilder read = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                // Each line goes both into this call's result and into the running seen text.
                read.append(line).append('\n');
                seen += line + "\n";
                if (text != null && line.contains(text)) {
                    return read.toString();
                }
            }
            // Reaching end of stream is allowed only when no text was awaited; otherwise the test
            // fails and names the missing text.
            assertNull(text, "stream ended before " + text);
            return null;
        }
    }
}
