/*
 * Keeps the political state of the Dune houses in a YAML tree: a shared trust balance in Solaris,
 * weekly house-leader and emperor elections, imperial water and spice appointments, and timed
 * invasions. When a SharedDatabase is given, the tree is mirrored from it, re-read before most
 * reads and commands, and written back after changes; otherwise it lives in politics.yml in the
 * plugin folder. Players act through command, while other code asks for levies, legal rights,
 * office grants and a public snapshot. Election and appointment keys embed a week number, so
 * offices lapse when the week changes, and an active interim holder overrides the vote tally.
 */
package com.example.dunerealms;

import java.io.File;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Instance methods that touch state are mostly synchronized, so a refresh, check and save run as
 * one step per instance. The static helpers take the tree as a parameter so they can judge a
 * freshly loaded copy without replacing state.
 */
public final class Politics {
    private final JavaPlugin plugin;
    /**
     * Player UUID to faction name; a missing entry reads as an empty faction, which no
     * playable-house check accepts.
     */
    private final Map<UUID,String> factions;
    private final Economy economy;
    private final File file;
    private final SharedDatabase database;
    /**
     * In-memory politics tree; with a database it is overwritten wholesale by each refresh, so a
     * local edit survives only once saved.
     */
    private final YamlConfiguration state;
    /**
     * Canonical house spellings; player input is matched to them ignoring case, while the fresh
     * authorization checks require exact spelling.
     */
    static final String[] HOUSES={"Fremen","Harkonnen","Corrino","Atreides","Ordos"};
    public Politics(JavaPlugin p,Map<UUID,String> f,Economy e,SharedDatabase db){
        // The file is always loaded first; when a database is present refresh then replaces its
        // contents, and if that refresh fails the file contents stay in use.
        plugin=p;factions=f;economy=e;database=db;file=new File(p.getDataFolder(),"politics.yml");state=YamlConfiguration.loadConfiguration(file);refresh();
    }
    /**
     * Week index counted from the epoch in UTC, 604800 seconds per week; since the epoch began on
     * a Thursday, the number advances at Thursday midnight UTC, and every vote, tally and
     * appointment key then starts empty.
     */
    private long week(){return java.time.Instant.now().truncatedTo(ChronoUnit.DAYS).getEpochSecond()/604800L;}
    /**
     * The database text is parsed before anything is cleared, so unparsable data leaves the
     * current state untouched. The key set is copied because it is emptied while iterated. Without
     * a database this does nothing, as the file-backed tree is then the only copy.
     */
    private void refresh(){if(database==null)return;try{YamlConfiguration y=new YamlConfiguration();y.loadFromString(database.loadPolitics());for(String k:new HashSet<>(state.getKeys(false)))state.set(k,null);for(String k:y.getKeys(false))state.set(k,y.get(k));}catch(Exception x){plugin.getLogger().severe("Politics refresh failed: "+x.getMessage());}}

    /**
     * Failures are logged and answered with false; the in-memory change stays applied unless the
     * caller undoes it.
     */
    private boolean save(){try{if(database!=null)database.savePolitics(state.saveToString());else state.save(file);return true;}catch(Exception e){plugin.getLogger().warning("Politics save failed: "+e.getMessage());return false;}}

    private boolean house(String s){return Arrays.stream(HOUSES).anyMatch(h->h.equalsIgnoreCase(s));}
    /**
     * Returns the canonical spelling, e.g. "atreides" gives "Atreides", or null for anything that
     * is not a house.
     */
    String canon(String s){return Arrays.stream(HOUSES).filter(h->h.equalsIgnoreCase(s)).findFirst().orElse(null);}
    private String faction(Player p){return factions.getOrDefault(p.getUniqueId(),"");}

    private void msg(CommandSender s,String m){s.sendMessage(ChatColor.GOLD+"[Dune Politics] "+ChatColor.WHITE+m);}

    /**
     * Re-reads first so the levy adds to the latest shared trust balance, not to a stale copy. A
     * levy that cannot be saved is not charged: the answer is then 0.
     */
    public synchronized int levy(UUID player,int amount){refresh();if(amount<=0)return 0;int tax=levyAmount(amount);state.set("trust",state.getLong("trust")+tax);if(!save()){state.set("trust",state.getLong("trust")-tax);return 0;}return tax;}
    /** Configurable trust levy on a payout.  The rate is clamped to 0..1 and the result is rounded up
     * to whole Solaris. */
    public int levyAmount(int amount){double r=Math.max(0.0,Math.min(1.0,plugin.getConfig().getDouble("politics.trust-levy",0.0121)));return java.math.BigDecimal.valueOf(r).multiply(java.math.BigDecimal.valueOf(Math.max(0,amount))).setScale(0,java.math.RoundingMode.CEILING).intValue();}

