// Stand-in for SCore's ExecutableItemInterface: one ExecutableItems definition that builds its item.
package com.ssomar.score.api.executableitems.config;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface ExecutableItemInterface {
    ItemStack buildItem(int amount, Optional<Player> creator, Optional<UUID> creatorId);
}
