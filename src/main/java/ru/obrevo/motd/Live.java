/*
 * Builds the template variables and alerts for a server status message from files found in each
 * world's directory. The read methods fill a Raw snapshot from YAML files (patron records, god
 * state, boss deaths), and readCourts scans the villagers config line by line for court schedules,
 * which view later reads through Raw.courts. When a read fails, most readers fall back to the
 * previous Raw passed as prev. view then merges Settings with that Raw at a given moment into
 * global variables, per-god variables and a list of alerts. A world is treated as down whenever
 * Raw.online has no entry for it.
 */
package ru.obrevo.motd;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.Yaml;

/**
 * Живые данные МОТД: сырые данные {@link Raw} читаются из файлов миров и переводятся в {@link View}.
 * Без файла состояния мира переменные остаются пустыми.
 */
final class Live {

    /** Сырые данные: что нашли и прочитали в последний раз. */
    static final class Raw {
        /**
         * Keyed by world id; a missing key marks the world as down in view, which is different
         * from an online count of zero.
         */
        final Map<String, Integer> online = new HashMap<>();
        int total;
        int max;

        /**
         * Raw state text per god id. view recognises "DEAD", "BATTLE" and "THRONE"; any other text
         * only affects the state_ lookup.
         */
        final Map<String, String> godState = new HashMap<>();
        /**
         * Epoch milliseconds; view reads a missing entry as 0, which lies in the past, so the god
         * is not treated as still dead.
         */
        final Map<String, Long> godRespawnAt = new HashMap<>();
        /** null — данных о патронате нет: число верных тогда не показываем. */
        Map<String, Integer> sworn;
        /** ключ босса → момент смерти, мс. */
        final Map<String, Long> bossDeaths = new HashMap<>();
        final Map<String, Court> courts = new HashMap<>();
    }

    /** Переменные и тревоги, из которых строится текст. */
    static final class View {
        /**
         * Global variables; they start as a copy of the settings variables, and computed keys then
         * overwrite any entries with the same name.
         */
        final Map<String, String> vars = new HashMap<>();
        /**
         * Every configured god gets an entry, including gods with no world, so later lookups by
         * god id find a map.
         */
        final Map<String, Map<String, String>> godVars = new HashMap<>();
        /**
         * Order: per-god alerts in the order gods are iterated, then boss-dead, then world-down.
         */
        final List<Alert> alerts = new ArrayList<>();
        /**
         * True only when at least one world is configured and none of them has an online entry.
         */
        boolean allDown;
    }

    /** Одно тревожное событие; для событий бога — его id. */
    static final class Alert {
        final String type;
        /**
         * Null for boss-dead and world-down alerts.
         */
        final String god;

        Alert(String type, String god) {
            this.type = type;
            this.god = god;
        }
    }

    private Live() {
    }

