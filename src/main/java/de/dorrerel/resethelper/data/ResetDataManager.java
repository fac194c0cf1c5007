/*
 * Keeps three string sets in memory, lowercased UUID whitelist and blacklist entries and
 * slash-normalized folder paths, each mirrored to a pretty-printed JSON file in the given folder.
 * load replaces all three sets from disk; each add or remove that changes a set, and each clear,
 * rewrites all three files through save. Read and write errors are logged rather than thrown.
 * Logging goes through ResetHelperMod.logger, which must be set before load or save runs.
 */
package de.dorrerel.resethelper.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.dorrerel.resethelper.ResetHelperMod;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ResetDataManager {

    private final File configDir;
    private final File whitelistFile;
    private final File blacklistFile;
    private final File linksFile;

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Empty placeholders until load swaps in the sets read from disk, which keep file order.
     */
    private Set<String> whitelist = new HashSet<String>();
    private Set<String> blacklist = new HashSet<String>();
    private Set<String> links = new LinkedHashSet<String>();

    public ResetDataManager(File configDir) {
        this.configDir = configDir;
        this.whitelistFile = new File(configDir, "whitelist.json");
        this.blacklistFile = new File(configDir, "blacklist.json");
        this.linksFile = new File(configDir, "links.json");
    }

    public void load() {
        whitelist = loadSet(whitelistFile);
        blacklist = loadSet(blacklistFile);
        links = loadSet(linksFile);

        ResetHelperMod.logger.info("Loaded " + whitelist.size() + " whitelist entries");
        ResetHelperMod.logger.info("Loaded " + blacklist.size() + " blacklist entries");
        ResetHelperMod.logger.info("Loaded " + links.size() + " folder links");
    }

    public void save() {
        saveSet(whitelistFile, whitelist);
        saveSet(blacklistFile, blacklist);
        saveSet(linksFile, links);
    }

    /**
     * A missing file yields an empty set, as does an empty file, for which Gson returns null;
     * unreadable or malformed JSON is logged and also gives an empty set.
     */
    private Set<String> loadSet(File file) {
        if (!file.exists()) {
            return new LinkedHashSet<String>();
        }

        try (FileReader reader = new FileReader(file)) {
            Type type = new TypeToken<LinkedHashSet<String>>() {}.getType();
            Set<String> loaded = gson.fromJson(reader, type);
            return loaded != null ? loaded : new LinkedHashSet<String>();
        } catch (Exception e) {
            ResetHelperMod.logger.error("Failed to load " + file.getName(), e);
            return new LinkedHashSet<String>();
        }
    }

    private void saveSet(File file, Set<String> set) {
        // FileWriter truncates and recreates the file, so each save writes the full current set;
        // on failure the in-memory set stays as it is.
        try (FileWriter writer = new FileWriter(file)) {
            gson.toJson(set, writer);
        } catch (Exception e) {
            ResetHelperMod.logger.error("Failed to save " + file.getName(), e);
        }
    }

    public boolean addToWhitelist(String uuid) {
        // Lowercasing makes entries case-insensitive, so adding "ABC" after "abc" returns false
        // and skips the save; a null UUID throws NullPointerException.
        boolean added = whitelist.add(uuid.toLowerCase());
        if (added) save();
        return added;
    }

    public boolean removeFromWhitelist(String uuid) {
        boolean removed = whitelist.remove(uuid.toLowerCase());
        if (removed) save();
        return removed;
    }

    public Set<String> getWhitelist() {
        // A read-only view: it shows later changes but callers cannot modify it.
        return Collections.unmodifiableSet(whitelist);
    }

    public boolean isWhitelisted(String uuid) {
        return whitelist.contains(uuid.toLowerCase());
    }

    public boolean addToBlacklist(String uuid) {
        boolean added = blacklist.add(uuid.toLowerCase());
        if (added) save();
        return added;
    }

    public boolean removeFromBlacklist(String uuid) {
        boolean removed = blacklist.remove(uuid.toLowerCase());
        if (removed) save();
        return removed;
    }

    public Set<String> getBlacklist() {
        return Collections.unmodifiableSet(blacklist);
    }

    public boolean isBlacklisted(String uuid) {
        return blacklist.contains(uuid.toLowerCase());
    }

    public boolean addLink(String path) {
        // Backslashes become slashes so "a\b" and "a/b" are one entry; unlike UUIDs, case is kept.
        String normalizedPath = path.replace("\\", "/");
        boolean added = links.add(normalizedPath);
        if (added) save();
        return added;
    }

    public boolean removeLink(String path) {
        String normalizedPath = path.replace("\\", "/");
        boolean removed = links.remove(normalizedPath);
        if (removed) save();
        return removed;
    }

    public Set<String> getLinks() {
        return Collections.unmodifiableSet(links);
    }

    public List<String> findLinksByFolderName(String folderName) {
        List<String> matches = new ArrayList<String>();
        String searchTerm = folderName.toLowerCase();

        for (String link : links) {
            // Re-normalizes because entries read from links.json never went through addLink.
            String[] parts = link.replace("\\", "/").split("/");
            for (String part : parts) {
                // Whole-segment, case-insensitive match: "worlds/Leaf/region" matches "leaf" but
                // not "lea"; break adds each link once, in insertion order.
                if (part.toLowerCase().equals(searchTerm)) {
                    matches.add(link);
                    break;
                }
            }
        }
        return matches;
    }

    public void clearWhitelist() {
        // Saves even when the set was already empty.
        whitelist.clear();
        save();
    }

    public void clearBlacklist() {
        blacklist.clear();
        save();
    }

    public void clearLinks() {
        links.clear();
        save();
    }
}