    /**
     * An appointment counts only while a winner exists for this week's emperor election, the
     * appointment was made this week, and that same winner made it; a new week or a different
     * winner voids it. The house comparison ignores case.
     */
    private boolean appointed(String offerKey,String faction){
        refresh();
        String emperor=winnerId("votes.emperor."+week());
        return !emperor.isBlank()
            && state.getLong("appointments."+offerKey+".week",-1L)==week()
            && emperor.equals(state.getString("appointments."+offerKey+".emperor",""))
            && faction.equalsIgnoreCase(state.getString("appointments."+offerKey+".house",""));}
    public synchronized boolean isSpiceSteward(String h){return appointed("steward",h);}
    public synchronized boolean isHouseOfWater(String h){return appointed("water",h);}

    /** Checks a legal right after re-reading the shared election state. */
    public synchronized boolean isAuthorizedSpice(String house){return isSpiceSteward(house);}
    public synchronized boolean isAuthorizedWater(String house){return isHouseOfWater(house);}
    /**
     * Reads a private copy straight from the database, leaving state untouched, and answers false
     * without a database; load and parse errors reach the caller instead of being logged.
     */
    public synchronized boolean isAuthorizedWaterFresh(String house)throws Exception{if(database==null||house==null||house.isBlank())return false;YamlConfiguration y=new YamlConfiguration();y.loadFromString(database.loadPolitics());return authorizedWater(y,week(),house);}
    /**
     * The same test as authorizedWater, applied to the spice steward: the emperor id must parse as
     * a UUID, so an empty tally fails, and the house must match exactly, so "atreides" is refused.
     */
    public synchronized boolean isAuthorizedSpiceFresh(String house)throws Exception{if(database==null||house==null||house.isBlank())return false;YamlConfiguration y=new YamlConfiguration();y.loadFromString(database.loadPolitics());String key="votes.emperor."+week();String emperor=recordWinnerId(y,key);try{UUID.fromString(emperor);}catch(Exception e){return false;}return Arrays.asList(HOUSES).contains(house)&&y.getLong("appointments.steward.week",-1L)==week()&&emperor.equals(y.getString("appointments.steward.emperor",""))&&house.equals(y.getString("appointments.steward.house",""));}
    /**
     * Example: in week 2900 with emperor U, this is true only if appointments.water holds week
     * 2900, emperor U and the exact house name.
     */
    static boolean authorizedWater(YamlConfiguration y,long week,String house){if(house==null||house.isBlank()||!Arrays.asList(HOUSES).contains(house))return false;String key="votes.emperor."+week;String emperor=recordWinnerId(y,key);try{UUID.fromString(emperor);}catch(Exception e){return false;}return y.getLong("appointments.water.week",-1L)==week&&emperor.equals(y.getString("appointments.water.emperor",""))&&house.equals(y.getString("appointments.water.house",""));}
    /**
     * A player without a faction falls back to an empty faction, which yields at most an emperor
     * grant.
     */
    public synchronized Map<String,String> currentPoliticalOffices(UUID player)throws Exception{if(database==null||player==null)return Map.of();YamlConfiguration y=new YamlConfiguration();y.loadFromString(database.loadPolitics());return electedOffices(y,week(),player,factions.getOrDefault(player,""));}

