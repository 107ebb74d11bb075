/*
 * Reads the currency name, formatted amounts and balances through Vault's economy service. Each
 * method goes through resolve, which looks the service up on demand and keeps it once found, and
 * each catches runtime and linkage errors so a failing economy plugin yields null rather than an
 * exception. Warnings go through warnOnce, so at most one is logged for the life of the object.
 */
package com.brinevia.plugin;

import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The bridge to Vault's economy, so balances can be read through whatever economy
 * service is registered with Vault. Only reads, never changes a balance.
 */
final class EconomyBridge {

    private final Logger log;
    /** The admin switch for this integration. */
    private final boolean allowed;
    /** We don't nag more than once. */
    private boolean warnedOnce = false;

    /** The service, kept once it was found. */
    private volatile Economy economy;

    EconomyBridge(Logger log, boolean allowed) {
        this.log = log;
        this.allowed = allowed;
    }

    /** Vault itself is installed — a different question than whether it has a service. */
    private static boolean vaultPresent() {
        return Bukkit.getPluginManager().getPlugin("Vault") != null;
    }

    /** An economy service is there and the economy switch isn't off. */
    boolean isAvailable() {
        return allowed && resolve() != null;
    }

    /** The currency's plural name, trimmed, or null if there's no service or no name. */
    String currencyName() {
        Economy service = resolve();
        if (service == null) return null;
        try {
            String plural = service.currencyNamePlural();
            // null or whitespace gives null; " Dollars " gives "Dollars".
            return plural == null || plural.trim().isEmpty() ? null : plural.trim();
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** The amount as the service writes it, or null without a service or text. */
    String format(double amount) {
        Economy service = resolve();
        if (service == null) return null;
        try {
            String text = service.format(amount);
            // A null or blank text from the service is reported as null.
            return text == null || text.isBlank() ? null : text;
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * The current balance, or null if there is no service, the player has no account, or
     * the service didn't answer. null means "doesn't know", never 0.
     */
    Double balanceOf(OfflinePlayer player) {
        Economy service = resolve();
        if (service == null || player == null) return null;
        try {
            // No account gives null, not 0, so callers can tell an unknown balance from an empty
            // one.
            if (!service.hasAccount(player)) return null;
            return service.getBalance(player);
        } catch (RuntimeException | LinkageError e) {
            warnOnce("Vault's economy service didn't answer a balance lookup for "
                    + player.getName() + " (their balance is left off; everyone else's is read as normal): " + e);
            return null;
        }
    }

    /** The registered economy service. Only a found service is kept, so one registered
     *  later is still found on a later call. */
    private Economy resolve() {
        Economy cached = economy;
        // A kept service is returned without checking Vault again.
        if (cached != null) return cached;
        if (!vaultPresent()) return null;
        try {
            RegisteredServiceProvider<Economy> provider =
                    Bukkit.getServicesManager().getRegistration(Economy.class);
            // Nothing is kept when no provider is registered, so the next call looks again.
            if (provider == null) return null;
            economy = provider.getProvider();
            return economy;
        } catch (RuntimeException | LinkageError e) {
            warnOnce("Vault is installed but its economy service couldn't be read: " + e);
            return null;
        }
    }

    private void warnOnce(String message) {
        if (warnedOnce) return;
        log.warning(message);
        warnedOnce = true;
    }
}
