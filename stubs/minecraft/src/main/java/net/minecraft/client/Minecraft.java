/* Stand-in for Minecraft 26.1's net.minecraft.client.Minecraft: not Mojang code, written from the mod's calls. The client: its screen, player, world and textures; the host drives it through the members marked "host". */
package net.minecraft.client;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import stubhost.HostHooks;

public class Minecraft {
    private static volatile Minecraft instance;

    public final Gui gui = new Gui();
    public final Font font = new Font();
    public volatile LocalPlayer player;
    public volatile ClientLevel level;
    public volatile Screen screen;

    private final Path gameDirectory;
    private final Window window = new Window(960, 540, 2);
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread clientThread;
    private volatile ClientPacketListener connection;
    private volatile boolean running = true;
    private String playerName = "Player";

    /** The last frame extracted by hostRenderFrame, or null. */
    public volatile GuiGraphicsExtractor lastFrame; // host
    public int mouseX; // host: the mouse position given to each frame
    public int mouseY; // host

    // host: creates the client and makes the calling thread the client thread
    public Minecraft(Path gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.clientThread = Thread.currentThread();
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Queues a task for the client thread; it runs on the next tick. */
    public void execute(Runnable task) {
        // Minecraft runs the task at once when called on the client thread outside another task;
        // this stub always queues it.
        tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == clientThread;
    }

    /** Closes the current screen and opens another; null means the game (or the title screen when no world is loaded). */
    public void setScreen(Screen next) {
        Screen previous = this.screen;
        if (previous != null && previous != next) {
            previous.removed();
        }
        // Minecraft also opens the death screen here for a dead player; this stub does not.
        if (next == null && this.level == null) {
            next = new TitleScreen();
        }
        this.screen = next;
        if (next != null) {
            next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public boolean isRunning() {
        return running;
    }

    // host
    public Path gameDirectory() {
        return gameDirectory;
    }

    // host: the name the title screen's Singleplayer button joins with
    public String hostPlayerName() {
        return playerName;
    }

    // host
    public void hostSetPlayerName(String name) {
        this.playerName = name;
    }

    // host: one client tick: the queued tasks, then the end-of-tick hooks
    public void hostTick() {
        for (int pending = tasks.size(); pending > 0; pending--) {
            Runnable task = tasks.poll();
            if (task == null) {
                break;
            }
            try {
                task.run();
            } catch (RuntimeException exception) {
                System.err.println("[Minecraft] Error executing task: " + exception);
                exception.printStackTrace();
            }
        }
        HostHooks.fire(HostHooks.CLIENT_TICK_END, this);
    }

    // host: extracts the open screen's frame into lastFrame, then the end-of-frame hooks
    public void hostRenderFrame() {
        Screen current = this.screen;
        if (current != null) {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
            current.extractRenderState(graphics, mouseX, mouseY, 0.0F);
            lastFrame = graphics;
        }
        HostHooks.fire(HostHooks.FRAME_END, this);
    }

    // host: joins a singleplayer world as the named offline player
    public void hostJoin(String playerName) {
        hostJoin(playerName, new ClientPacketListener());
    }

    // host: joins a world through the given connection (a networked host passes its own)
    public void hostJoin(String playerName, ClientPacketListener connection) {
        if (this.level != null) {
            hostLeave();
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(uuid, playerName);
        this.connection = connection;
        this.level = new ClientLevel();
        this.player = new LocalPlayer(this, level, profile);
        level.addPlayer(player);
        connection.addPlayerInfo(new PlayerInfo(profile));
        setScreen(null);
        HostHooks.fire(HostHooks.CLIENT_JOIN, this);
    }

    // host: another player appears in the world and the tab list
    public RemotePlayer hostAddRemotePlayer(GameProfile profile) {
        RemotePlayer remote = new RemotePlayer(level, profile);
        level.addPlayer(remote);
        connection.addPlayerInfo(new PlayerInfo(profile));
        return remote;
    }

    // host: another player leaves
    public void hostRemoveRemotePlayer(UUID uuid) {
        if (level != null) {
            level.removePlayer(uuid);
        }
        if (connection != null) {
            connection.removePlayerInfo(uuid);
        }
    }

    // host: leaves the world (disconnect hooks first), back to the title screen
    public void hostLeave() {
        if (this.level == null) {
            return;
        }
        HostHooks.fire(HostHooks.CLIENT_DISCONNECT, this);
        this.player = null;
        this.level = null;
        this.connection = null;
        setScreen(null);
    }

    // host: the client is stopping
    public void hostStop() {
        if (!running) {
            return;
        }
        HostHooks.fire(HostHooks.CLIENT_STOPPING, this);
        running = false;
    }
}
