// Stand-in of a Paper player: prints and keeps what the person would see.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class StandInPlayer implements Player {

    public final List<String> seen = new CopyOnWriteArrayList<>();
    public final List<BossBar> bossBars = new CopyOnWriteArrayList<>();
    public volatile boolean online;
    public volatile String kickReason;
    public GameMode gameMode;
    private final StandInServer server;
    private final String name;
    private Location location;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        location = server.getWorlds().get(0).getSpawnLocation();
    }

    private static String plain(Component text) {
        return PlainTextComponentSerializer.plainText().serialize(text);
    }

    private void see(String line) {
        seen.add(line);
        System.out.println(name + " | " + line);
    }

    @Override
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public boolean teleport(Location location) {
        // Always succeeds and fires no teleport event, unlike Paper.
        this.location = location.clone();
        see("teleport: " + location);
        return true;
    }

    @Override
    public void setGameMode(GameMode mode) {
        gameMode = mode;
        see("gamemode: " + mode);
    }

    @Override
    public void kick(Component message) {
        // Fires no kick event and quits at once via server.quit, where Paper fires PlayerKickEvent
        // first; a player not yet joined is only marked kicked.
        kickReason = plain(message);
        see("kick: " + kickReason);
        server.quit(this);
    }

    @Override
    public void sendMessage(Component message) {
        see("chat: " + plain(message));
    }

    @Override
    public void showTitle(Title title) {
        // Keeps only the title and subtitle text, ignoring times.
        see("title: " + plain(title.title()) + " / " + plain(title.subtitle()));
    }

    @Override
    public void clearTitle() {
        see("title cleared");
    }

    @Override
    public void showBossBar(BossBar bar) {
        bossBars.add(bar);
        see("bossbar: " + plain(bar.name()));
    }

    @Override
    public void hideBossBar(BossBar bar) {
        bossBars.remove(bar);
        see("bossbar hidden");
    }
}
