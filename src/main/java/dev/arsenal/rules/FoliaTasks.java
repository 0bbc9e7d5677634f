package dev.arsenal.rules;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Folia schedulers, in their own class so the plugin still loads on Bukkit and Paper.
 * Nothing in here is touched unless we are actually on Folia (see ArsenalRules).
 */
final class FoliaTasks {

    private FoliaTasks() {}

    static void later(final Plugin plugin, final Player p, final long ticks, final Runnable task) {
        // The retired callback is null, so nothing runs if the player is removed before the delay
        // ends.
        p.getScheduler().runDelayed(plugin, t -> task.run(), null, ticks);
    }
}
