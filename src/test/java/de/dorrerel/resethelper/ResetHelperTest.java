/*
 * Drives the reset-helper mod end to end through a server built on a temporary folder. Each test
 * gets a fresh server from start(), types console lines through run(), and checks the chat text,
 * the files under the folder and the JSON the mod writes under config/resethelper. Calling start()
 * again inside a test rebuilds the server on the same folder, which reloads the mod, its saved
 * lists and links, usercache.json and server.properties. Those two files must be written before
 * that call, because the server reads them only while it is being built. Files made by write() and
 * the links from playerFiles() give the preview, reset and confirm tests a known set of matches.
 */
package de.dorrerel.resethelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.dorrerel.resethelper.commands.CommandResetHelper;
import de.dorrerel.resethelper.data.ResetDataManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job as an operator runs it: the stand-in server loads the mod on a new server folder and
 * each command is a typed console line.
 */
public class ResetHelperTest {

    /**
     * A appears as a YAML key, as a folder name with its dashes removed and, in one test, as a
     * .dat file name.
     */
    static final String A = "01234567-89ab-cdef-0123-456789abcdef";
    /**
     * B owns the player file in playerFiles() and is the UUID the player Alice carries.
     */
    static final String B = "11111111-2222-3333-4444-555555555555";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private ByteArrayOutputStream out;
    private MinecraftServer server;

    @Before
    public void start() throws Exception {
        // The server folder; the relative paths given to write(), read() and the link commands all
        // sit under it.
        root = tmp.getRoot();
        out = new ByteArrayOutputStream();
        // The constructor reads server.properties and usercache.json at once and makes this server
        // the one func_71276_C returns, so a later start() replaces it for every caller.
        server = new MinecraftServer(root, new PrintStream(out, true));
        // Fires pre-init with root/config, then server-starting, which registers the resethelper
        // command; before this every line answers Unknown command.
        server.loadMod(ResetHelperMod.class);
    }

    @After
    public void cancelPending() {
        // Pending resets outlive a server in the mod's static map.
        run("resethelper cancel");
    }

    /** The chat lines that a console line gets back. */
    private String run(String line) {
        // Cleared first so the returned text holds only this line's output; the stream flushes on
        // each println, so nothing is left buffered.
        out.reset();
        server.handleConsoleLine(line);
        return out.toString();
    }

    private File write(String path, String text) throws IOException {
        File file = new File(root, path);
        // The parent always lies under root here, so it is never null; mkdirs lets a test name a
        // nested path in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(root, path).toPath()), "UTF-8");
    }

    /**
     * Two users, A and B, under users: and one other top-level key, so removing a user must leave
     * groups: alone.
     */
    private static final String YAML = "users:\n  " + A + ":\n    name: a\n  " + B + ":\n    name: b\ngroups:\n  admin: 1\n";

    /** B's player file, A's folder with its contents, both in a YAML file. */
    private void playerFiles() throws IOException {
        // Four matches for a preview: B's .dat file, A's undashed folder, and the user entries of
        // A and B in perms.yml; inventory.json inside the folder is not counted on its own.
        write("world/playerdata/" + B + ".dat", "");
        write("mods/data/" + A.replace("-", "") + "/inventory.json", "{}");
        write("perms.yml", YAML);
        run("resethelper link add world/playerdata");
        run("resethelper link add mods/data");
        run("resethelper link add perms.yml");
    }

    @Test
    public void loadMakesConfigFolderAndFindsSavedDataAfterRestart() throws Exception {
        // The folder exists straight after the mod loads, before any command has saved anything.
        assertTrue(new File(root, "config/resethelper").isDirectory());
        run("resethelper link add world");
        run("resethelper player add " + A + " whitelist");
        // A second start() on the same folder acts as a restart: only what was written to disk
        // comes back.
        start();
        // dataManager is static and replaced by the new load, so these checks read the reloaded
        // data.
        assertTrue(ResetHelperMod.dataManager.getLinks().contains("world"));
        assertTrue(ResetHelperMod.dataManager.isWhitelisted(A));
    }

    @Test
    public void commandRunsWhenTypedAndUnknownNamesAreRefused() {
        // The server strips the leading slash before it looks up the command name.
        assertTrue(run("/resethelper link list").contains("No links configured."));
        assertTrue(run("nosuchcommand").contains("Unknown command: nosuchcommand"));
    }

