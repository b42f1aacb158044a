// Stand-in for the Minecraft server API: a world that shows on the console what is dropped or spawned in it.
package org.bukkit;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Item dropItem(Location location, ItemStack item) {
        Bukkit.getServer().show("[" + name + "] dropped " + item + " at " + location);
        return new Item(item.clone(), location);
    }

    /**
     * randomizeData is ignored here, unlike Bukkit.
     */
    public Entity spawnEntity(Location location, EntityType type, boolean randomizeData) {
        Bukkit.getServer().show("[" + name + "] spawned " + type + " at " + location);
        return new Entity(location);
    }
}
