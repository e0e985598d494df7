/*
 * Shows the login and success titles and clears the login title itself after a delay. Each
 * showLogin cancels that player's pending clear task before scheduling a new one, so fadeTasks
 * holds at most one task per UUID. Config is read through the plugin's static instance, so
 * showLogin relies on onEnable having set it.
 */
package com.valvarex.auth;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class TitleUtil {

    private static final String LOCK = "🔒";

    private final Map<UUID, BukkitTask> fadeTasks = new HashMap<>();

    public void showLogin(Player player) {
        showLogin(player, "- / olmadan şifreni sohbete yaz -");
    }

    public void showLogin(Player player, String subtitleText) {
        cancelFade(player);

        Component title = Component.text(LOCK + " ", NamedTextColor.YELLOW)
                .append(Component.text("OrnekSunucu", NamedTextColor.YELLOW).decorate(TextDecoration.BOLD))
                .append(Component.text(" " + LOCK, NamedTextColor.YELLOW));

        Component subtitle = Component.text(subtitleText, NamedTextColor.WHITE);

        // Clamped to at least 1 second; the default is 8.
        int fadeSeconds = Math.max(1, VaeloriaAuthPlugin.getInstance().getConfig().getInt("title-fade-seconds", 8));
        Title.Times times = Title.Times.times(
                Duration.ofMillis(250),
                Duration.ofSeconds(fadeSeconds),
                Duration.ofMillis(1500)
        );

        player.showTitle(Title.title(title, subtitle, times));

        // The delay is fadeSeconds*20 + 40 ticks. With 8 seconds that is 200 ticks, about 10 s,
        // which falls after the 0.25 s fade-in, 8 s stay and 1.5 s fade-out (9.75 s).
        BukkitTask task = VaeloriaAuthPlugin.getInstance().getServer().getScheduler().runTaskLater(
                VaeloriaAuthPlugin.getInstance(),
                () -> {
                    if (player.isOnline()) {
                        player.clearTitle();
                    }
                    // Only the task stored for this UUID runs this, because showLogin cancels the
                    // earlier one before storing a new one.
                    fadeTasks.remove(player.getUniqueId());
                },
                fadeSeconds * 20L + 40L
        );
        fadeTasks.put(player.getUniqueId(), task);
    }

    public void showAttemptsLeft(Player player, int attemptsLeft) {
        showLogin(player, attemptsLeft + " Hakkın kaldı");
    }

    public void showLoginSuccess(Player player) {
        // Cancelling the pending clear keeps the login timer from wiping this success title early.
        cancelFade(player);
        player.showTitle(Title.title(
                Component.text("Giriş Başarılı", NamedTextColor.GREEN).decorate(TextDecoration.BOLD),
                Component.text("İyi oyunlar!", NamedTextColor.AQUA),
                Title.Times.times(Duration.ofMillis(200), Duration.ofSeconds(2), Duration.ofMillis(400))
        ));
    }

    public void clear(Player player) {
        cancelFade(player);
        player.clearTitle();
    }

    private void cancelFade(Player player) {
        BukkitTask task = fadeTasks.remove(player.getUniqueId());
        if (task != null) {
            task.cancel();
        }
    }
}
