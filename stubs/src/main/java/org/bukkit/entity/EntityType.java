// Stand-in for the Minecraft server API: the entity types that config.yml and the tests name.
package org.bukkit.entity;

public enum EntityType {
    ZOMBIE, CREEPER, CHICKEN
}
