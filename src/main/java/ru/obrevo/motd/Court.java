/*
 * Parses schedule lines into weekday-and-time slots and finds the earliest slot after a given
 * moment. Callers first feed lines to add, which appends to the shared slot list, then call next
 * with the current time. The static helpers format results: when gives a short weekday and clock
 * time, and left gives a compact duration from a minute count.
 */
package ru.obrevo.motd;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Расписание по дням недели и расчёт «до начала». */
final class Court {

    static final class Slot {
        final Set<DayOfWeek> days;
        final LocalTime time;
        Slot(Set<DayOfWeek> days, LocalTime time) {
            this.days = days;
            this.time = time;
        }
    }

    private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{2})");

    /**
     * Indexed by DayOfWeek value minus one, so Monday is index 0.
     */
    private static final String[] SHORT = {"пн", "вт", "ср", "чт", "пт", "сб", "вс"};

    final List<Slot> slots = new ArrayList<>();
    int gatherMinutes = 10;

    /** Строка вида "в пт 20:00" или "ежедневно 21:30". */
    void add(String text) {
        Matcher matcher = TIME.matcher(text);
        // Only the first time match counts; a line without one is ignored.
        if (!matcher.find()) return;
        int hour = Integer.parseInt(matcher.group(1));
        int minute = Integer.parseInt(matcher.group(2));
        // An impossible time such as 25:00 drops the whole line silently.
        if (hour > 23 || minute > 59) return;

        Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        // Only the text before the time is scanned for day words, split on commas, semicolons and
        // whitespace.
        for (String word : text.substring(0, matcher.start())
                .toLowerCase(Locale.ROOT).trim().split("[,;\\s]+")) {
            if (word.isEmpty()) continue;
            int dash = word.indexOf('-');
            // A dash after the first character marks a range, which may wrap past Sunday: "пт-пн"
            // adds Friday, Saturday, Sunday and Monday. If either end is unknown, the word adds
            // nothing.
            if (dash > 0) {
                DayOfWeek from = day(word.substring(0, dash));
                DayOfWeek to = day(word.substring(dash + 1));
                if (from != null && to != null) {
                    // Stops when it reaches the end day, so "пн-пн" adds only Monday.
                    for (DayOfWeek d = from; ; d = d.plus(1)) {
                        days.add(d);
                        if (d == to) break;
                    }
                }
                continue;
            }
            switch (word) {
                case "ежедневно", "каждый", "день", "daily", "everyday", "*" ->
                        days.addAll(EnumSet.allOf(DayOfWeek.class));
                case "будни", "weekdays" ->
                        days.addAll(EnumSet.range(DayOfWeek.MONDAY, DayOfWeek.FRIDAY));
                case "выходные", "weekend", "weekends" -> days.addAll(EnumSet.of(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY));
                default -> {
                    DayOfWeek d = day(word);
                    if (d != null) days.add(d);
                }
            }
        }
        // A line with no recognised day, such as "20:00" alone, adds no slot.
        if (!days.isEmpty()) slots.add(new Slot(days, LocalTime.of(hour, minute)));
    }

    /**
     * Words arrive lowercased and must match exactly; anything else yields null.
     */
    private static DayOfWeek day(String s) {
        return switch (s) {
            case "пн", "пон", "mon" -> DayOfWeek.MONDAY;
            case "вт", "вто", "tue" -> DayOfWeek.TUESDAY;
            case "ср", "сре", "wed" -> DayOfWeek.WEDNESDAY;
            case "чт", "чет", "thu" -> DayOfWeek.THURSDAY;
            case "пт", "пят", "fri" -> DayOfWeek.FRIDAY;
            case "сб", "суб", "sat" -> DayOfWeek.SATURDAY;
            case "вс", "вос", "sun" -> DayOfWeek.SUNDAY;
            default -> null;
        };
    }

    /** Ближайший слот строго позже now. */
    LocalDateTime next(LocalDateTime now) {
        LocalDateTime best = null;
        LocalDate today = now.toLocalDate();
        for (Slot slot : slots) {
            // Offset reaches 7 so that a slot on today's weekday whose time has passed resolves to
            // the same weekday next week.
            for (int offset = 0; offset <= 7; offset++) {
                LocalDate date = today.plusDays(offset);
                if (!slot.days.contains(date.getDayOfWeek())) continue;
                LocalDateTime moment = date.atTime(slot.time);
                if (moment.isAfter(now)) {
                    if (best == null || moment.isBefore(best)) best = moment;
                    // The first later date found is the earliest for this slot.
                    break;
                }
            }
        }
        // Null when there are no slots.
        return best;
    }

    static String when(LocalDateTime moment) {
        return SHORT[moment.getDayOfWeek().getValue() - 1]
                + " " + String.format("%02d:%02d", moment.getHour(), moment.getMinute());
    }

    /**
     * Zero or negative gives "меньше минуты". For 1500 minutes, h is 25, then d is 1 and h is 1,
     * giving "1 д 1 ч"; leftover minutes are dropped once a day is reached.
     */
    static String left(long minutes) {
        if (minutes < 1) return "меньше минуты";
        if (minutes < 60) return minutes + " мин";
        long h = minutes / 60;
        if (h < 24) {
            long m = minutes % 60;
            return m == 0 ? h + " ч" : h + " ч " + m + " мин";
        }
        long d = h / 24;
        h = h % 24;
        return h == 0 ? d + " д" : d + " д " + h + " ч";
    }
}
