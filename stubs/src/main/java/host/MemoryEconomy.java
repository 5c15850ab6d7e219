// Stand-in economy for Vault (no Bukkit counterpart): balances kept in memory; a withdrawal beyond the balance fails.
package host;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

public class MemoryEconomy implements Economy {
    private final Map<UUID, Double> balances = new HashMap<>();

    @Override public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }
    @Override public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

    @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Cannot withdraw negative funds");
        if (!has(player, amount)) return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Insufficient funds");
        balances.put(player.getUniqueId(), getBalance(player) - amount);
        return new EconomyResponse(amount, getBalance(player), ResponseType.SUCCESS, null);
    }

    @Override public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Cannot deposit negative funds");
        balances.put(player.getUniqueId(), getBalance(player) + amount);
        return new EconomyResponse(amount, getBalance(player), ResponseType.SUCCESS, null);
    }
}
