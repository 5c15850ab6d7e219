/*
 * Keeps player bounty jobs in SQL tables. Issuing a bounty resets its row and gives the target a
 * fresh issue id, so acceptances stored under an older id stop matching. Hunters list bounties and
 * accept them through command, which calls accept. Both current and interdiction recheck a bounty
 * and the hunter's acceptance under the present issue id; interdiction does this through current,
 * throttled per target and hunter pair, and stamps the target's persistent data on a match. Each
 * database method opens its own connection, creates the two side tables through schema and works
 * in one locking transaction that it rolls back on SQLException.
 */
package com.example.dunerealms;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

final class BountyJobs {
    /**
     * Key under which interdiction stores, on the target, the epoch-millisecond time of the last
     * matching check.
     */
    private static final NamespacedKey INTERDICTED = new NamespacedKey("dunerealms", "last_bounty_interdiction");
    /**
     * Set only after both CREATE statements succeed, so a failure makes the next call try again;
     * afterwards schema returns at once.
     */
    private static boolean schemaReady;

    /**
     * receipt is a name-based UUID built from issue and hunter, so the same pair always yields the
     * same receipt; acceptedAt is epoch milliseconds.
     */
    record Acceptance(UUID issue, UUID receipt, long acceptedAt) {}
    /**
     * Static map, shared by all interdiction calls, of the last check time per target/hunter key.
     */
    private static final Map<UUID, Long> checkTimes = new HashMap<>();
    private BountyJobs() {}

