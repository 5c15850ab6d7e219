// Stand-in for Bukkit's HumanEntity: a living entity that can have an inventory open.
package org.bukkit.entity;

import java.util.UUID;

public class HumanEntity extends LivingEntity {
    protected HumanEntity(UUID id) { super(id); }
}
