// Stand-in for the Minecraft server API: whoever sends commands; what it is sent shows on the console.
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;

public class CommandSender {
    private final String name;
    private final boolean op;

    public CommandSender(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        Bukkit.getServer().show("[to " + name + "] " + message);
    }

    /** An operator holds every permission, anyone else none. */
    public boolean hasPermission(String permission) {
        // Any permission name is ignored here; on a real server an operator lacks permissions
        // whose default excludes operators.
        return op;
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {
        public void sendMessage(BaseComponent component) {
            Bukkit.getServer().show("[to " + name + "] " + describe(component));
        }
    }

    /** The component's text, then the value that a click on it or on its parts copies or runs. */
    protected static String describe(BaseComponent component) {
        StringBuilder text = new StringBuilder(component.toPlainText());
        appendClicks(component, text);
        return text.toString();
    }

    private static void appendClicks(BaseComponent component, StringBuilder text) {
        if (component.getClickEvent() != null) {
            text.append(" [click ").append(component.getClickEvent().getAction()).append(": ")
                    .append(component.getClickEvent().getValue()).append(']');
        }
        if (component.getExtra() != null) {
            for (BaseComponent extra : component.getExtra()) {
                appendClicks(extra, text);
            }
        }
    }
}
