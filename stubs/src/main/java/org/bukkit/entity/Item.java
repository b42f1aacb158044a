// Stand-in for the Minecraft server API: an item stack lying or flying in a world.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class Item extends Entity {
    private final ItemStack stack;
    private int pickupDelay;

    public Item(ItemStack stack, Location location) {
        super(location);
        this.stack = stack;
    }

    public void setPickupDelay(int ticks) {
        pickupDelay = ticks;
    }

    public void setVelocity(Vector velocity) {
        // This only prints; the item's location never changes.
        Bukkit.getServer().show("[" + getLocation().getWorld().getName() + "] " + stack + " thrown at " + velocity
                + ", pickup delay " + pickupDelay);
    }
}
