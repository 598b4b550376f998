/*
 * Turns settings and a live status view into MOTD frames, each an icon plus one or two centred
 * description lines, and builds the legacy-text lines of the client card. build chooses
 * maintenance, all-down or normal mode; normal mode renders the rotation with per-god quotes and
 * interleaves alert frames. Every line goes through expand for {var} substitution, then is
 * MiniMessage-parsed and centred by pixel width via FontWidth. Card lines instead get &-codes
 * converted and {>N} tab stops padded. Lines that fail to expand or are too wide are dropped, with
 * a warning for the width case.
 */
package ru.obrevo.motd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

/** Кадры MOTD: компоновка двухстрочных описаний, центрирование по пикселям, карточка клиента. */
final class Frames {

    /**
     * The icon comes from the entry or, for god entries and alerts, from the god, and it may be
     * null.
     */
    static final class Frame {
        final String icon;
        final Component description;
        Frame(String icon, Component description) {
            this.icon = icon;
            this.description = description;
        }
    }

    static final class Result {
        final List<Frame> frames = new ArrayList<>();
        /**
         * Not final, because build replaces it with the card for the chosen mode.
         */
        List<String> card = new ArrayList<>();
    }

    /**
     * Placeholder names allow only lowercase letters, digits and underscores, so {Name} stays
     * literal text.
     */
    private static final Pattern VAR = Pattern.compile("\\{([a-z0-9_]+)}");
    private static final Pattern TAB = Pattern.compile("\\{>(\\d+)}");
    /**
     * Legacy colour and format codes written with & instead of §, in either case.
     */
    private static final Pattern AMP = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private Frames() {}

    static Result build(Settings settings, Live.View view, boolean maintenance, Consumer<String> warnings) {
        Result result = new Result();

        // Maintenance takes priority over all-down, and both modes skip rotation and alerts
        // entirely.
        if (maintenance) {
            add(result, settings, settings.maintenance, view.vars, warnings);
            result.card = card(settings.cardMaintenance, view.vars);
            return result;
        }
        if (view.allDown) {
            add(result, settings, settings.allDown, view.vars, warnings);
            result.card = card(settings.cardDown, view.vars);
            return result;
        }

        result.card = card(settings.card, view.vars);

        Map<String, Integer> quotesUsedPerGod = new HashMap<>();
        // The rotation repeats as many times as the longest quote list, so every quote of every
        // god gets shown; with no quotes it runs once.
        int quoteCycles = 1;
        for (Settings.God god : settings.gods.values()) quoteCycles = Math.max(quoteCycles, god.quotes.size());

        Result rotation = new Result();
        for (int cycle = 0; cycle < quoteCycles; cycle++) {
            for (Settings.Entry entry : settings.rotation) {
                if (entry.god == null) {
                    add(rotation, settings, entry, view.vars, warnings);
                    continue;
                }
                Settings.God god = settings.gods.get(entry.god);
                // Entries naming a god that is absent from settings are skipped without a warning.
                if (god == null) continue;

                Map<String, String> vars = new HashMap<>(view.vars);
                // God-specific variables override global ones of the same name.
                vars.putAll(view.godVars.getOrDefault(god.id, Map.of()));
                if (!god.quotes.isEmpty()) {
                    // The counter is per god across all entries and cycles; with three quotes, for
                    // example, the 1st, 4th and 7th appearances all show quote 0.
                    int used = quotesUsedPerGod.merge(god.id, 1, Integer::sum) - 1;
                    vars.put("quote", god.quotes.get(used % god.quotes.size()));
                }
                // An entry without its own line1 uses the shared god template, but still keeps its
                // own icon if it has one.
                add(rotation, settings, entry.line1 != null ? entry : settings.godTemplate,
                        entry.icon != null ? entry.icon : god.icon, vars, warnings);
            }
        }

        Result alerts = new Result();
        for (Live.Alert alert : view.alerts) {
            Settings.Entry entry = settings.alerts.get(alert.type);
            if (entry == null) continue;
            Map<String, String> vars = new HashMap<>(view.vars);
            String icon = entry.icon;
            if (alert.god != null) {
                vars.putAll(view.godVars.getOrDefault(alert.god, Map.of()));
                if (icon == null) icon = settings.gods.get(alert.god).icon;
            }
            add(alerts, settings, entry, icon, vars, warnings);
        }

        if (alerts.frames.isEmpty()) {
            result.frames.addAll(rotation.frames);
        } else {
            // Each rotation frame is preceded by an alert, cycling through alerts when there are
            // fewer of them; an empty rotation produces no frames even if alerts exist.
            for (int i = 0; i < rotation.frames.size(); i++) {
                result.frames.add(alerts.frames.get(i % alerts.frames.size()));
                result.frames.add(rotation.frames.get(i));
            }
        }
        return result;
    }

