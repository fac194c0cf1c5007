// Stand-in of the game server's chat colours, written from the mod's calls alone.
package net.minecraft.util;

/**
 * colour + text gives the text with that colour's formatting code in front.
 */
public enum EnumChatFormatting {
    BLUE('9'),
    GREEN('a'),
    AQUA('b'),
    RED('c'),
    LIGHT_PURPLE('d'),
    YELLOW('e'),
    WHITE('f'),
    GOLD('6'),
    GRAY('7'),
    RESET('r');

    private final char code;

    EnumChatFormatting(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
