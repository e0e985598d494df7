/*
 * Tracks each player's login stage by UUID and checks passwords and registration against a website
 * API. A player with no stored stage counts as CHECKING. beginLogin moves them to LOGIN, gives
 * them the configured number of attempts, and starts the boss-bar countdown and title. Chat typed
 * while in LOGIN is checked on an async task, and the result comes back on the main thread. There,
 * success makes the player AUTHENTICATED and teleports them, and failure spends one attempt and
 * kicks them when none are left.
 */
package com.valvarex.auth;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class AuthManager {

    private final VaeloriaAuthPlugin plugin;
    private final WebsiteApi api;
    /**
     * An absent entry reads as CHECKING through getState, so clearSession sends a returning player
     * back to CHECKING.
     */
    private final Map<UUID, AuthState> states = new ConcurrentHashMap<>();
    /**
     * Holds attempts remaining, not attempts used: beginLogin sets it to the configured maximum
     * and onLoginFail counts it down.
     */
    private final Map<UUID, Integer> loginAttempts = new HashMap<>();
    /**
     * Keyed by lower-cased name and only ever holds true; nothing in this class removes entries.
     */
    private final Map<String, Boolean> registrationCache = new ConcurrentHashMap<>();

    public AuthManager(VaeloriaAuthPlugin plugin) {
        this.plugin = plugin;
        this.api = new WebsiteApi(plugin);
    }

    public void save() {
    }

    public AuthState getState(UUID uuid) {
        return states.getOrDefault(uuid, AuthState.CHECKING);
    }

    public void setState(UUID uuid, AuthState state) {
        states.put(uuid, state);
    }

    public void clearSession(UUID uuid) {
        states.remove(uuid);
        loginAttempts.remove(uuid);
    }

    /**
     * Blocks on the API on a cache miss; an exception from the API reaches the caller with nothing
     * cached. "Steve" and "steve" share one cache entry.
     */
    public boolean checkRegisteredSync(String username) throws Exception {
        String key = username.toLowerCase();
        Boolean cached = registrationCache.get(key);
        if (cached != null) {
            return cached;
        }

        // Only a registered name is cached; an unregistered one, or a throw, asks the API again
        // next time, so a player who registers meanwhile gets in.
        boolean registered = api.isRegistered(username);
        if (registered) {
            registrationCache.put(key, true);
        }
        return registered;
    }

    public void beginLogin(Player player) {
        // Each call refills the budget, default 3, even if the player had already failed attempts.
        int max = plugin.getConfig().getInt("max-login-attempts", 3);
        loginAttempts.put(player.getUniqueId(), max);
        setState(player.getUniqueId(), AuthState.LOGIN);
        // start cancels any countdown already running for this player before creating a new one.
        plugin.getLoginBossBar().start(player);
        plugin.getTitleUtil().showLogin(player);
    }

    /**
     * Only acts in LOGIN, so chat from CHECKING or AUTHENTICATED players is ignored here. The
     * message is trimmed before it is checked or sent.
     */
    public void handleChat(Player player, String message) {
        if (getState(player.getUniqueId()) != AuthState.LOGIN) {
            return;
        }

        String input = message.trim();
        // A blank message re-shows the login title without calling the API or spending an attempt.
        if (input.isEmpty()) {
            MessageUtil.sendError(player, "Geçerli bir şifre girmelisin.");
            plugin.getTitleUtil().showLogin(player);
            return;
        }

        MessageUtil.sendInfo(player, "Şifre kontrol ediliyor...");

        // The API call runs off the main thread, and every player-facing reaction is scheduled
        // back with runTask because Bukkit player calls belong on the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            boolean ok;
            try {
                ok = api.verifyPassword(player.getName(), input);
            } catch (Exception e) {
                plugin.getLogger().warning("Sifre dogrulama hatasi: " + e.getMessage());
                Bukkit.getScheduler().runTask(plugin, () -> {
                    MessageUtil.sendError(player, "Doğrulama servisine ulaşılamadı. Tekrar dene.");
                    plugin.getTitleUtil().showLogin(player);
                });
                return;
            }

            Bukkit.getScheduler().runTask(plugin, () -> {
                // The player may have left, or logged in through an earlier check, while this one
                // was running.
                if (!player.isOnline() || getState(player.getUniqueId()) != AuthState.LOGIN) {
                    return;
                }
                if (ok) {
                    onLoginSuccess(player);
                } else {
                    onLoginFail(player);
                }
            });
        });
    }

    /**
     * The boss bar is stopped here so its timeout can no longer kick a player who has logged in.
     */
    private void onLoginSuccess(Player player) {
        loginAttempts.remove(player.getUniqueId());
        setState(player.getUniqueId(), AuthState.AUTHENTICATED);
        plugin.getLoginBossBar().stop(player);
        plugin.getTitleUtil().showLoginSuccess(player);
        MessageUtil.sendSuccess(player, "Giriş başarılı! Ana dünyaya ışınlanıyorsun...");
        teleportToMainWorld(player);
        player.setGameMode(GameMode.SURVIVAL);
    }

    private void onLoginFail(Player player) {
        UUID uuid = player.getUniqueId();
        // Example with a maximum of 3: failures leave 2, then 1, then 0, which kicks. A missing
        // entry defaults to 1, so an untracked player is kicked on the first failure.
        int attemptsLeft = loginAttempts.getOrDefault(uuid, 1) - 1;
        loginAttempts.put(uuid, attemptsLeft);

        if (attemptsLeft <= 0) {
            plugin.getLoginBossBar().stop(player);
            player.kick(Component.text("Çok fazla hatalı deneme. Lütfen tekrar bağlan.", NamedTextColor.RED));
            return;
        }

        plugin.getTitleUtil().showAttemptsLeft(player, attemptsLeft);
        MessageUtil.sendError(player, "Yanlış şifre. " + attemptsLeft + " hakkın kaldı.");
    }

    /**
     * Uses the main-world setting. If that world is not loaded, it takes the first loaded world,
     * in Bukkit.getWorlds order, whose name differs from the login world name, ignoring case.
     */
    private void teleportToMainWorld(Player player) {
        String mainName = plugin.getConfig().getString("main-world", "world");
        World world = Bukkit.getWorld(mainName);
        if (world == null) {
            // Fall back to the first world that is not the login world
            for (World w : Bukkit.getWorlds()) {
                if (!w.getName().equalsIgnoreCase(plugin.getConfig().getString("world-name", "girisdunyasi"))) {
                    world = w;
                    break;
                }
            }
        }

        if (world == null) {
            MessageUtil.sendError(player, "Ana dünya bulunamadı.");
            return;
        }

        // Adding 0.5 on x and z centres the player on the spawn block, e.g. block 10, 64, -3
        // becomes 10.5, 64, -2.5.
        Location spawn = world.getSpawnLocation().clone().add(0.5, 0, 0.5);
        player.teleport(spawn);
    }

    public boolean isAuthenticated(Player player) {
        return getState(player.getUniqueId()) == AuthState.AUTHENTICATED;
    }

    /**
     * True for CHECKING as well, which includes players with no stored state at all.
     */
    public boolean isAuthenticating(Player player) {
        AuthState state = getState(player.getUniqueId());
        return state == AuthState.LOGIN || state == AuthState.CHECKING;
    }
}
