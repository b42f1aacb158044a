// Stand-in for the Minecraft server API: a plug-in, enabled and disabled by the server.
package org.bukkit.plugin;

public interface Plugin {
    void onEnable();

    void onDisable();
}