    /** Сырые данные → переменные и тревоги на момент now. */
    static View view(Settings s, Raw r, LocalDateTime now, ZoneId zone) {
        View view = new View();
        Map<String, String> vars = view.vars;
        vars.putAll(s.vars);
        vars.put("online", String.valueOf(r.total));
        vars.put("max", String.valueOf(r.max));

        // Миры: нет онлайна — мир считается упавшим.
        int worldsDown = 0;
        Set<String> down = new LinkedHashSet<>();
        for (Settings.World w : s.worlds.values()) {
            Integer on = r.online.get(w.id);
            String status;
            if (on == null) {
                down.add(w.id);
                status = s.statusDown;
                worldsDown++;
            } else {
                // For example, a template "{n} online" with 5 players becomes "5 online".
                status = s.statusUp.replace("{n}", String.valueOf(on));
                vars.put("online_" + w.id, String.valueOf(on));
            }
            vars.put("status_" + w.id, status);
            vars.put("world_" + w.id, w.name);
            vars.put("mode_" + w.id, w.mode);
        }
        // The isEmpty check keeps the flag false when no worlds are configured, since 0 == 0 would
        // otherwise mark everything as down.
        view.allDown = !s.worlds.isEmpty() && worldsDown == s.worlds.size();

        // Переменные богов и ближайший суд; для упавшего мира суд не считается.
        LocalDateTime nextWhen = null;
        Settings.God next = null;
        for (Settings.God g : s.gods.values()) {
            // A copy of the god's own variables. Gods with no world, or with an unknown world,
            // keep only these variables.
            Map<String, String> gv = new HashMap<>(g.vars);
            view.godVars.put(g.id, gv);
            if (g.world == null) {
                continue;
            }
            Settings.World w = s.worlds.get(g.world);
            if (w == null) {
                continue;
            }
            gv.put("world_name", w.name);
            gv.put("world_where", w.where);

            boolean worldUp = !down.contains(w.id);
            if (worldUp) {
                // Safe to unbox here, because worldUp means the online entry exists.
                gv.put("world_online", String.valueOf(r.online.get(w.id)));
            }

            String state = r.godState.get(g.id);
            long respawn = r.godRespawnAt.getOrDefault(g.id, 0L);
            LocalDateTime courtFrom = now;
            if ("DEAD".equals(state)) {
                LocalDateTime rise = LocalDateTime.ofInstant(
                        Instant.ofEpochMilli(respawn), zone);
                // Example: now 12:00 and respawn 12:45 give return_in from 45 minutes, and the
                // next court is searched from 12:45. throne-empty is added even if the respawn
                // time has already passed.
                if (rise.isAfter(now)) {
                    // Пока бог мёртв, следующий суд считаем от его возвращения.
                    courtFrom = rise;
                    gv.put("return_in", Court.left(Duration.between(now, rise).toMinutes()));
                }
                view.alerts.add(new Alert("throne-empty", g.id));
            } else if ("BATTLE".equals(state)) {
                view.alerts.add(new Alert("court-live", g.id));
            }
            if (state != null) {
                // For example, "DEAD" looks up "state_dead" in the global variables; a missing key
                // yields an empty string.
                gv.put("state", vars.getOrDefault("state_" + state.toLowerCase(Locale.ROOT), ""));
            }

            Court court = r.courts.get(g.id);
            // A down world gets no court variables, but its god still keeps its state variables
            // and alerts.
            if (court == null || !worldUp) {
                continue;
            }
            LocalDateTime when = court.next(courtFrom);
            if (when == null) {
                continue;
            }
            // toMinutes truncates, so a court 90 seconds away counts as 1 minute and one 50
            // seconds away counts as 0.
            long mins = Duration.between(now, when).toMinutes();
            gv.put("court_in", Court.left(mins));
            gv.put("court_when", Court.when(when));
            // The gates open only while the god holds the throne and the court is inside the
            // gather window. Example: gather 10 and mins 0 give gate_min "1", because of the
            // clamp.
            if (mins < court.gatherMinutes && "THRONE".equals(state)) {
                gv.put("gate_min", String.valueOf(Math.max(1, mins)));
                view.alerts.add(new Alert("gates-open", g.id));
            }
            // Strict isBefore: when two courts fall at the same time, the god iterated first stays
            // as the nearest.
            if (nextWhen == null || when.isBefore(nextWhen)) {
                nextWhen = when;
                next = g;
            }
        }
        // Переменные ближайшего суда.
        if (next != null) {
            // copy skips missing keys, so a court_next_* value from the settings variables
            // survives if this god lacks the matching key.
            Map<String, String> gv = view.godVars.get(next.id);
            copy(gv, "god_gen", vars, "court_next_gen");
            copy(gv, "god_name", vars, "court_next_god");
            copy(gv, "hue", vars, "court_next_hue");
            copy(gv, "legacy", vars, "court_next_legacy");
            copy(gv, "court_in", vars, "court_next_in");
            copy(gv, "court_when", vars, "court_next_when");
        }

        // Лидер патроната: при ничьей или малом числе верных лидера нет.
        if (r.sworn != null) {
            // Starting at -1 lets the first counted god become the leader even with 0 sworn.
            int most = -1;
            int total = 0;
            String lead = null;
            boolean tied = false;
            for (Settings.God g : s.gods.values()) {
                if (g.world == null) {
                    continue;
                }
                int n = r.sworn.getOrDefault(g.id, 0);
                vars.put("sworn_" + g.id, String.valueOf(n));
                total += n;
                // A new maximum clears the tie flag. Counts 3, 5, 5 leave the second god leading
                // but tied, so there is no leader. Counts 5, 5, 7 clear the tie and the third god
                // leads.
                if (n > most) {
                    most = n;
                    lead = g.id;
                    tied = false;
                } else if (n == most) {
                    tied = true;
                }
            }
            // total is the sum over gods that have a world, so there is no leader until enough
            // players are sworn in all.
            if (lead != null && !tied && total >= s.leadMinSworn) {
                Map<String, String> gv = view.godVars.get(lead);
                copy(gv, "god_name", vars, "lead_god");
                copy(gv, "hue", vars, "lead_hue");
                copy(gv, "legacy", vars, "lead_legacy");
            }
        }

        // Боссы на перерыве: показываем ближайшего к возвращению.
        long nowMs = now.atZone(zone).toInstant().toEpochMilli();
        long cooldown = s.bossRespawnMinutes * 60_000L;
        String bossName = null;
        long bossLeft = Long.MAX_VALUE;
        int bossesDown = 0;
        for (Map.Entry<String, String> b : s.bosses.entrySet()) {
            Long death = r.bossDeaths.get(b.getKey());
            // Skipped when the boss has no death record, its cooldown has elapsed, or the death
            // time lies in the future.
            if (death == null || nowMs - death >= cooldown || nowMs < death) {
                continue;
            }
            bossesDown++;
            // Example: a 30-minute cooldown (1,800,000 ms) and a death 10 minutes ago give
            // 1,200,000 ms left, shown as 20.
            long left = death + cooldown - nowMs;
            if (left < bossLeft) {
                bossLeft = left;
                bossName = b.getValue();
            }
        }
        if (bossName != null) {
            vars.put("boss_name", bossName);
            vars.put("boss_return", Court.left(bossLeft / 60_000L));
            vars.put("boss_dead", String.valueOf(bossesDown));
            view.alerts.add(new Alert("boss-dead", null));
        }

        // Первый упавший мир — в тревогу.
        if (!down.isEmpty() && !view.allDown) {
            for (String id : down) {
                vars.put("down_name", s.worlds.get(id).name);
                view.alerts.add(new Alert("world-down", null));
                break;
            }
        }
        return view;
    }

