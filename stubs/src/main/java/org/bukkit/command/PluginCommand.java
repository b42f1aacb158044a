// Stand-in for the Minecraft server API: a command declared in plugin.yml, run by its executor.
package org.bukkit.command;

public class PluginCommand extends Command {
    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /** Stand-in's own: the server hands a dispatched command to the executor. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Unlike Bukkit, there is no permission check or usage reply.
        return executor != null && executor.onCommand(sender, this, label, args);
    }
}
