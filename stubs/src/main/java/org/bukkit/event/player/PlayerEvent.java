// Stand-in for the server API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Not an Event here, unlike Bukkit's.
 */
public abstract class PlayerEvent {
    private final Player player;
    protected PlayerEvent(Player who) {
        this.player = who;
    }
    public final Player getPlayer() {
        return player;
    }
}