    /**
     * Writes only when the source has the key, so an existing target value is never replaced by
     * null.
     */
    private static void copy(Map<String, String> from, String key, Map<String, String> to, String toKey) {
        String v = from.get(key);
        if (v != null) {
            to.put(toKey, v);
        }
    }

    // ===== чтение файлов: ошибки чтения не роняют МОТД. =====

    /** Число верных каждого бога из файла патронов. */
    static void readPatrons(Settings s, Raw r, Raw prev) {
        // Starts from the previous counts, so a parse failure or an empty path setting keeps them.
        // A missing file sets null, which hides the counts.
        r.sworn = (prev == null) ? null : prev.sworn;
        if (s.patronsFile.isEmpty()) {
            return;
        }
        Path f = Paths.get(s.patronsFile);
        if (!Files.isRegularFile(f)) {
            r.sworn = null; // файла нет — данных нет.
            return;
        }
        try {
            Map<String, Object> data = yaml(f);
            Map<String, Integer> sworn = new HashMap<>();
            if (data != null) {
                // Each top-level record with a non-empty patron adds one; three records with the
                // same patron give a count of 3.
                for (Object rec : data.values()) {
                    if (rec instanceof Map) {
                        Object patron = ((Map<?, ?>) rec).get("patron");
                        if (patron != null && !String.valueOf(patron).isEmpty()) {
                            sworn.merge(String.valueOf(patron), 1, Integer::sum);
                        }
                    }
                }
            }
            // Assigned only after the whole file is parsed, so an exception leaves the earlier
            // value in place.
            r.sworn = sworn;
        } catch (IOException | RuntimeException e) {
            // не прочиталось — остаются прошлые данные
        }
    }

    /** Состояние бога — из state.yml его мира. */
    static void readThrones(Settings s, Raw r, Raw prev) {
        // A god with no world, an unknown world or a missing file gets no state this round, and
        // prev is not consulted.
        for (Settings.God g : s.gods.values()) {
            Settings.World w = (g.world == null) ? null : s.worlds.get(g.world);
            if (w == null) {
                continue;
            }
            Path f = Paths.get(w.dir, "plugins", "CloudVillagers", "gods", "state.yml");
            if (!Files.isRegularFile(f)) {
                continue;
            }
            try {
                Map<String, Object> data = yaml(f);
                Object state = (data == null) ? null : data.get(g.id);
                if (state instanceof Map) {
                    Map<?, ?> st = (Map<?, ?>) state;
                    // String.valueOf turns a missing state key into the text "null".
                    r.godState.put(g.id, String.valueOf(st.get("state")));
                    Object respawn = st.get("respawn-at");
                    if (respawn instanceof Number) {
                        r.godRespawnAt.put(g.id, ((Number) respawn).longValue());
                    }
                }
            } catch (IOException | RuntimeException e) {
                // не прочиталось — берём прошлое состояние
                if (prev != null && prev.godState.containsKey(g.id)) {
                    // The previous state is reused only after a read or parse failure, together
                    // with its respawn time or 0.
                    r.godState.put(g.id, prev.godState.get(g.id));
                    r.godRespawnAt.put(g.id, prev.godRespawnAt.getOrDefault(g.id, 0L));
                }
            }
        }
    }

