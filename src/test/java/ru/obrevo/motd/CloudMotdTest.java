/*
 * Runs the plugin inside ConsoleProxy in a temporary folder and checks what clients and the
 * console get back: ping descriptions, favicons, player cards, login kicks, command output and the
 * files the plugin writes. Each test calls start first, sometimes with literal edits to the
 * bundled config.yml. It then registers stub worlds and players and waits with await until a ping
 * carries the wanted text, because the plugin fills its answers asynchronously. stop gives the
 * proxy empty input after every test, so the scheduled tasks end with the test.
 */
package ru.obrevo.motd;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.List;

import com.velocitypowered.api.proxy.server.ServerPing;
import com.velocitypowered.proxy.ConsoleProxy;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Работы плагина через прокси-заглушку: он грузит CloudMotd, как Velocity, и зовёт его так же. */
class CloudMotdTest {
    @TempDir
    Path folder;
    /**
     * Collects all console output for the whole test and is never cleared, so later checks also
     * match text printed by earlier commands.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ConsoleProxy proxy;

    /** Прокси в folder; edits — пары «было, стало» для config.yml по умолчанию, положенного до запуска. */
    private void start(String... edits) throws Exception {
        // With no edits, nothing is written and the plugin has to unpack its own defaults on first
        // start.
        if (edits.length > 0) {
            String config = new String(CloudMotd.class.getResourceAsStream("/config.yml").readAllBytes(), UTF_8);
            // Each pair replaces every occurrence of the first string, so an edit has to match the
            // default file exactly; an odd number of arguments fails on edits[i + 1].
            for (int i = 0; i < edits.length; i += 2) config = config.replace(edits[i], edits[i + 1]);
            Files.createDirectories(dir());
            Files.writeString(dir().resolve("config.yml"), config);
        }
        // The config has to be on disk before the proxy is built, because the plugin reads it
        // while starting.
        proxy = new ConsoleProxy(folder, new PrintStream(out, true, UTF_8));
    }

    @AfterEach
    void stop() throws IOException {
        // Needs start to have run; otherwise proxy is null.
        proxy.run(new BufferedReader(new StringReader(""))); // конец ввода останавливает задачи
    }

    private Path dir() {
        return folder.resolve("plugins/cloudmotd");
    }

    private void command(String line) {
        // A false result means no handler took the line, for example when the plugin never
        // registered its command.
        assertTrue(proxy.command(proxy.console, line));
    }

    private static String plain(Component component) {
        // Serialises to §-codes and then strips every § together with the character after it,
        // leaving only the visible text.
        return LegacyComponentSerializer.legacySection().serialize(component).replaceAll("§.", "");
    }

    /** Описание и строки списка игроков без §-кодов. */
    private static String text(ServerPing ping) {
        StringBuilder text = new StringBuilder(LegacyComponentSerializer.legacySection().serialize(ping.getDescriptionComponent()));
        // orElseThrow fails the test if the ping has no players section.
        ping.getPlayers().orElseThrow().getSample().forEach(line -> text.append('\n').append(line.getName()));
        return text.toString().replaceAll("§.", "");
    }

