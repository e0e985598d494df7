// Paper API stand-in.
package org.bukkit;

public enum Material {
    AIR, VOID_AIR, CAVE_AIR, GRASS_BLOCK, WATER, LAVA
}
