// Stand-in of the game server's chat message type, written from the mod's calls alone. It is the
// parameter type of ICommandSender.func_145747_a, so the mod's jar links against a real server.
package net.minecraft.util;

public interface IChatComponent {

    String getText();
}
