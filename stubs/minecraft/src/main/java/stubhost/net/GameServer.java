/*
 * Stand-in host: not Minecraft code. A game server (dedicated, or integrated behind a
 * singleplayer join) on 127.0.0.1: it ticks the MinecraftServer 20 times a second, accepts stand-in
 * clients, keeps every player in its player list and in every client's world, and passes custom
 * payloads between the clients and the loader's networking (HostHooks).
 */
package stubhost.net;

import com.mojang.authlib.GameProfile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import stubhost.HostHooks;

public final class GameServer {
    private final MinecraftServer server = new MinecraftServer();
    private final ServerSocket socket;
    private final Map<UUID, Connection> connections = new ConcurrentHashMap<>();

    private GameServer(int port) throws IOException {
        // Only the loopback address is bound. A vanilla dedicated server, by contrast, listens on
        // every interface when server-ip is left blank.
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts a server on 127.0.0.1 (port 0: any free port) with its tick and accept threads. */
    public static GameServer start(int port) throws IOException {
        GameServer gameServer = new GameServer(port);
        daemon("Server thread", gameServer::tickLoop);
        daemon("Server connections", gameServer::acceptLoop);
        return gameServer;
    }

    /** A vanilla server, with no loader and so no mod: PORT. */
    public static void main(String[] args) throws Exception {
        GameServer gameServer = start(Integer.parseInt(args[0]));
        System.out.println("[servidor] vanilla escutando em 127.0.0.1:" + gameServer.port());
        Thread.currentThread().join();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public MinecraftServer server() {
        return server;
    }

    private static void daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void tickLoop() {
        while (!socket.isClosed()) {
            server.hostTick();
            try {
                // The pause is a fixed 50 ms after each tick, so the real rate falls below 20
                // ticks a second by the time each tick takes. A vanilla server schedules ticks 50
                // ms apart and catches up when it falls behind.
                Thread.sleep(50L);
            } catch (InterruptedException exception) {
                return;
            }
        }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                daemon("Server connection " + client.getPort(), () -> serve(client));
            } catch (IOException exception) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        Connection connection = null;
        try (client) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
            // A wrong first byte ends the connection with no message, and no protocol version is
            // checked. A vanilla server answers an outdated client with a disconnect reason.
            if (in.readByte() != Wire.HELLO) {
                return;
            }
            String name = in.readUTF();
            UUID uuid = Wire.readUuid(in);
            Set<Identifier> clientChannels = Wire.readChannels(in);
            synchronized (out) {
                out.writeByte(Wire.WELCOME);
                Wire.writeChannels(out, HostHooks.SERVER_CHANNELS);
                out.flush();
            }
            // The name and UUID are taken as the client sent them. A vanilla server in online mode
            // first verifies the player with the session service.
            ServerPlayer player = new ServerPlayer(server, new GameProfile(uuid, name));
            connection = new Connection(player, out, clientChannels);
            Connection joined = connection;
            server.execute(() -> join(joined));
            while (true) {
                int type = in.readByte();
                if (type == Wire.PAYLOAD) {
                    Identifier channel = Identifier.parse(in.readUTF());
                    byte[] data = Wire.readBytes(in);
                    for (HostHooks.ServerPayload hook : HostHooks.SERVER_PAYLOAD) {
                        hook.receive(joined, channel, data);
                    }
                }
            }
        } catch (IOException exception) {
            // The client left.
        } finally {
            if (connection != null) {
                Connection left = connection;
                server.execute(() -> leave(left));
            }
        }
    }

    private void join(Connection connection) {
        ServerPlayer player = connection.player;
        for (Connection other : connections.values()) {
            other.sendPlayer(Wire.PLAYER_ADD, player.getGameProfile());
            connection.sendPlayer(Wire.PLAYER_ADD, other.player.getGameProfile());
        }
        connections.put(player.getUUID(), connection);
        server.getPlayerList().addPlayer(player);
        System.out.println("[servidor] " + player.getGameProfile().name() + " entrou no jogo");
        for (var hook : HostHooks.SERVER_JOIN) {
            hook.accept(connection, server);
        }
    }

    private void leave(Connection connection) {
        ServerPlayer player = connection.player;
        if (connections.remove(player.getUUID(), connection)) {
            server.getPlayerList().removePlayer(player.getUUID());
            System.out.println("[servidor] " + player.getGameProfile().name() + " saiu do jogo");
            for (var hook : HostHooks.SERVER_DISCONNECT) {
                hook.accept(connection, server);
            }
            for (Connection other : connections.values()) {
                other.sendPlayer(Wire.PLAYER_REMOVE, player.getGameProfile());
            }
        }
    }

    public void stop() throws IOException {
        socket.close();
    }

    private static final class Connection extends ServerGamePacketListenerImpl {
        private final DataOutputStream out;
        private final Set<Identifier> clientChannels;

        Connection(ServerPlayer player, DataOutputStream out, Set<Identifier> clientChannels) {
            super(player);
            this.out = out;
            this.clientChannels = clientChannels;
        }

        @Override
        public Set<Identifier> hostRemoteChannels() {
            return clientChannels;
        }

        @Override
        public void hostSendPayload(Identifier channel, byte[] data) {
            Wire.writePayload(out, channel, data);
        }

        void sendPlayer(int type, GameProfile profile) {
            synchronized (out) {
                try {
                    out.writeByte(type);
                    Wire.writeUuid(out, profile.id());
                    out.writeUTF(profile.name());
                    out.flush();
                } catch (IOException exception) {
                    // The player is leaving; its reader thread cleans up.
                }
            }
        }
    }
}
