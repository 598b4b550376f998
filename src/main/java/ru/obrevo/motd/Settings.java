/*
 * Reads a YAML settings file with SnakeYAML into one Settings object holding timings, limits,
 * texts, worlds, gods, bosses, frame entries and card lines. load parses the whole document into a
 * map and then copies each key through small helpers (num, str, map, list, entry, strings), which
 * mostly fall back to a default or an empty collection when a key is missing or has another type.
 * A syntax error, an empty file and a rotation with no frames are all reported as IOException.
 * Nested sections become World, God and Entry objects, and the maps keep the file's key order.
 */
package ru.obrevo.motd;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** Настройки МОТД из YAML-файла. */
final class Settings {

    /** Мир: имя, место, режим, бог и папка сервера. */
    static final class World {
        String id;
        String name;
        String where;
        String mode;
        String god;
        String dir;
    }

    /** Бог: мир, иконка, переменные и цитаты. */
    static final class God {
        String id;
        String world;
        String icon;
        /**
         * Every key of a god section other than world, icon and quotes lands here, with hyphens
         * turned into underscores; for example "short-name" becomes "short_name".
         */
        final Map<String, String> vars = new LinkedHashMap<>();
        final List<String> quotes = new ArrayList<>();
    }

    /** Кадр. Шаблон god-frame — того же типа. */
    static final class Entry {
        String icon;
        String god;
        String line1;
        /**
         * Holds every item of a YAML list, or a single scalar as one element; stays empty when
         * line2 is absent.
         */
        final List<String> line2 = new ArrayList<>();
    }

    /**
     * These are the defaults used when a key is absent or not a number; load raises several of
     * them to a floor.
     */
    int refreshSeconds = 5;
    int dataSeconds = 30;
    int pingSeconds = 15;
    int pingTimeoutMs = 1200;
    boolean worldOnline = true;
    int cardNickColumn = 190;
    int downAfterFails = 2;
    int width = 270;
    int minProtocol = 762;
    String oldClientText = "Нужна версия 1.19.4 и новее";
    boolean blockJoin = true;
    final List<String> maintenanceAllow = new ArrayList<>();
    String maintenanceKick = "";
    String patronsFile = "";
    int leadMinSworn = 3;
    int bossRespawnMinutes = 60;
    String statusUp = "";
    String statusDown = "";

    final Map<String, String> vars = new LinkedHashMap<>();
    final Map<String, World> worlds = new LinkedHashMap<>();
    final Map<String, God> gods = new LinkedHashMap<>();
    final Map<String, String> bosses = new LinkedHashMap<>();
    final List<Entry> rotation = new ArrayList<>();
    final Map<String, Entry> alerts = new LinkedHashMap<>();
    Entry godTemplate;
    Entry maintenance;
    Entry allDown;
    final List<String> card = new ArrayList<>();
    final List<String> cardMaintenance = new ArrayList<>();
    final List<String> cardDown = new ArrayList<>();

    @SuppressWarnings("unchecked")
    static Settings load(Path file) throws IOException {
        Map<String, Object> y;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // A root that is not a mapping fails the implicit cast on this assignment and is
            // wrapped below like a syntax error.
            y = new Yaml().load(reader);
        } catch (RuntimeException e) {
            // Ошибка разметки — как IOException с текстом SnakeYAML.
            throw new IOException("разметка YAML: " + e.getMessage(), e);
        }
        // A document that is empty or holds only comments loads as null.
        if (y == null) {
            throw new IOException("файл пуст");
        }
        Settings s = new Settings();
        // A lower floor applies: refresh-seconds: 1 becomes 2, and a non-numeric value keeps the
        // default of 5.
        s.refreshSeconds = Math.max(2, num(y, "refresh-seconds", s.refreshSeconds));
        s.dataSeconds = Math.max(5, num(y, "data-seconds", s.dataSeconds));
        s.pingSeconds = Math.max(5, num(y, "ping-seconds", s.pingSeconds));
        s.pingTimeoutMs = Math.max(200, num(y, "ping-timeout-ms", s.pingTimeoutMs));
        // Only false, as a boolean or as the text "false", turns this off; a missing key gives
        // "null", so it stays true.
        s.worldOnline = !"false".equals(String.valueOf(y.get("online-from-worlds")));
        s.cardNickColumn = num(y, "card-nick-column", s.cardNickColumn);
        s.downAfterFails = Math.max(1, num(y, "down-after-fails", s.downAfterFails));
        // Capped from above only: line-width: 300 gives 270, and there is no floor.
        s.width = Math.min(270, num(y, "line-width", s.width));
        s.minProtocol = num(y, "min-protocol", s.minProtocol);
        s.oldClientText = str(y, "old-client-text", s.oldClientText);
        s.patronsFile = str(y, "patrons-file", "");
        s.leadMinSworn = num(y, "lead-min-sworn", s.leadMinSworn);
        s.bossRespawnMinutes = num(y, "boss-respawn-minutes", s.bossRespawnMinutes);
        s.statusUp = str(y, "status-up", "");
        s.statusDown = str(y, "status-down", "");

