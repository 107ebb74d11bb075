// Stand-in for Vault's net.milkbowl.vault.economy.Economy: the economy service an economy plug-in registers.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** The economy service, found through the services manager. */
public interface Economy {
    /** The currency's name for amounts other than one. */
    String currencyNamePlural();

    /** The amount as this economy writes it. */
    String format(double amount);

    boolean hasAccount(OfflinePlayer player);

    double getBalance(OfflinePlayer player);
}