    /** Convert the shared election records into a set of tokenized office grants for the given player. */
    static Map<String,String>electedOffices(YamlConfiguration y,long week,UUID player,String faction){
        // Insertion order is kept, so grants appear as emperor, then house leader, then stewards.
        if(player==null)return Map.of();String uuid=player.toString();Map<String,String>out=new java.util.LinkedHashMap<>();
        // Token format is office:week:uuid, e.g. "emperor:2900:<uuid>"; when the winner is someone
        // else, nothing is added.
        String emperor=recordWinnerId(y,"votes.emperor."+week); if(uuid.equals(emperor))out.put("emperor","emperor:"+week+":"+uuid);
        // An empty or non-UUID emperor id voids every steward grant below.
        boolean validEmperor=true; try{UUID.fromString(emperor);}catch(Exception e){validEmperor=false;}
        // Steward grants go only to the elected leader of the appointed house, never to ordinary
        // members, and end with the appointing emperor, e.g.
        // "water-steward:Atreides:2900:<leader>:<emperor>". The faction must equal the canonical
        // name exactly.
        for(String h:HOUSES) if(h.equals(faction)&&uuid.equals(recordWinnerId(y,"votes.house."+week+"."+h))){out.put("house-leader:"+h,"house-leader:"+h+":"+week+":"+uuid);for(String k:new String[]{"water","steward"}){String offer="appointments."+k;if(validEmperor&&y.getLong(offer+".week",-1L)==week&&emperor.equals(y.getString(offer+".emperor",""))&&h.equals(y.getString(offer+".house","")))out.put((k.equals("water")?"water-steward":"spice-steward")+":"+h,(k.equals("water")?"water-steward":"spice-steward")+":"+h+":"+week+":"+uuid+":"+emperor);}}
        return Collections.unmodifiableMap(out);
    }
    /**
     * Needs a live appointment to either office and an arrakis edict naming the same house, case
     * ignored; nothing in this class writes that edict.
     */
    public synchronized boolean freeArrakis(String f){refresh();return (isSpiceSteward(f)||isHouseOfWater(f))&&f.equalsIgnoreCase(state.getString("edict.arrakis.house",""));}