    /** Смерти боссов — из data.yml CloudAtlas во всех мирах. */
    static void readBosses(Settings s, Raw r, Raw prev) {
        if (prev != null) {
            // Copying the previous deaths first keeps them across failed reads. Files from later
            // worlds overwrite the same boss key, so the last file read wins.
            r.bossDeaths.putAll(prev.bossDeaths);
        }
        for (Settings.World w : s.worlds.values()) {
            Path f = Paths.get(w.dir, "plugins", "CloudAtlas", "data.yml");
            if (!Files.isRegularFile(f)) {
                continue;
            }
            try {
                Map<String, Object> data = yaml(f);
                Object deaths = (data == null) ? null : data.get("deaths");
                if (!(deaths instanceof Map)) {
                    continue;
                }
                for (Object perWorld : ((Map<?, ?>) deaths).values()) {
                    if (!(perWorld instanceof Map)) {
                        continue;
                    }
                    for (Map.Entry<?, ?> d : ((Map<?, ?>) perWorld).entrySet()) {
                        if (d.getValue() instanceof Number) {
                            // A boss key that is not a string throws ClassCastException; the catch
                            // below then drops the rest of that file.
                            r.bossDeaths.put((String) d.getKey(), ((Number) d.getValue()).longValue());
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // не прочиталось — остаются прошлые данные
            }
        }
    }

    /**
     * Matches a line such as times: [...] with an optional trailing # comment; group 1 holds the
     * text inside the brackets.
     */
    private static final Pattern TIMES = Pattern.compile("^\\s*times:\\s*\\[(.*)]\\s*(#.*)?$");
    /**
     * Captures the leading digits after gather-minutes:.
     */
    private static final Pattern GATHER = Pattern.compile("^\\s*gather-minutes:\\s*(\\d+)");

    /** Графики судов — построчный разбор config.yml CloudVillagers, только в блоке своего бога. */
    static Map<String, Court> readCourts(Settings s) {
        Map<String, Court> out = new LinkedHashMap<>();
        for (Settings.God g : s.gods.values()) {
            Settings.World w = (g.world == null) ? null : s.worlds.get(g.world);
            if (w == null) {
                continue;
            }
            Path f = Paths.get(w.dir, "plugins", "CloudVillagers", "config.yml");
            if (Files.isRegularFile(f)) {
                try {
                    boolean inGods = false;
                    boolean inList = false;
                    boolean inGod = false;
                    Court court = null;
                    // A state machine over the lines. It waits for "gods:" at column 0, then the
                    // exact line "  list:", then "    <id>:". The line that sets each flag is
                    // consumed by continue, so matching resumes on the next line.
                    for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                        if (!inGods) {
                            inGods = line.equals("gods:");
                            continue;
                        }
                        if (!inList) {
                            inList = line.equals("  list:");
                            continue;
                        }
                        if (!inGod) {
                            inGod = line.startsWith("    " + g.id + ":");
                            continue;
                        }
                        // A key at exactly four spaces that ends with a colon starts the next
                        // god's block, so the scan stops there.
                        if (line.startsWith("    ") && !line.startsWith("     ") && line.trim().endsWith(":")) {
                            break; // ушли в соседнего бога — своё досмотрели
                        }
                        Matcher t = TIMES.matcher(line);
                        // Only the first times line in the block is used.
                        if (t.find() && court == null) {
                            court = new Court();
                            // Splits only on commas followed by a quote. Example: "12:00", '18:30'
                            // splits into two slots, and stripping the quotes and trimming gives
                            // 12:00 and 18:30.
                            for (String slot : t.group(1).split(",(?=\\s*[\"'])")) {
                                court.add(slot.replace("\"", "").replace("'", "").trim());
                            }
                        }
                        Matcher gm = GATHER.matcher(line);
                        // gather-minutes counts only after times has been seen; it then ends this
                        // god's scan. If it comes before times it is ignored, and the Court
                        // default stays.
                        if (gm.find() && court != null) {
                            court.gatherMinutes = Integer.parseInt(gm.group(1));
                            break;
                        }
                    }
                    // A block with an empty times list produces no schedule.
                    if (court != null && !court.slots.isEmpty()) {
                        out.put(g.id, court);
                    }
                } catch (IOException | RuntimeException ignored) {
                    // не прочиталось — бог остаётся без графика
                }
            }
        }
        return out;
    }

    /**
     * SnakeYAML returns null for an empty document, which is why callers check for null. A top
     * level that is not a map throws ClassCastException, which callers catch as a
     * RuntimeException.
     */
    private static Map<String, Object> yaml(Path f) throws IOException {
        try (Reader reader = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
            return new Yaml().load(reader);
        }
    }
}
