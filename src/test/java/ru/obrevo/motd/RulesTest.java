/*
 * Checks the plugin's building blocks on their own, with no proxy: court schedule parsing and
 * next-time search, remaining-time wording, pixel widths and padding, variable expansion,
 * player-card columns, the live view built from raw world data, and config loading errors.
 * Time-dependent checks use the fixed MONDAY_10 in UTC, so the expected strings do not depend on
 * when the tests run. Settings are written to a temp file and loaded through Settings.load, the
 * same path the plugin uses.
 */
package ru.obrevo.motd;

import static java.time.DayOfWeek.FRIDAY;
import static java.time.DayOfWeek.MONDAY;
import static java.time.DayOfWeek.SATURDAY;
import static java.time.DayOfWeek.SUNDAY;
import static java.time.ZoneOffset.UTC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Правила, на которых стоят работы: суды, ширины, кадры, живые данные, чтение файлов. */
class RulesTest {
    /** Понедельник, 10:00. */
    private static final LocalDateTime MONDAY_10 = LocalDateTime.of(2026, 12, 7, 10, 0);
    /**
     * The smallest valid config: one frame, two worlds, and one god in each world.
     */
    private static final String WORLDS = "rotation: [{line1: x}]\nworlds: {olympus: {}, okeanos: {}}\n"
        + "gods: {zeus: {world: olympus, god-name: Зевс}, poseidon: {world: okeanos, god-name: Посейдон}}\n";

    @TempDir
    Path folder;

    /**
     * Each call overwrites the same config.yml, so only the last YAML written is loaded.
     */
    private Settings settings(String yaml) throws IOException {
        Path file = folder.resolve("config.yml");
        Files.writeString(file, yaml);
        return Settings.load(file);
    }

    @Test
    void courtReadsDaysRangesAndWordsAndSkipsImpossibleTimes() {
        Court court = new Court();
        // The leading в is accepted; together with pt and 20:00 it gives a Friday slot.
        court.add("в пт 20:00");
        // A range can wrap past the end of the week: Saturday through Monday gives three days.
        court.add("сб-пн 12:00");
        court.add("ежедневно 08:00");
        court.add("будни 09:30");
        court.add("выходные 18:00");
        // An hour of 25 and a time with no day are both skipped, so seven adds leave five slots.
        court.add("пт 25:00");
        court.add("20:00");
        List<Set<DayOfWeek>> days = court.slots.stream().map(slot -> slot.days).toList();
        // EnumSet equality ignores order, so only the days of each slot are compared.
        assertEquals(List.of(EnumSet.of(FRIDAY), EnumSet.of(SATURDAY, SUNDAY, MONDAY), EnumSet.allOf(DayOfWeek.class),
            EnumSet.range(MONDAY, FRIDAY), EnumSet.of(SATURDAY, SUNDAY)), days);
    }

    @Test
    void courtNextIsStrictlyAfterNowAndCrossesTheWeekEnd() {
        Court court = new Court();
        court.add("пн 10:00");
        // At exactly Monday 10:00 the same slot does not count, so the answer is a week later.
        assertEquals(MONDAY_10.plusDays(7), court.next(MONDAY_10));
        // Sunday 23:00 reaches the Monday slot across the end of the week.
        assertEquals(MONDAY_10, court.next(MONDAY_10.minusHours(11)));
        assertEquals("пн 10:00", Court.when(MONDAY_10));
    }

    @Test
    void courtLeftSaysMinutesHoursAndDays() {
        assertEquals("меньше минуты", Court.left(0));
        assertEquals("59 мин", Court.left(59));
        assertEquals("1 ч", Court.left(60));
        // 125 minutes gives 2 h with 5 min left over.
        assertEquals("2 ч 5 мин", Court.left(125));
        assertEquals("1 д", Court.left(1440));
        // 1500 minutes is 1440 plus 60, so one day and one hour.
        assertEquals("1 д 1 ч", Court.left(1500));
    }

    @Test
    void fontWidthPadsAddUpAndLegacyCodesSwitchBold() {
        for (int px = 12; px <= 80; px++) {
            // Padding of each width from 12 to 80 px has to measure back to the same width, in
            // both the legacy and the plain form.
            assertEquals(px, FontWidth.ofLegacy(FontWidth.padLegacy(px)), "px " + px);
            assertEquals(px, FontWidth.of(FontWidth.pad(px)), "px " + px);
        }
        // §r and a colour code both end bold, so the second a is narrower: 13 px against 14 when
        // §o keeps bold on.
        assertEquals(13, FontWidth.ofLegacy("§la§ra"));
        assertEquals(13, FontWidth.ofLegacy("§la§ca"));
        assertEquals(14, FontWidth.ofLegacy("§la§oa"));
    }

    @Test
    void expandFollowsNestedVariablesAndDropsLinesWithMissingOnes() {
        Map<String, String> vars = Map.of("a", "<{b}>", "b", "{c}", "c", "gold");
        // The variables are expanded in turn: {a} gives <{b}>, then <{c}>, then <gold>.
        assertEquals("<gold>x", Frames.expand("{a}x", vars));
        // One missing variable drops the whole line, not just that placeholder.
        assertNull(Frames.expand("{a} {nope}", vars));
    }

