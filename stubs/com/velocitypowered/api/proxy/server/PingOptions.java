/* Заглушка API Velocity: только то, что вызывают CloudMotd и консольный прокси ConsoleProxy. Не настоящий Velocity. */
package com.velocitypowered.api.proxy.server;

import java.time.Duration;

/** Настройки пинга сервера-мира. Миры заглушки отвечают сразу, так что таймаут не хранится. */
public final class PingOptions {
    private PingOptions() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * The timeout is ignored here, unlike in Velocity.
         */
        public Builder timeout(Duration timeout) {
            return this;
        }

        public PingOptions build() {
            return new PingOptions();
        }
    }
}
