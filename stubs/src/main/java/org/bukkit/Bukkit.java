// Stand-in for the server API, handing on to the running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.Locale;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;
import standin.StandInServer;

/**
 * Calls read StandInServer.running, not the server Bukkit.setServer stores.
 */
public final class Bukkit {
    private Bukkit() {}
    public static Collection<? extends Player> getOnlinePlayers() {
        return StandInServer.running.players.values();
    }
    public static Player getPlayerExact(String name) {
        return StandInServer.running.players.get(name.toLowerCase(Locale.ROOT));
    }
    public static BukkitScheduler getScheduler() {
        return StandInServer.running;
    }
}
