// Stand-in for the Minecraft server API: the server console, which holds every permission.
package org.bukkit.command;

public class ConsoleCommandSender extends CommandSender {
    public ConsoleCommandSender() {
        super("CONSOLE", true);
    }
}
