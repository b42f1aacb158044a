// Stand-in for the Minecraft server API: a point in a world with the direction it faces.
package org.bukkit;

import org.bukkit.util.Vector;

public class Location {
    private final World world;
    private double x;
    private double y;
    private double z;
    private final float yaw;
    private final float pitch;

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public Location add(double x, double y, double z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    /** The unit vector the yaw and pitch (in degrees) point along. */
    public Vector getDirection() {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double horizontal = Math.cos(pitchRad);
        return new Vector(-horizontal * Math.sin(yawRad), -Math.sin(pitchRad), horizontal * Math.cos(yawRad));
    }

    public World getWorld() {
        return world;
    }

    @Override
    public String toString() {
        // Bukkit prints Location{world=...,x=...} instead; the tests match this form.
        return String.format("%s %.1f %.1f %.1f", world.getName(), x, y, z);
    }
}
