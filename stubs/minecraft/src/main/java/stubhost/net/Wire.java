/*
 * Stand-in host: not Minecraft's protocol. The frames a stand-in client and server exchange over
 * a loopback socket: the hello with the player and the channels its side listens on, player list
 * changes, and custom payloads as channel plus bytes.
 */
package stubhost.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;

final class Wire {
    static final int HELLO = 1;
    static final int WELCOME = 2;
    static final int PLAYER_ADD = 3;
    static final int PLAYER_REMOVE = 4;
    static final int PAYLOAD = 5;

    private Wire() {
    }

    static void writeUuid(DataOutputStream out, UUID uuid) throws IOException {
        out.writeLong(uuid.getMostSignificantBits());
        out.writeLong(uuid.getLeastSignificantBits());
    }

    static UUID readUuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    static void writeChannels(DataOutputStream out, Iterable<Set<Identifier>> channelSets) throws IOException {
        Set<Identifier> channels = new LinkedHashSet<>();
        channelSets.forEach(channels::addAll);
        out.writeInt(channels.size());
        for (Identifier channel : channels) {
            out.writeUTF(channel.toString());
        }
    }

    static Set<Identifier> readChannels(DataInputStream in) throws IOException {
        Set<Identifier> channels = new LinkedHashSet<>();
        for (int count = in.readInt(); count > 0; count--) {
            channels.add(Identifier.parse(in.readUTF()));
        }
        return Set.copyOf(channels);
    }

    /** Frames are written whole, one thread at a time. */
    static void writePayload(DataOutputStream out, Identifier channel, byte[] data) {
        synchronized (out) {
            try {
                out.writeByte(PAYLOAD);
                out.writeUTF(channel.toString());
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            } catch (IOException exception) {
                System.err.println("[rede] falha ao enviar payload " + channel + ": " + exception);
            }
        }
    }

    static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }
}
