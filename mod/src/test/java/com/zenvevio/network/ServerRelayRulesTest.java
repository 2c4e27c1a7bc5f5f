/*
 * Checks the server relay's rules by registering ServerCapeNetworkHandler once for the class and
 * feeding it payloads as a dedicated server would. Each payload is encoded with the serverbound
 * codecs, passed to ServerPlayNetworking.receive, then followed by a server tick. Each Player
 * records what the server sends it, and received() decodes those bytes with the clientbound codecs
 * into text, so packets compare by value. The tests cover fan-out to modded clients only, the
 * upload cooldown, the compressed size limit, hidden capes without bytes, the cache for late
 * joiners, and requests.
 */
package com.zenvevio.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.zenvevio.AdaptiveCapes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server relay as a dedicated server runs it: the handler registered through the Fabric
 * networking stand-in, payloads arriving as the bytes their codecs write, the server ticked.
 */
class ServerRelayRulesTest {
    /**
     * The channel that modded clients report as registered.
     */
    private static final Identifier SYNC = CapePackets.SyncCapePacket.ID.id();

    /**
     * JUnit makes a new instance per test, so each test gets its own server and player list.
     */
    private final MinecraftServer server = new MinecraftServer();
    private final List<Player> joined = new ArrayList<>();

    @BeforeAll
    static void registerRelay() {
        // The payload types are registered before the handler, because the registry's encode and
        // decode need them.
        CapeNetworking.registerPayloadTypes(AdaptiveCapes.LOGGER);
        assertTrue(CapeNetworking.available());
        new ServerCapeNetworkHandler(AdaptiveCapes.LOGGER).register();
    }

