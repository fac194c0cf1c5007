// Stand-in of the game server's online player, written from the mod's calls alone.
package net.minecraft.entity.player;

import java.util.UUID;

import net.minecraft.command.ICommandSender;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.IChatComponent;

/**
 * An online player, who can send commands. Chat sent to the player comes out on the server's
 * output with the player's name in front.
 */
public class EntityPlayerMP implements ICommandSender {

    private final String name;
    private final UUID id;

    public EntityPlayerMP(String name, UUID id) {
        this.name = name;
        this.id = id;
    }

    public UUID func_110124_au() {
        return id;
    }

    @Override
    public String func_70005_c_() {
        return name;
    }

    @Override
    public void func_145747_a(IChatComponent message) {
        MinecraftServer.func_71276_C().printChat("[" + name + "] " + message.getText());
    }
}
