/* Заглушка Velocity: консольный прокси, который грузит плагин, как Velocity, и играет роль хоста.
 * Миры за прокси — тоже заглушки: их ответы на пинг задаются строкой server. Не настоящий Velocity. */
package com.velocitypowered.proxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.InboundConnection;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.PingOptions;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerPing;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Прокси в папке folder: грузит плагин из velocity-plugin.json через Guice, шлёт ему события,
 * крутит его задачи и команды. Строки консоли: ping, login, server и команды плагина.
 */
public final class ConsoleProxy implements ProxyServer, CommandManager, Scheduler {
    /** Протокол клиента по умолчанию (1.21). */
    static final int PROTOCOL = 767;

    private final PrintStream out;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Map.Entry<Object, Method>> subscribers = new CopyOnWriteArrayList<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Map<String, Backend> servers = new ConcurrentHashMap<>();
    private final Map<String, User> players = new ConcurrentHashMap<>();

    /** Консоль: ей можно всё, ответы печатаются. */
    public final CommandSource console = new CommandSource() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            out.println(legacy(message));
        }
    };

    /** Создаёт плагин, как Velocity, и шлёт ему ProxyInitializeEvent. */
    public ConsoleProxy(Path folder, PrintStream out) throws IOException, ClassNotFoundException {
        this.out = out;
        JsonObject info;
        try (Reader reader = new InputStreamReader(
                ConsoleProxy.class.getResourceAsStream("/velocity-plugin.json"), StandardCharsets.UTF_8)) {
            info = new Gson().fromJson(reader, JsonObject.class);
        }
        String id = info.get("id").getAsString();
        Class<?> main = Class.forName(info.get("main").getAsString());
        // Only ProxyServer, the Logger and the data directory are bound, unlike Velocity, which
        // also injects its event, command and plugin managers and the plugin's own container.
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(folder.resolve("plugins").resolve(id));
        }).getInstance(main);
        for (Method method : main.getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) subscribers.add(Map.entry(plugin, method));
        }
        fire(new ProxyInitializeEvent());
    }

    public static void main(String[] args) throws Exception {
        ConsoleProxy proxy = new ConsoleProxy(Path.of("").toAbsolutePath(), System.out);
        proxy.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Читает строки консоли до конца ввода, затем останавливает задачи. */
    public void run(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            try {
                switch (words[0]) {
                    case "" -> { }
                    case "ping" -> ping(words.length > 1 ? words[1] : "127.0.0.1",
                        words.length > 2 ? Integer.parseInt(words[2]) : PROTOCOL);
                    case "login" -> login(words[1], words.length > 2 ? words[2] : null);
                    case "server" -> server(words[1], "down".equals(words[2]) ? -1 : Integer.parseInt(words[2]),
                        Arrays.asList(words).subList(3, words.length));
                    default -> {
                        if (!command(console, line)) out.println("неизвестная команда: " + words[0]);
                    }
                }
            } catch (RuntimeException e) {
                out.println("строка не понята: " + line + " (" + e + ")");
            }
        }
        timer.shutdownNow();
    }

    /** Строка команды от source: первое слово выбирает команду; false — такой команды нет. */
    public boolean command(CommandSource source, String line) {
        String[] words = line.trim().split("\\s+");
        if (!(commands.get(words[0].toLowerCase(Locale.ROOT)) instanceof SimpleCommand command)) return false;
        SimpleCommand.Invocation invocation = new SimpleCommand.Invocation() {
            @Override
            public CommandSource source() {
                return source;
            }

            @Override
            public String[] arguments() {
                return Arrays.copyOfRange(words, 1, words.length);
            }
        };
        if (command.hasPermission(invocation)) command.execute(invocation);
        else source.sendMessage(Component.text("Нет прав на команду " + words[0]));
        return true;
    }

    /** Пинг из списка серверов с адреса address: что получит клиент. */
    public ServerPing ping(String address, int protocol) {
        InetSocketAddress remote = new InetSocketAddress(address, 50000);
        InboundConnection connection = new InboundConnection() {
            @Override
            public InetSocketAddress getRemoteAddress() {
                return remote;
            }

            @Override
            public ProtocolVersion getProtocolVersion() {
                return new ProtocolVersion(protocol);
            }
        };
        ServerPing own = new ServerPing(new ServerPing.Version(protocol, "Velocity"),
            new ServerPing.Players(getPlayerCount(), getConfiguration().getShowMaxPlayers(), List.of()),
            Component.text("A Velocity Server"), null);
        ServerPing ping = fire(new ProxyPingEvent(connection, own)).getPing();
        ServerPing.Players players = ping.getPlayers().orElseThrow();
        out.println("версия " + ping.getVersion().getProtocol() + " " + ping.getVersion().getName()
            + ", игроков " + players.getOnline() + "/" + players.getMax());
        players.getSample().forEach(sample -> out.println("  " + sample.getName()));
        out.println(legacy(ping.getDescriptionComponent()));
        out.println(ping.getFavicon().map(icon -> "иконка " + icon.getBase64Url().length() + " символов").orElse("нет иконки"));
        return ping;
    }

    /** Вход игрока name, на сервер server (или null): текст отказа, либо null — игрок в сети. */
    public Component login(String name, String server) {
        User user = new User(name, server);
        Optional<Component> kick = fire(new LoginEvent(user)).getResult().getReasonComponent();
        if (kick.isPresent()) {
            out.println(name + " не вошёл: " + legacy(kick.get()));
        } else {
            players.put(name.toLowerCase(Locale.ROOT), user);
            out.println(name + " в сети");
        }
        return kick.orElse(null);
    }

    /** Мир name: его пинг отвечает online игроков с никами nicks; online меньше нуля — мир не отвечает. */
    public void server(String name, int online, List<String> nicks) {
        servers.put(name, new Backend(name, online, List.copyOf(nicks)));
    }

    /**
     * Handlers run synchronously, in whatever order getMethods listed them, and the same event
     * object comes back, unlike Velocity, which returns a CompletableFuture and orders handlers by
     * their Subscribe post order.
     */
    private <E> E fire(E event) {
        for (Map.Entry<Object, Method> subscriber : subscribers) {
            if (!subscriber.getValue().getParameterTypes()[0].isInstance(event)) continue;
            try {
                subscriber.getValue().invoke(subscriber.getKey(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                out.println("ошибка в обработчике " + subscriber.getValue().getName() + ": "
                    + (e.getCause() == null ? e : e.getCause()));
            }
        }
        return event;
    }

    private static String legacy(Component component) {
        return LegacyComponentSerializer.legacySection().serialize(component);
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name));
    }

    @Override
    public int getPlayerCount() {
        return players.size();
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public ProxyConfig getConfiguration() {
        // A fixed 500 is returned whatever files sit in the folder, unlike Velocity, which reads
        // show-max-players from its configuration file.
        return () -> 500; // show-max-players
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder plugin(Object plugin) {
                // The plugin argument is ignored, and the built meta carries only the alias given
                // to metaBuilder, unlike Velocity, whose builder records the owning plugin and
                // accepts extra aliases.
                return this;
            }

            @Override
            public CommandMeta build() {
                return () -> List.of(alias);
            }
        };
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        for (String alias : meta.getAliases()) commands.put(alias.toLowerCase(Locale.ROOT), command);
    }

    /** Повтор задачи на потоке таймера; первый запуск — через один период. */
    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        return new TaskBuilder() {
            private long period;
            private TimeUnit unit;

            @Override
            public TaskBuilder repeat(long time, TimeUnit unit) {
                this.period = time;
                this.unit = unit;
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                // Nothing here offers a delay, so the first run always waits one full period,
                // unlike Velocity, where a repeating task with no delay set starts at once.
                timer.scheduleAtFixedRate(runnable, period, period, unit);
                return new ScheduledTask() { };
            }
        };
    }

    /** Игрок: без плагина прав у него нет; что ему пишут — печатается. */
    private final class User implements Player {
        final String name;
        final String server;

        User(String name, String server) {
            this.name = name;
            this.server = server;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public boolean hasPermission(String permission) {
            return false;
        }

        @Override
        public void sendMessage(Component message) {
            out.println("[" + name + "] " + legacy(message));
        }
    }

    /** Мир за прокси: отвечает на пинг заданным онлайном, либо не отвечает. */
    private final class Backend implements RegisteredServer {
        final String name;
        final int online;
        final List<String> nicks;

        Backend(String name, int online, List<String> nicks) {
            this.name = name;
            this.online = online;
            this.nicks = nicks;
        }

        @Override
        public CompletableFuture<ServerPing> ping(PingOptions options) {
            if (online < 0) return CompletableFuture.failedFuture(new IOException(name + " не отвечает"));
            List<ServerPing.SamplePlayer> sample = new ArrayList<>();
            for (String nick : nicks) {
                sample.add(new ServerPing.SamplePlayer(nick, UUID.nameUUIDFromBytes(nick.getBytes(StandardCharsets.UTF_8))));
            }
            return CompletableFuture.completedFuture(new ServerPing(new ServerPing.Version(PROTOCOL, name),
                new ServerPing.Players(online, online, sample), Component.text(name), null));
        }

        @Override
        public Collection<Player> getPlayersConnected() {
            List<Player> connected = new ArrayList<>();
            for (User user : players.values()) if (name.equals(user.server)) connected.add(user);
            return connected;
        }
    }
}
