/*
 * Wraps EnderAssets' BrineviaAssets service when that plugin is enabled. find is the only way to
 * get one: it loads the service, builds a SitePack cached under data/cache, and at once hands any
 * pack already cached to the service under OWNER. sitePack later refreshes or drops the pack on an
 * async task and hands it over again only when SitePack reports a change.
 */
package com.brinevia.plugin;

import com.brinevia.api.BrineviaAssets;
import com.brinevia.plugin.assets.SitePack;

import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The link to EnderAssets' service, when EnderAssets runs: rendering, change notices,
 * and the site's resource pack handed to it.
 */
final class EnderAssetsLink {

    /** The owner name EnderAssets keeps the pack under. */
    private static final String OWNER = "BrineVia";

    private final JavaPlugin plugin;
    private final BrineviaAssets assets;
    private final SitePack sitePack;

    private EnderAssetsLink(JavaPlugin plugin, BrineviaAssets assets) {
        this.plugin = plugin;
        this.assets = assets;
        // The cache folder is data/cache, the same "cache" entry DataFolder moves into data/.
        this.sitePack = new SitePack(
                plugin.getDataFolder().toPath().resolve(DataFolder.NAME).resolve("cache"), plugin.getLogger());
    }

    /**
     * The service, if it's there. Installed but disabled doesn't count as present.
     */
    static EnderAssetsLink find(JavaPlugin plugin) {
        Plugin other = Bukkit.getPluginManager().getPlugin("EnderAssets");
        // An installed but disabled plugin gives null, as does an absent one.
        if (other == null || !other.isEnabled()) return null;
        BrineviaAssets assets = Bukkit.getServicesManager().load(BrineviaAssets.class);
        // The plugin may be enabled without the service registered; that also gives null.
        if (assets == null) return null;
        EnderAssetsLink link = new EnderAssetsLink(plugin, assets);
        // Hand over an already cached site pack right away.
        Path cached = link.sitePack.cached();
        if (cached != null) assets.setPack(OWNER, cached);
        return link;
    }

    /** A renderer using the service and its blueprints. */
    LookRenderer renderer(Logger log) {
        // The renderer gets the service's blueprints as a single-element list.
        return new LookRenderer(assets, log, List.of(assets.blueprints()));
    }

    /** Registers a listener for changes of the service's assets. */
    void onChange(Runnable listener) {
        assets.onChange(listener);
    }

    /** The service's asset version. */
    String version() {
        return assets.version();
    }

    /**
     * Fetches the site's pack off the main thread, or forgets it when the url is blank,
     * and hands the result to EnderAssets if it changed.
     */
    void sitePack(String url, String sha1) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // A null or blank url drops the pack; otherwise the url and sha1 go to fetch. Both
            // report whether anything changed.
            boolean changed = (url == null || url.isBlank())
                    ? sitePack.forget()
                    : sitePack.fetch(url, sha1);
            // Hands whatever SitePack now holds as cached, only when it changed.
            if (changed) assets.setPack(OWNER, sitePack.cached());
        });
    }

}
