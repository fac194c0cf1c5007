// Stand-in of the game's player profile, written from the mod's calls alone.
package com.mojang.authlib;

import java.util.UUID;

public class GameProfile {

    private final UUID id;

    public GameProfile(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }
}
