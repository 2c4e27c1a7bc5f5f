/*
 * Stand-in host: not Minecraft code. A stand-in client's connection to a GameServer: the hello,
 * then a reader thread that brings other players into the world and tab list and hands custom
 * payloads to the loader's networking (HostHooks).
 */
package stubhost.net;

import com.mojang.authlib.GameProfile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.Identifier;

import stubhost.HostHooks;

public final class GameClient extends ClientPacketListener {
    private final Socket socket;
    private final DataOutputStream out;
    private final Set<Identifier> serverChannels;

    private GameClient(Socket socket, DataOutputStream out, Set<Identifier> serverChannels) {
        this.socket = socket;
        this.out = out;
        this.serverChannels = serverChannels;
    }

    /** Connects to host:port as an offline player and joins its world. */
    public static void connect(Minecraft client, String host, int port, String playerName) throws IOException {
        Socket socket = new Socket(host, port);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        // Joining here takes one hello frame and one welcome frame. Minecraft's protocol has
        // handshake, login and configuration phases, with encryption and authentication in online
        // mode, and this client performs none of them.
        out.writeByte(Wire.HELLO);
        out.writeUTF(playerName);
        Wire.writeUuid(out, UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8)));
        Wire.writeChannels(out, HostHooks.CLIENT_CHANNELS);
        out.flush();
        if (in.readByte() != Wire.WELCOME) {
            socket.close();
            throw new IOException("servidor respondeu fora do protocolo");
        }
        GameClient connection = new GameClient(socket, out, Wire.readChannels(in));
        client.hostJoin(playerName, connection);
        Thread reader = new Thread(() -> connection.read(client, in), "Client connection");
        reader.setDaemon(true);
        reader.start();
    }

    private void read(Minecraft client, DataInputStream in) {
        try {
            while (true) {
                int type = in.readByte();
                if (type == Wire.PAYLOAD) {
                    Identifier channel = Identifier.parse(in.readUTF());
                    byte[] data = Wire.readBytes(in);
                    for (BiConsumer<Identifier, byte[]> hook : HostHooks.CLIENT_PAYLOAD) {
                        hook.accept(channel, data);
                    }
                } else {
                    GameProfile profile = new GameProfile(Wire.readUuid(in), in.readUTF());
                    client.execute(() -> {
                        if (client.getConnection() != this) {
                            return;
                        }
                        if (type == Wire.PLAYER_ADD) {
                            client.hostAddRemotePlayer(profile);
                        } else {
                            client.hostRemoveRemotePlayer(profile.id());
                        }
                    });
                }
            }
        } catch (IOException exception) {
            client.execute(() -> {
                if (client.getConnection() == this) {
                    client.hostLeave();
                }
            });
        }
    }

    @Override
    public Set<Identifier> hostRemoteChannels() {
        return serverChannels;
    }

    @Override
    public void hostSendPayload(Identifier channel, byte[] data) {
        Wire.writePayload(out, channel, data);
    }

    /** Closes the socket (leaving the world). */
    public void close() throws IOException {
        socket.close();
    }
}
