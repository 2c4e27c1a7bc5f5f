/* Stand-in for authlib's com.mojang.authlib.GameProfile as Minecraft 26.1 uses it: not Mojang code, written from the mod's calls. */
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