    @Test
    public void helpForNoOrUnknownSubcommand() {
        // Both an empty argument list and an unknown subcommand fall back to the help text.
        assertTrue(run("resethelper").contains("=== Reset Helper Commands ==="));
        assertTrue(run("resethelper bogus").contains("/resethelper link add <path>"));
    }

    @Test
    public void linkAdd() throws Exception {
        new File(root, "world/playerdata").mkdirs();
        write("perms.yml", YAML);
        assertTrue(run("resethelper link add world/playerdata").contains("Added link: [DIR] world/playerdata"));
        // The words after add are joined back with a space, so the link keeps it; a missing
        // directory only warns, and the link is still saved.
        String missing = run("resethelper link add my world");
        assertTrue(missing.contains("Warning: Directory does not exist"));
        assertTrue(missing.contains("Added link: [DIR] my world"));
        // 2 is the number of keys under users: in YAML, namely A and B.
        assertTrue(run("resethelper link add perms.yml").contains("Found 2 user entries in YAML file."));
        // An absolute path is stored as typed.
        assertTrue(run("resethelper link add " + root + "/world").contains("Added link: [DIR] " + root + "/world"));
        // The .YAML extension is recognised in upper case too.
        assertTrue(run("resethelper link add gone.YAML").contains("Warning: YAML file does not exist"));
        assertTrue(run("resethelper link add perms.yml").contains("Link already exists: perms.yml"));
        new File(root, "dir.yml").mkdir();
        // A directory whose name ends in .yml is refused as a YAML link.
        assertTrue(run("resethelper link add dir.yml").contains("Error: Path is not a file"));
        // A trailing slash asks for a directory, and perms.yml is a file.
        assertTrue(run("resethelper link add perms.yml/").contains("Error: Path is not a directory"));
        // links.json is rewritten on each change, so the saved file already holds the path with
        // the space.
        assertTrue(read("config/resethelper/links.json").contains("\"my world\""));
    }

    @Test
    public void linkRemove() throws Exception {
        run("resethelper link add world/playerdata");
        // Backslashes match the stored forward slashes, so either separator names the same link.
        assertTrue(run("resethelper link remove world\\playerdata").contains("Removed link: world\\playerdata"));
        assertTrue(run("resethelper link remove world/playerdata").contains("Link not found"));
        assertFalse(read("config/resethelper/links.json").contains("playerdata"));
    }

    @Test
    public void linkList() throws Exception {
        // Replacing B's key with a non-UUID leaves one valid user, hence OK:1 users.
        write("perms.yml", YAML.replace(B, "not-a-uuid"));
        new File(root, "world").mkdir();
        run("resethelper link add perms.yml");
        run("resethelper link add world");
        run("resethelper link add gone");
        String list = run("resethelper link list");
        // Entries are numbered in the order they were added and tagged with their type and whether
        // the path exists.
        assertTrue(list.contains("1. [YAML] [OK:1 users] perms.yml"));
        assertTrue(list.contains("2. [DIR] [OK] world"));
        assertTrue(list.contains("3. [DIR] [MISSING] gone"));
    }

    @Test
    public void linkFind() throws Exception {
        new File(root, "world/playerdata").mkdirs();
        new File(root, "mods/a/b/c/playerdata2").mkdirs();
        new File(root, "logs/playerdata").mkdirs();
        run("resethelper link add world/playerdata");
        // Matching ignores case and accepts folder names that contain the term, so playerdata2
        // three levels down counts; logs/playerdata appears in neither search, which leaves two
        // partial hits and one exact hit.
        String partial = run("resethelper link find PlayerData");
        assertTrue(partial.contains("=== Found 2 folder(s)"));
        assertTrue(partial.contains("[LINKED] world/playerdata"));
        assertTrue(partial.contains("[not linked] mods/a/b/c/playerdata2"));
        String exact = run("resethelper link find playerdata exact");
        assertTrue(exact.contains("=== Found 1 folder(s)"));
        assertTrue(run("resethelper link find nothing").contains("No folders found matching: nothing"));
    }

    @Test
    public void playerAddNormalisesUUID() throws Exception {
        // 32 hex digits in upper case come back as A, the dashed lower-case form.
        String added = run("resethelper player add 0123456789ABCDEF0123456789ABCDEF whitelist");
        assertTrue(added.contains("UUID " + A + " added to whitelist"));
        // Comparison uses the normalised form, so A in upper case is a duplicate.
        assertTrue(run("resethelper player add " + A.toUpperCase() + " whitelist").contains("is already in whitelist"));
        // Only whitelist and blacklist are list types.
        assertTrue(run("resethelper player add " + A + " greylist").contains("Invalid list type"));
        assertTrue(read("config/resethelper/whitelist.json").contains(A));
    }

