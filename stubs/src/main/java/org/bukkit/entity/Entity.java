// Stand-in for the Minecraft server API: an entity in a world.
package org.bukkit.entity;

import org.bukkit.Location;

public class Entity {
    private final Location location;

    public Entity(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