    private static void add(Result result, Settings settings, Settings.Entry entry,
                            Map<String, String> vars, Consumer<String> warnings) {
        add(result, settings, entry, entry.icon, vars, warnings);
    }

    private static void add(Result result, Settings settings, Settings.Entry entry, String icon,
                            Map<String, String> vars, Consumer<String> warnings) {
        // A frame needs line1; if line1 fails to expand or fit, the whole entry yields no frame.
        if (entry == null || entry.line1 == null) return;
        Component line1 = line(settings, entry.line1, vars, warnings);
        if (line1 == null) return;
        Component line2 = null;
        // line2 candidates are tried in order and the first that expands and fits wins; if none
        // do, the frame has only one line.
        for (String candidate : entry.line2) {
            line2 = line(settings, candidate, vars, warnings);
            if (line2 != null) break;
        }
        Component description = line2 == null ? line1 : line1.append(Component.newline()).append(line2);
        result.frames.add(new Frame(icon, description));
    }

    /** Строка → центрированный компонент, либо null если не влезла/не собрана. */
    private static Component line(Settings settings, String line, Map<String, String> vars,
                                  Consumer<String> warnings) {
        String expanded = expand(line, vars);
        if (expanded == null) return null;
        Component content = MM.deserialize(expanded);
        double width = FontWidth.of(content);
        // The width is measured on the parsed component, so MiniMessage tags themselves add no
        // width.
        if (width > settings.width) {
            warnings.accept("строка шире " + settings.width + " px (" + (int) Math.ceil(width) + "): " + line);
            return null;
        }
        // Only left padding is added, rounded down; for example, a width of 270 and content of 101
        // px give 84 px of spaces.
        int pad = (int) Math.floor((settings.width - width) / 2.0);
        return Component.empty().append(FontWidth.pad(pad)).append(content);
    }

    /** {var} → значение, до 4 проходов; null, если какой-то переменной нет. */
    static String expand(String line, Map<String, String> vars) {
        String current = line;
        // Repeated passes let a value itself contain placeholders: with a = "{b}" and b = "x", {a}
        // becomes x on the second pass. Anything still unresolved after four passes stays literal.
        for (int pass = 0; pass < 4; pass++) {
            Matcher matcher = VAR.matcher(current);
            StringBuilder sb = new StringBuilder();
            boolean progressed = false;
            while (matcher.find()) {
                String value = vars.get(matcher.group(1));
                // A single unknown variable rejects the whole line rather than leaving a gap.
                if (value == null) return null;
                progressed = true;
                // quoteReplacement keeps $ and \ in values literal.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
            }
            matcher.appendTail(sb);
            current = sb.toString();
            // Stops early once a pass finds nothing to replace.
            if (!progressed) break;
        }
        return current;
    }

    static List<String> card(List<String> lines, Map<String, String> vars) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            String expanded = expand(line, vars);
            if (expanded == null) continue;
            // Converted before tab stops are handled, so ofLegacy sees real § codes when
            // measuring.
            expanded = AMP.matcher(expanded).replaceAll("§$1");
            // {>N} — добить уже собранную часть строки до N пикселей
            Matcher tabs = TAB.matcher(expanded);
            StringBuilder sb = new StringBuilder();
            int last = 0;
            // Each stop measures everything appended so far, including earlier padding, so stop
            // positions are absolute from the line start.
            while (tabs.find(last)) {
                sb.append(expanded, last, tabs.start());
                int target = Integer.parseInt(tabs.group(1));
                double current = FontWidth.ofLegacy(sb.toString());
                // The width is rounded up; a stop that has already been passed gives zero or
                // negative px, and padLegacy then adds nothing.
                sb.append(FontWidth.padLegacy(target - (int) Math.ceil(current)));
                last = tabs.end();
            }
            sb.append(expanded.substring(last));
            out.add(sb.toString());
        }
        return out;
    }

    /** Неизвестные переменные в шаблоне. */
    static Set<String> unknown(String template, Set<String> known) {
        // A sorted set, so unknown names come out in a stable alphabetical order.
        Set<String> unknown = new TreeSet<>();
        Matcher matcher = VAR.matcher(template);
        while (matcher.find()) if (!known.contains(matcher.group(1))) unknown.add(matcher.group(1));
        return unknown;
    }
}
