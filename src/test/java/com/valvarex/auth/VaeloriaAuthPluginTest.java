/*
 * Loads the plugin named in plugin.yml into StandInServer, with a local HTTP site from Website
 * serving the accounts written to users.txt, and drives it through pre-login, join, chat,
 * commands, quit and ticks. Every test begins by calling start, and stopWebsite after it needs the
 * website that start set. Time moves only when a test ticks, at 20 ticks to a second, and chat
 * waits for a reply by ticking and sleeping until the expected text appears in what the player has
 * seen.
 */
package com.valvarex.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;
import net.kyori.adventure.bossbar.BossBar;
import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;
import standin.StandInServer;
import standin.StandInWorld;
import standin.Website;

class VaeloriaAuthPluginTest {

    private HttpServer website;
    private StandInServer server;

    @AfterEach
    void stopWebsite() {
        website.stop(0);
    }

    private void start(String settings) throws Exception {
        // Port 0 asks for any free port, which is read back below from the site's address; each
        // start overwrites both files in the working directory.
        website = Website.start(0, Files.writeString(Path.of("users.txt"), "ahmet gizli\nAyse sifre\n"));
        Path config = Files.createDirectories(Path.of("plugins/OrnekSunucuLogin")).resolve("config.yml");
        // The resource config.yml comes first, then api-url with the live port, then the test's
        // own lines such as main-world: ana.
        Files.writeString(config, new String(getClass().getResourceAsStream("/config.yml").readAllBytes())
                + "api-url: http://localhost:" + website.getAddress().getPort() + "\n" + settings);
        server = new StandInServer(getClass().getClassLoader());
        server.tick();
    }

    private StandInPlayer join(String name) {
        StandInPlayer player = server.preLogin(name);
        server.join(player);
        return player;
    }

    /**
     * Gives up after 500 rounds of one tick and 10 ms, about five seconds of wall time, then fails
     * naming the missing text.
     */
    private void chat(StandInPlayer player, String text, String expected) throws InterruptedException {
        server.chat(player, text);
        for (int i = 0; i < 500 && player.seen.stream().noneMatch(line -> line.contains(expected)); i++) {
            server.tick();
            Thread.sleep(10);
        }
        assertTrue(player.seen.stream().anyMatch(line -> line.contains(expected)), expected);
    }

    private void tickSeconds(int seconds) {
        for (int i = 0; i < seconds * 20; i++) {
            server.tick();
        }
    }

    @Test
    void enableBuildsTheLoginWorldAndTheMissingMainWorld() throws Exception {
        start("main-world: ana");
        StandInWorld world = (StandInWorld) Bukkit.getWorld("girisdunyasi");
        assertTrue(world.generator instanceof VoidChunkGenerator);
        assertEquals(Difficulty.PEACEFUL, world.settings.get("difficulty"));
        // Spawn is the block centre 0.5, 0.5 at height 100; grass at y 99 under x -1, z 1 and air
        // at x 2 mark how far the pad reaches.
        assertEquals("girisdunyasi 0.5, 100.0, 0.5", world.getSpawnLocation().toString());
        assertEquals(Material.GRASS_BLOCK, world.getBlockAt(-1, 99, 1).getType());
        assertEquals(Material.AIR, world.getBlockAt(2, 99, 0).getType());
        assertTrue(Bukkit.getWorld("ana") != null);
    }

    @Test
    void onlyTheLoginWorldsLoadSetsItUpAgain() throws Exception {
        start("");
        StandInWorld world = (StandInWorld) Bukkit.getWorld("girisdunyasi");
        // The water is a marker: a load event for another world leaves it, while one for the login
        // world resets the block to air.
        world.getBlockAt(8, -64, 8).setType(Material.WATER, false);
        server.fire(new WorldLoadEvent(Bukkit.getWorld("world")));
        assertEquals(Material.WATER, world.getBlockAt(8, -64, 8).getType());
        server.fire(new WorldLoadEvent(world));
        assertEquals(Material.AIR, world.getBlockAt(8, -64, 8).getType());
    }

    @Test
    void registrationIsCachedByLowerCaseNameButNotWhenTheSiteIsDown() throws Exception {
        start("");
        AuthManager auth = ((VaeloriaAuthPlugin) server.plugin).getAuthManager();
        // Ahmet, AHMET and ahmet share one cache entry. yabanci is first a no and becomes yes once
        // the site restarts with only that name, so no-answers are not kept. With the site down
        // AHMET still comes from the cache, but ayse throws on both tries, so failures are not
        // kept either.
        assertTrue(auth.checkRegisteredSync("Ahmet"));
        assertFalse(auth.checkRegisteredSync("yabanci"));
        int port = website.getAddress().getPort();
        website.stop(0);
        website = Website.start(port, Files.writeString(Path.of("users.txt"), "yabanci yeni\n"));
        assertTrue(auth.checkRegisteredSync("yabanci"));
        website.stop(0);
        assertTrue(auth.checkRegisteredSync("AHMET"));
        assertThrows(Exception.class, () -> auth.checkRegisteredSync("ayse"));
        assertThrows(Exception.class, () -> auth.checkRegisteredSync("ayse"));
    }

