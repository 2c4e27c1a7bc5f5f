/* Stand-in for Minecraft 26.1's net.minecraft.server.MinecraftServer: not Mojang code, written from the mod's calls. Tasks given to execute() run on the host's next server tick. */
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread;

    // host
    public MinecraftServer() {
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /**
     * The game runs the task at once when called on the server thread; this always queues it for
     * the next hostTick.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    // host: runs the tasks queued so far on the calling thread, which becomes the server thread
    public void hostTick() {
        serverThread = Thread.currentThread();
        for (int pending = tasks.size(); pending > 0; pending--) {
            Runnable task = tasks.poll();
            if (task == null) {
                break;
            }
            try {
                task.run();
            } catch (RuntimeException exception) {
                System.err.println("[MinecraftServer] Error executing task: " + exception);
                exception.printStackTrace();
            }
        }
    }
}
