/* Заглушка API Velocity: только то, что вызывают CloudMotd и консольный прокси ConsoleProxy. Не настоящий Velocity. */
package com.velocitypowered.api.event.proxy;

/** Прокси запущен, плагины созданы. */
public final class ProxyInitializeEvent {
}
