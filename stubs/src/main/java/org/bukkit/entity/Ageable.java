// Stand-in for Bukkit's Ageable: a mob that is a baby or an adult; ageing is not simulated, so age is not kept.
package org.bukkit.entity;

public class Ageable extends Mob {
    public void setAdult() { }
    public void setAgeLock(boolean lock) { }
}
