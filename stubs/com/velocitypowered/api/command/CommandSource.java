/* Заглушка API Velocity: только то, что вызывают CloudMotd и консольный прокси ConsoleProxy. Не настоящий Velocity. */
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

/** Кто вызывает команду: консоль или игрок; sendMessage — из Adventure. */
public interface CommandSource extends Audience {
    boolean hasPermission(String permission);
}
