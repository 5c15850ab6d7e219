// Stand-in for Bukkit's Action: the kind of click or step behind an interaction.
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR, PHYSICAL;

    public boolean isRightClick() { return this == RIGHT_CLICK_BLOCK || this == RIGHT_CLICK_AIR; }
}
