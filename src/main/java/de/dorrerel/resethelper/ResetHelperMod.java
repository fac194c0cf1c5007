/*
 * Forge mod entry point: at pre-initialization it creates the resethelper config folder, then
 * builds and loads the shared ResetDataManager; at server start it registers the reset helper
 * command. The logger, folder and data manager are static so other classes reach them through this
 * class.
 */
package de.dorrerel.resethelper;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;

import de.dorrerel.resethelper.commands.CommandResetHelper;
import de.dorrerel.resethelper.data.ResetDataManager;

import java.io.File;

import org.apache.logging.log4j.Logger;

/**
 * The wildcard remote-version setting lets clients join without having this mod installed.
 */
@Mod(
    modid = ResetHelperMod.MODID,
    name = ResetHelperMod.NAME,
    version = ResetHelperMod.VERSION,
    acceptableRemoteVersions = "*"
)
public class ResetHelperMod {

    public static final String MODID = "resethelper";
    public static final String NAME = "Naruto Destination Reset Helper";
    public static final String VERSION = "1.0.0";

    @Mod.Instance(MODID)
    public static ResetHelperMod instance;

    public static Logger logger;

    public static File configDir;
    public static ResetDataManager dataManager;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        logger = event.getModLog();

        configDir = new File(event.getModConfigurationDirectory(), "resethelper");
        if (!configDir.exists()) {
            configDir.mkdirs();
        }

        // Built only after the folder exists, since the manager writes its JSON files there
        // without creating it.
        dataManager = new ResetDataManager(configDir);
        dataManager.load();

        logger.info("Naruto Destination Reset Helper v" + VERSION + " initialized!");
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        event.registerServerCommand(new CommandResetHelper());
        logger.info("Reset Helper command registered!");
    }
}
