/* Заглушка API Velocity: только то, что вызывают CloudMotd и консольный прокси ConsoleProxy. Не настоящий Velocity. */
package com.velocitypowered.api.proxy;

import java.util.Collection;
import java.util.Optional;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;

/** Прокси, каким его видит плагин. */
public interface ProxyServer {
    CommandManager getCommandManager();

    Scheduler getScheduler();

    Optional<RegisteredServer> getServer(String name);

    int getPlayerCount();

    Collection<Player> getAllPlayers();

    ProxyConfig getConfiguration();
}
