/*
 * Stand-in host: not Fabric's code. A Fabric client run inside the weaving class loader: creates
 * the game, loads the mods' entrypoints as Fabric Loader does (every "main", then every "client"),
 * joins the Fabric API events to the game's hooks and gives the console the game.
 */
package stubhost.fabric;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;

import stubhost.Console;
import stubhost.HostHooks;
import stubhost.launch.GameSession;

public final class FabricGame {
    private FabricGame() {
    }

    public static void main(String[] args) throws Exception {
        ((Console) start(args)).runInteractive(System.in, System.out);
    }

    public static GameSession start(String[] args) {
        Path gameDir = Path.of(option(args, "--gameDir", "run"));
        Path configDir = Path.of(option(args, "--configDir", gameDir.resolve("config").toString()));
        Minecraft client = new Minecraft(gameDir);
        FabricLoader loader = FabricLoader.init(gameDir, configDir);
        bridgeEvents();
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);

        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        // The callback fires once at startup with an empty build context, whereas Fabric API fires
        // it each time the client joins a world and gets its command tree.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() {
        });
        FabricClientCommandSource source = () -> client;
        HostHooks.CLIENT_COMMANDS.add(line -> {
            try {
                dispatcher.execute(line, source);
                return true;
            } catch (CommandSyntaxException exception) {
                return false;
            }
        });
        for (ModMenuApi api : loader.getEntrypoints("modmenu", ModMenuApi.class)) {
            HostHooks.MOD_CONFIG_SCREENS.add(parent -> api.getModConfigScreenFactory().create(parent));
        }
        return new Console(client);
    }

    /** Fabric API's events fire where the game calls its hooks. */
    static void bridgeEvents() {
        HostHooks.CLIENT_TICK_END.add(client -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client));
        // Each frame gets a fresh context that carries nothing, where Fabric API's context carries
        // the frame's render state.
        HostHooks.FRAME_END.add(client -> WorldRenderEvents.END_MAIN.invoker().endMain(new WorldRenderEvents.WorldRenderContext() {
        }));
        HostHooks.CLIENT_STOPPING.add(client -> ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client));
        // The connection is read when the join hook fires, so it is the one just opened.
        HostHooks.CLIENT_JOIN.add(client -> ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.getConnection(),
                payload -> ClientPlayNetworking.send(payload), client));
        HostHooks.CLIENT_DISCONNECT.add(client -> ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.getConnection(), client));
        HostHooks.CLIENT_PAYLOAD.add(ClientPlayNetworking::receive);
        HostHooks.CLIENT_CHANNELS.add(ClientPlayNetworking.receivedChannels());
        HostHooks.SERVER_PAYLOAD.add(ServerPlayNetworking::receive);
        HostHooks.SERVER_CHANNELS.add(ServerPlayNetworking.receivedChannels());
        HostHooks.SERVER_JOIN.add((handler, server) -> ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler,
                payload -> ServerPlayNetworking.send(handler.player, payload), server));
        HostHooks.SERVER_DISCONNECT.add((handler, server) -> ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, server));
    }

    static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) {
                return args[i + 1];
            }
        }
        return fallback;
    }
}
