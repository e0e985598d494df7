// Paper API stand-in.
package org.bukkit.entity;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;

public interface Player extends Entity, Audience {

    String getName();

    boolean isOnline();

    void kick(Component message);

    void setGameMode(GameMode mode);
}
