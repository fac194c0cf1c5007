// Stand-in of the game server's command sender, written from the mod's calls alone.
package net.minecraft.command;

import net.minecraft.util.IChatComponent;

public interface ICommandSender {

    /**
     * The sender's name.
     */
    String func_70005_c_();

    /**
     * Sends a chat message to the sender.
     */
    void func_145747_a(IChatComponent message);
}
