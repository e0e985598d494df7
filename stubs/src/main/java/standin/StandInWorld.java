// Stand-in of a Paper world: keeps the blocks set in it, its settings and its spawn; generates nothing.
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.generator.ChunkGenerator;

public class StandInWorld implements World {

    public final ChunkGenerator generator;
    public final Map<String, Object> settings = new HashMap<>();
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    private final StandInServer server;
    private final String name;
    private Location spawn = new Location(this, 0, 64, 0);

    StandInWorld(StandInServer server, String name, ChunkGenerator generator) {
        this.server = server;
        this.name = name;
        this.generator = generator;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        List<Integer> key = List.of(x, y, z);
        return new Block() {
            @Override
            public Material getType() {
                return blocks.getOrDefault(key, Material.AIR);
            }

            @Override
            public void setType(Material type, boolean applyPhysics) {
                // applyPhysics is ignored here: the type is only stored and no neighbouring blocks
                // are updated, unlike Paper, which applies physics when it is true.
                blocks.put(key, type);
            }
        };
    }

    @Override
    public List<Entity> getEntities() {
        // Only players standing in this world are listed, unlike Paper, which returns every loaded
        // entity in the world.
        return server.players().filter(p -> p.getLocation().getWorld() == this).map(Entity.class::cast).toList();
    }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T newValue) {
        settings.put(rule.getName(), newValue);
        return true;
    }

    @Override
    public void setDifficulty(Difficulty difficulty) {
        settings.put("difficulty", difficulty);
    }

    @Override
    public void setTime(long time) {
        settings.put("time", time);
    }

    @Override
    public void setStorm(boolean hasStorm) {
        settings.put("storm", hasStorm);
    }

    @Override
    public void setThundering(boolean thundering) {
        settings.put("thundering", thundering);
    }

    @Override
    public void setSpawnFlags(boolean allowMonsters, boolean allowAnimals) {
        settings.put("allowMonsters", allowMonsters);
        settings.put("allowAnimals", allowAnimals);
    }

    @Override
    public boolean setSpawnLocation(Location location) {
        spawn = location.clone();
        return true;
    }

    @Override
    public Location getSpawnLocation() {
        return spawn.clone();
    }
}
