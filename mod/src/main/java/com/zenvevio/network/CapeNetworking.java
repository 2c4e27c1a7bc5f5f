/*
 * Registers the cape packet types with Fabric at most once and records whether they all
 * registered. Two client-to-server types (upload and request) and one server-to-client sync type
 * go through `FabricCompat`.
 */
package com.zenvevio.network;

import com.zenvevio.compat.FabricCompat;

import org.slf4j.Logger;

public final class CapeNetworking {
	private static boolean registered;
	/**
	 * Reads true until registration runs, then holds the combined result.
	 */
	private static boolean available = true;

	private CapeNetworking() {
	}

	public static synchronized void registerPayloadTypes(Logger logger) {
		if (registered) {
			return;
		}

		boolean upload = FabricCompat.registerPlayC2S(
			CapePackets.UploadCapePacket.ID,
			CapePackets.UploadCapePacket.CODEC,
			logger
		);
		boolean request = FabricCompat.registerPlayC2S(
			CapePackets.RequestCapePacket.ID,
			CapePackets.RequestCapePacket.CODEC,
			logger
		);
		boolean sync = FabricCompat.registerPlayS2C(
			CapePackets.SyncCapePacket.ID,
			CapePackets.SyncCapePacket.CODEC,
			logger
		);
		// A single failed registration turns off networking as a whole.
		available = upload && request && sync;
		// The flag is set even after a failure, so later calls never retry.
		registered = true;
	}

	public static boolean available() {
		return available;
	}
}
