/*
 * Persists player profiles and shared network state in one SQL database, using MySQL or PostgreSQL
 * depending on the JDBC URL. Construction creates or upgrades the schema under a cross-server
 * lock. Each joining player then gets a dedicated connection that holds a per-profile lock until
 * release, so only one backend owns a profile at a time. Load, saves, trades and release all write
 * through that retained connection, while politics, permits, bounties and water careers open a
 * short-lived connection per call. Calls for a player follow loadPlayer, then saves or
 * transactions, then releasePlayer; a session_open flag in the row records a load that has not
 * been released.
 */
package com.example.dunerealms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public final class SharedDatabase implements AutoCloseable {
    private final JavaPlugin plugin;
    private final String url;
    private final String user;
    private final String password;
    /**
     * True only for a jdbc:mysql: URL; every other URL is handled with the PostgreSQL driver and
     * SQL.
     */
    private final boolean mysql;
    /**
     * Maps a player UUID to the connection opened in loadPlayer; it stays open because the profile
     * lock lives as long as the connection. Entries are added only by loadPlayer and removed on
     * release, on an unrecoverable trade failure, or on close.
     */
    private final Map<UUID, Connection> sessions = new HashMap<>();

    public SharedDatabase(JavaPlugin plugin) throws SQLException {
        this.plugin = plugin;
        url = plugin.getConfig().getString("database.jdbc-url", "");
        user = plugin.getConfig().getString("database.username", "");
        password = plugin.getConfig().getString("database.password", "");
        mysql = url.startsWith("jdbc:mysql:");
        // The blank check runs after the fields are set, so an empty URL is reported as a missing
        // setting rather than as a driver error.
        if (url.isBlank()) throw new SQLException("database.jdbc-url is required");
        try (Connection c = connect(); Statement s = c.createStatement()) {
            if (mysql) {
                initializeMysql(c, s);
            } else {
                // Autocommit is off so the transaction-level advisory lock below is held until the
                // commit, which serializes schema setup when several backends start at once; the
                // commit releases it.
                c.setAutoCommit(false);
                s.execute("SELECT pg_advisory_xact_lock(1146441285)");
                s.executeUpdate("CREATE TABLE IF NOT EXISTS dune_players (" +
                        "uuid UUID PRIMARY KEY, faction TEXT NOT NULL DEFAULT '', " +
                        "solaris INTEGER NOT NULL DEFAULT 0, inventory TEXT)");
                // IF NOT EXISTS lets older tables gain the newer columns and makes reruns no-ops.
                s.executeUpdate("ALTER TABLE dune_players ADD COLUMN IF NOT EXISTS inventory_view JSONB");
                s.executeUpdate("ALTER TABLE dune_players ADD COLUMN IF NOT EXISTS inventory_updated_at TIMESTAMPTZ");
                s.executeUpdate("ALTER TABLE dune_players ADD COLUMN IF NOT EXISTS experience_level INTEGER");
                s.executeUpdate("ALTER TABLE dune_players ADD COLUMN IF NOT EXISTS experience_progress REAL");
                s.executeUpdate("ALTER TABLE dune_players ADD COLUMN IF NOT EXISTS total_experience INTEGER");
                s.executeUpdate("ALTER TABLE dune_players ADD COLUMN IF NOT EXISTS held_slot INTEGER");
                s.executeUpdate("ALTER TABLE dune_players ADD COLUMN IF NOT EXISTS session_open BOOLEAN NOT NULL DEFAULT FALSE");
                s.executeUpdate("CREATE TABLE IF NOT EXISTS dune_war_medal_xp (" +
                        "key_id UUID PRIMARY KEY,player_uuid UUID NOT NULL,amount INTEGER NOT NULL," +
                        "credited_at TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP)");
                s.executeUpdate("CREATE TABLE IF NOT EXISTS dune_politics (id INTEGER PRIMARY KEY, yaml TEXT NOT NULL)");
                // Seeds politics row 1 so later updates of id=1 always find a row; ON CONFLICT
                // keeps an existing document.
                s.executeUpdate("INSERT INTO dune_politics (id,yaml) VALUES (1,'') ON CONFLICT (id) DO NOTHING");
                s.executeUpdate("CREATE TABLE IF NOT EXISTS dune_arrakis_permits (player UUID PRIMARY KEY, expires_at BIGINT NOT NULL)");
                s.executeUpdate("CREATE TABLE IF NOT EXISTS dune_bounties (target UUID PRIMARY KEY, world TEXT NOT NULL, reward INTEGER NOT NULL, claimed BOOLEAN NOT NULL DEFAULT FALSE, hunter UUID)");
                c.commit();
            }
        }
        // Water careers are created on their own connection after the main schema, for both
        // dialects.
        initializeWaterCareers();
    }

    /**
     * Opens a fresh connection on every call, which the caller must close; the driver class is
     * loaded each time, so a missing driver surfaces as an SQLException.
     */
    public Connection connect() throws SQLException {
        try { Class.forName(mysql ? "com.mysql.cj.jdbc.Driver" : "org.postgresql.Driver"); }
        catch (ClassNotFoundException ex) {
            throw new SQLException((mysql ? "MySQL" : "PostgreSQL") + " driver unavailable", ex);
        }
        Properties properties = new Properties();
        properties.setProperty("user", user);
        properties.setProperty("password", password);
        // The drivers read these in different units, milliseconds for MySQL Connector/J and
        // seconds for the PostgreSQL driver, so both mean 5 seconds to connect and 10 seconds per
        // socket read.
        properties.setProperty("connectTimeout", mysql ? "5000" : "5");
        properties.setProperty("socketTimeout", mysql ? "10000" : "10");
        properties.setProperty("tcpKeepAlive", "true");
        if (mysql) {
            properties.setProperty("autoReconnect", "false");
            // A player's session connection idles for the whole stay, so the server's default
            // wait_timeout (8 hours) would close it and drop the lock while the player is online.
            properties.setProperty("sessionVariables", "wait_timeout=31536000");
            // With this false, MySQL reports matched rather than changed rows for UPDATE, so the
            // exactly-one-row checks elsewhere pass even when a save writes identical values.
            properties.setProperty("useAffectedRows", "false");
            // Pins the session to UTC so DATETIME defaults and timestamp conversions do not depend
            // on the server's zone.
            properties.setProperty("connectionTimeZone", "UTC");
            properties.setProperty("forceConnectionTimeZoneToSession", "true");
            properties.setProperty("allowMultiQueries", "false");
        } else {
            properties.setProperty("ApplicationName", "DuneRealms-Core");
        }
        return DriverManager.getConnection(url, properties);
    }

    /**
     * MySQL setup runs under a named lock awaited for up to 10 seconds; if another backend still
     * holds it, startup fails instead of racing it. The finally releases the lock even when a
     * statement fails.
     */
    private void initializeMysql(Connection c, Statement s) throws SQLException {
        String schemaLock = "dune:core:schema:v1";
        if (!acquireMysqlLock(c, schemaLock, 10)) {
            throw new SQLException("Network schema initialization is busy");
        }
        try {
            for (String ddl : mysqlSchema()) s.executeUpdate(ddl);
            // MySQL's ALTER TABLE has no ADD COLUMN IF NOT EXISTS, so each column is looked up in
            // JDBC metadata and added only when missing. Fresh tables already have every column
            // from mysqlSchema, so nothing is added for them.
            Map<String, String> upgrades = new LinkedHashMap<>();
            upgrades.put("inventory_view", "JSON");
            upgrades.put("inventory_updated_at", "DATETIME(6) NULL");
            upgrades.put("experience_level", "INTEGER NULL");
            upgrades.put("experience_progress", "FLOAT NULL");
            upgrades.put("total_experience", "INTEGER NULL");
            upgrades.put("held_slot", "INTEGER NULL");
            upgrades.put("session_open", "BOOLEAN NOT NULL DEFAULT FALSE");
            for (var column : upgrades.entrySet()) {
                try (ResultSet found = c.getMetaData().getColumns(c.getCatalog(), null, "dune_players", column.getKey())) {
                    if (!found.next()) s.executeUpdate("ALTER TABLE dune_players ADD COLUMN " + column.getKey() + " " + column.getValue());
                }
            }
            // The trigger is created only when INFORMATION_SCHEMA shows none of that name in the
            // current database, so restarts do not fail on CREATE TRIGGER.
            try (PreparedStatement q = c.prepareStatement("SELECT 1 FROM INFORMATION_SCHEMA.TRIGGERS WHERE TRIGGER_SCHEMA=DATABASE() AND TRIGGER_NAME=?")) {
                q.setString(1, "dune_players_faction_event");
                try (ResultSet found = q.executeQuery()) {
                    if (!found.next()) s.executeUpdate(mysqlFactionTrigger());
                }
            }
            // Seeds politics row 1; id=id turns a duplicate into a no-op, so an existing document
            // is kept.
            s.executeUpdate("INSERT INTO dune_politics (id,yaml) VALUES (1,'') ON DUPLICATE KEY UPDATE id=id");
        } finally { releaseMysqlLock(c, schemaLock); }
    }

    /**
     * Records a politics event whenever a player's faction changes. <=> is null-safe equality, so
     * a change to or from NULL also counts, and updates that leave the faction alone add nothing.
     */
    static String mysqlFactionTrigger() {
        return "CREATE TRIGGER dune_players_faction_event AFTER UPDATE ON dune_players FOR EACH ROW " +
                "BEGIN IF NOT (OLD.faction <=> NEW.faction) THEN " +
                "INSERT INTO dune_game_events(topic) VALUES('politics'); END IF; END";
    }

    /**
     * UUID columns are 36-character ASCII text with binary collation, so they match exactly
     * against the lowercase string that UUID.toString produces. dune_game_events exists only in
     * this dialect.
     */
    static List<String> mysqlSchema() {
        String uuid = "VARCHAR(36) CHARACTER SET ascii COLLATE ascii_bin";
        String engine = " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci";
        return List.of(
                "CREATE TABLE IF NOT EXISTS dune_players (uuid " + uuid + " PRIMARY KEY, faction VARCHAR(32) NOT NULL DEFAULT '', solaris INTEGER NOT NULL DEFAULT 0, inventory LONGTEXT, inventory_view JSON, inventory_updated_at DATETIME(6) NULL, experience_level INTEGER NULL, experience_progress FLOAT NULL, total_experience INTEGER NULL, held_slot INTEGER NULL, session_open BOOLEAN NOT NULL DEFAULT FALSE)" + engine,
                "CREATE TABLE IF NOT EXISTS dune_politics (id INTEGER PRIMARY KEY, yaml LONGTEXT NOT NULL)" + engine,
                "CREATE TABLE IF NOT EXISTS dune_arrakis_permits (player " + uuid + " PRIMARY KEY, expires_at BIGINT NOT NULL)" + engine,
                "CREATE TABLE IF NOT EXISTS dune_bounties (target " + uuid + " PRIMARY KEY, world VARCHAR(64) NOT NULL, reward INTEGER NOT NULL, claimed BOOLEAN NOT NULL DEFAULT FALSE, hunter " + uuid + ")" + engine,
                "CREATE TABLE IF NOT EXISTS dune_game_events (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, topic VARCHAR(64) NOT NULL, created_at DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6))" + engine,
                "CREATE TABLE IF NOT EXISTS dune_war_medal_xp (key_id " + uuid + " PRIMARY KEY, player_uuid " + uuid + " NOT NULL, amount INTEGER NOT NULL, credited_at DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6))" + engine);
    }

    /**
     * Returns true only when GET_LOCK yields 1. A timeout gives 0 and an error gives NULL, which
     * getInt reads as 0, so both count as not acquired; with seconds set to 0 the call returns at
     * once.
     */
    private static boolean acquireMysqlLock(Connection c, String name, int seconds) throws SQLException {
        try (PreparedStatement q = c.prepareStatement("SELECT GET_LOCK(?,?)")) {
            q.setString(1, name); q.setInt(2, seconds);
            try (ResultSet r = q.executeQuery()) { return r.next() && r.getInt(1) == 1; }
        }
    }

    /**
     * GET_LOCK locks belong to the connection that took them, so this must run on that same
     * connection; the result is ignored.
     */
    private static void releaseMysqlLock(Connection c, String name) throws SQLException {
        try (PreparedStatement q = c.prepareStatement("SELECT RELEASE_LOCK(?)")) {
            q.setString(1, name); q.execute();
        }
    }

    /**
     * MySQL columns hold UUIDs as text and PostgreSQL columns use the native UUID type, so the
     * same id is bound as a string or as an object accordingly.
     */
    private void bindUuid(PreparedStatement q, int index, UUID id) throws SQLException {
        if (mysql) q.setString(index, id.toString());
        else q.setObject(index, id);
    }

    /**
     * Releases the MySQL profile lock before closing; on PostgreSQL the session-level advisory
     * lock ends with the connection itself. Close is still attempted if the release failed, and
     * the first failure is rethrown with any later one suppressed.
     */
    private void closeOwnedConnection(UUID id, Connection c) throws SQLException {
        SQLException failure = null;
        if (mysql) {
            try { releaseMysqlLock(c, "dune:profile:" + id); } catch (SQLException ex) { failure = ex; }
        }
        try { c.close(); } catch (SQLException ex) {
            if (failure == null) failure = ex; else failure.addSuppressed(ex);
        }
        if (failure != null) throw failure;
    }

    /**
     * Converts a nullable numeric column read through getObject; null stays null, which means the
     * value was never saved and the player's current value is left alone.
     */
    private static Integer integer(Object value) {
        return value == null ? null : ((Number) value).intValue();
    }

    /**
     * Same conversion as integer, for the float progress column.
     */
    private static Float decimal(Object value) {
        return value == null ? null : ((Number) value).floatValue();
    }

    public boolean isLoaded(UUID id) { return sessions.containsKey(id); }

    /**
     * Claims the profile for this backend and applies the stored state. It tries the lock without
     * waiting, creates the row if absent, reads and validates it, marks it session_open, and only
     * then applies inventory, experience and slot. Any failure before the end closes the
     * connection in the finally, which frees the lock.
     */
    public void loadPlayer(Player p, Map<UUID, String> factions) throws Exception {
        UUID id = p.getUniqueId();
        if (sessions.containsKey(id)) throw new SQLException("Profile already loaded on this backend");
        Connection c = connect();
        // Set true only after the connection is stored in sessions; until then every exit path
        // closes it.
        boolean retained = false;
        try {
            if (mysql) {
                // A timeout of 0 makes GET_LOCK return at once, so a profile still held by another
                // backend fails the join instead of blocking it.
                if (!acquireMysqlLock(c, "dune:profile:" + id, 0)) {
                    throw new SQLException("Profile is still active on another backend; reconnect shortly");
                }
            } else try (PreparedStatement lock = c.prepareStatement("SELECT pg_try_advisory_lock(?)")) {
                // The advisory lock key is a 64-bit number, so the UUID's two halves are folded
                // together with XOR. pg_try_advisory_lock returns false at once when another
                // session holds the key, and the lock lasts until this connection closes.
                lock.setLong(1, id.getMostSignificantBits() ^ id.getLeastSignificantBits());
                try (ResultSet r = lock.executeQuery()) {
                    if (!r.next() || !r.getBoolean(1)) {
                        throw new SQLException("Profile is still active on another backend; reconnect shortly");
                    }
                }
            }
            // Creates a row for a first-time player using the faction currently in memory. An
            // existing row is left unchanged, and its stored faction is what gets read back below.
            try (PreparedStatement ins = c.prepareStatement(mysql ?
                "INSERT INTO dune_players(uuid,faction) VALUES (?,?) ON DUPLICATE KEY UPDATE uuid=uuid" :
                "INSERT INTO dune_players(uuid,faction) VALUES (?,?) ON CONFLICT DO NOTHING")) {
                bindUuid(ins, 1, id); ins.setString(2, factions.getOrDefault(id, "")); ins.executeUpdate();
            }
            String faction; ItemStack[] inventory = null; Integer level; Float progress; Integer total; Integer slot;
            try (PreparedStatement q = c.prepareStatement("SELECT faction,inventory,experience_level,experience_progress,total_experience,held_slot,session_open FROM dune_players WHERE uuid=?")) {
                bindUuid(q, 1, id);
                try (ResultSet r = q.executeQuery()) {
                    if (!r.next()) throw new SQLException("Missing network profile");
                    // A row still flagged means an earlier load was never closed by
                    // releasePlayer's final write, so the row may not hold that session's last
                    // state; the join is refused until an administrator clears the flag.
                    if (r.getBoolean("session_open")) {
                        throw new SQLException("Unclean previous session; administrator recovery required");
                    }
                    faction = r.getString("faction");
                    String blob = r.getString("inventory");
                    if (blob != null && !blob.isBlank()) {
                        // The decoded array goes through InventoryLayout.forCurrent with the
                        // player's slot count, and the result must still match that count, which
                        // is checked below.
                        inventory = InventoryLayout.forCurrent(decode(blob), p.getInventory().getContents().length);
                    }
                    level = integer(r.getObject("experience_level"));
                    progress = decimal(r.getObject("experience_progress"));
                    // MySQL sends FLOAT as text rounded to six digits, so progress saved just under
                    // 1 reads back as exactly 1.
                    if (mysql && progress != null && progress == 1F) progress = Math.nextDown(1F);
                    total = integer(r.getObject("total_experience"));
                    slot = integer(r.getObject("held_slot"));
                }
            }
            if (inventory != null && inventory.length != p.getInventory().getContents().length) {
                throw new IOException("Network inventory has an unexpected slot count");
            }
            // Everything is validated before any state is applied, so a bad row changes nothing on
            // the player. Level and total must be non-negative, progress must be finite in [0, 1),
            // and the slot must be 0 to 8. For example, progress 1.0 from PostgreSQL is rejected,
            // while from MySQL it was already lowered to 0.99999994.
            if ((level != null && level < 0) || (total != null && total < 0)
                    || (progress != null && (!Float.isFinite(progress) || progress < 0F || progress >= 1F))
                    || (slot != null && (slot < 0 || slot > 8))) {
                throw new IOException("Network experience or selected slot is invalid");
            }
            // Persist ownership while the advisory lock is held, before applying Bukkit state.
            try (PreparedStatement q = c.prepareStatement("UPDATE dune_players SET session_open=TRUE WHERE uuid=?")) {
                bindUuid(q, 1, id);
                // Any count other than 1 means the row vanished after the read, so loading stops
                // before the player is changed.
                if (q.executeUpdate() != 1) throw new SQLException("Network profile disappeared before load");
            }
            // Null fields were never saved, so the player keeps the current values for those.
            if (inventory != null) p.getInventory().setContents(inventory);
            if (level != null) p.setLevel(level);
            if (progress != null) p.setExp(progress);
            if (total != null) p.setTotalExperience(total);
            if (slot != null) p.getInventory().setHeldItemSlot(slot);
            // The stored faction replaces the in-memory entry, so a change made on another backend
            // wins over the local map.
            factions.put(id, faction); sessions.put(id, c); retained = true;
        } finally {
            if (!retained) closeOwnedConnection(id, c);
        }
    }

    /**
     * Writes the current state over the retained connection and leaves session_open set; does
     * nothing when the player is not loaded here.
     */
    public void savePlayer(Player p, Map<UUID, String> factions) throws Exception {
        writePlayer(p, factions, false);
    }

    /**
     * The final write clears session_open. The finally then drops the session and closes the
     * connection, freeing the lock, whether or not the write succeeded; if the write failed, the
     * row keeps session_open TRUE and the next loadPlayer refuses it.
     */
    public void releasePlayer(Player p, Map<UUID, String> factions) throws Exception {
        if (!isLoaded(p.getUniqueId())) return;
        try {
            p.closeInventory();
            writePlayer(p, factions, true);
        } finally {
            Connection c = sessions.remove(p.getUniqueId());
            if (c != null) closeOwnedConnection(p.getUniqueId(), c);
        }
    }

    /**
     * The release flag decides session_open: false for saves and trades keeps ownership, and true
     * for the final write clears it. The UPDATE runs on the player's own connection, so inside
     * transaction it joins the open transaction and commits or rolls back with it.
     */
    private void writePlayer(Player p, Map<UUID, String> factions, boolean release) throws Exception {
        Connection c = sessions.get(p.getUniqueId());
        if (c == null) return;
        // Encoded before the statement so the same string goes to the database and, on failure,
        // into the recovery file.
        String inventory = encode(p.getInventory().getContents());
        try (PreparedStatement q = c.prepareStatement("UPDATE dune_players SET faction=?,inventory=?," +
                "experience_level=?,experience_progress=?,total_experience=?,held_slot=?,session_open=?," +
                "inventory_view=" + (mysql ? "?" : "?::jsonb") + ",inventory_updated_at=CURRENT_TIMESTAMP WHERE uuid=?")) {
            q.setString(1, factions.getOrDefault(p.getUniqueId(), ""));
            q.setString(2, inventory);
            q.setInt(3, p.getLevel());
            q.setFloat(4, p.getExp());
            q.setInt(5, p.getTotalExperience());
            q.setInt(6, p.getInventory().getHeldItemSlot());
            q.setBoolean(7, !release);
            q.setString(8, InventoryWebSnapshot.capture(p));
            bindUuid(q, 9, p.getUniqueId());
            if (q.executeUpdate() != 1) throw new SQLException("Network profile disappeared during save");
        } catch (SQLException ex) {
            try {
                YamlConfiguration recovery = new YamlConfiguration();
                recovery.set("uuid", p.getUniqueId().toString());
                recovery.set("captured-at", Instant.now().toString());
                recovery.set("faction", factions.getOrDefault(p.getUniqueId(), ""));
                recovery.set("inventory", inventory);
                recovery.set("experience-level", p.getLevel());
                recovery.set("experience-progress", p.getExp());
                recovery.set("total-experience", p.getTotalExperience());
                recovery.set("held-slot", p.getInventory().getHeldItemSlot());
                File folder = new File(plugin.getDataFolder(), "inventory-recovery");
                if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create recovery directory");
                recovery.save(new File(folder, p.getUniqueId() + "-" + System.nanoTime() + ".yml"));
            } catch (IOException recoveryError) {
                ex.addSuppressed(recoveryError);
            }
            throw ex;
        }
    }

    /**
     * Runs an operation and the player's save as one database transaction on the player's
     * connection, and restores in-game inventory and experience if it fails before commit. Items
     * are cloned up front because the operation may change the live stacks.
     */
    public void transaction(Player p, Map<UUID, String> factions, Consumer<Connection> operation) throws Exception {
        Connection c = sessions.get(p.getUniqueId());
        if (c == null) throw new SQLException("A loaded shared network profile is required to trade");
        ItemStack[] before = Arrays.stream(p.getInventory().getContents()).map(item ->
                item == null ? null : item.clone()).toArray(ItemStack[]::new);
        int priorLevel = p.getLevel();
        int priorTotal = p.getTotalExperience();
        float priorProgress = p.getExp();
        // Marks that commit has started. A failing commit leaves it unclear whether the data was
        // stored, so no rollback or restore is tried and the session is torn down instead.
        boolean committing = false;
        c.setAutoCommit(false);
        try {
            // Consumer cannot throw checked exceptions, so operations wrap SQL failures in
            // unchecked ones, which still reach the catch below.
            operation.accept(c);
            writePlayer(p, factions, false);
            committing = true;
            c.commit();
        } catch (Exception ex) {
            boolean recovered = false;
            // Rollback undoes both the operation's SQL and the save, then the player goes back to
            // the snapshot so game and database agree again.
            if (!committing) try {
                c.rollback();
                p.getInventory().setContents(before);
                p.setLevel(priorLevel);
                p.setExp(priorProgress);
                p.setTotalExperience(priorTotal);
                recovered = true;
            } catch (Exception rollback) { ex.addSuppressed(rollback); }
            // If rollback or restore failed, or the commit itself failed, the session is dropped,
            // the connection closed with its lock, and the player kicked. The row still has
            // session_open set, so the next join is refused until it is reviewed.
            if (!recovered) {
                sessions.remove(p.getUniqueId());
                try { closeOwnedConnection(p.getUniqueId(), c); } catch (SQLException close) { ex.addSuppressed(close); }
                p.kickPlayer("Exchange storage interrupted. An administrator must review your network profile.");
            }
            throw ex;
        }
        finally { if (sessions.containsKey(p.getUniqueId())) c.setAutoCommit(true); }
    }

    /**
     * Closes every retained connection, freeing the profile locks, without saving players; a
     * failing close is logged and the remaining ones still close.
     */
    @Override public void close() {
        for (var session : sessions.entrySet()) {
            try { closeOwnedConnection(session.getKey(), session.getValue()); } catch (SQLException ex) {
                plugin.getLogger().warning("Profile connection close failed: " + ex.getMessage());
            }
        }
        sessions.clear();
    }

    /**
     * Reads the shared politics YAML on a fresh connection; a missing row gives an empty string.
     */
    public String loadPolitics() throws SQLException {
        try (Connection c = connect(); PreparedStatement q = c.prepareStatement("SELECT yaml FROM dune_politics WHERE id=1"); ResultSet r = q.executeQuery()) { return r.next() ? r.getString(1) : ""; }
    }

    public void savePolitics(String yaml) throws SQLException {
        // Only MySQL records a politics event; PostgreSQL simply overwrites the row.
        if (mysql) { saveMysqlPolitics(yaml); return; }
        try (Connection c = connect(); PreparedStatement q = c.prepareStatement("UPDATE dune_politics SET yaml=? WHERE id=1")) { q.setString(1, yaml); q.executeUpdate(); }
    }

    private void saveMysqlPolitics(String yaml) throws SQLException {
        try (Connection c = connect()) {
            c.setAutoCommit(false);
            try {
                int changed;
                // BINARY makes the comparison byte-exact, so a change only in letter case, which
                // the utf8mb4_unicode_ci collation treats as equal, still counts. Because matched
                // rows are reported, this WHERE clause is what makes changed 0 for identical text,
                // so an unchanged save raises no event.
                try (PreparedStatement q = c.prepareStatement("UPDATE dune_politics SET yaml=? WHERE id=1 AND BINARY yaml<>BINARY ?")) {
                    q.setString(1, yaml); q.setString(2, yaml); changed = q.executeUpdate();
                }
                // The event insert commits together with the update, so an event exists only
                // alongside the changed text.
                if (changed > 0) try (PreparedStatement q = c.prepareStatement("INSERT INTO dune_game_events(topic) VALUES('politics')")) { q.executeUpdate(); }
                c.commit();
            } catch (SQLException ex) { try { c.rollback(); } catch (SQLException rollback) { ex.addSuppressed(rollback); } throw ex; }
        }
    }

    /**
     * Upserts the permit, replacing rather than extending an existing expiry. expiresAt is in
     * epoch milliseconds, the unit consumeArrakisPermit compares against.
     */
    public void issueArrakisPermit(UUID player, long expiresAt) throws SQLException {
        try (Connection c = connect();
             PreparedStatement q = c.prepareStatement(mysql
                ? "INSERT INTO dune_arrakis_permits(player,expires_at) VALUES (?,?) ON DUPLICATE KEY UPDATE expires_at=VALUES(expires_at)"
                : "INSERT INTO dune_arrakis_permits(player,expires_at) VALUES (?,?) ON CONFLICT(player) DO UPDATE SET expires_at=EXCLUDED.expires_at")) {
            bindUuid(q, 1, player); q.setLong(2, expiresAt); q.executeUpdate();
        }
    }

    /**
     * A single DELETE checks and removes in one step, so two concurrent consumers of one permit
     * cannot both get true. Only unexpired permits match, and an expired row stays in place and
     * yields false. PostgreSQL reports the deletion through RETURNING, MySQL through the row
     * count.
     */
    public boolean consumeArrakisPermit(UUID player) throws SQLException {
        try (Connection c = connect();
             PreparedStatement q = c.prepareStatement("DELETE FROM dune_arrakis_permits WHERE player=? AND expires_at>?" + (mysql ? "" : " RETURNING player"))) {
            bindUuid(q, 1, player); q.setLong(2, System.currentTimeMillis());
            if (mysql) return q.executeUpdate() == 1;
            try (ResultSet r = q.executeQuery()) { return r.next(); }
        }
    }

    /**
     * Upserts a bounty; reissuing it on a target resets it to unclaimed with no hunter and sets
     * the new world and reward.
     */
    public void issueBounty(UUID target, String world, int reward) throws SQLException {
        try (Connection c = connect();
             PreparedStatement q = c.prepareStatement(mysql
                ? "INSERT INTO dune_bounties(target,world,reward,claimed,hunter) VALUES(?,?,?,FALSE,NULL) " +
                  "ON DUPLICATE KEY UPDATE world=VALUES(world),reward=VALUES(reward),claimed=FALSE,hunter=NULL"
                : "INSERT INTO dune_bounties(target,world,reward,claimed,hunter) VALUES(?,?,?,FALSE,NULL) " +
                  "ON CONFLICT(target) DO UPDATE SET world=EXCLUDED.world,reward=EXCLUDED.reward,claimed=FALSE,hunter=NULL")) {
            bindUuid(q, 1, target); q.setString(2, world); q.setInt(3, reward); q.executeUpdate();
        }
    }

    /**
     * Returns the reward for the first successful claim and 0 when the target has no unclaimed
     * bounty. On PostgreSQL, one UPDATE with RETURNING claims the row and reads the reward in a
     * single statement.
     */
    public int claimBounty(UUID target, UUID hunter) throws SQLException {
        if (mysql) return claimMysqlBounty(target, hunter);
        try (Connection c = connect();
             PreparedStatement q = c.prepareStatement("UPDATE dune_bounties SET claimed=TRUE,hunter=? WHERE target=? AND claimed=FALSE RETURNING reward")) {
            q.setObject(1, hunter); q.setObject(2, target);
            try (ResultSet r = q.executeQuery()) { return r.next() ? r.getInt(1) : 0; }
        }
    }

    /**
     * SELECT ... FOR UPDATE locks the unclaimed row, so a concurrent claim waits. The following
     * UPDATE must then hit exactly that row, or the whole claim rolls back with an error.
     */
    private int claimMysqlBounty(UUID target, UUID hunter) throws SQLException {
        try (Connection c = connect()) {
            c.setAutoCommit(false);
            try {
                int reward;
                try (PreparedStatement q = c.prepareStatement("SELECT reward FROM dune_bounties WHERE target=? AND claimed=FALSE FOR UPDATE")) {
                    bindUuid(q, 1, target);
                    // With no unclaimed row, the empty transaction is rolled back and 0 is
                    // returned.
                    try (ResultSet r = q.executeQuery()) { if (!r.next()) { c.rollback(); return 0; } reward = r.getInt(1); }
                }
                try (PreparedStatement q = c.prepareStatement("UPDATE dune_bounties SET claimed=TRUE,hunter=? WHERE target=? AND claimed=FALSE")) {
                    bindUuid(q, 1, hunter); bindUuid(q, 2, target);
                    if (q.executeUpdate() != 1) throw new SQLException("Bounty changed before claim");
                }
                c.commit(); return reward;
            } catch (SQLException ex) { try { c.rollback(); } catch (SQLException rollback) { ex.addSuppressed(rollback); } throw ex; }
        }
    }

    /**
     * Writes an int count followed by each ItemStack, nulls included, through Bukkit's object
     * stream, then Base64-encodes the bytes to fit a text column.
     */
    private String encode(ItemStack[] items) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeInt(items.length); for (ItemStack item : items) out.writeObject(item);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private ItemStack[] decode(String str) throws Exception {
        byte[] data = Base64.getDecoder().decode(str);
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(data))) {
            // Counts outside 0 to 54 are rejected before allocating, so a corrupt header cannot
            // size the array.
            int n = in.readInt(); if (n < 0 || n > 54) throw new IOException("Invalid inventory length");
            ItemStack[] items = new ItemStack[n];
            for (int i=0;i<n;i++) items[i] = (ItemStack) in.readObject();
            return items;
        }
    }

    /**
     * Public and idempotent, with DDL that works on both dialects. UUIDs here are VARCHAR(36) text
     * on either database, so the methods below bind them as strings rather than through bindUuid.
     */
    public void initializeWaterCareers() throws SQLException {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS dune_water_careers (" +
                    "uuid VARCHAR(36) PRIMARY KEY, career VARCHAR(16) NOT NULL, " +
                    "updated_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP)");
        }
    }

    public String loadWaterCareer(UUID id) throws SQLException {
        Objects.requireNonNull(id, "player UUID");
        try (Connection c = connect();
             PreparedStatement q = c.prepareStatement("SELECT career FROM dune_water_careers WHERE uuid=?")) {
            q.setString(1, id.toString());
            try (ResultSet rows = q.executeQuery()) {
                if (!rows.next()) return "none";
                String career = rows.getString(1);
                // Any unrecognized stored value reads as "none", the same as a missing row.
                return "smuggler".equals(career) || "guild".equals(career) ? career : "none";
            }
        }
    }

    public void saveWaterCareer(UUID id, String career) throws SQLException {
        Objects.requireNonNull(id, "player UUID");
        // Only the two careers can be saved; "none" is represented by the absence of a row and
        // cannot be written.
        if (!"guild".equals(career) && !"smuggler".equals(career)) {
            throw new IllegalArgumentException("Explicit guild or smuggler career required");
        }
        String sql = mysql
                ? "INSERT INTO dune_water_careers(uuid,career) VALUES(?,?) "
                + "ON DUPLICATE KEY UPDATE career=VALUES(career),updated_at=CURRENT_TIMESTAMP"
                : "INSERT INTO dune_water_careers(uuid,career) VALUES(?,?) "
                + "ON CONFLICT(uuid) DO UPDATE SET career=EXCLUDED.career,updated_at=CURRENT_TIMESTAMP";
        try (Connection c = connect(); PreparedStatement q = c.prepareStatement(sql)) {
            q.setString(1, id.toString());
            q.setString(2, career);
            q.executeUpdate();
        }
    }

    /**
     * Credits war-medal XP at most once per key, with amounts limited to 1 to 1800. The receipt
     * insert and the player's save share one transaction, so XP given in game is committed
     * together with its receipt.
     */
    public void creditWarMedal(Player player, Map<UUID, String> factions, UUID key, int amount) throws Exception {
        if (amount < 1 || amount > 1800) throw new IllegalArgumentException("Invalid medal XP amount");
        transaction(player, factions, c -> {
            try (PreparedStatement insert = c.prepareStatement(mysql
                    ? "INSERT IGNORE INTO dune_war_medal_xp(key_id,player_uuid,amount) VALUES(?,?,?)"
                    : "INSERT INTO dune_war_medal_xp(key_id,player_uuid,amount) VALUES(?,?,?) ON CONFLICT DO NOTHING")) {
                bindUuid(insert, 1, key); bindUuid(insert, 2, player.getUniqueId()); insert.setInt(3, amount);
                // A row count of 1 means the key is new. Otherwise the stored receipt must name
                // the same player and amount, which makes the call a no-op replay; a mismatch
                // throws and the whole transaction rolls back.
                if (insert.executeUpdate() == 1) player.giveExp(amount);
                else try (PreparedStatement read = c.prepareStatement("SELECT player_uuid,amount FROM dune_war_medal_xp WHERE key_id=?")) {
                        bindUuid(read, 1, key);
                        try (ResultSet r = read.executeQuery()) {
                            if (!r.next() || !player.getUniqueId().toString().equals(r.getString("player_uuid"))
                                    || r.getInt("amount") != amount) throw new IllegalStateException("War medal receipt conflict");
                        }
                    }
            } catch (SQLException e) { throw new IllegalStateException(e); }
        });
    }
}
