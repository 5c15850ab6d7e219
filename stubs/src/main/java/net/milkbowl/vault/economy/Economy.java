// Stand-in for Vault's Economy: the server's currency, as a service in the services manager.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/**
 * Vault's Economy also declares format, account and bank methods.
 */
public interface Economy {
    double getBalance(OfflinePlayer player);
    boolean has(OfflinePlayer player, double amount);
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
