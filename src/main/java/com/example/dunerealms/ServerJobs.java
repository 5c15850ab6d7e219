/*
 * Runs hourly spice-harvest contracts. Job templates come from server-jobs.yml, and the rotation,
 * offers and each player's active contract are kept in server-jobs-state.yml. load() must run
 * first: it reads both files and schedules tick(), which rotates offers when the wall-clock hour
 * changes and fails overdue contracts. A player accepts one offered contract through command(),
 * and harvest() adds progress until the pay is deposited. Expiry withdraws a fine instead. Every
 * state change is written back with save().
 */
package com.example.dunerealms;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

final class ServerJobs {
    /**
     * limitSeconds is the configured minutes times 60.
     */
    private record Template(String id, String title, int spiceRequired, int pay, long limitSeconds) {}
    /**
     * acceptedAt is in epoch seconds; harvested never exceeds the template's spiceRequired.
     */
    private record Active(String id, long acceptedAt, int harvested) {}
    private final JavaPlugin plugin; private final Economy economy;
    private final Map<String, Template> templates = new LinkedHashMap<>();
    /**
     * Keyed by player UUID, so a player holds at most one contract.
     */
    private final Map<UUID, Active> active = new HashMap<>();
    /**
     * rotationStart is the epoch second at which the current hour's offers began; offers holds
     * template ids.
     */
    private final File stateFile; private final File jobsFile; private long rotationStart; private List<String> offers = new ArrayList<>();

