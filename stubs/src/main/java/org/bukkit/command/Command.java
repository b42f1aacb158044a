// Stand-in for the Minecraft server API: a command that the server runs.
package org.bukkit.command;

public class Command {
}
