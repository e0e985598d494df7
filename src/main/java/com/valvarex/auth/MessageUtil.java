/*
 * Static helpers that send a player a chat message coloured by kind: grey for info, red for error
 * and green for success. They also build the multi-coloured kick message shown to unregistered
 * names.
 */
package com.valvarex.auth;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

public final class MessageUtil {

    private MessageUtil() {
    }

    public static void sendInfo(Player player, String message) {
        player.sendMessage(Component.text(message, NamedTextColor.GRAY));
    }

    public static void sendError(Player player, String message) {
        player.sendMessage(Component.text(message, NamedTextColor.RED));
    }

    public static void sendSuccess(Player player, String message) {
        player.sendMessage(Component.text(message, NamedTextColor.GREEN));
    }

    public static Component notRegisteredKick() {
        return Component.text("Bu sunucuya katılabilmeniz için ", NamedTextColor.YELLOW)
                .append(Component.text("ornek-sunucu.example/kayit-ol", NamedTextColor.RED))
                .append(Component.text(" adresinden kendi oyun içi kullanıcı adınızı yazarak kayıt olmanız gerekmektedir", NamedTextColor.YELLOW));
    }
}
