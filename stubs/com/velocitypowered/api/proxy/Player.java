/* Заглушка API Velocity: только то, что вызывают CloudMotd и консольный прокси ConsoleProxy. Не настоящий Velocity. */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

/** Игрок на прокси. */
public interface Player extends CommandSource {
    String getUsername();
}
