/* Заглушка API Velocity: только то, что вызывают CloudMotd и консольный прокси ConsoleProxy. Не настоящий Velocity. */
package com.velocitypowered.api.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;

import javax.imageio.ImageIO;

/** Иконка сервера: PNG в data-URL. */
public final class Favicon {
    private final String base64Url;

    public Favicon(String base64Url) {
        this.base64Url = base64Url;
    }

    public static Favicon create(BufferedImage image) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "PNG", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Favicon("data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
    }

    public String getBase64Url() {
        return base64Url;
    }
}
