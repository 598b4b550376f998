/* Заглушка API Velocity: только то, что вызывают CloudMotd и консольный прокси ConsoleProxy. Не настоящий Velocity. */
package com.velocitypowered.api.command;

/** Регистрация команд прокси. */
public interface CommandManager {
    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);
}
