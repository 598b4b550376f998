/*
 * Measures how wide text renders in pixels, using a 65536-entry byte table loaded once from the
 * jar, with one byte per UTF-16 char. Widths of a char, a string, an Adventure component and a
 * legacy §-coded string all come down to the single-char lookup plus a bold flag. pad and
 * padLegacy convert a pixel gap back into a mix of 4 px plain spaces and 5 px bold spaces.
 */
package ru.obrevo.motd;

import java.io.IOException;
import java.io.InputStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextDecoration;

/** Таблица ширин символов в половинах пикселя (widths.bin в jar). */
final class FontWidth {

    /**
     * Loaded during class initialisation, so a missing or wrongly sized resource makes the first
     * use of the class fail with an error.
     */
    private static final byte[] TABLE = load();

    private FontWidth() {}

    private static byte[] load() {
        try (InputStream in = FontWidth.class.getResourceAsStream("/widths.bin")) {
            if (in == null) throw new IllegalStateException("widths.bin нет в jar");
            byte[] data = in.readAllBytes();
            // Exactly one byte per char value 0..65535, so TABLE[c] below can never go out of
            // bounds.
            if (data.length != 65536) throw new IllegalStateException("widths.bin: длина " + data.length);
            return data;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ширина одного символа в px; bold — +1, либо +0.5 для символов с флагом 0x80. */
    static double of(char c, boolean bold) {
        // The low 7 bits are the width in half-pixels: for example, 0x0C gives 6 px, or 7 px when
        // bold. With the 0x80 flag set, bold adds only 0.5.
        int b = TABLE[c] & 0xFF;
        double w = (b & 0x7F) / 2.0;
        return bold ? w + ((b & 0x80) != 0 ? 0.5 : 1.0) : w;
    }

    static double of(String s, boolean bold) {
        double w = 0;
        for (int i = 0; i < s.length(); i++) w += of(s.charAt(i), bold);
        return w;
    }

    /** Ширина компонента с учётом BOLD (наследуется детьми). */
    static double of(Component component) {
        return walk(component, false);
    }

    private static double walk(Component c, boolean parentBold) {
        TextDecoration.State state = c.decoration(TextDecoration.BOLD);
        // Only an explicit FALSE breaks inheritance; NOT_SET takes the parent's bold.
        boolean bold = state == TextDecoration.State.TRUE
                || (state == TextDecoration.State.NOT_SET && parentBold);
        // Non-text components add no width themselves, but their children are still measured.
        double w = c instanceof TextComponent text ? of(text.content(), bold) : 0;
        for (Component child : c.children()) w += walk(child, bold);
        return w;
    }

    /** Ширина легаси-строки с §-кодами: §l включает bold, §r и цвета его сбрасывают. */
    static double ofLegacy(String s) {
        double w = 0;
        boolean bold = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A trailing lone § has no code after it, so it is measured as an ordinary character.
            if (c == '§' && i + 1 < s.length()) {
                char code = Character.toLowerCase(s.charAt(++i));
                // Other format codes such as §o leave bold unchanged.
                if (code == 'l') bold = true;
                else if (code == 'r' || (code >= '0' && code <= '9') || (code >= 'a' && code <= 'f'))
                    bold = false;
            } else {
                w += of(c, bold);
            }
        }
        return w;
    }

    /** Разбиение px на bold-пробелы (по 5 px) и обычные (по 4 px). */
    static int boldSpaces(int px) {
        // With k = px mod 4 bold spaces, the remainder px - 5k is a multiple of 4; for example, 13
        // px gives one bold and two plain spaces. When px < 5k, as with 7 px (k=3), it uses px/5
        // bold spaces instead, so 7 px yields one bold space and 0 plain, totalling 5 px.
        int k = px % 4;
        return px >= 5 * k ? k : px / 5;
    }

    static int plainSpaces(int px) {
        return (px - 5 * boldSpaces(px)) / 4;
    }

    static Component pad(int px) {
        if (px <= 0) return Component.empty();
        Component plain = Component.text(" ".repeat(plainSpaces(px)));
        int bold = boldSpaces(px);
        return bold == 0 ? plain
                : plain.append(Component.text(" ".repeat(bold)).decorate(TextDecoration.BOLD));
    }

    static String padLegacy(int px) {
        if (px <= 0) return "";
        int bold = boldSpaces(px);
        // Bold is switched on only for the trailing spaces, and §r resets it, which also clears
        // any colour set earlier.
        return " ".repeat(plainSpaces(px)) + (bold == 0 ? "" : "§l" + " ".repeat(bold) + "§r");
    }
}
