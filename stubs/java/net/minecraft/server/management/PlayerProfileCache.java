// Stand-in of the game server's cache of known player profiles, written from the mod's calls
// alone.
package net.minecraft.server.management;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Reads usercache.json, a JSON array of objects with "name" and "uuid", once at the start.
 */
public class PlayerProfileCache {

    private final Map<String, GameProfile> byName = new HashMap<String, GameProfile>();

    public PlayerProfileCache(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        try (FileReader reader = new FileReader(file)) {
            List<Map<String, String>> entries = new Gson().fromJson(reader,
                new TypeToken<List<Map<String, String>>>() {}.getType());
            if (entries != null) {
                for (Map<String, String> entry : entries) {
                    byName.put(entry.get("name").toLowerCase(), new GameProfile(UUID.fromString(entry.get("uuid"))));
                }
            }
        }
    }

    /**
     * The profile of the player of that name, ignoring case, or null.
     */
    public GameProfile func_152655_a(String name) {
        return byName.get(name.toLowerCase());
    }
}
