// Paper API stand-in.
package org.bukkit;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public interface World {

    String getName();

    Block getBlockAt(int x, int y, int z);

    List<Entity> getEntities();

    <T> boolean setGameRule(GameRule<T> rule, T newValue);

    void setDifficulty(Difficulty difficulty);

    void setTime(long time);

    void setStorm(boolean hasStorm);

    void setThundering(boolean thundering);

    void setSpawnFlags(boolean allowMonsters, boolean allowAnimals);

    boolean setSpawnLocation(Location location);

    Location getSpawnLocation();

    /**
     * Only NORMAL, where Bukkit also has NETHER, THE_END and CUSTOM.
     */
    enum Environment {
        NORMAL
    }
}
