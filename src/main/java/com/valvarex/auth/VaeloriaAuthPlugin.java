/*
 * Plugin entry point that builds the auth components, registers itself and a PlayerListener as
 * listeners, and prepares the login world. onEnable queues setupWorld with runTask, and setupWorld
 * runs again whenever the login world loads. setupWorld loads the login world, or creates it with
 * an empty-chunk generator. It then stops time, weather and mob spawning, puts spawn at (0.5,
 * spawn-y, 0.5) above a 3x3 grass pad, clears and checks the area around it, and finally makes
 * sure the main world exists.
 */
package com.valvarex.auth;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VaeloriaAuthPlugin extends JavaPlugin implements Listener {

    /**
     * Set in onEnable; null before that, which TitleUtil depends on through getInstance.
     */
    private static VaeloriaAuthPlugin instance;

    private AuthManager authManager;
    private TitleUtil titleUtil;
    private LoginBossBar loginBossBar;
    private World authWorld;
    private Location spawnLocation;

    public static VaeloriaAuthPlugin getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();

        authManager = new AuthManager(this);
        titleUtil = new TitleUtil();
        loginBossBar = new LoginBossBar(this);

        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);

        getServer().getScheduler().runTask(this, this::setupWorld);

        getLogger().info("OrnekSunucuLogin aktif.");
    }

    @Override
    public void onDisable() {
        if (authManager != null) {
            authManager.save();
        }
    }

    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        String worldName = getConfig().getString("world-name", "girisdunyasi");
        // The name match is case-sensitive, unlike the login-world check in
        // AuthManager.teleportToMainWorld.
        if (event.getWorld().getName().equals(worldName)) {
            setupWorld();
        }
    }

    private void setupWorld() {
        String worldName = getConfig().getString("world-name", "girisdunyasi");
        authWorld = Bukkit.getWorld(worldName);

        if (authWorld == null) {
            getLogger().info(worldName + " yukleniyor (void generator)...");
            WorldCreator creator = new WorldCreator(worldName);
            creator.generator(new VoidChunkGenerator());
            creator.generateStructures(false);
            authWorld = creator.createWorld();
        }

        if (authWorld == null) {
            getLogger().severe(worldName + " olusturulamadi!");
            return;
        }

        // With the daylight cycle off, setTime 6000 below holds the world at midday.
        authWorld.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
        authWorld.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
        authWorld.setGameRule(GameRule.DO_MOB_SPAWNING, false);
        authWorld.setGameRule(GameRule.DO_FIRE_TICK, false);
        authWorld.setGameRule(GameRule.MOB_GRIEFING, false);
        authWorld.setDifficulty(Difficulty.PEACEFUL);
        authWorld.setTime(6000L);
        authWorld.setStorm(false);
        authWorld.setThundering(false);
        // Turns off natural spawning of both monsters and animals.
        authWorld.setSpawnFlags(false, false);

        int spawnY = getConfig().getInt("spawn-y", 100);
        // The pad sits one block below, e.g. spawn-y 100 puts the grass at y 99.
        spawnLocation = new Location(authWorld, 0.5, spawnY, 0.5, 0f, 0f);
        authWorld.setSpawnLocation(spawnLocation);

        // Order matters: the pad is placed before the check, and verifyVoidWorld may rebuild it if
        // stray blocks remain.
        ensureGrassBlock();
        verifyVoidWorld();
        ensureMainWorld();
    }

    /**
     * Ana dunya yoksa olusturur.
     */
    private void ensureMainWorld() {
        String mainName = getConfig().getString("main-world", "world");
        if (Bukkit.getWorld(mainName) != null) {
            return;
        }

        getLogger().info("Ana dunya '" + mainName + "' yok, olusturuluyor...");
        WorldCreator creator = new WorldCreator(mainName);
        creator.environment(World.Environment.NORMAL);
        creator.generateStructures(true);
        creator.createWorld();
    }

    /**
     * spawn blogunun 3x3 tabanini cimen olarak dolgular, cevresini temizler
     */
    public void ensureGrassBlock() {
        if (authWorld == null || spawnLocation == null) {
            return;
        }

        int grassY = spawnLocation.getBlockY() - 1;

        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                // Passing false skips physics updates, so nearby blocks do not react to the
                // placement.
                authWorld.getBlockAt(x, grassY, z).setType(Material.GRASS_BLOCK, false);
            }
        }

        // Clears the 33x33 column that verifyVoidWorld scans, from y -64 up to 120 or 8 above the
        // pad, whichever is higher.
        for (int x = -16; x <= 16; x++) {
            for (int z = -16; z <= 16; z++) {
                // The upper bound is max(grassY + 8, 120): spawn-y 100 gives 120, and spawn-y 130
                // gives grassY 129 and a bound of 137.
                for (int y = -64; y <= Math.max(grassY + 8, 120); y++) {
                    // The pad is skipped by position alone, whatever block is there.
                    boolean isGrassPad = Math.abs(x) <= 1 && Math.abs(z) <= 1 && y == grassY;
                    if (isGrassPad) {
                        continue;
                    }
                    Material type = authWorld.getBlockAt(x, y, z).getType();
                    if (type != Material.AIR
                            && type != Material.VOID_AIR
                            && type != Material.CAVE_AIR) {
                        authWorld.getBlockAt(x, y, z).setType(Material.AIR, false);
                    }
                }
            }
        }

        // Lays the pad again after the sweep, so it always ends as grass.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                authWorld.getBlockAt(x, grassY, z).setType(Material.GRASS_BLOCK, false);
            }
        }
    }

    /**
     * girisdunyasindaki fazla bloklari sayip loglar, gerekirse temizler
     */
    private void verifyVoidWorld() {
        if (authWorld == null || spawnLocation == null) {
            return;
        }

        int grassY = spawnLocation.getBlockY() - 1;
        int nonAir = 0;
        int waterLava = 0;

        for (int x = -16; x <= 16; x++) {
            for (int z = -16; z <= 16; z++) {
                // The scan stops at y 120, so a pad above that height lies outside it.
                for (int y = -64; y <= 120; y++) {
                    Material type = authWorld.getBlockAt(x, y, z).getType();
                    // Water and lava also count toward nonAir below, because they are not air.
                    if (type == Material.WATER || type == Material.LAVA) {
                        waterLava++;
                    }
                    boolean isGrassPad = Math.abs(x) <= 1 && Math.abs(z) <= 1
                            && y == grassY && type == Material.GRASS_BLOCK;
                    if (isGrassPad) {
                        continue;
                    }
                    if (type != Material.AIR && type != Material.VOID_AIR && type != Material.CAVE_AIR) {
                        nonAir++;
                    }
                }
            }
        }

        // Counts every non-player entity in the whole world; they are only logged, not removed.
        long mobs = authWorld.getEntities().stream().filter(e -> !(e instanceof Player)).count();
        getLogger().info("Void dogrulama: ekstraBlok=" + nonAir + " su/lav=" + waterLava + " mob=" + mobs);

        // Runs one cleanup pass and does not verify again afterwards.
        if (waterLava > 0 || nonAir > 0) {
            getLogger().warning("girisdunyasi tam void degil; temizleniyor...");
            ensureGrassBlock();
        }
    }

    @Override
    public @Nullable ChunkGenerator getDefaultWorldGenerator(@NotNull String worldName, @Nullable String id) {
        return new VoidChunkGenerator();
    }

    public AuthManager getAuthManager() {
        return authManager;
    }

    public TitleUtil getTitleUtil() {
        return titleUtil;
    }

    public LoginBossBar getLoginBossBar() {
        return loginBossBar;
    }

    public World getAuthWorld() {
        return authWorld;
    }

    public Location getSpawnLocation() {
        // A copy, so callers can change it freely. Before setupWorld finishes, it falls back to
        // the first loaded world's spawn, and then to a location with no world.
        if (spawnLocation != null) {
            return spawnLocation.clone();
        }
        if (!Bukkit.getWorlds().isEmpty()) {
            return Bukkit.getWorlds().get(0).getSpawnLocation();
        }
        return new Location(null, 0.5, 100, 0.5);
    }
}
