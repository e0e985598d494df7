/*
 * Shows each logging-in player a boss bar that counts down the configured login time, and kicks
 * them when it runs out. start first clears any earlier bar, then records the full timeout and the
 * remaining seconds and schedules tick once a second. tick decrements the count and updates the
 * bar's title, fill and colour. When the count reaches zero, tick calls stop and then kicks the
 * player. stop cancels the timer, hides the bar and removes all four per-player entries, and does
 * nothing for a player without a bar.
 */
package com.valvarex.auth;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class LoginBossBar {

    private final VaeloriaAuthPlugin plugin;
    private final Map<UUID, BossBar> bossBars = new HashMap<>();
    private final Map<UUID, Integer> remainingSeconds = new HashMap<>();
    private final Map<UUID, BukkitTask> tasks = new HashMap<>();
    private final Map<UUID, Integer> timeouts = new HashMap<>();

    public LoginBossBar(VaeloriaAuthPlugin plugin) {
        this.plugin = plugin;
    }

    public void start(Player player) {
        stop(player);
        UUID uuid = player.getUniqueId();
        // Clamped to at least 1, so a zero or negative setting kicks the player on the first tick,
        // about one second in.
        int timeout = Math.max(1, plugin.getConfig().getInt("login-timeout-seconds", 180));
        timeouts.put(uuid, timeout);
        remainingSeconds.put(uuid, timeout);

        BossBar bossBar = BossBar.bossBar(buildTitle(timeout), 1f, colorForSeconds(timeout), BossBar.Overlay.NOTCHED_20);
        bossBars.put(uuid, bossBar);
        player.showBossBar(bossBar);

        // A 20-tick delay and period is about one second at the normal tick rate.
        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> tick(player), 20L, 20L);
        tasks.put(uuid, task);
    }

    private void tick(Player player) {
        if (!player.isOnline()) {
            stop(player);
            return;
        }

        UUID uuid = player.getUniqueId();
        // Example with timeout 180: the first tick leaves 179, and the kick comes on the tick that
        // reaches 0.
        int seconds = remainingSeconds.getOrDefault(uuid, 0) - 1;
        remainingSeconds.put(uuid, seconds);

        BossBar bossBar = bossBars.get(uuid);
        if (bossBar == null) {
            return;
        }

        if (seconds <= 0) {
            stop(player);
            player.kick(Component.text("Giriş süresi doldu. Lütfen tekrar bağlan.", NamedTextColor.RED));
            return;
        }

        int timeout = timeouts.getOrDefault(uuid, 180);
        bossBar.name(buildTitle(seconds));
        // Fill is remaining over total, clamped to 0..1, e.g. 90 of 180 gives 0.5.
        bossBar.progress(Math.max(0f, Math.min(1f, (float) seconds / timeout)));
        bossBar.color(colorForSeconds(seconds));
    }

    public void stop(Player player) {
        UUID uuid = player.getUniqueId();
        BukkitTask task = tasks.remove(uuid);
        if (task != null) {
            task.cancel();
        }

        BossBar bossBar = bossBars.remove(uuid);
        if (bossBar != null) {
            player.hideBossBar(bossBar);
        }

        remainingSeconds.remove(uuid);
        timeouts.remove(uuid);
    }

    private Component buildTitle(int seconds) {
        return Component.text("şifreni girmek için ", NamedTextColor.WHITE)
                .append(Component.text(String.valueOf(seconds), NamedTextColor.YELLOW))
                .append(Component.text(" saniyen kaldı", NamedTextColor.WHITE));
    }

    /**
     * Thresholds are absolute seconds, not fractions, so with a 60-second timeout the bar starts
     * yellow and never shows green or blue.
     */
    private BossBar.Color colorForSeconds(int seconds) {
        if (seconds >= 150) {
            return BossBar.Color.GREEN;
        }
        if (seconds >= 100) {
            return BossBar.Color.BLUE;
        }
        if (seconds >= 40) {
            return BossBar.Color.YELLOW;
        }
        return BossBar.Color.RED;
    }
}
