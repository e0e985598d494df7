// Paper API stand-in.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;

public class AsyncPlayerPreLoginEvent extends Event {

    private final String name;
    private Component kickMessage;

    public AsyncPlayerPreLoginEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Component kickMessage() {
        return kickMessage;
    }

    /**
     * Ignores result, which Bukkit stores as the login result.
     */
    public void disallow(Result result, Component message) {
        kickMessage = message;
    }

    public enum Result {
        KICK_OTHER
    }
}
