/*
 * Implements the /resethelper chat command: it manages a set of linked folders or YAML files, a
 * UUID whitelist and blacklist kept by ResetHelperMod.dataManager, and runs player resets through
 * ResetHelperUtil. The dispatcher lowercases the first word and hands the remaining words to one
 * handler per subcommand. Preview and reset both build their target UUIDs in getTargetUUIDs and
 * count files with ResetHelperUtil.previewReset. Reset does not delete anything itself; it parks a
 * PendingReset in a static map keyed per sender. A later confirm within 30 seconds removes that
 * entry and calls ResetHelperUtil.resetPlayers on the stored UUIDs, while cancel just drops the
 * entry.
 */
package de.dorrerel.resethelper.commands;

import de.dorrerel.resethelper.ResetHelperMod;
import de.dorrerel.resethelper.util.ResetHelperUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;

public class CommandResetHelper extends CommandBase {

    /**
     * Static, so every instance of the command shares it; each sender key holds at most one
     * pending request, and a new reset request overwrites the earlier one and restarts its
     * 30-second window.
     */
    private static final Map<String, PendingReset> pendingResets = new HashMap<>();
    /**
     * Compared against elapsed milliseconds in handleConfirm; 30000 ms matches the "within 30
     * seconds" text printed by handleReset, so changing one means changing the other.
     */
    private static final long CONFIRMATION_TIMEOUT_MS = 30000;

    @Override
    public String func_71517_b() {
        return "resethelper";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/resethelper <link|player|reset|preview|confirm|cancel> ...";
    }

