/*
 * Wires player events to AuthManager. A blocking registration lookup refuses unknown names before
 * they join. A join puts the player on the login spawn in adventure mode and calls beginLogin.
 * Chat from a player in the middle of a login is swallowed and handed to handleChat on the main
 * thread. Commands stay blocked until isAuthenticated holds, and a quit stops the boss bar, clears
 * the title and drops the session.
 */
package com.valvarex.auth;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Lets only registered players in, starts their login on join, takes the password from chat and
 * blocks commands until the login succeeds.
 */
public class PlayerListener implements Listener {

    private final VaeloriaAuthPlugin plugin;

    public PlayerListener(VaeloriaAuthPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Runs off the main thread, so the blocking lookup is allowed here.
        try {
            // Any exception from the lookup, such as a site that cannot be reached, goes to the
            // catch below and also refuses the login, so a name gets in only on a positive answer.
            if (!plugin.getAuthManager().checkRegisteredSync(event.getName())) {
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, MessageUtil.notRegisteredKick());
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Kayit kontrol hatasi: " + e.getMessage());
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    Component.text("Doğrulama servisine ulaşılamadı. Tekrar dene.", NamedTextColor.RED));
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        plugin.ensureGrassBlock();
        player.teleport(plugin.getSpawnLocation());
        // Login success switches to survival.
        player.setGameMode(GameMode.ADVENTURE);
        plugin.getAuthManager().beginLogin(player);
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        if (!plugin.getAuthManager().isAuthenticating(player)) {
            return;
        }

        // Cancelled so the password reaches no other player and no log.
        event.setCancelled(true);
        // Paper fires this event off the main thread, so only the plain text is read here, and
        // handleChat is queued with runTask to run on the main thread at the next tick.
        String message = PlainTextComponentSerializer.plainText().serialize(event.message());
        plugin.getServer().getScheduler().runTask(plugin, () -> plugin.getAuthManager().handleChat(player, message));
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // This checks isAuthenticated, not isAuthenticating, so any player the manager does not
        // count as logged in is refused, and the login title is shown again on each try.
        if (!plugin.getAuthManager().isAuthenticated(event.getPlayer())) {
            event.setCancelled(true);
            plugin.getTitleUtil().showLogin(event.getPlayer());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        plugin.getLoginBossBar().stop(player);
        plugin.getTitleUtil().clear(player);
        plugin.getAuthManager().clearSession(player.getUniqueId());
    }
}
