// Stand-in of the game server's command base class, written from the mod's calls alone.
package net.minecraft.command;

import java.util.ArrayList;
import java.util.List;

public abstract class CommandBase implements ICommand {

    /**
     * The permission level a sender needs.
     */
    public abstract int func_82362_a();

    /**
     * Those options that start with the last word of args, ignoring case.
     */
    public static List func_71530_a(String[] args, String... options) {
        String last = args[args.length - 1];
        List<String> matches = new ArrayList<String>();
        for (String option : options) {
            if (option.regionMatches(true, 0, last, 0, last.length())) {
                matches.add(option);
            }
        }
        return matches;
    }
}
