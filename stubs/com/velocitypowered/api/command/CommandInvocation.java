/* Заглушка API Velocity: только то, что вызывают CloudMotd и консольный прокси ConsoleProxy. Не настоящий Velocity. */
package com.velocitypowered.api.command;

/** Вызов команды: кто вызвал и с какими аргументами. */
public interface CommandInvocation<T> {
    CommandSource source();

    T arguments();
}