    /** Everyone leaves, so the relay's cache holds nothing from this test for the next. */
    @AfterEach
    void leave() {
        // Fires the disconnect event for every player joined in this test.
        joined.forEach(player -> ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player, server));
    }

    @Test
    void uploadReachesModdedPlayersAndCooldownDropsTheNextForTwoSeconds() throws Exception {
        Player alice = join("Alice", true);
        Player bob = join("Bob", true);
        Player vanilla = join("Vanilla", false);

        upload(alice, true, new byte[]{1, 2, 3});
        // A second upload inside the cooldown is dropped.
        upload(alice, true, new byte[]{4});
        // The uploader also receives its own cape back.
        assertEquals(List.of(sync(alice, true, 1, 2, 3)), alice.received());
        assertEquals(List.of(sync(alice, true, 1, 2, 3)), bob.received());
        // Nothing at all is sent to the unmodded player.
        assertTrue(vanilla.sent.isEmpty());

        // 2050 ms is just past the two-second cooldown.
        Thread.sleep(2_050L);
        upload(alice, true, new byte[]{5});
        // received() cleared the earlier packets, so only the new upload shows.
        assertEquals(List.of(sync(alice, true, 5)), bob.received());
    }

    @Test
    void payloadOfOneMibCrossesBothCodecsAndOneByteMoreIsRefused() {
        Player alice = join("Alice", true);
        Player bob = join("Bob", true);
        // The array is exactly at the limit; a last byte of 7 means a dropped or zeroed tail would
        // not compare equal.
        byte[] limit = new byte[CapePackets.MAX_COMPRESSED_CAPE_BYTES];
        limit[limit.length - 1] = 7;

        // One byte over the limit throws out of upload, and nothing reaches the other player.
        assertThrows(IllegalStateException.class, () -> upload(alice, true, new byte[limit.length + 1]));
        assertTrue(bob.sent.isEmpty());

        upload(alice, true, limit);
        CapePackets.SyncCapePacket got = (CapePackets.SyncCapePacket) decode(bob.sent.get(0));
        assertTrue(got.visible());
        assertArrayEquals(limit, got.compressedPng());
    }

    @Test
    void hiddenFlagOrEmptyBytesRelayAHiddenCapeWithoutBytes() {
        Player alice = join("Alice", true);
        Player bob = join("Bob", true);

        // Hidden flag with bytes, then visible flag with no bytes; both must be relayed as hidden
        // with no bytes.
        upload(alice, false, new byte[]{1, 2, 3});
        upload(bob, true, new byte[0]);

        for (Sent each : bob.sent) {
            assertFalse(((CapePackets.SyncCapePacket) decode(each)).visible());
        }
        // The second player also receives the hidden state of their own upload.
        assertEquals(2, bob.sent.size());
        // A late joiner gets both cached states; comparing as sets ignores their order.
        assertEquals(Set.of(sync(alice, false), sync(bob, false)), Set.copyOf(join("Carol", true).received()));
    }

    @Test
    void playerJoiningLaterGetsTheCachedCapesUntilTheirOwnerLeaves() {
        Player alice = join("Alice", true);
        upload(alice, true, new byte[]{9});

        Player carol = join("Carol", true);
        assertEquals(List.of(sync(alice, true, 9)), carol.received());

        // The disconnect event drops the leaver's cached cape; removal from the player list
        // completes the leave.
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(alice, server);
        server.getPlayerList().removePlayer(alice.player.getUUID());
        Player dave = join("Dave", true);
        assertTrue(dave.sent.isEmpty());
    }

    @Test
    void requestAnswersOnlyForACachedCape() {
        Player alice = join("Alice", true);
        Player bob = join("Bob", true);
        upload(alice, true, new byte[]{6});
        // Clears the broadcast from the upload, so only replies to the requests remain.
        bob.sent.clear();

        request(bob, alice.player.getUUID());
        // An unknown UUID gets no answer.
        request(bob, UUID.randomUUID());

        assertEquals(List.of(sync(alice, true, 6)), bob.received());
    }

    /** A player joined as GameServer does it; modded clients listen on the sync channel. */
    private Player join(String name, boolean modded) {
        // Modded players report the sync channel; an empty set makes a player look unmodded.
        Player connection = new Player(new ServerPlayer(server, new GameProfile(UUID.randomUUID(), name)),
                modded ? Set.of(SYNC) : Set.of());
        server.getPlayerList().addPlayer(connection.player);
        joined.add(connection);
        // The join event gets a sender that routes through ServerPlayNetworking.send for this
        // player. The tick then sends anything queued at join, such as cached capes.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(connection,
                payload -> ServerPlayNetworking.send(connection.player, payload), server);
        server.hostTick();
        return connection;
    }

    private void upload(Player from, boolean visible, byte[] png) {
        receive(from, new CapePackets.UploadCapePacket(visible, png));
    }

    private void request(Player from, UUID uuid) {
        receive(from, new CapePackets.RequestCapePacket(uuid));
    }

    private void receive(Player from, CustomPacketPayload payload) {
        // Encoded with the serverbound registry, as a client would write it.
        byte[] bytes = PayloadTypeRegistry.encode(PayloadTypeRegistry.serverboundPlay(), payload);
        ServerPlayNetworking.receive(from, payload.type().id(), bytes);
        // Ticks after each payload so the handler's queued work runs before any check.
        server.hostTick();
    }

    private static CustomPacketPayload decode(Sent sent) {
        return PayloadTypeRegistry.decode(PayloadTypeRegistry.clientboundPlay(), sent.channel(), sent.data());
    }

    /** A sync packet as text, so lists of them compare by value. */
    private static String sync(Player owner, boolean visible, int... bytes) {
        // Taking ints lets tests write values like 1, 2, 3 without casts; each one is cast to a
        // byte.
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return describe(new CapePackets.SyncCapePacket(owner.player.getUUID(), visible, data));
    }

    private static String describe(CapePackets.SyncCapePacket packet) {
        // Arrays.toString makes byte content part of the text, since arrays compare by identity.
        return packet.playerUuid() + " visible=" + packet.visible() + " " + Arrays.toString(packet.compressedPng());
    }

    /**
     * The byte[] field compares by identity, so Sent values are compared only through describe.
     */
    private record Sent(Identifier channel, byte[] data) {
    }

    /** A server connection that records what is sent to its client. */
    private static final class Player extends ServerGamePacketListenerImpl {
        final List<Sent> sent = new ArrayList<>();
        private final Set<Identifier> channels;

        Player(ServerPlayer player, Set<Identifier> channels) {
            super(player);
            this.channels = channels;
        }

        @Override
        public Set<Identifier> hostRemoteChannels() {
            return channels;
        }

        @Override
        public void hostSendPayload(Identifier channel, byte[] data) {
            // Records the payload instead of sending it.
            sent.add(new Sent(channel, data));
        }

        /** What the client got, decoded with the registered codecs; clears the record. */
        List<String> received() {
            List<String> packets = new ArrayList<>();
            for (Sent each : sent) {
                // Every packet sent to a client must be on the sync channel.
                assertEquals(SYNC, each.channel());
                packets.add(describe((CapePackets.SyncCapePacket) decode(each)));
            }
            sent.clear();
            return packets;
        }
    }
}
