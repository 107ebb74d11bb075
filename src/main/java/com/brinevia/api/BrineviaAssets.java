package com.brinevia.api;

import com.brinevia.render.AssetReader;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * The one set of assets BrineVia has for the whole server: the client jar
 * Minecraft's textures come from, and the resource packs on top of it.
 *
 * <p>It is registered as a Bukkit service.
 */
public interface BrineviaAssets {

    /**
     * Completes once the first scan has happened, which is a moment and not a fact:
     * {@link #clientJar()} is null both before this and when no jar is wanted.
     */
    CompletableFuture<Void> ready();

    /** The vanilla client jar drawing reads, or null when there is none. */
    Path clientJar();

    /**
     * Why there is no client jar where one cannot be had, worded to be printed as
     * it stands, or null once there is one.
     */
    String whyNoClientJar();

    /** The resource packs, without the client jar. */
    List<Path> packs();

    /** Everything read, jar first when there is one, then packs. */
    List<Path> sources();

    /** The reader over {@link #sources()}, or null when there are none. */
    AssetReader reader();

    /** A stamp of what is read. It changes when the files do, so it can be a cache key. */
    String version();

    /**
     * Called after the sources have been rebuilt. By then the reader is the new
     * one rather than the old.
     */
    void onChange(Runnable listener);

    /**
     * Hands over a resource pack kept under the owner's name, replacing the one it had;
     * null drops it. Read as the site's pack is, and the sources are rebuilt.
     */
    void setPack(String owner, Path pack);

    /** The folder EnderMap and Portraits both read ModelEngine models from. */
    Path blueprints();

    /**
     * Takes EnderMap's client jar and resource pack settings into BrineVia's
     * config, where BrineVia has none of its own.
     */
    void adoptLegacy(String clientJar, boolean downloadClientJar, List<Path> packs);
}
