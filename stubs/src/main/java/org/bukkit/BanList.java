// Stand-in for Bukkit's BanList: the server's list of banned player names.
package org.bukkit;

import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class BanList {
    public enum Type { NAME, PROFILE, IP }

    private final Set<String> banned = new HashSet<>();

    /**
     * Only the lowercased name is kept. Bukkit also records reason, expiry and source, and there
     * an expired ban no longer counts.
     */
    public void addBan(String target, String reason, Date expires, String source) { banned.add(target.toLowerCase(Locale.ROOT)); }
    public void pardon(String target) { banned.remove(target.toLowerCase(Locale.ROOT)); }
    public boolean isBanned(String target) { return target != null && banned.contains(target.toLowerCase(Locale.ROOT)); }
}
