/* Заглушка API Velocity: только то, что вызывают CloudMotd и консольный прокси ConsoleProxy. Не настоящий Velocity. */
package com.velocitypowered.api.proxy.server;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import com.velocitypowered.api.util.Favicon;

import net.kyori.adventure.text.Component;

/** Ответ на пинг из списка серверов. */
public final class ServerPing {
    private final Version version;
    private final Players players;
    private final Component description;
    private final Favicon favicon;

    public ServerPing(Version version, Players players, Component description, Favicon favicon) {
        this.version = version;
        this.players = players;
        this.description = description;
        this.favicon = favicon;
    }

    public Version getVersion() {
        return version;
    }

    public Optional<Players> getPlayers() {
        return Optional.ofNullable(players);
    }

    public Component getDescriptionComponent() {
        return description;
    }

    public Optional<Favicon> getFavicon() {
        return Optional.ofNullable(favicon);
    }

    /** Версия: номер протокола и текст, который клиент показывает. */
    public static final class Version {
        private final int protocol;
        private final String name;

        public Version(int protocol, String name) {
            this.protocol = protocol;
            this.name = name;
        }

        public int getProtocol() {
            return protocol;
        }

        public String getName() {
            return name;
        }
    }

    /** Онлайн, максимум и строки списка игроков. */
    public static final class Players {
        private final int online;
        private final int max;
        private final List<SamplePlayer> sample;

        public Players(int online, int max, List<SamplePlayer> sample) {
            this.online = online;
            this.max = max;
            this.sample = List.copyOf(sample);
        }

        public int getOnline() {
            return online;
        }

        public int getMax() {
            return max;
        }

        public List<SamplePlayer> getSample() {
            return sample;
        }
    }

    /** Строка списка игроков. */
    public static final class SamplePlayer {
        private final String name;

        /**
         * The id argument is dropped in this stub and there is no getId, unlike Velocity, whose
         * SamplePlayer keeps the UUID and returns it.
         */
        public SamplePlayer(String name, UUID id) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
