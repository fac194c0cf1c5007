package de.dorrerel.resethelper.util;

import com.mojang.authlib.GameProfile;

import de.dorrerel.resethelper.ResetHelperMod;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;

/**
 * Utility class for file operations and UUID extraction.
 */
public class ResetHelperUtil {

    // UUID pattern for validation
    private static final Pattern UUID_PATTERN = Pattern.compile(
        "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"
    );

    // UUID pattern without dashes
    private static final Pattern UUID_NO_DASH_PATTERN = Pattern.compile(
        "^[0-9a-fA-F]{32}$"
    );

    // 32 hex chars in a row, found anywhere in a file name
    private static final Pattern UUID_NO_DASH_IN_NAME_PATTERN = Pattern.compile(
        "[0-9a-fA-F]{32}"
    );

    /**
     * Check if a string is a valid UUID (with or without dashes).
     */
    public static boolean isUUID(String input) {
        // matches() requires the whole string to be a UUID, unlike the find() calls used
        // elsewhere.
        return UUID_PATTERN.matcher(input).matches() ||
               UUID_NO_DASH_PATTERN.matcher(input).matches();
    }

    /**
     * Normalize UUID to standard format with dashes and lowercase.
     */
    public static String normalizeUUID(String uuid) {
        // Dashes are stripped so that dashed and undashed input normalize the same way. For
        // example, "0123456789ABCDEF0123456789ABCDEF" becomes
        // "01234567-89ab-cdef-0123-456789abcdef".
        String clean = uuid.toLowerCase().replace("-", "");
        if (clean.length() != 32) {
            // Input that does not have 32 characters once dashes are removed comes back lowercased
            // with its dashes kept.
            return uuid.toLowerCase();
        }
        return clean.substring(0, 8) + "-" +
               clean.substring(8, 12) + "-" +
               clean.substring(12, 16) + "-" +
               clean.substring(16, 20) + "-" +
               clean.substring(20, 32);
    }

