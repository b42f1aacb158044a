// Stand-in for the Minecraft server API: an online player; what is done to it shows on the console.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player extends CommandSender {
    private final UUID uniqueId;
    private final PlayerInventory inventory;
    private final World world;
    private double health = 20;

    public Player(String name, boolean op, World world) {
        super(name, op);
        // The same name always gets the same id, as on a server in offline mode.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.inventory = new PlayerInventory(name);
        this.world = world;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        // Always 0, 64, 0 in the world here, unlike Bukkit, which gives where the player stands.
        return new Location(world, 0, 64, 0, 0, 0);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        show("title: " + title + " / subtitle: " + subtitle);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        show("hears " + sound);
    }

    public void setHealth(double health) {
        // Any value is taken here, unlike Bukkit, which throws for health outside zero to the
        // maximum.
        this.health = health;
        show("health set to " + health);
    }

    public void damage(double amount) {
        health = Math.max(0, health - amount);
        show("takes " + amount + " damage, health " + health);
    }

    public void setFoodLevel(int value) {
        show("food level set to " + value);
    }

    private void show(String what) {
        Bukkit.getServer().show("[" + getName() + "] " + what);
    }

    @Override
    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot extends CommandSender.Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent component) {
            show(position + ": " + describe(component));
        }
    }
}