    @Override
    public int func_82362_a() {
        return 4;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // Both a bare command and an unknown subcommand fall back to the full help text.
        if (args.length < 1) {
            sendHelp(sender);
            return;
        }

        // Lowercasing makes subcommands case-insensitive, so "Reset" and "RESET" both reach
        // handleReset.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "link":
                // copyOfRange drops the subcommand, so each handler sees its own action or mode at
                // index 0: for input ["link","add","world"], handleLinkCommand receives
                // ["add","world"].
                handleLinkCommand(sender, Arrays.copyOfRange(args, 1, args.length));
                break;
            case "player":
                handlePlayerCommand(sender, Arrays.copyOfRange(args, 1, args.length));
                break;
            case "reset":
                handleReset(sender, Arrays.copyOfRange(args, 1, args.length));
                break;
            case "preview":
                handlePreview(sender, Arrays.copyOfRange(args, 1, args.length));
                break;
            case "confirm":
                // confirm and cancel take no arguments; any words after them are ignored.
                handleConfirm(sender);
                break;
            case "cancel":
                handleCancel(sender);
                break;
            default:
                sendHelp(sender);
                break;
        }
    }

    /**
     * Handle /resethelper link <add|remove|list|find> [path]
     */
    private void handleLinkCommand(ICommandSender sender, String[] args) {
        if (args.length < 1) {
            sendMessage(sender, EnumChatFormatting.RED, "Usage: /resethelper link <add|remove|list|find> [path/name]");
            return;
        }

        String action = args[0].toLowerCase();

        switch (action) {
            case "add":
                if (args.length < 2) {
                    sendMessage(sender, EnumChatFormatting.RED, "Usage: /resethelper link add <path>");
                    return;
                }
                // Rejoins all remaining words with single spaces, so a path containing spaces
                // survives the split: ["add","My","World"] gives "My World".
                String pathToAdd = joinArgs(args, 1);
                // The resolved File is only used for the checks and messages below; the raw text
                // pathToAdd is what gets stored, so list, remove and find later work with that
                // exact string.
                File target = ResetHelperUtil.resolveLink(
                    ResetHelperUtil.getServerRoot(), pathToAdd);

                // The YAML test on the typed path picks the validation: a YAML link must be a
                // regular file, and any other link must be a directory.
                boolean isYaml = ResetHelperUtil.isYamlFile(pathToAdd);

                if (isYaml) {
                    // A missing target only warns and still falls through to addLink, so links can
                    // be registered before the file exists; an existing target of the wrong kind
                    // is rejected by the return.
                    if (!target.exists()) {
                        sendMessage(sender, EnumChatFormatting.YELLOW,
                            "Warning: YAML file does not exist: " + target.getAbsolutePath());
                        sendMessage(sender, EnumChatFormatting.YELLOW,
                            "Adding link anyway - make sure the path is correct.");
                    } else if (!target.isFile()) {
                        sendMessage(sender, EnumChatFormatting.RED,
                            "Error: Path is not a file: " + target.getAbsolutePath());
                        return;
                    } else {
                        // The parsed UUIDs only feed the count message here; nothing from them is
                        // stored.
                        Set<String> uuids = ResetHelperUtil.extractUUIDsFromYaml(target);
                        sendMessage(sender, EnumChatFormatting.GRAY,
                            "Found " + uuids.size() + " user entries in YAML file.");
                    }
                } else {
                    if (!target.exists()) {
                        sendMessage(sender, EnumChatFormatting.YELLOW,
                            "Warning: Directory does not exist: " + target.getAbsolutePath());
                        sendMessage(sender, EnumChatFormatting.YELLOW,
                            "Adding link anyway - make sure the path is correct.");
                    } else if (!target.isDirectory()) {
                        sendMessage(sender, EnumChatFormatting.RED,
                            "Error: Path is not a directory: " + target.getAbsolutePath());
                        return;
                    }
                }

                // A false result from addLink is reported as a duplicate link.
                if (ResetHelperMod.dataManager.addLink(pathToAdd)) {
                    String linkType = isYaml ? "[YAML] " : "[DIR] ";
                    sendMessage(sender, EnumChatFormatting.GREEN, "Added link: " + linkType + pathToAdd);
                } else {
                    sendMessage(sender, EnumChatFormatting.YELLOW, "Link already exists: " + pathToAdd);
                }
                break;

            case "remove":
                if (args.length < 2) {
                    sendMessage(sender, EnumChatFormatting.RED, "Usage: /resethelper link remove <path>");
                    return;
                }
                // Removal is by the joined text, so the path must be typed the same way it was
                // added.
                String pathToRemove = joinArgs(args, 1);
                if (ResetHelperMod.dataManager.removeLink(pathToRemove)) {
                    sendMessage(sender, EnumChatFormatting.GREEN, "Removed link: " + pathToRemove);
                } else {
                    sendMessage(sender, EnumChatFormatting.RED, "Link not found: " + pathToRemove);
                }
                break;

            case "list":
                Set<String> links = ResetHelperMod.dataManager.getLinks();
                if (links.isEmpty()) {
                    sendMessage(sender, EnumChatFormatting.YELLOW, "No links configured.");
                } else {
                    sendMessage(sender, EnumChatFormatting.AQUA, "=== Configured Links (" + links.size() + ") ===");
                    // Numbering is only for display; remove takes the path text, not this index.
                    int index = 1;
                    for (String link : links) {
                        File resolved = ResetHelperUtil.resolveLink(ResetHelperUtil.getServerRoot(), link);
                        String typeTag;
                        String status;

                        // YAML links are parsed again on every list to show a live user count, and
                        // a YAML path that exists but is not a regular file shows as missing.
                        // Directory links only check existence, so any existing path shows [OK].
                        if (ResetHelperUtil.isYamlFile(link)) {
                            typeTag = EnumChatFormatting.LIGHT_PURPLE + "[YAML]";
                            if (resolved.exists() && resolved.isFile()) {
                                Set<String> uuids = ResetHelperUtil.extractUUIDsFromYaml(resolved);
                                status = EnumChatFormatting.GREEN + "[OK:" + uuids.size() + " users]";
                            } else {
                                status = EnumChatFormatting.RED + "[MISSING]";
                            }
                        } else {
                            typeTag = EnumChatFormatting.BLUE + "[DIR]";
                            status = resolved.exists() ? EnumChatFormatting.GREEN + "[OK]" : EnumChatFormatting.RED + "[MISSING]";
                        }

                        // RESET after the status stops its color from running into the link text.
                        sendMessage(sender, EnumChatFormatting.WHITE,
                            index + ". " + typeTag + " " + status + EnumChatFormatting.RESET + " " + link);
                        index++;
                    }
                }
                break;

            case "find":
                if (args.length < 2) {
                    sendMessage(sender, EnumChatFormatting.RED, "Usage: /resethelper link find <foldername> [exact]");
                    sendMessage(sender, EnumChatFormatting.GRAY, "  Searches the entire server for folders with that name.");
                    sendMessage(sender, EnumChatFormatting.GRAY, "  Add 'exact' for exact name match, otherwise partial match.");
                    return;
                }
                // Only args[1] is the search name, so a name with spaces can't be searched; any
                // third word other than "exact" (case-insensitive) means partial matching.
                String folderName = args[1];
                boolean exactMatch = args.length > 2 && args[2].equalsIgnoreCase("exact");
                sendMessage(sender, EnumChatFormatting.GRAY, "Searching server directory for '" + folderName + "'...");

                List<String> foundFolders;
                if (exactMatch) {
                    // 10 is the search depth of both searches, not a cap on the number of results.
                    foundFolders = ResetHelperUtil.findFoldersInServer(folderName, 10);
                } else {
                    foundFolders = ResetHelperUtil.findFoldersContaining(folderName, 10);
                }

                if (foundFolders.isEmpty()) {
                    sendMessage(sender, EnumChatFormatting.YELLOW, "No folders found matching: " + folderName);
                } else {
                    sendMessage(sender, EnumChatFormatting.AQUA,
                        "=== Found " + foundFolders.size() + " folder(s) matching '" + folderName + "' ===");
                    Set<String> existingLinks = ResetHelperMod.dataManager.getLinks();
                    for (String path : foundFolders) {
                        // Linked status is an exact string match against stored links, so a folder
                        // that was linked under different text shows as [not linked].
                        String status = existingLinks.contains(path) ?
                            EnumChatFormatting.GREEN + "[LINKED]" : EnumChatFormatting.GRAY + "[not linked]";
                        sendMessage(sender, EnumChatFormatting.WHITE,
                            status + " " + EnumChatFormatting.YELLOW + path);
                    }
                    sendMessage(sender, EnumChatFormatting.GRAY, "Use /resethelper link add <path> to add a folder.");
                }
                break;

            default:
                sendMessage(sender, EnumChatFormatting.RED, "Unknown action: " + action);
                sendMessage(sender, EnumChatFormatting.RED, "Usage: /resethelper link <add|remove|list|find> [path/name]");
                break;
        }
    }

    /**
     * Handle /resethelper player <add|remove|list> ...
     */
    private void handlePlayerCommand(ICommandSender sender, String[] args) {
        if (args.length < 1) {
            sendMessage(sender, EnumChatFormatting.RED, "Usage: /resethelper player <add|remove|list> ...");
            return;
        }

        String action = args[0].toLowerCase();

        switch (action) {
            case "add":
                // add and remove need three words here: the action, the player or UUID, and the
                // list type, which handlePlayerAddRemove receives in that order.
                if (args.length < 3) {
                    sendMessage(sender, EnumChatFormatting.RED,
                        "Usage: /resethelper player add <player/uuid> <whitelist|blacklist>");
                    return;
                }
                handlePlayerAddRemove(sender, args[1], args[2], true);
                break;

            case "remove":
                if (args.length < 3) {
                    sendMessage(sender, EnumChatFormatting.RED,
                        "Usage: /resethelper player remove <player/uuid> <whitelist|blacklist>");
                    return;
                }
                handlePlayerAddRemove(sender, args[1], args[2], false);
                break;

            case "list":
                if (args.length < 2) {
                    sendMessage(sender, EnumChatFormatting.RED,
                        "Usage: /resethelper player list <whitelist|blacklist>");
                    return;
                }
                handlePlayerList(sender, args[1]);
                break;

            default:
                sendMessage(sender, EnumChatFormatting.RED, "Unknown action: " + action);
                sendMessage(sender, EnumChatFormatting.RED, "Usage: /resethelper player <add|remove|list> ...");
                break;
        }
    }

    private void handlePlayerAddRemove(ICommandSender sender, String playerOrUUID, String listType, boolean add) {
        // The player is resolved before the list type is checked, so an unresolvable name is
        // reported even when the list type is also invalid.
        String uuid = ResetHelperUtil.resolveToUUID(playerOrUUID);
        if (uuid == null) {
            sendMessage(sender, EnumChatFormatting.RED, "Could not resolve player/UUID: " + playerOrUUID);
            sendMessage(sender, EnumChatFormatting.YELLOW, "Note: For offline players, use their UUID directly.");
            return;
        }

        // Lowercasing lets "Whitelist" or "BLACKLIST" match.
        listType = listType.toLowerCase();
        String listName;
        boolean success;

        switch (listType) {
            case "whitelist":
                listName = "whitelist";
                // The boolean signals that the list changed; below, false means "already present"
                // for add and "not present" for remove.
                success = add ? ResetHelperMod.dataManager.addToWhitelist(uuid)
                              : ResetHelperMod.dataManager.removeFromWhitelist(uuid);
                break;
            case "blacklist":
                listName = "blacklist";
                success = add ? ResetHelperMod.dataManager.addToBlacklist(uuid)
                              : ResetHelperMod.dataManager.removeFromBlacklist(uuid);
                break;
            default:
                sendMessage(sender, EnumChatFormatting.RED, "Invalid list type. Use 'whitelist' or 'blacklist'.");
                return;
        }

        String verb = add ? "added to" : "removed from";
        if (success) {
            sendMessage(sender, EnumChatFormatting.GREEN, "UUID " + uuid + " " + verb + " " + listName);
            // Shown whenever the typed text differs from the resolved UUID, for example when a
            // player name was given instead of a UUID.
            if (!playerOrUUID.equals(uuid)) {
                sendMessage(sender, EnumChatFormatting.GRAY, "(Player: " + playerOrUUID + ")");
            }
        } else {
            if (add) {
                sendMessage(sender, EnumChatFormatting.YELLOW, "UUID " + uuid + " is already in " + listName);
            } else {
                sendMessage(sender, EnumChatFormatting.RED, "UUID " + uuid + " was not in " + listName);
            }
        }
    }

    private void handlePlayerList(ICommandSender sender, String listType) {
        // Lowercasing lets list types match regardless of case, as in handlePlayerAddRemove.
        listType = listType.toLowerCase();
        Set<String> list;
        String listName;

        switch (listType) {
            case "whitelist":
                list = ResetHelperMod.dataManager.getWhitelist();
                listName = "Whitelist";
                break;
            case "blacklist":
                list = ResetHelperMod.dataManager.getBlacklist();
                listName = "Blacklist";
                break;
            default:
                sendMessage(sender, EnumChatFormatting.RED, "Invalid list type. Use 'whitelist' or 'blacklist'.");
                return;
        }

        if (list.isEmpty()) {
            sendMessage(sender, EnumChatFormatting.YELLOW, listName + " is empty.");
        } else {
            sendMessage(sender, EnumChatFormatting.AQUA, "=== " + listName + " (" + list.size() + " entries) ===");
            int index = 1;
            // Entries print as stored UUIDs, in the set's iteration order, with no name lookup.
            for (String uuid : list) {
                sendMessage(sender, EnumChatFormatting.WHITE, index + ". " + uuid);
                index++;
            }
        }
    }

    private void handlePreview(ICommandSender sender, String[] args) {
        if (args.length < 1) {
            sendMessage(sender, EnumChatFormatting.RED,
                "Usage: /resethelper preview <whitelist|blacklist|all|player> [playername/uuid]");
            return;
        }

        String mode = args[0].toLowerCase();
        // The full args go through so the player mode can read its name at args[1]; a null return
        // means getTargetUUIDs already sent an error, so this method returns silently.
        Set<String> uuidsToPreview = getTargetUUIDs(sender, mode, args);

        if (uuidsToPreview == null) return;

        // Empty differs from null: the mode was valid but matched nobody.
        if (uuidsToPreview.isEmpty()) {
            sendMessage(sender, EnumChatFormatting.YELLOW, "No players would be affected.");
            return;
        }

        // Maps each UUID to its file paths, and summing the list sizes gives the total. Example:
        // two UUIDs with 3 and 0 files give 3, and only the first UUID is listed below because
        // empty lists are skipped.
        Map<String, List<String>> preview = ResetHelperUtil.previewReset(uuidsToPreview);

        int totalFiles = 0;
        for (List<String> files : preview.values()) {
            totalFiles += files.size();
        }

        sendMessage(sender, EnumChatFormatting.AQUA, "=== Reset Preview ===");
        sendMessage(sender, EnumChatFormatting.WHITE, "Mode: " + mode);
        sendMessage(sender, EnumChatFormatting.WHITE, "Players affected: " + uuidsToPreview.size());
        sendMessage(sender, EnumChatFormatting.WHITE, "Total files to delete: " + totalFiles);

        // The 50-file cap keeps chat readable: with 51 files only the summary prints, and with 0
        // files neither the list nor the note appears.
        if (totalFiles > 0 && totalFiles <= 50) {
            sendMessage(sender, EnumChatFormatting.GRAY, "--- Files ---");
            for (Map.Entry<String, List<String>> entry : preview.entrySet()) {
                if (!entry.getValue().isEmpty()) {
                    sendMessage(sender, EnumChatFormatting.YELLOW, "UUID: " + entry.getKey());
                    for (String file : entry.getValue()) {
                        sendMessage(sender, EnumChatFormatting.GRAY, "  - " + file);
                    }
                }
            }
        } else if (totalFiles > 50) {
            sendMessage(sender, EnumChatFormatting.YELLOW, "(Too many files to list, showing summary only)");
        }
    }

    private void handleReset(ICommandSender sender, String[] args) {
        if (args.length < 1) {
            sendMessage(sender, EnumChatFormatting.RED,
                "Usage: /resethelper reset <whitelist|blacklist|all|player> [playername/uuid]");
            return;
        }

        // Checked before targets are computed, so reset refuses to run without links even in
        // blacklist or player mode, which don't read links in getTargetUUIDs; preview has no such
        // check.
        if (ResetHelperMod.dataManager.getLinks().isEmpty()) {
            sendMessage(sender, EnumChatFormatting.RED,
                "No folder links configured! Use /resethelper link add <path> first.");
            return;
        }

        String mode = args[0].toLowerCase();
        Set<String> uuidsToDelete = getTargetUUIDs(sender, mode, args);

        if (uuidsToDelete == null) return;

        if (uuidsToDelete.isEmpty()) {
            sendMessage(sender, EnumChatFormatting.YELLOW, "No players would be affected.");
            return;
        }

        // Used only for counting; the pending request stores the UUIDs, not this file list, so
        // handleConfirm acts on whatever resetPlayers finds at confirmation time.
        Map<String, List<String>> preview = ResetHelperUtil.previewReset(uuidsToDelete);
        int totalFiles = 0;
        for (List<String> files : preview.values()) {
            totalFiles += files.size();
        }

        // When there is nothing to delete, no pending entry is created, so a later confirm reports
        // that nothing is pending.
        if (totalFiles == 0) {
            sendMessage(sender, EnumChatFormatting.YELLOW, "No files found to delete for the specified players.");
            return;
        }

        String senderKey = getSenderKey(sender);
        // put replaces any earlier pending reset from the same sender key.
        pendingResets.put(senderKey, new PendingReset(uuidsToDelete, mode, totalFiles));

        sendMessage(sender, EnumChatFormatting.RED, "=== RESET CONFIRMATION REQUIRED ===");
        sendMessage(sender, EnumChatFormatting.YELLOW, "Mode: " + mode);
        sendMessage(sender, EnumChatFormatting.YELLOW, "Players to reset: " + uuidsToDelete.size());
        sendMessage(sender, EnumChatFormatting.YELLOW, "Files to delete: " + totalFiles);
        sendMessage(sender, EnumChatFormatting.RED, "");
        sendMessage(sender, EnumChatFormatting.RED, "Type /resethelper confirm within 30 seconds to proceed.");
        sendMessage(sender, EnumChatFormatting.RED, "Type /resethelper cancel to abort.");
        sendMessage(sender, EnumChatFormatting.RED, "THIS ACTION CANNOT BE UNDONE!");
    }

    private void handleConfirm(ICommandSender sender) {
        String senderKey = getSenderKey(sender);
        PendingReset pending = pendingResets.get(senderKey);

        if (pending == null) {
            sendMessage(sender, EnumChatFormatting.RED, "No pending reset to confirm.");
            return;
        }

        // Example: a request stored at time t is accepted up to t+30000 ms and expires from
        // t+30001. Expired entries are removed only when their owner tries to confirm.
        if (System.currentTimeMillis() - pending.timestamp > CONFIRMATION_TIMEOUT_MS) {
            pendingResets.remove(senderKey);
            sendMessage(sender, EnumChatFormatting.RED, "Confirmation timed out. Please start the reset again.");
            return;
        }

        // Removed before running, so a repeated confirm cannot execute the same reset twice; it
        // gets "No pending reset to confirm."
        pendingResets.remove(senderKey);
        sendMessage(sender, EnumChatFormatting.YELLOW, "Executing reset... Please wait.");

        // resetPlayers returns a count per UUID; "Players processed" reports this map's size and
        // "Files deleted" the sum of its values.
        Map<String, Integer> results = ResetHelperUtil.resetPlayers(pending.uuids);

        int totalDeleted = 0;
        for (int count : results.values()) {
            totalDeleted += count;
        }

        sendMessage(sender, EnumChatFormatting.GREEN, "=== Reset Complete ===");
        sendMessage(sender, EnumChatFormatting.GREEN, "Players processed: " + results.size());
        sendMessage(sender, EnumChatFormatting.GREEN, "Files deleted: " + totalDeleted);

        // Writes an audit line to the mod logger with the sender, the mode stored at request time
        // and the totals.
        ResetHelperMod.logger.info("Reset executed by " + sender.func_70005_c_() +
            " - Mode: " + pending.mode + ", Players: " + results.size() + ", Files: " + totalDeleted);
    }

    private void handleCancel(ICommandSender sender) {
        String senderKey = getSenderKey(sender);
        // Map.remove returns the removed value, so one call both clears the entry and tells
        // whether one existed.
        if (pendingResets.remove(senderKey) != null) {
            sendMessage(sender, EnumChatFormatting.GREEN, "Reset cancelled.");
        } else {
            sendMessage(sender, EnumChatFormatting.YELLOW, "No pending reset to cancel.");
        }
    }

    private Set<String> getTargetUUIDs(ICommandSender sender, String mode, String[] args) {
        // A fresh set on each call; the blacklist case copies entries in with addAll, so the set
        // kept in a PendingReset is separate from the data manager's list.
        Set<String> targetUUIDs = new HashSet<>();

        switch (mode) {
            case "whitelist":
                // Whitelist mode subtracts: every UUID found through the links that is not
                // whitelisted. Example: 10 found and a whitelist of 4, with 3 of them among the
                // found UUIDs, give 7 to reset and print "10 total UUIDs, 4 whitelisted, 7 to
                // reset", since the whitelisted figure is the size of the whole list.
                Set<String> allUUIDs = ResetHelperUtil.collectAllUUIDsFromLinks();
                Set<String> whitelist = ResetHelperMod.dataManager.getWhitelist();
                for (String uuid : allUUIDs) {
                    if (!whitelist.contains(uuid)) {
                        targetUUIDs.add(uuid);
                    }
                }
                sendMessage(sender, EnumChatFormatting.GRAY,
                    "Found " + allUUIDs.size() + " total UUIDs, " + whitelist.size() +
                    " whitelisted, " + targetUUIDs.size() + " to reset");
                break;

            case "blacklist":
                // Blacklist mode takes the entries as they are, without checking whether they
                // appear in any link.
                targetUUIDs.addAll(ResetHelperMod.dataManager.getBlacklist());
                break;

            case "all":
                targetUUIDs.addAll(ResetHelperUtil.collectAllUUIDsFromLinks());
                break;

            case "player":
                // args[0] is the mode, so the player name is at args[1]; this usage text names
                // reset even when called from preview.
                if (args.length < 2) {
                    sendMessage(sender, EnumChatFormatting.RED,
                        "Usage: /resethelper reset player <playername/uuid>");
                    return null;
                }
                String uuid = ResetHelperUtil.resolveToUUID(args[1]);
                if (uuid == null) {
                    sendMessage(sender, EnumChatFormatting.RED,
                        "Could not resolve player/UUID: " + args[1]);
                    return null;
                }
                targetUUIDs.add(uuid);
                break;

            default:
                sendMessage(sender, EnumChatFormatting.RED,
                    "Invalid mode. Use: whitelist, blacklist, all, or player");
                return null;
        }

        return targetUUIDs;
    }

    /**
     * Players are keyed by the toString of func_110124_au(); every other sender shares the single
     * "console" key, so such senders can confirm or cancel each other's pending resets.
     */
    private String getSenderKey(ICommandSender sender) {
        if (sender instanceof EntityPlayerMP) {
            return ((EntityPlayerMP) sender).func_110124_au().toString();
        }
        return "console";
    }

    private void sendHelp(ICommandSender sender) {
        sendMessage(sender, EnumChatFormatting.AQUA, "=== Reset Helper Commands ===");

        sendMessage(sender, EnumChatFormatting.GOLD, "--- Link Management ---");
        sendMessage(sender, EnumChatFormatting.YELLOW, "/resethelper link add <path>");
        sendMessage(sender, EnumChatFormatting.GRAY, "  Add a folder path to scan for UUID files");
        sendMessage(sender, EnumChatFormatting.YELLOW, "/resethelper link remove <path>");
        sendMessage(sender, EnumChatFormatting.GRAY, "  Remove a folder path");
        sendMessage(sender, EnumChatFormatting.YELLOW, "/resethelper link list");
        sendMessage(sender, EnumChatFormatting.GRAY, "  List all configured folder paths");
        sendMessage(sender, EnumChatFormatting.YELLOW, "/resethelper link find <foldername> [exact]");
        sendMessage(sender, EnumChatFormatting.GRAY, "  Search server for folders matching that name");

        sendMessage(sender, EnumChatFormatting.GOLD, "--- Player Lists ---");
        sendMessage(sender, EnumChatFormatting.YELLOW, "/resethelper player add <player/uuid> <whitelist|blacklist>");
        sendMessage(sender, EnumChatFormatting.GRAY, "  Add a player to whitelist or blacklist");
        sendMessage(sender, EnumChatFormatting.YELLOW, "/resethelper player remove <player/uuid> <whitelist|blacklist>");
        sendMessage(sender, EnumChatFormatting.GRAY, "  Remove a player from whitelist or blacklist");
        sendMessage(sender, EnumChatFormatting.YELLOW, "/resethelper player list <whitelist|blacklist>");
        sendMessage(sender, EnumChatFormatting.GRAY, "  Display all UUIDs in the specified list");

        sendMessage(sender, EnumChatFormatting.GOLD, "--- Reset Operations ---");
        sendMessage(sender, EnumChatFormatting.YELLOW, "/resethelper preview <whitelist|blacklist|all|player> [name/uuid]");
        sendMessage(sender, EnumChatFormatting.GRAY, "  Preview what files would be deleted");
        sendMessage(sender, EnumChatFormatting.YELLOW, "/resethelper reset <whitelist|blacklist|all|player> [name/uuid]");
        sendMessage(sender, EnumChatFormatting.GRAY, "  Reset player data (requires confirmation)");
        sendMessage(sender, EnumChatFormatting.GRAY, "  - whitelist: Delete all EXCEPT whitelisted players");
        sendMessage(sender, EnumChatFormatting.GRAY, "  - blacklist: Delete only blacklisted players");
        sendMessage(sender, EnumChatFormatting.GRAY, "  - all: Delete all player data");
        sendMessage(sender, EnumChatFormatting.GRAY, "  - player <name/uuid>: Delete specific player");
        sendMessage(sender, EnumChatFormatting.YELLOW, "/resethelper confirm");
        sendMessage(sender, EnumChatFormatting.GRAY, "  Confirm a pending reset");
        sendMessage(sender, EnumChatFormatting.YELLOW, "/resethelper cancel");
        sendMessage(sender, EnumChatFormatting.GRAY, "  Cancel a pending reset");
    }

    private void sendMessage(ICommandSender sender, EnumChatFormatting color, String message) {
        // The color constant is concatenated before the text so it applies to the whole line; an
        // empty message, like the blank line in handleReset, produces only the formatting.
        sender.func_145747_a(new ChatComponentText(color + message));
    }

    /**
     * Joins args from startIndex onward with one space between words and returns an empty string
     * when startIndex is past the end. Example: ["add","a","b"] with startIndex 1 gives "a b".
     */
    private String joinArgs(String[] args, int startIndex) {
        StringBuilder sb = new StringBuilder();
        for (int i = startIndex; i < args.length; i++) {
            if (i > startIndex) sb.append(" ");
            sb.append(args[i]);
        }
        return sb.toString();
    }

    @Override
    public List func_71516_a(ICommandSender sender, String[] args) {
        // args.length includes the word being typed, so length 1 completes subcommands, 2 the
        // action or mode, 3 the next operand and 4 the last.
        if (args.length == 1) {
            return func_71530_a(args, new String[] {"link", "player", "reset", "preview", "confirm", "cancel"});
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase();
            // Unknown subcommands fall through this switch to the empty list at the end.
            switch (sub) {
                case "link":
                    return func_71530_a(args, new String[] {"add", "remove", "list", "find"});
                case "player":
                    return func_71530_a(args, new String[] {"add", "remove", "list"});
                case "reset":
                case "preview":
                    return func_71530_a(args, new String[] {"whitelist", "blacklist", "all", "player"});
            }
        } else if (args.length == 3) {
            String sub = args[0].toLowerCase();
            String action = args[1].toLowerCase();
            if (sub.equals("player") && (action.equals("add") || action.equals("remove"))) {
                // For player add/remove, position 3 offers the names from func_71213_z and
                // position 4 offers the list types below, matching the word order
                // handlePlayerAddRemove expects.
                return func_71530_a(args, MinecraftServer.func_71276_C().func_71213_z());
            }
            if (sub.equals("player") && action.equals("list")) {
                return func_71530_a(args, new String[] {"whitelist", "blacklist"});
            }
            if ((sub.equals("reset") || sub.equals("preview")) && action.equals("player")) {
                return func_71530_a(args, MinecraftServer.func_71276_C().func_71213_z());
            }
        } else if (args.length == 4) {
            String sub = args[0].toLowerCase();
            String action = args[1].toLowerCase();
            if (sub.equals("link") && action.equals("find")) {
                // /resethelper link find <name> [exact]
                return func_71530_a(args, new String[] {"exact"});
            }
            if (sub.equals("player") && (action.equals("add") || action.equals("remove"))) {
                return func_71530_a(args, new String[] {"whitelist", "blacklist"});
            }
        }
        // Every unmatched position or subcommand gets an empty list, so no suggestions appear.
        return new ArrayList();
    }

    /**
     * A snapshot of a reset awaiting confirmation; handleConfirm reads its uuids, mode and
     * timestamp.
     */
    private static class PendingReset {
        final Set<String> uuids;
        final String mode;
        final int fileCount;
        final long timestamp;

        PendingReset(Set<String> uuids, String mode, int fileCount) {
            this.uuids = uuids;
            this.mode = mode;
            this.fileCount = fileCount;
            // The timestamp is taken at construction, so the timeout counts from when handleReset
            // stored the request.
            this.timestamp = System.currentTimeMillis();
        }
    }
}
