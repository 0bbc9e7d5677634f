// Stand-in for the server API.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.Set;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends CommandSender {
    boolean isOnline();
    String getName();
    World getWorld();
    Set<String> getListeningPluginChannels();
    void sendPluginMessage(Plugin source, String channel, byte[] message);
    EntityScheduler getScheduler();
}
