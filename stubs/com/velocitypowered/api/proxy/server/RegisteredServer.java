/* Заглушка API Velocity: только то, что вызывают CloudMotd и консольный прокси ConsoleProxy. Не настоящий Velocity. */
package com.velocitypowered.api.proxy.server;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import com.velocitypowered.api.proxy.Player;

/** Сервер-мир за прокси. */
public interface RegisteredServer {
    CompletableFuture<ServerPing> ping(PingOptions options);

    Collection<Player> getPlayersConnected();
}
