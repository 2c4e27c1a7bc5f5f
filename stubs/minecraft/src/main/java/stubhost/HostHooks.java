/*
 * Stand-in host: not Minecraft code. The points where the stand-in game calls out to a mod loader
 * (the Fabric or NeoForge stand-in registers its events here), so the game classes stay
 * loader-neutral.
 */
package stubhost;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class HostHooks {
    /** After each client tick. */
    public static final List<Consumer<Minecraft>> CLIENT_TICK_END = new CopyOnWriteArrayList<>();
    /** After each rendered frame (the world render's end). */
    public static final List<Consumer<Minecraft>> FRAME_END = new CopyOnWriteArrayList<>();
    /** When the client is about to stop. */
    public static final List<Consumer<Minecraft>> CLIENT_STOPPING = new CopyOnWriteArrayList<>();
    /** When the client has joined a world (play phase), and when it left it. */
    public static final List<Consumer<Minecraft>> CLIENT_JOIN = new CopyOnWriteArrayList<>();
    public static final List<Consumer<Minecraft>> CLIENT_DISCONNECT = new CopyOnWriteArrayList<>();
    /** Client command dispatchers: each takes the command line without '/' and answers whether it ran it. */
    public static final List<Predicate<String>> CLIENT_COMMANDS = new CopyOnWriteArrayList<>();

    /** Mod Menu's config screen factories: each builds a mod's config screen over the given parent. */
    public static final List<Function<Screen, Screen>> MOD_CONFIG_SCREENS = new CopyOnWriteArrayList<>();

    /** Custom payloads that reached the client: channel and bytes. */
    public static final List<BiConsumer<Identifier, byte[]>> CLIENT_PAYLOAD = new CopyOnWriteArrayList<>();
    /** Custom payloads that reached the server: the sender's connection, channel and bytes. */
    public static final List<ServerPayload> SERVER_PAYLOAD = new CopyOnWriteArrayList<>();
    /** A player's connection joined / left the server. */
    public static final List<BiConsumer<ServerGamePacketListenerImpl, MinecraftServer>> SERVER_JOIN = new CopyOnWriteArrayList<>();
    public static final List<BiConsumer<ServerGamePacketListenerImpl, MinecraftServer>> SERVER_DISCONNECT = new CopyOnWriteArrayList<>();
    /** The channels each side listens on (announced to the other side when a player joins). */
    public static final List<Set<Identifier>> CLIENT_CHANNELS = new CopyOnWriteArrayList<>();
    public static final List<Set<Identifier>> SERVER_CHANNELS = new CopyOnWriteArrayList<>();

    @FunctionalInterface
    public interface ServerPayload {
        void receive(ServerGamePacketListenerImpl connection, Identifier channel, byte[] data);
    }

    private HostHooks() {
    }

    public static void fire(List<Consumer<Minecraft>> hooks, Minecraft client) {
        for (Consumer<Minecraft> hook : hooks) {
            hook.accept(client);
        }
    }
}