        for (Map.Entry<String, Object> v : map(y, "vars").entrySet()) {
            s.vars.put(v.getKey(), String.valueOf(v.getValue()));
        }
        for (Map.Entry<String, Object> w : map(y, "worlds").entrySet()) {
            // Each world value must be a mapping; anything else throws ClassCastException out of
            // load without wrapping.
            Map<String, Object> src = (Map<String, Object>) w.getValue();
            World world = new World();
            world.id = w.getKey();
            // name defaults to the key and where defaults to name, so a bare world key fills all
            // three.
            world.name = str(src, "name", world.id);
            world.where = str(src, "where", world.name);
            world.mode = str(src, "mode", "");
            world.god = str(src, "god", "");
            world.dir = str(src, "dir", "");
            s.worlds.put(world.id, world);
        }
        for (Map.Entry<String, Object> g : map(y, "gods").entrySet()) {
            Map<String, Object> src = (Map<String, Object>) g.getValue();
            God god = new God();
            god.id = g.getKey();
            for (Map.Entry<String, Object> e : src.entrySet()) {
                switch (e.getKey()) {
                    case "world" -> god.world = String.valueOf(e.getValue());
                    case "icon" -> god.icon = String.valueOf(e.getValue());
                    case "quotes" -> {
                        // quotes must be a YAML list here, since the value is cast without a
                        // check.
                        for (Object q : (List<?>) e.getValue()) {
                            god.quotes.add(String.valueOf(q));
                        }
                    }
                    default -> god.vars.put(e.getKey().replace('-', '_'), String.valueOf(e.getValue()));
                }
            }
            s.gods.put(god.id, god);
        }
        for (Map.Entry<String, Object> b : map(y, "bosses").entrySet()) {
            s.bosses.put(b.getKey(), String.valueOf(b.getValue()));
        }
        // A missing section still yields an Entry whose fields are null, never a null Entry.
        s.godTemplate = entry(map(y, "god-frame"));
        s.maintenance = entry(map(y, "maintenance"));
        s.allDown = entry(map(y, "all-down"));
        for (Object f : list(y, "rotation")) {
            s.rotation.add(entry((Map<String, Object>) f));
        }
        for (Map.Entry<String, Object> a : map(y, "alerts").entrySet()) {
            s.alerts.put(a.getKey(), entry((Map<String, Object>) a.getValue()));
        }
        strings(list(y, "card"), s.card);
        strings(list(y, "card-maintenance"), s.cardMaintenance);
        strings(list(y, "card-down"), s.cardDown);

        Map<String, Object> mj = map(y, "maintenance-join");
        // Unlike online-from-worlds, only a boolean false disables blocking; the text "false"
        // keeps it on.
        s.blockJoin = !Boolean.FALSE.equals(mj.get("block"));
        s.maintenanceKick = str(mj, "kick", "");
        for (Object n : (mj.get("allow") instanceof List) ? (List<?>) mj.get("allow") : List.of()) {
            // Names are lowercased with Locale.ROOT so the result does not depend on the default
            // locale's case rules.
            s.maintenanceAllow.add(String.valueOf(n).toLowerCase(Locale.ROOT));
        }
        // Checked last, after every other section has been read.
        if (s.rotation.isEmpty()) {
            throw new IOException("в rotation нет кадров");
        }
        return s;
    }

    /**
     * Builds one frame from a mapping; absent icon, god and line1 stay null rather than empty
     * text.
     */
    private static Entry entry(Map<String, Object> src) {
        Entry e = new Entry();
        e.icon = str(src, "icon", null);
        e.god = str(src, "god", null);
        e.line1 = str(src, "line1", null);
        Object l2 = src.get("line2");
        if (l2 instanceof List) {
            strings((List<?>) l2, e.line2);
        } else if (l2 != null) {
            e.line2.add(String.valueOf(l2));
        }
        return e;
    }

    private static void strings(List<?> src, List<String> out) {
        for (Object o : src) {
            out.add(String.valueOf(o));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> parent, String key) {
        Object v = parent.get(key);
        // A missing or non-mapping value gives an empty immutable map, so callers can iterate
        // without null checks.
        return (v instanceof Map) ? (Map<String, Object>) v : Map.of();
    }

    private static List<?> list(Map<String, Object> parent, String key) {
        Object v = parent.get(key);
        return (v instanceof List) ? (List<?>) v : List.of();
    }

    /**
     * Any non-null value is turned into text, so a number 5 becomes "5"; only a missing key or
     * null gives def.
     */
    private static String str(Map<String, Object> parent, String key, String def) {
        Object v = parent.get(key);
        return (v == null) ? def : String.valueOf(v);
    }

    /**
     * Quoted numbers are strings and give def; a fractional value is truncated, so 2.9 becomes 2.
     */
    private static int num(Map<String, Object> parent, String key, int def) {
        Object v = parent.get(key);
        return (v instanceof Number) ? ((Number) v).intValue() : def;
    }
}
