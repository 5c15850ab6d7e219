// Stand-in for Bukkit's Ageable: a mob that is a baby or an adult.
package org.bukkit.entity;

public class Ageable extends Mob {
    private boolean adult, ageLock;

    public boolean isAdult() { return adult; }
    public void setAdult() { adult = true; }
    public void setAgeLock(boolean lock) { ageLock = lock; }
    public boolean getAgeLock() { return ageLock; }
}
