// Stand-in of the Paper server: worlds, players, events, a 20-tick scheduler and one plugin, in memory.
package standin;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler {

    static {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
    }

    public final JavaPlugin plugin;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final List<Map.Entry<Method, Listener>> handlers = new CopyOnWriteArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private volatile long currentTick;
    private volatile boolean running = true;

    public StandInServer(ClassLoader loader) throws ReflectiveOperationException {
        Bukkit.setServer(this);
        createWorld(new WorldCreator("world"));
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        plugin = (JavaPlugin) loader.loadClass(description.get("main").toString()).getConstructor().newInstance();
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        URL jar = new File(args[0]).toURI().toURL();
        StandInServer server = new StandInServer(new URLClassLoader(new URL[] {jar}, StandInServer.class.getClassLoader()));
        Thread console = new Thread(server::console);
        console.setDaemon(true);
        console.start();
        while (server.running) {
            server.tick();
            Thread.sleep(50);
        }
    }

    private void console() {
        Scanner in = new Scanner(System.in, StandardCharsets.UTF_8);
        String line;
        while (in.hasNextLine() && !(line = in.nextLine()).equals("stop")) {
            String[] words = line.split(" ", 3);
            String text = words.length > 2 ? words[2] : "";
            try {
                switch (words[0]) {
                    case "join" -> {
                        StandInPlayer joining = preLogin(words[1]);
                        if (joining.kickReason == null) {
                            runTask(plugin, () -> join(joining));
                        }
                    }
                    case "chat" -> onMain(words[1], player -> chat(player, text));
                    case "cmd" -> onMain(words[1], player -> command(player, text));
                    case "quit" -> onMain(words[1], this::quit);
                    case "wait" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                    default -> System.out.println("? " + line);
                }
            } catch (Exception e) {
                System.out.println("? " + line + ": " + e);
            }
        }
        runTask(plugin, this::stop);
    }

    private void onMain(String name, Consumer<StandInPlayer> action) {
        runTask(plugin, () -> {
            StandInPlayer player = players.get(name);
            if (player != null) {
                action.accept(player);
            }
        });
    }

    public void stop() {
        plugin.getLogger().info("Disabling " + plugin.getLogger().getName());
        plugin.onDisable();
        running = false;
    }

    public void tick() {
        currentTick++;
        for (Task task : tasks) {
            if (task.due <= currentTick) {
                if (task.period > 0) {
                    task.due += task.period;
                } else {
                    tasks.remove(task);
                }
                task.run();
            }
        }
    }

    public <T extends Event> T fire(T event) {
        // Calls matching handlers on the caller's thread in registration order, with no priorities
        // or thread check. Bukkit orders them by EventPriority and throws when a synchronous event
        // is fired off the main thread.
        for (Map.Entry<Method, Listener> handler : handlers) {
            if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getKey().invoke(handler.getValue(), event);
                } catch (ReflectiveOperationException e) {
                    Logger.getLogger("Server").log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e);
                }
            }
        }
        return event;
    }

    public StandInPlayer preLogin(String name) {
        StandInPlayer player = new StandInPlayer(this, name);
        // The event runs on the caller's thread rather than Paper's login thread. A refused player
        // is still returned, offline, with kickReason set.
        Component refusal = fire(new AsyncPlayerPreLoginEvent(name)).kickMessage();
        if (refusal != null) {
            player.kick(refusal);
        }
        return player;
    }

    public void join(StandInPlayer player) {
        player.online = true;
        players.put(player.getName(), player);
        fire(new PlayerJoinEvent(player));
    }

    public void chat(StandInPlayer player, String text) {
        // Also fired on the caller's thread, though Paper fires chat asynchronously. If not
        // cancelled, every joined player gets one fixed line of the form <name> text, where Paper
        // renders through the event's renderer to its viewers.
        if (!fire(new AsyncChatEvent(player, Component.text(text))).isCancelled()) {
            players.values().forEach(p -> p.sendMessage(Component.text("<" + player.getName() + "> " + text)));
        }
    }

    public void command(StandInPlayer player, String command) {
        if (!fire(new PlayerCommandPreprocessEvent(player)).isCancelled()) {
            Logger.getLogger("Server").info(player.getName() + " issued server command: " + command);
        }
    }

    public void quit(StandInPlayer player) {
        if (player.online) {
            fire(new PlayerQuitEvent(player));
            player.online = false;
            players.remove(player.getName());
        }
    }

    Stream<StandInPlayer> players() {
        return players.values().stream();
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public World createWorld(WorldCreator creator) {
        World world = getWorld(creator.name());
        if (world == null) {
            world = new StandInWorld(this, creator.name(), creator.generator());
            worlds.put(creator.name().toLowerCase(Locale.ROOT), world);
            fire(new WorldLoadEvent(world));
        }
        return world;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods count and signatures go unchecked; Bukkit also takes non-public
        // declared handlers and rejects ones without a single Event parameter.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(Map.entry(method, listener));
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task scheduled = new Task(task, delay, period);
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // Starts a new thread at once and keeps it out of the task list, so pendingTasks never
        // counts it; Bukkit's scheduler starts async tasks from its tick loop.
        Task scheduled = new Task(task, 0, 0);
        new Thread(scheduled).start();
        return scheduled;
    }

    public int pendingTasks() {
        return tasks.size();
    }

    private final class Task implements BukkitTask, Runnable {

        private final Runnable runnable;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        Task(Runnable runnable, long delay, long period) {
            this.runnable = runnable;
            this.period = period;
            due = currentTick + Math.max(1, delay);
        }

        @Override
        public void run() {
            if (!cancelled) {
                runnable.run();
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }
    }
}