    /**
     * Look up UUID from player name.
     * Returns null if player not found.
     */
    public static String getUUIDFromPlayerName(String playerName) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) {
            return null;
        }

        // First try the server's profile cache
        GameProfile profile = server.func_152358_ax().func_152655_a(playerName);
        if (profile != null && profile.getId() != null) {
            return profile.getId().toString().toLowerCase();
        }

        // For offline mode servers, generate offline UUID
        if (!server.func_71266_T()) {
            // nameUUIDFromBytes gives a name-based (MD5) UUID, so the same name always yields the
            // same value. The name is used with its case unchanged.
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes()).toString().toLowerCase();
        }

        // When the server is not in offline mode and the name is not cached, null is returned.
        return null;
    }

    /**
     * Resolve a player name or UUID input to a normalized UUID.
     * Returns null if the input is neither a valid UUID nor resolvable player name.
     */
    public static String resolveToUUID(String input) {
        // UUID input is normalized without any server lookup, so it resolves even when no server
        // is running.
        if (isUUID(input)) {
            return normalizeUUID(input);
        }
        return getUUIDFromPlayerName(input);
    }

    /**
     * Check if a link points to a YAML file.
     */
    public static boolean isYamlFile(String link) {
        String lower = link.toLowerCase();
        // The check ignores case, so "Users.YML" counts as YAML.
        return lower.endsWith(".yml") || lower.endsWith(".yaml");
    }

    /**
     * Resolve a link path to an absolute File.
     * Handles both relative and absolute paths.
     */
    public static File resolveLink(File serverRoot, String link) {
        File file = new File(link);
        // Absolute links are used as they are. Relative links are resolved against the server
        // root.
        if (file.isAbsolute()) {
            return file;
        }
        return new File(serverRoot, link);
    }

    /**
     * Resolve a link path to an absolute File.
     * Handles both relative and absolute paths.
     */
    public static File resolveDirectory(File serverRoot, String link) {
        return resolveLink(serverRoot, link);
    }

    /**
     * Extract all UUIDs from a YAML file under the "users:" section.
     * Expected format:
     * ```yaml
     * users:
     *   uuid-here:
     *     blank: 0
     * ```
     */
    public static Set<String> extractUUIDsFromYaml(File yamlFile) {
        Set<String> uuids = new HashSet<>();

        if (!yamlFile.exists() || !yamlFile.isFile()) {
            return uuids;
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(yamlFile))) {
            String line;
            boolean inUsersSection = false;

            while ((line = reader.readLine()) != null) {
                // Check if we're entering the "users:" section
                if (line.matches("^users:\\s*$")) {
                    inUsersSection = true;
                    continue;
                }

                // Check if we're leaving the users section (new top-level key without indent)
                if (inUsersSection && line.matches("^[a-zA-Z][a-zA-Z0-9_-]*:\\s*$") && !line.startsWith(" ")) {
                    inUsersSection = false;
                    continue;
                }

                // Extract UUIDs within users section
                if (inUsersSection && line.matches("^  [0-9a-fA-F-]{36}:\\s*$")) {
                    String uuid = line.trim().replace(":", "").toLowerCase();
                    if (isUUID(uuid)) {
                        uuids.add(normalizeUUID(uuid));
                    }
                }
            }
        } catch (IOException e) {
            // On a read error, the UUIDs collected before the failure are still returned.
            ResetHelperMod.logger.error("Failed to read YAML file: " + yamlFile.getAbsolutePath(), e);
        }

        return uuids;
    }

    /**
     * Check if a YAML file contains a specific UUID in the "users:" section.
     */
    public static boolean yamlContainsUUID(File yamlFile, String uuid) {
        Set<String> uuids = extractUUIDsFromYaml(yamlFile);
        // Entries are stored dashed and lowercase, so this only matches when the argument is
        // already in dashed form.
        return uuids.contains(uuid.toLowerCase());
    }

    /**
     * Remove UUIDs from a YAML file's "users:" section.
     * Returns the number of users removed.
     */
    public static int removeUUIDsFromYaml(File yamlFile, Set<String> uuidsToRemove) {
        if (!yamlFile.exists() || !yamlFile.isFile()) {
            return 0;
        }

        // Normalize UUIDs for comparison
        Set<String> normalizedUUIDs = new HashSet<>();
        for (String uuid : uuidsToRemove) {
            // Normalizing once up front makes each per-line check a plain set lookup.
            normalizedUUIDs.add(normalizeUUID(uuid).toLowerCase());
        }

        List<String> lines = new ArrayList<>();
        int removedCount = 0;

        try (BufferedReader reader = new BufferedReader(new FileReader(yamlFile))) {
            String line;
            boolean inUsersSection = false;
            boolean skippingUserEntry = false;

            while ((line = reader.readLine()) != null) {
                // Check if entering "users:" section
                if (line.matches("^users:\\s*$")) {
                    inUsersSection = true;
                    skippingUserEntry = false;
                    lines.add(line);
                    continue;
                }

                // Check if leaving "users:" section (new top-level key)
                if (inUsersSection && !line.isEmpty() && !line.startsWith(" ") &&
                    line.matches("^[a-zA-Z][a-zA-Z0-9_-]*:.*$")) {
                    inUsersSection = false;
                    skippingUserEntry = false;
                    lines.add(line);
                    continue;
                }

                if (inUsersSection) {
                    // Check if this line contains a UUID at user entry level
                    Matcher uuidMatcher = UUID_PATTERN.matcher(line);

                    // Detect user entry start (2-space indent with UUID)
                    if (line.startsWith("  ") && !line.startsWith("    ") && uuidMatcher.find()) {
                        String foundUUID = normalizeUUID(uuidMatcher.group()).toLowerCase();

                        if (normalizedUUIDs.contains(foundUUID)) {
                            skippingUserEntry = true;
                            removedCount++;
                            ResetHelperMod.logger.info("Removing user " + foundUUID + " from " + yamlFile.getName());
                            // The key line itself is dropped along with the entry.
                            continue; // Skip this line
                        } else {
                            skippingUserEntry = false;
                        }
                    }

                    // Check if we're done skipping (new user entry or end of section)
                    if (skippingUserEntry) {
                        // If line starts with 4+ spaces, it's part of the current user's data
                        if (line.startsWith("    ") || line.trim().isEmpty()) {
                            continue; // Skip this line too
                        }
                        // If line starts with 2 spaces and has UUID, could be another user to remove
                        if (line.startsWith("  ") && !line.startsWith("    ")) {
                            Matcher newUuidMatcher = UUID_PATTERN.matcher(line);
                            if (newUuidMatcher.find()) {
                                String newFoundUUID = normalizeUUID(newUuidMatcher.group()).toLowerCase();
                                if (normalizedUUIDs.contains(newFoundUUID)) {
                                    removedCount++;
                                    ResetHelperMod.logger.info("Removing user " + newFoundUUID + " from " + yamlFile.getName());
                                    continue; // Skip this line
                                } else {
                                    skippingUserEntry = false;
                                }
                            } else {
                                skippingUserEntry = false;
                            }
                        } else {
                            skippingUserEntry = false;
                        }
                    }
                }

                lines.add(line);
            }
        } catch (IOException e) {
            ResetHelperMod.logger.error("Failed to read YAML file: " + yamlFile.getAbsolutePath(), e);
            // On a read error nothing is written and 0 is reported.
            return 0;
        }

        // Write back the modified content
        if (removedCount > 0) {
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(yamlFile))) {
                for (int i = 0; i < lines.size(); i++) {
                    writer.write(lines.get(i));
                    // Lines are joined with the platform line separator, with none written after
                    // the last line.
                    if (i < lines.size() - 1) {
                        writer.newLine();
                    }
                }
            } catch (IOException e) {
                ResetHelperMod.logger.error("Failed to write YAML file: " + yamlFile.getAbsolutePath(), e);
                // On a write failure 0 is reported, even though entries were found for removal.
                return 0;
            }
        }

        return removedCount;
    }

    /**
     * Find all files/folders containing a UUID (case-insensitive).
     * Searches recursively through all subdirectories.
     */
    public static List<File> findFilesWithUUID(File directory, String uuid) {
        List<File> matches = new ArrayList<>();

        if (!directory.exists() || !directory.isDirectory()) {
            return matches;
        }

        // Both forms are searched, so "01234567-89ab-..." also matches a name holding
        // "0123456789ab...". The argument is expected in dashed form.
        String uuidLower = uuid.toLowerCase();
        String uuidNoDash = uuid.replace("-", "").toLowerCase();

        findFilesRecursive(directory, uuidLower, uuidNoDash, matches);

        return matches;
    }

    private static void findFilesRecursive(File dir, String uuid, String uuidNoDash, List<File> matches) {
        File[] files = dir.listFiles();
        // listFiles returns null on an I/O error. That subtree is skipped without notice.
        if (files == null) {
            return;
        }

        for (File file : files) {
            String nameLower = file.getName().toLowerCase();

            // Check if filename contains UUID (with or without dashes)
            if (nameLower.contains(uuid) || nameLower.contains(uuidNoDash)) {
                // A matching directory is added before the search goes into it. Matching entries
                // inside it are listed after their parent.
                matches.add(file);
            }

            // Search subdirectories
            if (file.isDirectory()) {
                findFilesRecursive(file, uuid, uuidNoDash, matches);
            }
        }
    }

    /**
     * Recursively delete a file or directory.
     */
    public static boolean deleteRecursive(File file) {
        // Failures deleting children are ignored. The result reflects only the final delete, which
        // returns false if the directory is not empty.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * Extract UUID from a filename if present.
     * Supports formats:
     * - 01234567-89ab-cdef-0123-456789abcdef.json
     * - 0123456789abcdef0123456789abcdef.dat
     */
    public static String extractUUIDFromFilename(String filename) {
        // Try to find UUID with dashes
        Matcher matcher = UUID_PATTERN.matcher(filename);
        if (matcher.find()) {
            return matcher.group().toLowerCase();
        }

        // Try to find UUID without dashes: the first 32 hex chars in a row
        Matcher noDashMatcher = UUID_NO_DASH_IN_NAME_PATTERN.matcher(filename);
        if (noDashMatcher.find()) {
            return normalizeUUID(noDashMatcher.group());
        }

        return null;
    }

    /**
     * Collect all UUIDs found in configured links (auto-detect mode).
     * Handles both YAML files and directories.
     * Searches recursively through all subdirectories.
     */
    public static Set<String> collectAllUUIDsFromLinks() {
        Set<String> foundUUIDs = new HashSet<>();
        File serverRoot = getServerRoot();

        for (String link : ResetHelperMod.dataManager.getLinks()) {
            File target = resolveLink(serverRoot, link);

            // YAML versus directory is decided by the link's extension, not by what is on disk.
            // Targets that do not exist are skipped.
            if (isYamlFile(link)) {
                // Extract UUIDs from YAML file
                if (target.exists() && target.isFile()) {
                    foundUUIDs.addAll(extractUUIDsFromYaml(target));
                }
            } else {
                // Extract UUIDs from filenames in directory (recursive)
                if (target.exists() && target.isDirectory()) {
                    collectUUIDsFromDirectory(target, foundUUIDs);
                }
            }
        }

        return foundUUIDs;
    }

    /**
     * Recursively collect UUIDs from filenames in a directory.
     */
    private static void collectUUIDsFromDirectory(File dir, Set<String> foundUUIDs) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            String name = file.getName();
            String extracted = extractUUIDFromFilename(name);
            if (extracted != null) {
                foundUUIDs.add(extracted);
            }

            // Search subdirectories
            if (file.isDirectory()) {
                collectUUIDsFromDirectory(file, foundUUIDs);
            }
        }
    }

    /**
     * Preview what would be deleted for the given UUIDs.
     * Handles both YAML files and directories, including recursive subdirectory search.
     * Returns a map of UUID -> list of file paths that would be affected.
     */
    public static Map<String, List<String>> previewReset(Set<String> uuidsToDelete) {
        Map<String, List<String>> preview = new HashMap<>();
        File serverRoot = getServerRoot();

        for (String uuid : uuidsToDelete) {
            List<String> entries = new ArrayList<>();

            for (String link : ResetHelperMod.dataManager.getLinks()) {
                File target = resolveLink(serverRoot, link);

                if (isYamlFile(link)) {
                    // Check if UUID exists in this YAML file
                    if (target.exists() && target.isFile() && yamlContainsUUID(target, uuid)) {
                        entries.add("[YAML] " + target.getAbsolutePath() + " (user entry)");
                    }
                } else {
                    // Search directory recursively
                    if (target.exists() && target.isDirectory()) {
                        List<File> files = findFilesWithUUID(target, uuid);
                        for (File file : files) {
                            entries.add(file.getAbsolutePath());
                        }
                    }
                }
            }

            preview.put(uuid, entries);
        }

        return preview;
    }

    /**
     * Perform the actual reset operation.
     * Handles both YAML files and directories, including recursive file/folder matching.
     * Returns a map of UUID -> number of entries deleted/modified.
     */
    public static Map<String, Integer> resetPlayers(Set<String> uuidsToDelete) {
        Map<String, Integer> deletedCounts = new HashMap<>();
        File serverRoot = getServerRoot();

        // First, handle YAML files
        // Group YAML operations to avoid multiple reads/writes
        Map<File, Set<String>> yamlFilesToProcess = new HashMap<>();

        for (String link : ResetHelperMod.dataManager.getLinks()) {
            if (isYamlFile(link)) {
                File target = resolveLink(serverRoot, link);
                if (target.exists() && target.isFile()) {
                    // Find which UUIDs are in this file
                    Set<String> uuidsInFile = new HashSet<>();
                    for (String uuid : uuidsToDelete) {
                        // Each call rereads and parses the whole file. That means one read per
                        // UUID per file, then one more when removing.
                        if (yamlContainsUUID(target, uuid)) {
                            uuidsInFile.add(uuid);
                        }
                    }
                    if (!uuidsInFile.isEmpty()) {
                        yamlFilesToProcess.put(target, uuidsInFile);
                    }
                }
            }
        }

        // Process YAML files
        Map<String, Integer> yamlRemovals = new HashMap<>();
        for (Map.Entry<File, Set<String>> entry : yamlFilesToProcess.entrySet()) {
            // The count adds one for each YAML file where the pre-check found the UUID, once the
            // file was rewritten: removeUUIDsFromYaml reports 0 when reading or writing failed.
            if (removeUUIDsFromYaml(entry.getKey(), entry.getValue()) == 0) {
                continue;
            }
            for (String uuid : entry.getValue()) {
                yamlRemovals.merge(uuid, 1, Integer::sum);
            }
        }

        // Then, handle directories (with recursive file/folder matching)
        for (String uuid : uuidsToDelete) {
            // The total starts from the YAML entries and adds one for each directory match that
            // was deleted.
            int count = yamlRemovals.getOrDefault(uuid, 0);

            for (String link : ResetHelperMod.dataManager.getLinks()) {
                if (!isYamlFile(link)) {
                    File dir = resolveLink(serverRoot, link);
                    if (dir.exists() && dir.isDirectory()) {
                        List<File> files = findFilesWithUUID(dir, uuid);
                        for (File file : files) {
                            // An entry inside a matched folder is listed after it and went with it.
                            if (deleteRecursive(file) || !file.exists()) {
                                count++;
                                ResetHelperMod.logger.info("Deleted: " + file.getAbsolutePath());
                            } else {
                                ResetHelperMod.logger.warn("Failed to delete: " + file.getAbsolutePath());
                            }
                        }
                    }
                }
            }

            deletedCounts.put(uuid, count);
        }

        return deletedCounts;
    }

    /**
     * Get the server root directory.
     */
    public static File getServerRoot() {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server != null) {
            // When no server is running, the fallback is the process working directory.
            return server.func_71209_f("");
        }
        return new File(".");
    }

    /**
     * Search for folders matching the given name in the server directory.
     * @param folderName Exact folder name to search for
     * @param maxDepth Maximum depth to search (0 = only direct subfolders of the server root)
     * @return List of relative paths from server root
     */
    public static List<String> findFoldersInServer(String folderName, int maxDepth) {
        List<String> matches = new ArrayList<>();
        File serverRoot = getServerRoot();

        findFoldersRecursive(serverRoot, serverRoot, folderName.toLowerCase(), matches, 0, maxDepth);

        return matches;
    }

    private static void findFoldersRecursive(File serverRoot, File currentDir, String folderName,
                                            List<String> matches, int currentDepth, int maxDepth) {
        // Check depth limit
        if (currentDepth > maxDepth) {
            return;
        }

        if (currentDir == null || !currentDir.isDirectory()) {
            return;
        }

        File[] files = currentDir.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                String dirName = file.getName().toLowerCase();

                // Skip excluded folders
                if (dirName.equals("logs") || dirName.equals("crash-reports") ||
                    dirName.equals("libraries") || dirName.equals("versions") ||
                    dirName.equals(".git") || dirName.equals("gradle") ||
                    dirName.equals("build") || dirName.equals("bin") ||
                    dirName.equals("cache") || dirName.equals(".cache")) {
                    continue;
                }

                if (dirName.equals(folderName)) {
                    String relativePath = getRelativePath(serverRoot, file);
                    matches.add(relativePath);
                }

                // Continue searching in subdirectories
                findFoldersRecursive(serverRoot, file, folderName, matches, currentDepth + 1, maxDepth);
            }
        }
    }

    /**
     * Search for folders containing a partial string in their name.
     * @param partialName Partial folder name to search for
     * @param maxDepth Maximum depth to search (0 = only direct subfolders of the server root)
     * @return List of relative paths from server root
     */
    public static List<String> findFoldersContaining(String partialName, int maxDepth) {
        List<String> matches = new ArrayList<>();
        File serverRoot = getServerRoot();

        findFoldersContainingRecursive(serverRoot, serverRoot, partialName.toLowerCase(), matches, 0, maxDepth);

        return matches;
    }

    private static void findFoldersContainingRecursive(File serverRoot, File currentDir, String partialName,
                                                       List<String> matches, int currentDepth, int maxDepth) {
        if (currentDepth > maxDepth) {
            return;
        }

        if (currentDir == null || !currentDir.isDirectory()) {
            return;
        }

        File[] files = currentDir.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                String dirName = file.getName().toLowerCase();

                // Skip excluded folders
                if (dirName.equals("logs") || dirName.equals("crash-reports") ||
                    dirName.equals("libraries") || dirName.equals("versions") ||
                    dirName.equals(".git") || dirName.equals("gradle") ||
                    dirName.equals("build") || dirName.equals("bin") ||
                    dirName.equals("cache") || dirName.equals(".cache")) {
                    continue;
                }

                // An empty partialName matches every folder within the depth limit.
                if (dirName.contains(partialName)) {
                    String relativePath = getRelativePath(serverRoot, file);
                    matches.add(relativePath);
                }

                findFoldersContainingRecursive(serverRoot, file, partialName, matches, currentDepth + 1, maxDepth);
            }
        }
    }

    /**
     * Get a relative path from a base directory.
     */
    private static String getRelativePath(File base, File target) {
        String basePath = base.getAbsolutePath();
        String targetPath = target.getAbsolutePath();

        // For example, base "/srv" and target "/srv/world/playerdata" give "world/playerdata". A
        // target outside the base comes back as its absolute path with forward slashes.
        if (targetPath.startsWith(basePath)) {
            String relative = targetPath.substring(basePath.length());
            if (relative.startsWith(File.separator)) {
                relative = relative.substring(1);
            }
            return relative.replace("\\", "/");
        }

        return targetPath.replace("\\", "/");
    }
}
