/*
 * Runs the game as a TCP server. main loads a world generator class named on the command line,
 * builds the world and starts an accept loop on its own thread. It then waits for a line on
 * standard input to shut down. Each accepted socket gets its own thread, which builds a
 * PlayerEntity from that socket, places it at the starting location and lets it act until it
 * exits. The players set is shared between those threads and stop(), which uses it to exit every
 * connected player.
 */
package me.qualelio.text.adventure;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import me.qualelio.text.adventure.api.Location;
import me.qualelio.text.adventure.api.PlayerEntity;
import me.qualelio.text.adventure.api.WorldGenerator;

public class Server implements Runnable{

    private ServerSocket serverSocket;
    private Location starting;
    /**
     * Synchronized, because player threads add and remove themselves concurrently while stop()
     * iterates over the set.
     */
    private Set<PlayerEntity> players = Collections.synchronizedSet(new HashSet<>());
    private volatile boolean running = true;

    public static void main(String[] args) throws Exception{
        // Reads the generator class name from the second-to-last argument and the port from the
        // last one. The full argument array is also handed to the generator, for example
        // "-file=world.yml my.Gen 4000".
        String worldGenTypeStr = args[args.length-2];
        System.out.println("Loading World Generator " + worldGenTypeStr);
        Class<?> worldGenType = Class.forName(worldGenTypeStr);

        if (!WorldGenerator.class.isAssignableFrom(worldGenType)) {
            throw new IllegalArgumentException("First argument must be a WorldGeneratorFactory");
        }

        // The generator is created through its public no-argument constructor.
        WorldGenerator gen = (WorldGenerator) worldGenType.newInstance();

        System.out.println("Generating world");
        Location starting = gen.generateWorld(args);

        int port = Integer.parseInt(args[args.length-1]);
        Server server = new Server(starting, port);
        Thread serverThread = new Thread(server);
        serverThread.start();
        System.out.println("Server has started on port " + port);
        System.out.println("Press enter to quit");
        System.in.read();
        server.stop();
    }

    public Server(Location starting, int port) throws IOException{
        this.serverSocket = new ServerSocket(port);
        this.starting = starting;
    }

    @Override
    public void run() {
        if (serverSocket.isClosed()){
            throw new IllegalStateException("Server has been closed.");
        }
        // accept blocks until a client connects. After stop() closes the socket, accept throws
        // SocketException, which is caught here, and the loop then ends because running is false.
        while (running) {
            try {
                Socket connection = serverSocket.accept();
                System.out.println("Player has entered!");
                Thread playerThread = new Thread(processPlayer(connection));
                playerThread.start();
            } catch (SocketException ex) {
                System.out.println("Not Accepting new connections");
            } catch (Exception e) {
                System.err.println("Something went wrong.");
                e.printStackTrace();
            }
        }
    }

    /**
     * running must be cleared before the socket is closed, so the accept loop exits instead of
     * retrying on the closed socket.
     */
    public void stop() throws IOException{
        running = false;
        // Iterates a snapshot taken under the set's lock, as player threads remove themselves.
        for (PlayerEntity player : players.toArray(new PlayerEntity[0])) {
            try {
                // exit sets the player's flag and closes its input stream, so the player's thread
                // stops reading.
                player.exit();
            } catch (Exception e) {
                System.err.println("Problem while closing socket");
                e.printStackTrace();
            }
        }
        serverSocket.close();
    }



    /**
     * The PlayerEntity constructor prompts for a name and description over the socket before the
     * player is registered with Game. Other players therefore never see a half-initialised entity.
     */
    public Runnable processPlayer(Socket socket) {
        return () -> {
            try {
                PlayerEntity player = null;
                try {
                    player = new PlayerEntity(socket.getInputStream(), socket.getOutputStream());
                    player.setLocation(starting.toLink());
                    Game.INSTANCE.registerEntity(player);
                    players.add(player);
                    while (!player.exited()) {
                        player.act();
                        System.out.println("Player " + player.getName() + " has Acted!");
                    }
                } finally {
                    // player stays null if the constructor failed, and then there is no name to
                    // log.
                    if (player != null) {
                        System.out.println("Disconnecting: " + player.getName());
                    }
                    players.remove(player);
                    Game.INSTANCE.removeEntity(player);
                    // The cleanup always runs, even after a failure, so a player that left is
                    // never kept in Game's entity list.
                    socket.shutdownInput();
                    socket.shutdownOutput();
                    socket.close();
                }
            } catch (Exception e){
                System.err.println("Problem happened");
                e.printStackTrace();
            }
        };
    }
}