    /**
     * Matches on a lowercased product-name substring; the result picks MySQL upsert syntax and
     * text binding, otherwise ON CONFLICT syntax and object binding.
     */
    private static boolean mysql(Connection c) throws SQLException {
        String name = c.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT);
        return name.contains("mysql") || name.contains("mariadb");
    }

    // MySQL/MariaDB columns hold UUIDs as text; other drivers take the UUID object directly.
    private static void bindUuid(PreparedStatement q, int index, UUID id, boolean mysql) throws SQLException {
        if (mysql) q.setString(index, id.toString()); else q.setObject(index, id);
    }

    /**
     * Synchronized so concurrent first callers run the CREATE statements one at a time; IF NOT
     * EXISTS makes a repeat harmless.
     */
    private static synchronized void schema(Connection c) throws SQLException {
        if (schemaReady) return;
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS dune_bounty_issues(target VARCHAR(36) PRIMARY KEY,issue_id VARCHAR(36) NOT NULL)");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS dune_bounty_acceptances(issue_id VARCHAR(36) NOT NULL,hunter VARCHAR(36) NOT NULL,target VARCHAR(36) NOT NULL,accepted_at BIGINT NOT NULL,PRIMARY KEY(issue_id,hunter))");
            schemaReady = true;
        }
    }

    /**
     * Upserts the issue id for a target, replacing any earlier one; both ids are bound as text on
     * every driver.
     */
    private static void setEpoch(Connection c, UUID target, UUID issue, boolean mysql) throws SQLException {
        try (PreparedStatement q = c.prepareStatement(mysql ? "INSERT INTO dune_bounty_issues(target,issue_id) VALUES(?,?) ON DUPLICATE KEY UPDATE issue_id=VALUES(issue_id)" : "INSERT INTO dune_bounty_issues(target,issue_id) VALUES(?,?) ON CONFLICT(target) DO UPDATE SET issue_id=EXCLUDED.issue_id")) {
            q.setString(1, target.toString()); q.setString(2, issue.toString()); q.executeUpdate();
        }
    }

    /**
     * Re-issuing for the same target resets claimed and hunter and rotates the issue id in one
     * transaction, so the bounty row and the id change together.
     */
    static void issue(SharedDatabase db, UUID target, String world, int reward) throws SQLException {
        try (Connection c = db.connect()) {
            boolean mysql = mysql(c); schema(c); c.setAutoCommit(false);
            try {
                try (PreparedStatement q = c.prepareStatement(mysql ? "INSERT INTO dune_bounties(target,world,reward,claimed,hunter) VALUES(?,?,?,FALSE,NULL) ON DUPLICATE KEY UPDATE world=VALUES(world),reward=VALUES(reward),claimed=FALSE,hunter=NULL" : "INSERT INTO dune_bounties(target,world,reward,claimed,hunter) VALUES(?,?,?,FALSE,NULL) ON CONFLICT(target) DO UPDATE SET world=EXCLUDED.world,reward=EXCLUDED.reward,claimed=FALSE,hunter=NULL")) {
                    bindUuid(q, 1, target, mysql); q.setString(2, world); q.setInt(3, reward); q.executeUpdate();
                }
                setEpoch(c, target, UUID.randomUUID(), mysql); c.commit();
            } catch (SQLException e) { c.rollback(); throw e; }
        }
    }

    /**
     * FOR UPDATE holds the issue row until commit, so accept and issue for one target run one
     * after another; returns null when no id was ever set.
     */
    private static UUID epoch(Connection c, UUID target) throws SQLException {
        try (PreparedStatement q = c.prepareStatement("SELECT issue_id FROM dune_bounty_issues WHERE target=? FOR UPDATE")) {
            q.setString(1, target.toString());
            try (ResultSet r = q.executeQuery()) { return r.next() ? UUID.fromString(r.getString(1)) : null; }
        }
    }

    /**
     * World name is compared ignoring case; creative and spectator players are never eligible.
     */
    private static boolean eligible(Player p) {
        return p != null && p.isOnline() && !p.isDead() && p.getWorld().getName().equalsIgnoreCase("arrakis")
                && (p.getGameMode() == GameMode.SURVIVAL || p.getGameMode() == GameMode.ADVENTURE);
    }

    /**
     * A null issue returns null without a query, which current relies on when the target has no
     * issue row.
     */
    private static Acceptance acceptance(Connection c, UUID issue, UUID hunter) throws SQLException {
        if (issue == null) return null;
        try (PreparedStatement q = c.prepareStatement("SELECT accepted_at FROM dune_bounty_acceptances WHERE issue_id=? AND hunter=?")) {
            q.setString(1, issue.toString()); q.setString(2, hunter.toString());
            // The receipt is recomputed rather than stored, so it equals the one accept returned
            // for the same issue and hunter.
            try (ResultSet r = q.executeQuery()) { return r.next() ? new Acceptance(issue, UUID.nameUUIDFromBytes((issue + ":" + hunter).getBytes(StandardCharsets.UTF_8)), r.getLong(1)) : null; }
        }
    }

    /**
     * Bad players are rejected with IllegalArgumentException before any connection opens.
     */
    static Acceptance accept(SharedDatabase db, Player hunter, Player target) throws SQLException {
        if (!eligible(hunter) || !eligible(target) || hunter.equals(target)) throw new IllegalArgumentException("Choose a different active Arrakis bounty target.");
        try (Connection c = db.connect()) {
            boolean mysql = mysql(c); schema(c); c.setAutoCommit(false);
            // RuntimeException is caught too, so the IllegalArgumentException for an inactive
            // bounty rolls back and frees the row lock.
            try {
                // Locks the open bounty row; a missing row, another world, or a reward of zero or
                // less rejects the acceptance.
                try (PreparedStatement q = c.prepareStatement("SELECT world,reward FROM dune_bounties WHERE target=? AND claimed=FALSE FOR UPDATE")) {
                    bindUuid(q, 1, target.getUniqueId(), mysql);
                    try (ResultSet r = q.executeQuery()) { if (!r.next() || !r.getString(1).equalsIgnoreCase("arrakis") || r.getInt(2) <= 0) throw new IllegalArgumentException("That bounty is no longer active on Arrakis."); }
                }
                UUID issue = epoch(c, target.getUniqueId());
                // A bounty with no issue row gets a new id inside the same transaction, so later
                // acceptances share it.
                if (issue == null) { issue = UUID.randomUUID(); setEpoch(c, target.getUniqueId(), issue, mysql); }
                Acceptance prior = acceptance(c, issue, hunter.getUniqueId());
                // Accepting twice returns the first acceptance with its original time, avoiding an
                // insert that the (issue_id, hunter) key would reject.
                if (prior != null) { c.commit(); return prior; }
                long at = System.currentTimeMillis();
                try (PreparedStatement q = c.prepareStatement("INSERT INTO dune_bounty_acceptances(issue_id,hunter,target,accepted_at) VALUES(?,?,?,?)")) {
                    q.setString(1, issue.toString()); q.setString(2, hunter.getUniqueId().toString()); q.setString(3, target.getUniqueId().toString()); q.setLong(4, at); q.executeUpdate();
                }
                c.commit();
                return new Acceptance(issue, UUID.nameUUIDFromBytes((issue + ":" + hunter.getUniqueId()).getBytes(StandardCharsets.UTF_8)), at);
            } catch (SQLException | RuntimeException e) { c.rollback(); throw e; }
        }
    }

    /**
     * With claimed false any hunter matches an open bounty; with claimed true the stored hunter
     * must equal this hunter, ignoring case. A mismatch commits to free the lock and returns null.
     */
    static Acceptance current(SharedDatabase db, UUID target, UUID hunter, boolean claimed) throws SQLException {
        try (Connection c = db.connect()) {
            boolean mysql = mysql(c); schema(c); c.setAutoCommit(false);
            try {
                try (PreparedStatement q = c.prepareStatement("SELECT world,claimed,hunter FROM dune_bounties WHERE target=? FOR UPDATE")) {
                    bindUuid(q, 1, target, mysql);
                    try (ResultSet r = q.executeQuery()) { if (!r.next() || !r.getString(1).equalsIgnoreCase("arrakis") || r.getBoolean(2) != claimed || (claimed && !hunter.toString().equalsIgnoreCase(r.getString(3)))) { c.commit(); return null; } }
                }
                // If the target has no issue id, epoch yields null and acceptance then returns
                // null.
                Acceptance a = acceptance(c, epoch(c, target), hunter); c.commit(); return a;
            } catch (SQLException e) { c.rollback(); throw e; }
        }
    }

    /**
     * Does nothing when the hunter is ineligible, the acceptance is null, or the named plugin is
     * missing or disabled.
     */
    static void receipt(Player hunter, String kind, Acceptance a, long at) {
        if (!eligible(hunter) || a == null) return;
        Plugin translator = Bukkit.getPluginManager().getPlugin("JarvisTranslator");
        if (translator == null || !translator.isEnabled()) return;
        // The method is found by name and exact parameter types; a missing method or one that
        // throws is caught as ReflectiveOperationException and logged.
        try { translator.getClass().getMethod("recordBountyActivity", Player.class, String.class, UUID.class, long.class).invoke(translator, hunter, kind, a.receipt(), at); }
        catch (ReflectiveOperationException ignored) { translator.getLogger().warning("Native bounty quest receipt unavailable"); }
    }

    static void interdiction(SharedDatabase db, Player hunter, Player target) {
        if (!eligible(hunter) || !eligible(target) || hunter.equals(target)) return;
        long now = System.currentTimeMillis();
        // Target comes before hunter in the key, so swapping the two players gives a different
        // entry.
        UUID key = UUID.nameUUIDFromBytes((target.getUniqueId() + ":" + hunter.getUniqueId()).getBytes(StandardCharsets.UTF_8));
        // Throttle database checks per target/hunter pair and prune stale entries once the cache grows large.
        if (now - checkTimes.getOrDefault(key, 0L) < 2000L) return;
        if (checkTimes.size() > 4096) checkTimes.entrySet().removeIf(e -> now - e.getValue() > 60000L);
        // The time is recorded before the query, so even a failed check blocks the pair for 2000
        // ms; a retry 1500 ms later returns early.
        checkTimes.put(key, now);
        // Only an open bounty this hunter accepted under the current issue id stamps the target;
        // SQL errors are dropped, so this never throws them.
        try { if (current(db, target.getUniqueId(), hunter.getUniqueId(), false) != null) target.getPersistentDataContainer().set(INTERDICTED, PersistentDataType.LONG, now); }
        catch (SQLException ignored) { }
    }

    /**
     * args[0] is never read; exactly three arguments with "accept" second means accept, and any
     * other form lists bounties.
     */
    static void command(SharedDatabase db, Player hunter, String[] args) {
        if (!eligible(hunter)) { hunter.sendMessage(ChatColor.RED + "Bounty jobs are available on Arrakis in Survival or Adventure mode."); return; }
        // IllegalArgumentException messages reach the hunter verbatim, while SQL failures show a
        // generic notice.
        try {
            if (args.length == 3 && args[1].equalsIgnoreCase("accept")) {
                // Needs an exact name match with an online player.
                Player target = Bukkit.getPlayerExact(args[2]); if (target == null) throw new IllegalArgumentException("Choose an active listed Arrakis target.");
                Acceptance a = accept(db, hunter, target); receipt(hunter, "bounty_accept", a, a.acceptedAt());
                hunter.sendMessage(ChatColor.GOLD + "Accepted bounty on " + target.getName() + ". Complete the actual native bounty to claim the quest."); return;
            }
            // Reads up to 100 open rows with the highest reward first and shows at most 25 targets
            // that are online, eligible and not the hunter; skipped rows still count toward the
            // 100.
            try (Connection c = db.connect(); PreparedStatement q = c.prepareStatement("SELECT target,reward FROM dune_bounties WHERE claimed=FALSE AND world='arrakis' ORDER BY reward DESC LIMIT 100"); ResultSet r = q.executeQuery()) {
                hunter.sendMessage(ChatColor.GOLD + "Active Arrakis bounty jobs:"); int n = 0;
                while (r.next() && n < 25) { Player t = Bukkit.getPlayer(UUID.fromString(r.getString(1))); if (eligible(t) && !t.equals(hunter)) { hunter.sendMessage(ChatColor.YELLOW + t.getName() + " \u00b7 " + r.getInt(2) + " Solaris \u00b7 /dune bounty accept " + t.getName()); n++; } }
                if (n == 0) hunter.sendMessage("No active online Arrakis bounties.");
            }
        } catch (SQLException | IllegalArgumentException e) { hunter.sendMessage(ChatColor.RED + (e instanceof IllegalArgumentException ? e.getMessage() : "Bounty jobs are temporarily unavailable.")); }
    }
}