    /**
     * Always returns true, so every input counts as handled; each branch answers the player
     * itself.
     */
    public synchronized boolean command(Player p,String[] a){
        refresh();
        if(a.length<2){msg(p,"/dune politics status|deposit <amount>|vote <player>|emperorvote <player>|leader|invasion <house>|defend|steward <house>|houseofwater <house>");return true;}
        // Subcommand names are lower-cased, so "Vote" and "vote" are the same, but the faction
        // string is kept as stored and used as-is in vote keys.
        String f=faction(p),s=a[1].toLowerCase(Locale.ROOT);
        if(s.equals("status")){
            msg(p,"Vaerkring Trust: "+state.getLong("trust")+" Solaris | Election week: "+week());
            msg(p,"Your faction: "+f+" | Leader: "+leader(f)+" | Emperor: "+emperor());
            msg(p,"Specerhuis: "+state.getString("appointments.steward.house","none")+" | Welvaart House: "+state.getString("appointments.water.house","none"));
            msg(p,"Active invasion: "+state.getString("invasion.attacker","none")+" -> "+state.getString("invasion.defender","none"));
            return true;
        }
        // Status is the only subcommand open to players without a playable house.
        if(!house(f)){msg(p,"Select a playable faction first.");return true;}
        if(s.equals("deposit")){
            if(a.length<3){msg(p,"Usage: /dune politics deposit <solaris>");return true;}
            int amt;try{amt=Integer.parseInt(a[2]);}catch(NumberFormatException e){msg(p,"Invalid amount.");return true;}
            // Zero and negative amounts are refused along with unaffordable ones.
            if(amt<=0||!economy.has(p,amt)){msg(p,"Insufficient Solaris.");return true;}
            // The trust is credited and saved before any money moves, and rolled back if saving
            // fails, so a failed deposit costs the player nothing.
            state.set("trust",state.getLong("trust")+amt);if(!save()){state.set("trust",state.getLong("trust")-amt);msg(p,"Deposit failed; your Solaris were not taken.");return true;}
            economy.withdrawPlayer(p,amt);msg(p,"Deposited "+amt+" Solaris into the Vaerkring Trust.");return true;
        }
        if(s.equals("leader")){
            msg(p,"Elected "+f+" leader: "+leader(f));
            return true;
        }
        if(s.equals("vote")||s.equals("emperorvote")){
            if(a.length<3){msg(p,"Specify an ONLINE candidate name.");return true;}
            Player target=plugin.getServer().getPlayerExact(a[2]);
            if(target==null||!house(faction(target))){msg(p,"Candidate must be online and have a faction.");return true;}
            // House elections accept only same-house candidates; the emperor election accepts
            // anyone from a playable house.
            if(s.equals("vote")&&!f.equalsIgnoreCase(faction(target))){msg(p,"Faction candidates must belong to your house.");return true;}
            // Example: an Atreides vote in week 2900 uses votes.house.2900.Atreides, and an
            // emperor vote uses votes.emperor.2900.
            String k=(s.equals("vote")?"votes.house."+week()+"."+f:"votes.emperor."+week());
            String ballot=k+".ballots."+p.getUniqueId();
            // One ballot per voter per election key; a new week gives a new key and a fresh
            // ballot.
            if(state.contains(ballot)){msg(p,"You already voted in this election.");return true;}
            state.set(ballot,target.getUniqueId().toString());
            // The candidate's current name is stored beside the tally for display.
            String tally=k+".tally."+target.getUniqueId();state.set(tally,state.getInt(tally)+1);state.set(k+".names."+target.getUniqueId(),target.getName());save();
            msg(p,"Vote recorded for "+target.getName()+".");
            return true;
        }
        if(s.equals("invasion")){
            // The leader is this week's winner, so an active interim holder counts too.
            if(!p.getUniqueId().toString().equals(winnerId("votes.house."+week()+"."+f))){msg(p,"Only this week's elected leader may invade.");return true;}
            if(a.length<3||canon(a[2])==null||f.equalsIgnoreCase(a[2])){msg(p,"Specify another playable faction.");return true;}
            int cost=plugin.getConfig().getInt("politics.invasion-cost",50000);
            if(state.getLong("trust")<cost){msg(p,"Vaerkring Trust requires "+cost+" Solaris.");return true;}
            // Only one invasion runs at a time across all houses; an expired one is simply
            // overwritten.
            if(state.getLong("invasion.until",0)>System.currentTimeMillis()){msg(p,"An invasion is already active.");return true;}
            // Starting pays the cost from the trust and resets the defense count and defender
            // list, so nothing carries over from an earlier invasion. Example: 60 minutes sets the
            // end 3,600,000 ms from now.
            state.set("trust",state.getLong("trust")-cost);state.set("invasion.attacker",f);state.set("invasion.defender",canon(a[2]));state.set("invasion.until",System.currentTimeMillis()+plugin.getConfig().getLong("politics.invasion-minutes",60)*60000L);state.set("invasion.defenses",0);state.set("invasion.defenders",null);save();
            plugin.getServer().broadcastMessage(ChatColor.RED+"INVASION: "+f+" attacks "+canon(a[2])+"! Defenders: /dune politics defend");
            return true;
        }
        if(s.equals("defend")){
            // Only members of the defending house may join, and only while the end time lies
            // ahead.
            if(state.getLong("invasion.until",0)<=System.currentTimeMillis()||!f.equalsIgnoreCase(state.getString("invasion.defender",""))){msg(p,"Your house has no active defense.");return true;}
            // Each player counts once per invasion; the list is cleared when an invasion starts or
            // is repelled.
            String dk="invasion.defenders."+p.getUniqueId();if(state.getBoolean(dk)){msg(p,"You have already contributed to this defense.");return true;}
            state.set(dk,true);int n=state.getInt("invasion.defenses")+1;state.set("invasion.defenses",n);
            // Example: with the default of five, the fifth distinct defender ends the invasion by
            // zeroing its end time; invasion.defenses keeps its count until the next invasion
            // starts.
            if(n>=plugin.getConfig().getInt("politics.defenders-needed",5)){plugin.getServer().broadcastMessage(ChatColor.GREEN+f+" has repelled the invasion!");state.set("invasion.until",0);state.set("invasion.defenders",null);}
            save();msg(p,"Defense contribution registered ("+n+").");return true;
        }
        if(s.equals("steward")||s.equals("houseofwater")){
            String emperor=winnerId("votes.emperor."+week());
            if(emperor.isBlank()||!p.getUniqueId().toString().equals(emperor)){msg(p,"Only the elected Emperor can appoint houses.");return true;}
            if(a.length<3||canon(a[2])==null){msg(p,"Choose a playable faction.");return true;}
            String offerKey=s.equals("steward")?"steward":"water";
            String offer="appointments."+offerKey;
            // Each office can be set once per term, meaning this week plus this emperor; a new
            // week or a new emperor may appoint again.
            if(state.getLong(offer+".week",-1L)==week()&&emperor.equals(state.getString(offer+".emperor",""))){msg(p,"This appointment has already been made during your term.");return true;}
            state.set(offer+".house",canon(a[2]));
            state.set(offer+".week",week());state.set(offer+".emperor",emperor);save();
            plugin.getServer().broadcastMessage(ChatColor.LIGHT_PURPLE+"IMPERIAL APPOINTMENT: "+canon(a[2])+(s.equals("steward")?" is now Specerhuis (legal spice rights).":" is now Welvaart House (legal water rights)."));
            return true;
        }
        msg(p,"Unknown politics command.");return true;
    }

