/*
 * Tells Arsenal clients, over a plugin-message channel, which feature ids this server turns off,
 * choosing the set by the world each player is in. On enable it reads the bundled feature list
 * once, builds the rules from config, registers the outgoing channel and then the event handlers.
 * After that, join, channel registration, a world change between differing rule sets, and the
 * reload command each schedule a send. The rules field is replaced as a whole on reload and read
 * by every handler.
 */
package dev.arsenal.rules;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Lets a server tell Arsenal players which Arsenal features to turn off here.
 * <p>
 * Only players whose client listens on the rules channel are told anything.
 */
public final class ArsenalRules extends JavaPlugin implements Listener {

    /**
     * Null until reload runs in onEnable; events are registered only after that, so handlers never
     * see null.
     */
    private RulesConfig rules;
    /**
     * An empty blockable set makes RulesConfig accept any id without an unknown-feature warning.
     */
    private RulesConfig.Features features = new RulesConfig.Features(Set.of(), Set.of());

    /** Folia has no single global scheduler, so work has to be run on the entity's own thread. */
    private static final boolean FOLIA = classExists("io.papermc.paper.threadedregions.RegionizedServer");

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Must run before reload, because RulesConfig.read checks each configured id against these
        // sets; a missing features.txt gives empty sets.
        this.features = RulesConfig.Features.parse(resourceLines("features.txt"));
        reload();
        // The channel is registered before the listeners, so no send can run on an unregistered
        // channel.
        getServer().getMessenger().registerOutgoingPluginChannel(this, "arsenal:server_rules");
        getServer().getPluginManager().registerEvents(this, this);
        // anyone already online when this loads gets told on the next tick
        for (Player p : Bukkit.getOnlinePlayers()) {
            // The task runs through later, so on Folia it goes to the player's own scheduler.
            later(p, 1, () -> send(p));
        }
    }

    @Override
    public void onDisable() {
        getServer().getMessenger().unregisterOutgoingPluginChannel(this, "arsenal:server_rules");
    }

    private void reload() {
        reloadConfig();
        // Per-world keys are stored lowercased, and each world without its own message inherits
        // the global one.
        this.rules = RulesConfig.read(getConfig(), features);
        // log every problem found in the config
        for (String w : rules.warnings) {
            getLogger().warning(w);
        }
        getLogger().info("Turned off for Arsenal players: "
                + (rules.global.blocked().isEmpty() ? "nothing" : String.join(", ", rules.global.blocked()))
                + (rules.worlds.isEmpty() ? "" : " (" + rules.worlds.size() + " world(s) with their own rules)"));
    }

    /** Tells one player their rules, using the rules of the world they are IN. */
    void send(final Player p) {
        // This check sits in send itself, so callers can schedule it for any player and
        // non-Arsenal clients are skipped here.
        if (!p.isOnline() || !p.getListeningPluginChannels().contains("arsenal:server_rules")) {
            return; // offline, or no Arsenal client listening
        }
        // forWorld lowercases the name and falls back to the global rules when the world has no
        // entry.
        final RulesConfig.Rules r = rules.forWorld(p.getWorld().getName());
        try {
            p.sendPluginMessage(this, "arsenal:server_rules", RulesPayload.bytes(r.blocked(), r.message()));
            if (rules.debug) {
                getLogger().info("[debug] arsenal:server_rules -> " + p.getName() + ": "
                        + RulesPayload.json(r.blocked(), r.message()));
            }
        } catch (RuntimeException e) {
            // sending can still fail; it is only logged
            getLogger().fine("Could not send the rules to " + p.getName() + ": " + e);
        }
    }

    /** Sends the rules once a player's client registers the rules channel. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRegister(PlayerRegisterChannelEvent event) {
        if ("arsenal:server_rules".equals(event.getChannel())) {
            // wait a tick before sending
            final Player p = event.getPlayer();
            // The client has only just registered, so the send waits one tick instead of running
            // inside the event.
            later(p, 1, () -> send(p));
        }
    }

    /** Sends the rules a second after a player joins. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        final Player p = event.getPlayer();
        // Twenty ticks is a second at the normal tick rate; if the client registers the channel
        // later, onRegister covers it.
        later(p, 20, () -> send(p));
    }

    /** Resends the rules when a player moves to a world with different rules. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorld(PlayerChangedWorldEvent event) {
        // With no world entries, every world resolves to the global rules, so no change can
        // differ.
        if (rules.worlds.isEmpty()) {
            return; // nothing differs between worlds, nothing to resend
        }
        String from = event.getFrom().getName();
        String to = event.getPlayer().getWorld().getName();
        // Rules is a record, so this compares the blocked list and the message by value; two
        // worlds with the same ids in the same order and the same message count as equal and
        // trigger no send.
        if (!rules.forWorld(from).equals(rules.forWorld(to))) {
            send(event.getPlayer());
        }
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label,
            final String[] args) {
        // No arguments give an empty string, which falls to default and returns false.
        final String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload": {
                reload();
                // count the players listening on the channel while scheduling the sends
                int n = 0;
                for (final Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getListeningPluginChannels().contains("arsenal:server_rules")) {
                        n++;
                    }
                    // Every online player is scheduled and send filters them, so n only counts
                    // those listening at this moment.
                    later(p, 0, () -> send(p));
                }
                sender.sendMessage(ChatColor.GREEN + "ArsenalRules reloaded"
                        + (rules.warnings.isEmpty() ? "" : " with " + rules.warnings.size()
                        + " warning(s), see the console")
                        + ". Sent to " + n + " Arsenal player(s).");
                return true;
            }
            case "status": {
                if (args.length > 1) { // status <player>
                    // Only an exact name match finds the player.
                    final Player p = Bukkit.getPlayerExact(args[1]);
                    if (p == null) {
                        sender.sendMessage(ChatColor.RED + "No player " + args[1] + " online.");
                        return true;
                    }
                    final boolean arsenal = p.getListeningPluginChannels().contains("arsenal:server_rules");
                    final RulesConfig.Rules r = rules.forWorld(p.getWorld().getName());
                    sender.sendMessage(ChatColor.GRAY + p.getName()
                            + (arsenal ? " uses Arsenal" : " doesn't use Arsenal (not affected)")
                            + ". Turned off in " + p.getWorld().getName() + ": " + list(r.blocked()));
                    return true;
                }
                sender.sendMessage(ChatColor.GRAY + "Turned off: " + list(rules.global.blocked()));
                // World names print as stored, which is lowercased.
                rules.worlds.forEach((w, r) -> sender.sendMessage(
                        ChatColor.GRAY + "  in " + w + ": " + list(r.blocked())));
                if (!rules.global.message().isEmpty()) {
                    sender.sendMessage(ChatColor.GRAY + "Message: " + rules.global.message());
                }
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias,
            final String[] args) {
        if (args.length == 1) {
            final List<String> out = new ArrayList<String>();
            for (final String s : List.of("reload", "status")) {
                // The typed prefix is lowercased, so "RE" still completes to "reload".
                if (s.startsWith(args[0].toLowerCase(Locale.ROOT))) {
                    out.add(s);
                }
            }
            return out;
        }
        // Returning null lets Bukkit use its default completion of online player names, which
        // suits "status <player>".
        return null;
    }

    private static String list(final List<String> ids) {
        return ids.isEmpty() ? "nothing" : String.join(", ", ids);
    }

    private void later(final Player p, final long ticks, final Runnable task) {
        if (FOLIA) {
            // On Folia a delay of 0 from reload is raised to 1, so that send waits one tick.
            FoliaTasks.later(this, p, Math.max(1, ticks), task);
        } else if (ticks <= 0) {
            // runTask runs the task on the next server tick, not immediately.
            Bukkit.getScheduler().runTask(this, task);
        } else {
            Bukkit.getScheduler().runTaskLater(this, task, ticks);
        }
    }

    private static boolean classExists(final String name) {
        try {
            // FOLIA is computed once when the class loads; only a ClassNotFoundException counts as
            // absent.
            Class.forName(name);
            return true;
        } catch (final ClassNotFoundException e) {
            return false;
        }
    }

    /** Reads a bundled text resource line by line; empty if it is missing. */
    private List<String> resourceLines(final String name) {
        List<String> lines = new ArrayList<String>();
        // getResource returns null when the file is not in the jar, which gives the empty list.
        try (final InputStream in = getResource(name)) {
            if (in == null) {
                return lines;
            }
            try (final BufferedReader r = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    lines.add(line);
                }
            }
        } catch (final IOException e) {
            // On a read error the lines read so far are still returned.
            getLogger().warning("Could not read " + name + ": " + e);
        }
        return lines;
    }
}