    @Test
    void unregisteredOrUncheckedNamesAreRefused() throws Exception {
        start("");
        assertTrue(server.preLogin("yabanci").kickReason.contains("kayit-ol"));
        website.stop(0);
        assertTrue(server.preLogin("ahmet").kickReason.contains("ulaşılamadı"));
    }

    @Test
    void joinPutsThePlayerOnThePadWithTheCountdown() throws Exception {
        start("");
        StandInPlayer player = join("ahmet");
        assertEquals("girisdunyasi 0.5, 100.0, 0.5", player.getLocation().toString());
        assertEquals(GameMode.ADVENTURE, player.gameMode);
        assertTrue(player.seen.contains("bossbar: şifreni girmek için 180 saniyen kaldı"));
        assertTrue(player.seen.contains("title: 🔒 OrnekSunucu 🔒 / - / olmadan şifreni sohbete yaz -"));
    }

    @Test
    void passwordInChatLogsInOrCountsDownToAKick() throws Exception {
        start("");
        StandInPlayer ahmet = join("ahmet");
        // A blank message is turned away without using an attempt: the wrong password after it
        // still leaves 2 of the 3.
        chat(ahmet, " ", "Geçerli bir şifre girmelisin.");
        chat(ahmet, "yanlis", "Yanlış şifre. 2 hakkın kaldı.");
        assertTrue(ahmet.seen.contains("title: 🔒 OrnekSunucu 🔒 / 2 Hakkın kaldı"));
        chat(ahmet, "gizli", "Giriş başarılı!");
        assertEquals("world 0.5, 64.0, 0.5", ahmet.getLocation().toString());
        assertEquals(GameMode.SURVIVAL, ahmet.gameMode);
        assertTrue(ahmet.bossBars.isEmpty());
        assertFalse(ahmet.seen.toString().contains("<ahmet>"));

        StandInPlayer ayse = join("ayse");
        chat(ayse, "a", "2 hakkın kaldı");
        chat(ayse, "b", "1 hakkın kaldı");
        chat(ayse, "c", "kick: Çok fazla hatalı deneme. Lütfen tekrar bağlan.");
        StandInPlayer ayseAgain = join("ayse");
        // After the rejoin the right password is sent and, 300 ms later, a wrong one goes straight
        // to handleChat; a second of ticks later ayse must still be online.
        server.chat(ayseAgain, "sifre");
        server.tick();
        Thread.sleep(300);
        ((VaeloriaAuthPlugin) server.plugin).getAuthManager().handleChat(ayseAgain, "yanlis");
        Thread.sleep(300);
        tickSeconds(1);
        assertTrue(ayseAgain.isOnline());
        website.stop(0);
        StandInPlayer ahmetAgain = join("ahmet");
        // With the site down, the password check reports the service error in chat instead of
        // logging in.
        chat(ahmetAgain, "gizli", "Doğrulama servisine ulaşılamadı. Tekrar dene.");
    }

    @Test
    void loginTimeoutKicksWhenTheCountdownReachesZero() throws Exception {
        start("login-timeout-seconds: 3");
        StandInPlayer player = join("ahmet");
        // With login-timeout-seconds 3 the player is still online after 40 ticks and is kicked
        // within the next 20, with the boss bar gone along with the kick.
        tickSeconds(2);
        assertTrue(player.isOnline());
        tickSeconds(1);
        assertEquals("Giriş süresi doldu. Lütfen tekrar bağlan.", player.kickReason);
        assertTrue(player.bossBars.isEmpty());
    }

    @Test
    void bossBarColourChangesAt150And100And40SecondsLeft() throws Exception {
        start("");
        BossBar bar = join("ahmet").bossBars.get(0);
        // Running totals of 30, 31, 80, 81, 140 and 141 seconds leave 150, 149, 100, 99, 40 and 39
        // of 180, so each colour change is checked at its threshold and one second past it.
        int[] steps = {30, 1, 49, 1, 59, 1};
        BossBar.Color[] colours = {BossBar.Color.GREEN, BossBar.Color.BLUE, BossBar.Color.BLUE,
                BossBar.Color.YELLOW, BossBar.Color.YELLOW, BossBar.Color.RED};
        for (int i = 0; i < steps.length; i++) {
            tickSeconds(steps[i]);
            assertEquals(colours[i], bar.color());
        }
    }

    @Test
    void commandsAreRefusedUntilLogin() throws Exception {
        start("");
        StandInPlayer player = join("ahmet");
        player.seen.clear();
        assertTrue(server.fire(new PlayerCommandPreprocessEvent(player)).isCancelled());
        assertTrue(player.seen.get(0).startsWith("title: 🔒 OrnekSunucu"));
        chat(player, "gizli", "Giriş başarılı!");
        assertFalse(server.fire(new PlayerCommandPreprocessEvent(player)).isCancelled());
    }

    @Test
    void quitDuringLoginCancelsTheCountdownAndRejoinStartsAfresh() throws Exception {
        start("");
        StandInPlayer player = join("ahmet");
        chat(player, "yanlis", "2 hakkın kaldı");
        server.quit(player);
        // No task is left after the quit, so the countdown was cancelled. The rejoin again shows 2
        // attempts left after one wrong password, so the count began anew.
        assertEquals(0, server.pendingTasks());
        chat(join("ahmet"), "yanlis", "2 hakkın kaldı");
    }
}
