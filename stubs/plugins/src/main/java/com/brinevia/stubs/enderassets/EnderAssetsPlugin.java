// Stand-in for the EnderAssets plug-in: runs BrineVia's own AssetsModule over plugins/EnderAssets/resourcepacks/.
package com.brinevia.stubs.enderassets;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Creates and starts com.brinevia.plugin.assets.AssetsModule, which registers the BrineviaAssets
 * service. The module lives in BrineVia's jar, which the host loads in the same class loader, so
 * it is reached by name. Its settings are this plug-in's config.yml (assets.client-jar: a client
 * jar on this machine, or none); it is never let download one.
 */
public final class EnderAssetsPlugin extends JavaPlugin {
    private static final String MODULE = "com.brinevia.plugin.assets.AssetsModule";

    private Object module;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        if (getConfig().getBoolean("assets.download-client-jar", false)) {
            getLogger().warning("assets.download-client-jar is ignored here: the stand-in reads only local files");
            getConfig().set("assets.download-client-jar", false);
        }
        try {
            module = Class.forName(MODULE, true, getClass().getClassLoader())
                    .getConstructor(JavaPlugin.class).newInstance(this);
            module.getClass().getMethod("start").invoke(module);
        } catch (ReflectiveOperationException | LinkageError e) {
            getLogger().severe("Couldn't start BrineVia's AssetsModule (is BrineVia.jar in plugins/?): " + e);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    /** enderassets reload: reads the packs again. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (module == null || args.length != 1 || !args[0].equalsIgnoreCase("reload")) return false;
        try {
            module.getClass().getMethod("reload").invoke(module);
        } catch (ReflectiveOperationException e) {
            sender.sendMessage("Couldn't reload: " + e);
            return true;
        }
        sender.sendMessage("EnderAssets reads its packs again");
        return true;
    }
}
