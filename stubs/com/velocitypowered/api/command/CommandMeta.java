/* Заглушка API Velocity: только то, что вызывают CloudMotd и консольный прокси ConsoleProxy. Не настоящий Velocity. */
package com.velocitypowered.api.command;

import java.util.Collection;

/** Имена команды и плагин-владелец. */
public interface CommandMeta {
    Collection<String> getAliases();

    interface Builder {
        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