    @Test
    void cardConvertsCodesPadsColumnsAndDropsLinesWithMissingVariables() {
        // The first line has only a missing variable and is dropped, which leaves one line.
        List<String> card = Frames.card(List.of("{nope}", "&7ab{>40}&f{x}{>90}c"), Map.of("x", "wide"));
        assertEquals(1, card.size());
        String line = card.get(0);
        assertTrue(line.startsWith("§7ab"), line);
        // The {>40} pad makes the text after it start at exactly 40 px.
        assertEquals(40, FontWidth.ofLegacy(line.substring(0, line.indexOf("§fwide"))));
        // Everything before the final c measures 90 px.
        assertEquals(90, FontWidth.ofLegacy(line.substring(0, line.length() - 1)));
    }

    @Test
    void deadGodsCourtCountsFromItsReturn() throws IOException {
        Live.Raw raw = new Live.Raw();
        raw.online.put("olympus", 1);
        raw.godState.put("zeus", "DEAD");
        // The return is 26 hours away, which shows as 1 d 2 h.
        raw.godRespawnAt.put("zeus", MONDAY_10.plusHours(26).toInstant(UTC).toEpochMilli());
        Court court = new Court();
        // The next court is counted from the return, Tuesday 12:00, so it falls on Tuesday 20:00:
        // 34 hours from now, shown as 1 d 10 h.
        court.add("ежедневно 20:00");
        raw.courts.put("zeus", court);
        Live.View view = Live.view(settings(WORLDS), raw, MONDAY_10, UTC);
        Map<String, String> zeus = view.godVars.get("zeus");
        assertEquals("1 д 2 ч", zeus.get("return_in"));
        assertEquals("вт 20:00", zeus.get("court_when"));
        assertEquals("1 д 10 ч", zeus.get("court_in"));
        assertEquals("Зевс", view.vars.get("court_next_god"));
        // Only olympus has an online count; the alerts are expected in this order.
        assertEquals(List.of("throne-empty", "world-down"), view.alerts.stream().map(alert -> alert.type).toList());
    }

    @Test
    void leadOnlyWithoutTieAndFromLeadMinSworn() throws IOException {
        Settings settings = settings(WORLDS);
        assertEquals("Зевс", lead(settings, Map.of("zeus", 2, "poseidon", 1)));
        // A tie gives no leader, and so does a single god with 2 sworn.
        assertNull(lead(settings, Map.of("zeus", 2, "poseidon", 2)));
        assertNull(lead(settings, Map.of("zeus", 2)));
    }

    private static String lead(Settings settings, Map<String, Integer> sworn) {
        Live.Raw raw = new Live.Raw();
        raw.sworn = sworn;
        return Live.view(settings, raw, MONDAY_10, UTC).vars.get("lead_god");
    }

    @Test
    void bossIsShownOnlyDuringItsCooldown() throws IOException {
        Settings settings = settings(WORLDS + "bosses: {hydra: Гидра}\nboss-respawn-minutes: 60\n");
        long now = MONDAY_10.toInstant(UTC).toEpochMilli();
        // Died one minute ago with a 60-minute respawn, so 59 minutes are left.
        assertEquals("59 мин", boss(settings, now - 60_000).get("boss_return"));
        // A death exactly 60 minutes ago, or one in the future, hides the boss.
        assertNull(boss(settings, now - 3_600_000).get("boss_name"));
        assertNull(boss(settings, now + 60_000).get("boss_name"));
    }

    private static Map<String, String> boss(Settings settings, long death) {
        Live.Raw raw = new Live.Raw();
        raw.bossDeaths.put("hydra", death);
        return Live.view(settings, raw, MONDAY_10, UTC).vars;
    }

    @Test
    void readCourtsTakesOnlyItsOwnGodsBlock() throws IOException {
        Path file = folder.resolve("plugins/CloudVillagers/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "gods:\n  list:\n    zeus:\n      name: Зевс\n    poseidon:\n"
            + "      times: [\"пт 20:00\", 'сб 21:00']\n      gather-minutes: 15\n");
        // Both worlds point at the temp folder, so both read this one file; zeus has no times and
        // is left out.
        Map<String, Court> courts = Live.readCourts(settings(WORLDS.replace(": {}", ": {dir: '" + folder + "'}")));
        assertEquals(Set.of("poseidon"), courts.keySet());
        // Double and single quotes are both read.
        assertEquals(2, courts.get("poseidon").slots.size());
        assertEquals(15, courts.get("poseidon").gatherMinutes);
    }

    @Test
    void settingsRefuseEmptyBrokenAndFramelessFiles() {
        // Each broken file is refused with its own message: empty, bad YAML, or no frames in
        // rotation.
        assertEquals("файл пуст", assertThrows(IOException.class, () -> settings("")).getMessage());
        assertTrue(assertThrows(IOException.class, () -> settings("rotation: [")).getMessage().startsWith("разметка YAML"));
        assertEquals("в rotation нет кадров", assertThrows(IOException.class, () -> settings("worlds: {}")).getMessage());
    }
}
