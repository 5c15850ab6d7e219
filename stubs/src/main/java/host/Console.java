// The console start (no Bukkit counterpart): a stand-in server with worlds "world" and "arrakis", the in-memory
// economy and the SCore stand-in, running the plugin named by plugin.yml. Reads standard input a line at a time:
// "<player> /<command>", "op <player>", "tick <n>", "stop".
package host;

import com.ssomar.score.api.executableitems.ExecutableItemsAPI;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class Console {
    private Console() {}

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "run/plugins"));
        server.setOutput(System.out::println);
        server.createWorld("world");
        World arrakis = server.createWorld("arrakis");
        server.getServicesManager().register(Economy.class, new MemoryEconomy());
        ExecutableItemsAPI.define("dunesponge", Material.SPONGE);
        ExecutableItemsAPI.define("dunesponge_filled", Material.WET_SPONGE);
        server.addPlugin("SCore");
        server.loadPlugin();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            String[] words = line.trim().split("\\s+", 2);
            if (words.length < 2) continue;
            if (words[0].equals("tick")) server.tick(Integer.parseInt(words[1]));
            else if (words[0].equals("op")) server.join(words[1], arrakis).setOp(true);
            else if (words[1].startsWith("/")) {
                Player player = server.join(words[0], arrakis);
                if (player.isOnline() && !player.performCommand(words[1].substring(1))) player.sendMessage("Unknown command.");
            }
        }
        server.stop();
    }
}
