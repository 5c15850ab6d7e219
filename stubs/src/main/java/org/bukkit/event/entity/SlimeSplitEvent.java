// Stand-in for Bukkit's SlimeSplitEvent: a slime splits into smaller slimes.
package org.bukkit.event.entity;

import org.bukkit.entity.Slime;
import org.bukkit.event.Cancellable;

public class SlimeSplitEvent extends EntityEvent implements Cancellable {
    /**
     * The count is dropped, unlike Bukkit, which keeps it for getCount.
     */
    public SlimeSplitEvent(Slime slime, int count) {
        super(slime);
    }

    @Override
    public Slime getEntity() { return (Slime) super.getEntity(); }
}
