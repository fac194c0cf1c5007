// Stand-in of the game server's server-starting event, written from the mod's calls alone.
package cpw.mods.fml.common.event;

import net.minecraft.command.ICommand;
import net.minecraft.server.MinecraftServer;

public class FMLServerStartingEvent {

    private final MinecraftServer server;

    public FMLServerStartingEvent(MinecraftServer server) {
        this.server = server;
    }

    /**
     * The server runs the command from then on when its name is typed.
     */
    public void registerServerCommand(ICommand command) {
        server.registerCommand(command);
    }
}
