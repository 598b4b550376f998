/* Заглушка API Velocity: только то, что вызывают CloudMotd и консольный прокси ConsoleProxy. Не настоящий Velocity. */
package com.velocitypowered.api.command;

/** Любая команда прокси. */
public interface Command {
}
