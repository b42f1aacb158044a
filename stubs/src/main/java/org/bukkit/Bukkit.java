// Stand-in for the Minecraft server API: the static access point to the running server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Stand-in's own: set by the server as it starts. */
    public static void setServer(Server running) {
        // Overwrites any earlier server, while real Bukkit throws instead.
        server = running;
    }

    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static int broadcastMessage(String message) {
        return server.broadcastMessage(message);
    }
}
