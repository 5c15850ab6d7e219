// Stand-in for Bukkit's PlayerInteractEntityEvent: a player right-clicks an entity.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEntityEvent extends PlayerEvent implements Cancellable {
    private final Entity clickedEntity;
    private final EquipmentSlot hand;

    public PlayerInteractEntityEvent(Player who, Entity clickedEntity, EquipmentSlot hand) {
        super(who);
        this.clickedEntity = clickedEntity;
        this.hand = hand;
    }

    public Entity getRightClicked() { return clickedEntity; }
    public EquipmentSlot getHand() { return hand; }
}
