// Stand-in of the game server, written from the mod's calls alone, with a short start that loads
// the mod as the server does and runs the commands typed at its console.
package net.minecraft.server;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;

import de.dorrerel.resethelper.ResetHelperMod;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommand;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.management.PlayerProfileCache;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;
import org.apache.logging.log4j.LogManager;

/**
 * The server folder holds config/, usercache.json (the profile cache) and server.properties, whose
 * online-mode is true when absent. The console is the sender named "Server".
 */
public class MinecraftServer implements ICommandSender {

    private static MinecraftServer server;

    private final File folder;
    private final PrintStream out;
    private final boolean onlineMode;
    private final PlayerProfileCache profileCache;
    private final Map<String, ICommand> commands = new TreeMap<String, ICommand>();

    /**
     * The players online; empty at the console.
     */
    public final List<EntityPlayerMP> players = new ArrayList<EntityPlayerMP>();

    public MinecraftServer(File folder, PrintStream out) throws IOException {
        this.folder = folder;
        this.out = out;
        Properties properties = new Properties();
        File propertiesFile = new File(folder, "server.properties");
        if (propertiesFile.exists()) {
            try (FileReader reader = new FileReader(propertiesFile)) {
                properties.load(reader);
            }
        }
        onlineMode = Boolean.parseBoolean(properties.getProperty("online-mode", "true"));
        profileCache = new PlayerProfileCache(new File(folder, "usercache.json"));
        server = this;
    }

    /**
     * Starts on the server folder given, or the working folder, and reads console lines until the
     * input ends.
     */
    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(new File(args.length > 0 ? args[0] : "."), System.out);
        server.loadMod(ResetHelperMod.class);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            server.handleConsoleLine(line);
        }
    }

    /**
     * Sets the mod's Instance field, then sends its event handlers pre-init and server-starting.
     */
    public void loadMod(Class<?> modClass) throws Exception {
        Object mod = modClass.newInstance();
        for (Field field : modClass.getFields()) {
            if (field.isAnnotationPresent(Mod.Instance.class)) {
                field.set(null, mod);
            }
        }
        String modid = modClass.getAnnotation(Mod.class).modid();
        fire(mod, new FMLPreInitializationEvent(LogManager.getLogger(modid), new File(folder, "config")));
        fire(mod, new FMLServerStartingEvent(this));
    }

    private void fire(Object mod, Object event) throws Exception {
        for (Method method : mod.getClass().getMethods()) {
            if (method.isAnnotationPresent(Mod.EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                method.invoke(mod, event);
            }
        }
    }

    public void registerCommand(ICommand command) {
        commands.put(command.func_71517_b(), command);
    }

    /**
     * A command, with or without "/" in front; a line ending in Tab prints the completions of what
     * stands before it instead.
     */
    public void handleConsoleLine(String line) {
        if (line.endsWith("\t")) {
            out.println(String.join(" ", complete(line.substring(0, line.length() - 1))));
        } else {
            executeCommand(this, line);
        }
    }

    public void executeCommand(ICommandSender sender, String line) {
        String[] words = (line.startsWith("/") ? line.substring(1) : line).trim().split(" ");
        if (words[0].isEmpty()) {
            return;
        }
        ICommand command = commands.get(words[0]);
        if (command == null) {
            sender.func_145747_a(new ChatComponentText("Unknown command: " + words[0]));
            return;
        }
        command.func_71515_b(sender, Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * As a client's Tab key asks the server: command names for the first word, else the command's
     * completions of its words, the last one partly typed.
     */
    public List<String> complete(String text) {
        String[] words = (text.startsWith("/") ? text.substring(1) : text).split(" ", -1);
        if (words.length == 1) {
            return CommandBase.func_71530_a(words, commands.keySet().toArray(new String[0]));
        }
        ICommand command = commands.get(words[0]);
        if (command == null) {
            return new ArrayList<String>();
        }
        return command.func_71516_a(this, Arrays.copyOfRange(words, 1, words.length));
    }

    public static MinecraftServer func_71276_C() {
        return server;
    }

    /**
     * A file under the server's folder.
     */
    public File func_71209_f(String name) {
        return new File(folder, name);
    }

    public boolean func_71266_T() {
        return onlineMode;
    }

    /**
     * The names of the players online.
     */
    public String[] func_71213_z() {
        String[] names = new String[players.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = players.get(i).func_70005_c_();
        }
        return names;
    }

    public PlayerProfileCache func_152358_ax() {
        return profileCache;
    }

    @Override
    public String func_70005_c_() {
        return "Server";
    }

    @Override
    public void func_145747_a(IChatComponent message) {
        printChat(message.getText());
    }

    /**
     * One line of chat with its formatting codes removed.
     */
    public void printChat(String text) {
        out.println(text.replaceAll("\u00a7.", ""));
    }
}
