/* Заглушка API Velocity: только то, что вызывают CloudMotd и консольный прокси ConsoleProxy. Не настоящий Velocity. */
package com.velocitypowered.api.command;

/** Команда, которая получает вызов целиком. */
public interface InvocableCommand<I extends CommandInvocation<?>> extends Command {
    void execute(I invocation);

    default boolean hasPermission(I invocation) {
        return true;
    }
}
