// Stand-in for the server API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerRegisterChannelEvent extends PlayerEvent {
    private final String channel;
    public PlayerRegisterChannelEvent(Player who, String channel) {
        super(who);
        this.channel = channel;
    }
    public final String getChannel() {
        return channel;
    }
}