    @Test
    public void playerRemove() throws Exception {
        run("resethelper player add " + A + " blacklist");
        assertTrue(run("resethelper player remove " + A + " blacklist").contains("UUID " + A + " removed from blacklist"));
        assertTrue(run("resethelper player remove " + A + " blacklist").contains("UUID " + A + " was not in blacklist"));
        assertFalse(read("config/resethelper/blacklist.json").contains(A));
    }

    @Test
    public void playerList() {
        assertTrue(run("resethelper player list blacklist").contains("Blacklist is empty."));
        run("resethelper player add " + B + " blacklist");
        String list = run("resethelper player list blacklist");
        // The header counts the entries; the list numbers them from 1.
        assertTrue(list.contains("=== Blacklist (1 entries) ==="));
        assertTrue(list.contains("1. " + B));
    }

    @Test
    public void namesResolveThroughProfileCacheThenOfflineMode() throws Exception {
        // Written before start() because the profile cache reads usercache.json only when the
        // server is built.
        write("usercache.json", "[{\"name\":\"Alice\",\"uuid\":\"" + B + "\"}]");
        start();
        // The name lookup ignores case, so alice finds Alice's UUID, B.
        assertTrue(run("resethelper player add alice whitelist").contains("UUID " + B + " added to whitelist"));
        // With online-mode absent, which means true, a name missing from the cache cannot be
        // resolved.
        assertTrue(run("resethelper player add Bob whitelist").contains("Could not resolve player/UUID: Bob"));
        write("server.properties", "online-mode=false\n");
        start();
        // In offline mode the UUID is the name-based (MD5, version 3) UUID of OfflinePlayer:
        // followed by the name.
        String offline = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes("UTF-8")).toString();
        assertTrue(run("resethelper player add Bob whitelist").contains("UUID " + offline + " added to whitelist"));
    }

    @Test
    public void previewCountsPlayersAndMatches() throws Exception {
        playerFiles();
        String preview = run("resethelper preview all");
        assertTrue(preview.contains("Players affected: 2"));
        assertTrue(preview.contains("Total files to delete: 4"));
        // Files are listed by absolute path, and YAML users are shown as (user entry).
        assertTrue(preview.contains(new File(root, "world/playerdata/" + B + ".dat").getAbsolutePath()));
        assertTrue(preview.contains("(user entry)"));
    }

    @Test
    public void resetNeedsLinksThenAsksForConfirmation() throws Exception {
        run("resethelper player add " + B + " blacklist");
        // With no links, the reset stops before it asks for confirmation.
        assertTrue(run("resethelper reset blacklist").contains("No folder links configured!"));
        playerFiles();
        String reset = run("resethelper reset blacklist");
        assertTrue(reset.contains("=== RESET CONFIRMATION REQUIRED ==="));
        assertTrue(reset.contains("Players to reset: 1"));
        // Only B is on the blacklist, so the count is 2: B's .dat file and B's YAML entry.
        assertTrue(reset.contains("Files to delete: 2"));
    }

    @Test
    public void confirmDeletesAllButWhitelisted() throws Exception {
        playerFiles();
        write("world/playerdata/" + A + ".dat", "");
        run("resethelper player add " + B + " whitelist");
        // Everyone but the whitelisted B is reset, which here is only A: A's .dat file, A's folder
        // and A's YAML entry make the 3 deleted files.
        run("resethelper reset whitelist");
        String done = run("resethelper confirm");
        assertTrue(done.contains("Players processed: 1"));
        assertTrue(done.contains("Files deleted: 3"));
        assertFalse(new File(root, "mods/data/" + A.replace("-", "")).exists());
        assertFalse(new File(root, "world/playerdata/" + A + ".dat").exists());
        assertTrue(new File(root, "world/playerdata/" + B + ".dat").exists());
        // A's key and its nested lines are gone, the rest of the text is unchanged, and the file
        // no longer ends in a newline.
        assertEquals("users:\n  " + B + ":\n    name: b\ngroups:\n  admin: 1", read("perms.yml"));
    }

    @Test
    public void confirmAfterThirtySecondsIsRefused() throws Exception {
        playerFiles();
        run("resethelper reset all");
        // The pending reset sits in a static map of the command keyed by sender, the console's
        // under "console"; setting its timestamp back 30001 ms puts it one millisecond past the
        // 30-second window.
        Field field = CommandResetHelper.class.getDeclaredField("pendingResets");
        field.setAccessible(true);
        Object pending = ((Map<?, ?>) field.get(null)).get("console");
        Field timestamp = pending.getClass().getDeclaredField("timestamp");
        timestamp.setAccessible(true);
        timestamp.setLong(pending, System.currentTimeMillis() - 30001);
        assertTrue(run("resethelper confirm").contains("Confirmation timed out."));
        // A timed-out confirmation deletes nothing.
        assertTrue(new File(root, "world/playerdata/" + B + ".dat").exists());
    }

    @Test
    public void cancelDropsPendingReset() throws Exception {
        playerFiles();
        // A reset for one named UUID also waits for confirmation, so cancel has something to drop.
        run("resethelper reset player " + B);
        assertTrue(run("resethelper cancel").contains("Reset cancelled."));
        assertTrue(run("resethelper confirm").contains("No pending reset to confirm."));
        assertTrue(run("resethelper cancel").contains("No pending reset to cancel."));
    }

    @Test
    public void eachSenderConfirmsOnlyItsOwnReset() throws Exception {
        playerFiles();
        // A player sender whose chat output carries its name in brackets.
        EntityPlayerMP player = new EntityPlayerMP("Alice", UUID.fromString(B));
        run("resethelper reset all");
        out.reset();
        // Alice has no pending reset of her own, and her confirm leaves the console's reset in
        // place.
        server.executeCommand(player, "resethelper confirm");
        assertTrue(out.toString().contains("[Alice] No pending reset to confirm."));
        assertTrue(run("resethelper confirm").contains("=== Reset Complete ==="));
    }

    @Test
    public void completion() {
        // Player-name completions come from this online list.
        server.players.add(new EntityPlayerMP("Alice", UUID.fromString(B)));
        // An empty last word matches every option, printed space-separated on one line in the
        // command's order.
        assertEquals("link player reset preview confirm cancel\n", run("resethelper \t"));
        // Matching is on the start of the last word, so l after link leaves only list.
        assertEquals("list\n", run("/resethelper link l\t"));
        assertEquals("add remove list\n", run("resethelper player \t"));
        assertEquals("all\n", run("resethelper preview a\t"));
        assertEquals("exact\n", run("resethelper link find world \t"));
        // Prefixes match without regard to case, so a gives Alice.
        assertEquals("Alice\n", run("resethelper player add a\t"));
        assertEquals("Alice\n", run("resethelper reset player \t"));
        assertEquals("blacklist\n", run("resethelper player list b\t"));
        assertEquals("whitelist blacklist\n", run("resethelper player remove Alice \t"));
    }

    @Test
    public void dataManagerCalls() throws Exception {
        ResetDataManager data = ResetHelperMod.dataManager;
        // The UUID is stored in upper case and found in lower case, so whitelist and blacklist
        // checks ignore case.
        data.addToWhitelist(A.toUpperCase());
        data.addToBlacklist(B);
        assertTrue(data.isWhitelisted(A) && !data.isWhitelisted(B));
        assertTrue(data.isBlacklisted(B.toUpperCase()) && !data.isBlacklisted(A));
        // The backslash and slash forms count as one link, stored with forward slashes.
        data.addLink("C:\\mc\\saves\\w1");
        data.addLink("C:/mc/saves/w1");
        data.addLink("C:/mc/saves2");
        // SAVES matches a whole path component regardless of case, so saves2 is left out and the
        // duplicate shows once.
        assertEquals(Arrays.asList("C:/mc/saves/w1"), data.findLinksByFolderName("SAVES"));
        data.clearWhitelist();
        data.clearBlacklist();
        data.clearLinks();
        // Each clear is saved, so the restarted server loads three empty sets.
        start();
        assertTrue(ResetHelperMod.dataManager.getWhitelist().isEmpty());
        assertTrue(ResetHelperMod.dataManager.getBlacklist().isEmpty());
        assertTrue(ResetHelperMod.dataManager.getLinks().isEmpty());
    }

    @Test
    public void damagedJsonLoadsAsEmptySet() throws Exception {
        // Truncated JSON and a literal null both load as empty rather than failing the start.
        write("config/resethelper/whitelist.json", "[\"" + A + "\"");
        write("config/resethelper/links.json", "null");
        start();
        assertTrue(ResetHelperMod.dataManager.getWhitelist().isEmpty());
        assertTrue(ResetHelperMod.dataManager.getLinks().isEmpty());
    }
}
