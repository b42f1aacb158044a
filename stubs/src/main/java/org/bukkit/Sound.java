// Stand-in for the Minecraft server API: the sounds that config.yml and the tests name.
package org.bukkit;

public enum Sound {
    ENTITY_CREEPER_PRIMED, ENTITY_PLAYER_LEVELUP
}
