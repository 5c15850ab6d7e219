// Stand-in for Bukkit's Event: the base of every event; a Cancellable event keeps its flag here.
package org.bukkit.event;

public abstract class Event {
    public enum Result { DENY, DEFAULT, ALLOW }

    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
