/* Заглушка API Velocity: только то, что вызывают CloudMotd и консольный прокси ConsoleProxy. Не настоящий Velocity. */
package com.velocitypowered.api.proxy.config;

/** Настройки прокси из velocity.toml. */
public interface ProxyConfig {
    int getShowMaxPlayers();
}
