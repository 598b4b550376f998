/* Заглушка API Velocity: только то, что вызывают CloudMotd и консольный прокси ConsoleProxy. Не настоящий Velocity. */
package com.velocitypowered.api.proxy;

import java.net.InetSocketAddress;

import com.velocitypowered.api.network.ProtocolVersion;

/** Входящее соединение клиента. */
public interface InboundConnection {
    InetSocketAddress getRemoteAddress();

    ProtocolVersion getProtocolVersion();
}
