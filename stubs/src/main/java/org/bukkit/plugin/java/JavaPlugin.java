// Paper API stand-in.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {

    private final String name = read(() -> resource("plugin.yml")).get("name").toString();
    private final File configFile = new File("plugins/" + name, "config.yml");
    private FileConfiguration config;

    private InputStream resource(String path) {
        return getClass().getClassLoader().getResourceAsStream(path);
    }

    private static Map<String, Object> read(Callable<InputStream> source) {
        try (InputStream in = source.call()) {
            return new Yaml().load(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    /**
     * Bukkit instead gives a PluginLogger that prefixes each message with the plugin name.
     */
    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    public ChunkGenerator getDefaultWorldGenerator(String worldName, String id) {
        return null;
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            try (InputStream in = resource("config.yml")) {
                configFile.getParentFile().mkdirs();
                Files.copy(in, configFile.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            // Reads only the file; Bukkit adds the jar's config.yml as defaults and tolerates a
            // missing file.
            config = new FileConfiguration(read(() -> new FileInputStream(configFile)));
        }
        return config;
    }
}