    ServerJobs(JavaPlugin plugin, Economy economy) { this.plugin = plugin; this.economy = economy; stateFile = new File(plugin.getDataFolder(),"server-jobs-state.yml"); jobsFile = new File(plugin.getDataFolder(),"server-jobs.yml"); }
    /**
     * A malformed UUID key in the state file is skipped. An entry without an id gets "" and is
     * later dropped by tick() without a fine. tick() runs once at once so a stale rotation or
     * overdue contract is handled before the timer starts, which then fires every 200 ticks.
     */
    void load() { if (!jobsFile.exists()) plugin.saveResource("server-jobs.yml", false); reloadTemplates(); YamlConfiguration y = YamlConfiguration.loadConfiguration(stateFile); rotationStart = y.getLong("rotation-start",0); offers = new ArrayList<>(y.getStringList("offers")); var s = y.getConfigurationSection("active"); if (s != null) for (String id : s.getKeys(false)) try { UUID u=UUID.fromString(id); active.put(u,new Active(y.getString("active."+id+".id",""), y.getLong("active."+id+".accepted-at"), y.getInt("active."+id+".harvested"))); } catch (IllegalArgumentException ignored) {} tick(); Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 200L); }
    /**
     * An entry with a zero or negative requirement, pay or limit is logged and left out. For
     * example, time-limit-minutes 30 becomes 1800 seconds, and the title falls back to the id.
     */
    private void reloadTemplates() { templates.clear(); YamlConfiguration y = YamlConfiguration.loadConfiguration(jobsFile); var s=y.getConfigurationSection("jobs"); if (s==null) return; for (String id:s.getKeys(false)) { String p="jobs."+id+"."; int req=y.getInt(p+"spice-required"), pay=y.getInt(p+"pay"); long lim=y.getLong(p+"time-limit-minutes")*60; if (req<=0||pay<=0||lim<=0) plugin.getLogger().warning("Invalid server job: "+id); else templates.put(id,new Template(id,y.getString(p+"title",id),req,pay,lim)); } }
    // Offers rotate at the start of every wall-clock hour; expired contracts are failed on each tick.
    private void tick() { long now=Instant.now().getEpochSecond(); long hour=now/3600*3600; if (rotationStart!=hour) { rotationStart=hour; reloadTemplates(); List<String> all=new ArrayList<>(templates.keySet()); Collections.shuffle(all); int count=Math.max(1,YamlConfiguration.loadConfiguration(jobsFile).getInt("offers-per-hour",3)); offers=new ArrayList<>(all.subList(0,Math.min(count,all.size()))); Bukkit.broadcastMessage(ChatColor.GOLD+"[Koopkring] New server spice contracts are available! /dune serverjobs"); }
        // It iterates over a copy because fail() removes entries. Example: with a limit of 1800
        // and acceptance at 1000, the contract fails at 2800 because 2800-1000 is at least 1800.
        for (var entry : new ArrayList<>(active.entrySet())) { Active a=entry.getValue(); Template t=templates.get(a.id()); if (t==null||now-a.acceptedAt()>=t.limitSeconds()) fail(entry.getKey(),a,t); }
        save(); }
    /**
     * A null template means the job was removed, so the contract is dropped without a fine. The
     * fine is ceil(5% of pay): pay 150 gives 7.5, which rounds up to 8. It is withdrawn through
     * the offline player so it also applies when they are away.
     */
    private void fail(UUID player, Active a, Template t) { active.remove(player); if (t==null) return; int fine=(int)Math.ceil(t.pay()*0.05); economy.withdrawPlayer(Bukkit.getOfflinePlayer(player),fine); Player online=Bukkit.getPlayer(player); if (online!=null) online.sendMessage(ChatColor.RED+"Koopkring contract failed: "+t.title()+". Fine: "+fine+" Solaris (5% of pay)."); }
    /**
     * Expiry is checked before progress, so a late delivery fails. Progress is capped at the
     * requirement: needing 64 with 60 held, adding 10 gives 64, which completes and pays. Records
     * are immutable, so partial progress replaces the entry.
     */
    void harvest(Player p, int amount) { Active a=active.get(p.getUniqueId()); if (a==null) return; Template t=templates.get(a.id()); if (t==null) return; long now=Instant.now().getEpochSecond(); if (now-a.acceptedAt()>=t.limitSeconds()) { fail(p.getUniqueId(),a,t); save(); return; } int progress=Math.min(t.spiceRequired(),a.harvested()+amount); if (progress>=t.spiceRequired()) { active.remove(p.getUniqueId()); economy.depositPlayer(p,t.pay()); p.sendMessage(ChatColor.GREEN+"Koopkring contract complete: "+t.title()+"! Paid "+t.pay()+" Solaris."); } else active.put(p.getUniqueId(),new Active(a.id(),a.acceptedAt(),progress)); save(); }
    List<String> offerIds() { return List.copyOf(offers); } record OfferView(String id,String title,int required,int pay,long minutes,int fine) {} record ActiveView(String title,int harvested,int required,int pay,long secondsLeft) {}
    /**
     * Offers whose template has vanished are skipped; minutes use integer division.
     */
    List<OfferView> offerViews() { return offers.stream().map(templates::get).filter(Objects::nonNull).map(t->new OfferView(t.id(),t.title(),t.spiceRequired(),t.pay(),t.limitSeconds()/60,(int)Math.ceil(t.pay()*0.05))).toList(); }
    /**
     * Returns null when there is no contract or its template is gone; seconds left is clamped at
     * 0.
     */
    ActiveView activeView(Player p) { Active a=active.get(p.getUniqueId()); if (a==null) return null; Template t=templates.get(a.id()); if (t==null) return null; return new ActiveView(t.title(),a.harvested(),t.spiceRequired(),t.pay(),Math.max(0,a.acceptedAt()+t.limitSeconds()-Instant.now().getEpochSecond())); }
    /**
     * Minutes left is integer-divided, so under 60 seconds shows 0.
     */
    String describe(String id){Template t=templates.get(id); return t==null?"Unavailable":t.title()+" | "+t.spiceRequired()+" spice | "+t.pay()+" Solaris | "+t.limitSeconds()/60+" min | 5% failure fine";} String activeDescription(Player p){Active a=active.get(p.getUniqueId()); if(a==null) return "No active contract"; Template t=templates.get(a.id()); if(t==null) return "Contract no longer available"; return t.title()+" | "+a.harvested()+"/"+t.spiceRequired()+" spice | "+Math.max(0,(a.acceptedAt()+t.limitSeconds()-Instant.now().getEpochSecond())/60)+" min left";}
    void list(Player p) { p.sendMessage(ChatColor.GOLD+"=== Koopkring Hourly Contracts ==="); for (String id:offers) { Template t=templates.get(id); if(t!=null) p.sendMessage(ChatColor.YELLOW+id+" | "+t.title()+" | "+t.spiceRequired()+" spice | "+t.pay()+" Solaris | "+(t.limitSeconds()/60)+" min | failure fine "+(int)Math.ceil(t.pay()*0.05)+" Solaris"); } Active a=active.get(p.getUniqueId()); if(a!=null){Template t=templates.get(a.id()); if(t!=null) p.sendMessage(ChatColor.AQUA+"Active: "+t.title()+" "+a.harvested()+"/"+t.spiceRequired()+" spice, "+Math.max(0,(a.acceptedAt()+t.limitSeconds()-Instant.now().getEpochSecond())/60)+" min left");} }
    /**
     * args[1] is the subcommand. reload needs dune.admin and only prunes offers whose templates
     * vanished, without reshuffling. accept needs no current contract and an id in the current
     * offers. Anything else lists the offers.
     */
    void command(Player p,String[] args){ if(args.length<2){list(p);return;} if(args[1].equalsIgnoreCase("reload")){ if(!p.hasPermission("dune.admin")) p.sendMessage("Admin only."); else { reloadTemplates(); offers.removeIf(id->!templates.containsKey(id)); p.sendMessage("Server job definitions reloaded; next rotation occurs at the next hour."); } return;} if(args[1].equalsIgnoreCase("accept")&&args.length>=3){ if(active.containsKey(p.getUniqueId())){p.sendMessage("Finish your existing Koopkring contract first.");return;} Template t=templates.get(args[2]); if(t==null||!offers.contains(t.id())){p.sendMessage("Job not available in the current rotation.");return;} active.put(p.getUniqueId(),new Active(t.id(),Instant.now().getEpochSecond(),0)); save(); p.sendMessage(ChatColor.GREEN+"Accepted "+t.title()+". Complete within "+(t.limitSeconds()/60)+" minutes or pay a 5% fine."); return;} list(p); }
    /**
     * The whole state file is rebuilt from memory on each call; a write failure is only logged.
     */
    void save() { YamlConfiguration y=new YamlConfiguration(); y.set("rotation-start",rotationStart); y.set("offers",offers); for(var e:active.entrySet()){String path="active."+e.getKey()+".";y.set(path+"id",e.getValue().id());y.set(path+"accepted-at",e.getValue().acceptedAt());y.set(path+"harvested",e.getValue().harvested());} try{y.save(stateFile);}catch(IOException ex){plugin.getLogger().warning("Cannot save Koopkring jobs: "+ex.getMessage());}}
}
