// Stand-in for the Minecraft server API: the materials that config.yml and the tests name.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, COBBLESTONE, DIAMOND, BREAD, DIAMOND_SWORD;

    public static Material getMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equals(name)) {
                return material;
            }
        }
        return null;
    }
}