    private String winnerId(String k){return recordWinnerId(state,k);}
    /**
     * Shows "Not elected" when there is no winner, otherwise the interim name or the name stored
     * at vote time.
     */
    private String winnerName(String k){String id=winnerId(k);return id.isEmpty()?"Not elected":officeName(state,k,id);}
    public String leader(String f){refresh();return winnerName("votes.house."+week()+"."+f);} public String emperor(){refresh();return winnerName("votes.emperor."+week());}

    public synchronized Map<String,Object>websiteSnapshot(){refresh();return publicSnapshot(state,week());}
    /**
     * Leaders and emperor are null when nobody is elected. An appointment holder is shown only
     * while it is live under this week's emperor and names a canonical house; otherwise it is
     * null.
     */
    static Map<String,Object>publicSnapshot(YamlConfiguration y,long w){Map<String,Object>r=new java.util.LinkedHashMap<>();r.put("type","dune_diplomacy");r.put("updatedAt",java.time.Instant.now().toString());r.put("electionWeek",w);List<Map<String,Object>>leaders=new ArrayList<>();for(String h:HOUSES){Map<String,Object>b=new java.util.LinkedHashMap<>();b.put("faction",h);b.put("leader",publicWinnerName(y,"votes.house."+w+"."+h));leaders.add(b);}r.put("leaders",leaders);String ek="votes.emperor."+w,eid=recordWinnerId(y,ek);r.put("emperor",publicWinnerName(y,ek));for(String k:new String[]{"steward","water"}){String ok="appointments."+k,h=y.getString(ok+".house","");boolean live=!eid.isBlank()&&y.getLong(ok+".week",-1L)==w&&eid.equals(y.getString(ok+".emperor",""))&&Arrays.asList(HOUSES).contains(h);r.put(k.equals("steward")?"spiceSteward":"houseOfWater",live?h:null);}return r;}

    /**
     * An active interim holder wins outright. Otherwise the highest tally wins, ties going to the
     * alphabetically smallest id: tallies a=3, b=3, c=2 give a. Starting from zero votes and an
     * empty best, a candidate with no votes never wins, and an absent tally gives "".
     */
    private static String recordWinnerId(YamlConfiguration y,String key){String id=interimWinner(y,key,System.currentTimeMillis());if(!id.isBlank())return id;ConfigurationSection s=y.getConfigurationSection(key+".tally");if(s==null)return"";String best="";int votes=0;for(String candidate:s.getKeys(false)){int v=s.getInt(candidate);if(v>votes||(v==votes&&candidate.compareTo(best)<0)){best=candidate;votes=v;}}return best;}
    /**
     * A name outside 1 to 32 letters, digits and underscores is replaced with "Unknown player"
     * before publishing.
     */
    private static String publicWinnerName(YamlConfiguration y,String key){String id=recordWinnerId(y,key);if(id.isBlank())return null;String name=officeName(y,key,id);return name.matches("[A-Za-z0-9_]{1,32}")?name:"Unknown player";}

    /**
     * Maps an election key to its interim section, e.g. votes.house.2900.Ordos to
     * interim.house.Ordos. A non-canonical house spelling or any other key gives "", which
     * disables the override.
     */
    private static String interimPath(String key){
        if(key.matches("votes\\.emperor\\.[0-9]+"))return "interim.emperor";
        if(key.matches("votes\\.house\\.[0-9]+\\.(Fremen|Harkonnen|Corrino|Atreides|Ordos)"))return "interim.house."+key.substring(key.lastIndexOf('.')+1);
        return"";
    }
    static String interimWinner(YamlConfiguration y,String key,long now){
        String p=interimPath(key);
        if(p.isBlank())return"";
        String id=y.getString(p+".uuid","");
        // Only a lower-case, hyphenated UUID is accepted.
        if(!id.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"))return"";
        // A missing start defaults to the far future and a missing expiry to zero, so both must be
        // present; the window includes its start and excludes its end.
        return y.getLong(p+".startsAt",Long.MAX_VALUE)<=now&&y.getLong(p+".expiresAt",0L)>now?id:"";
    }
    /**
     * The interim name is used only when the id is the currently active interim holder; otherwise
     * the name recorded with the votes.
     */
    private static String officeName(YamlConfiguration y,String key,String id){return id.equals(interimWinner(y,key,System.currentTimeMillis()))?y.getString(interimPath(key)+".name","Unknown player"):y.getString(key+".names."+id,"Unknown player");}
}
