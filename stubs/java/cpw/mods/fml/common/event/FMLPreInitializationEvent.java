// Stand-in of the game server's pre-init event, written from the mod's calls alone.
package cpw.mods.fml.common.event;

import java.io.File;

import org.apache.logging.log4j.Logger;

public class FMLPreInitializationEvent {

    private final Logger modLog;
    private final File configDir;

    public FMLPreInitializationEvent(Logger modLog, File configDir) {
        this.modLog = modLog;
        this.configDir = configDir;
    }

    public Logger getModLog() {
        return modLog;
    }

    /**
     * The server's config/ folder.
     */
    public File getModConfigurationDirectory() {
        return configDir;
    }
}
