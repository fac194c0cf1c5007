// Stand-in of the game server's command type, written from the mod's calls alone. It is the
// parameter type of registerServerCommand, so the mod's jar links against a real server.
package net.minecraft.command;

import java.util.List;

public interface ICommand {

    String func_71517_b();

    String func_71518_a(ICommandSender sender);

    void func_71515_b(ICommandSender sender, String[] args);

    List func_71516_a(ICommandSender sender, String[] args);
}