    /** Пингует, пока в ответе не появится wanted; не дольше 10 с. */
    private ServerPing await(String wanted) throws InterruptedException {
        // The deadline is checked only after a miss, so at least one ping is always made, and the
        // failure message shows the last answer.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ServerPing ping = proxy.ping("127.0.0.1", 767);
            if (text(ping).contains(wanted)) return ping;
            assertTrue(System.currentTimeMillis() < end, "в ответе нет «" + wanted + "»:\n" + text(ping));
            Thread.sleep(100);
        }
    }

    @Test
    void firstStartUnpacksDefaultsAndRotatesFramesWithCardAndNicks() throws Exception {
        start();
        proxy.server("olympus", 3, List.of("Alice", "Bob"));
        proxy.login("Carol", "olympus");
        // Waiting for this frame also confirms that the first tick has run and the default files
        // are unpacked.
        ServerPing first = await("Облачный Олимп");
        ServerPing second = proxy.ping("127.0.0.1", 767);

        assertTrue(Files.exists(dir().resolve("config.yml")));
        for (String icon : new String[] {"olympus", "zeus", "poseidon", "hades", "kapaneus", "down"}) {
            assertTrue(Files.exists(dir().resolve("icons/" + icon + ".png")), icon);
        }
        // Two pings in a row are expected to show different descriptions.
        assertNotEquals(plain(first.getDescriptionComponent()), plain(second.getDescriptionComponent()));
        assertTrue(second.getFavicon().isPresent());
        // Expected to be 3: the world's own 3 plus one login gives 3, not 4.
        assertEquals(3, second.getPlayers().orElseThrow().getOnline());
        List<ServerPing.SamplePlayer> card = second.getPlayers().orElseThrow().getSample();
        // The expected order puts the logged-in player first, then the world's sample players in
        // the order they were given.
        String[] nicks = {"Carol", "Alice", "Bob"};
        for (int i = 0; i < nicks.length; i++) {
            String line = card.get(i).getName();
            assertTrue(line.endsWith("§7" + nicks[i]), line);
            // Dropping the nick and the two characters of §7 leaves the padded prefix, which must
            // measure 190 px.
            assertEquals(190, FontWidth.ofLegacy(line.substring(0, line.length() - nicks[i].length() - 2)), line);
        }
    }

    @Test
    void oldClientGetsOldClientText() throws Exception {
        start();
        await("Онлайн");
        // The await above ensures the plugin already answers pings before the old protocol number
        // is sent.
        ServerPing.Version version = proxy.ping("127.0.0.1", 761).getVersion();
        assertEquals("Нужна версия 1.19.4 и новее", version.getName());
        assertEquals(762, version.getProtocol());
    }

    @Test
    void maintenanceShowsItsFrameAndLetsOnlyAllowedIn() throws Exception {
        start();
        proxy.server("olympus", 0, List.of());
        await("Облачный Олимп");
        command("cloudmotd maintenance on");
        assertTrue(Files.exists(dir().resolve("maintenance.flag")));
        await("Скоро вернёмся");
        // The kick reason is searched after stripping codes; a null result for the next login
        // means it was let in.
        assertTrue(plain(proxy.login("Dave", null)).contains("Идут технические работы."));
        assertNull(proxy.login("obrevo", null));

        command("cloudmotd maintenance off");
        assertFalse(Files.exists(dir().resolve("maintenance.flag")));
        await("Облачный Олимп");
    }

    @Test
    void reloadTakesChangedConfigAndKeepsOldOneOnError() throws Exception {
        start();
        proxy.server("olympus", 0, List.of());
        await("Облачный Олимп");
        Path config = dir().resolve("config.yml");
        Files.writeString(config, Files.readString(config).replace("Облачный Олимп", "Новый Олимп"));
        command("cloudmotd reload");
        await("Новый Олимп");

        // Broken YAML: the reload must fail and leave the previous config working.
        Files.writeString(config, "rotation: [");
        command("cloudmotd reload");
        assertTrue(out.toString(UTF_8).contains("CloudMotd: ошибка, работает прошлый конфиг"), out.toString(UTF_8));
    }

    @Test
    void statusNamesWorldsAndMissingData() throws Exception {
        // One failed ping is enough to mark a world down, so okeanos is reported after the first
        // world ping.
        start("down-after-fails: 2", "down-after-fails: 1");
        proxy.server("olympus", 1, List.of());
        // -1 makes this stub world fail its ping; tartarus and thebes are never registered and
        // count as down as well.
        proxy.server("okeanos", -1, List.of());
        await("Облачный Олимп");
        command("cloudmotd status");
        String status = out.toString(UTF_8);
        assertTrue(status.contains("olympus доступен, okeanos недоступен, tartarus недоступен, thebes недоступен"
            + ", нет данных: "), status);
        for (String source : new String[] {"присяги", "суды", "троны"}) assertTrue(status.contains(source), source);
    }

    @Test
    void wrongArgumentGetsUsageAndPlayerWithoutRightIsRefused() throws Exception {
        start();
        // maintenance without on or off prints the usage line.
        command("cloudmotd maintenance");
        assertTrue(out.toString(UTF_8).contains("CloudMotd: cloudmotd reload | status | maintenance on|off"));

        proxy.login("Eve", null);
        // The player's command is still handled, so the call returns true; only the refusal text
        // and the absent flag show it was denied.
        assertTrue(proxy.command(proxy.getAllPlayers().iterator().next(), "cloudmotd maintenance on"));
        assertTrue(out.toString(UTF_8).contains("[Eve] Нет прав"), out.toString(UTF_8));
        assertFalse(Files.exists(dir().resolve("maintenance.flag")));
    }

    @Test
    void configFailingAtStartLeavesProxyPingAndNoCommand() throws Exception {
        start("rotation:", "rotation: [");
        // Long enough for a tick to have changed the description if the plugin were running.
        Thread.sleep(1500); // тик уже прошёл бы
        assertEquals("A Velocity Server", plain(proxy.ping("127.0.0.1", 767).getDescriptionComponent()));
        // False because the command was never registered after the failed start.
        assertFalse(proxy.command(proxy.console, "cloudmotd status"));
    }

    @Test
    void liveDataRaisesAlertsAndAllWorldsDownGiveTheirFrame() throws Exception {
        Path olympus = folder.resolve("servers/olympus/plugins");
        long now = System.currentTimeMillis();
        // A daily court five minutes from now, with seconds cut so that LocalTime prints HH:MM.
        write(olympus.resolve("CloudVillagers/config.yml"), "gods:\n  list:\n    zeus:\n      times: [\"ежедневно "
            + LocalTime.now().plusMinutes(5).withSecond(0).withNano(0) + "\"]\n");
        write(olympus.resolve("CloudVillagers/gods/state.yml"), "zeus: {state: THRONE}\n");
        write(folder.resolve("servers/tartarus/plugins/CloudVillagers/gods/state.yml"),
            "hades: {state: DEAD, respawn-at: " + (now + 3_600_000) + "}\n");
        write(olympus.resolve("CloudAtlas/data.yml"), "deaths:\n  world:\n    hydra: " + (now - 60_000) + "\n");
        // Worlds are read from absolute paths under the temp folder, and the shorter world ping
        // interval lets the final await see the all-down frame within its ten seconds.
        start("dir: servers/", "dir: " + folder + "/servers/", "down-after-fails: 2", "down-after-fails: 1",
            "ping-seconds: 15", "ping-seconds: 5");
        proxy.server("olympus", 1, List.of());
        await("Врата открыты!");
        await("Трон Аида пуст!");
        await("Пал босс: Гидра");

        // Every world stops answering; the frame changes only once the next world ping records the
        // failures.
        for (String world : new String[] {"olympus", "okeanos", "tartarus", "thebes"}) proxy.server(world, -1, List.of());
        await("Миры недоступны"); // после следующего пинга миров
    }

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
