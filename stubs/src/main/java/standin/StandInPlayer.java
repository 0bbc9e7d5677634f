// Stand-in player of the stand-in server, with Folia's entity scheduler: not a real client.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.*;
import java.util.function.Consumer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class StandInPlayer implements Player, EntityScheduler {
    final Set<String> channels = new LinkedHashSet<>();
    private final StandInServer server;
    private final String name;
    World world;
    boolean online = true;
    StandInPlayer(StandInServer server, String name, String world) {
        this.server = server;
        this.name = name;
        this.world = () -> world;
    }
    public boolean isOnline() {
        return online;
    }
    public String getName() {
        return name;
    }
    public World getWorld() {
        return world;
    }
    public Set<String> getListeningPluginChannels() {
        return channels;
    }
    public void sendMessage(String message) {
        server.console.sendMessage("[to " + name + "] " + message);
    }
    // delivered, and printed, only to a client listening on the channel
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // Only the channel is checked; Bukkit also requires that the source plugin itself
        // registered it.
        if (!server.outgoing.contains(channel)) {
            throw new IllegalArgumentException("Channel " + channel + " is not registered as outgoing");
        }
        if (channels.contains(channel)) {
            server.out.println(name + " <- " + channel + ": " + HexFormat.of().formatHex(message));
        }
    }
    public EntityScheduler getScheduler() {
        return this;
    }
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        if (delayTicks < 1) {
            throw new IllegalArgumentException("Delay ticks may not be < 1");
        }
        if (!online) {
            return null;
        }
        ScheduledTask[] self = new ScheduledTask[1];
        return self[0] = server.schedule(delayTicks, () -> {
            if (online) {
                task.accept(self[0]);
            } else if (retired != null) {
                retired.run();
            }
        });
    }
}
