// Stand-in for the Minecraft server API: a mutable three-component vector.
package org.bukkit.util;

public class Vector {
    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getY() {
        return y;
    }

    public Vector setY(double y) {
        this.y = y;
        return this;
    }

    public Vector multiply(double factor) {
        x *= factor;
        y *= factor;
        z *= factor;
        return this;
    }

    @Override
    public String toString() {
        // Bukkit prints full doubles here; this stub rounds to two places.
        return String.format("%.2f,%.2f,%.2f", x + 0.0, y + 0.0, z + 0.0); // + 0.0 prints -0.0 as 0.00
    }
}
