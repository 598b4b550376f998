package ru.obrevo.motd;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.PingOptions;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerPing;
import com.velocitypowered.api.util.Favicon;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicIntegerArray;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.slf4j.Logger;

/**
 * Главный класс плагина для Velocity.
 *
 * <p>Раз в секунду выполняет тик:
 * <ul>
 *   <li>раз в pingSeconds тиков пингует миры и запоминает их онлайн и ники</li>
 *   <li>раз в dataSeconds тиков перечитывает файлы данных</li>
 *   <li>раз в refreshSeconds тиков пересобирает готовые кадры пинга</li>
 * </ul>
 * Ответы на пинг чередуют кадры по хешу адреса клиента.
 */
public final class CloudMotd {
    /** Стандартные иконки из jar. */
    private static final String[] ICONS = {"olympus", "zeus", "poseidon", "hades", "kapaneus", "down"};

    /** Предел размера JSON-ответа пинга, сверх которого иконка отбрасывается. */
    private static final int JSON_LIMIT = 30000;

    /** Как часто (в тиках) суды перечитываются полностью. */
    private static final int COURT_RELOAD_SECONDS = 600;

    /** Готовый ответ на пинг для одного кадра. */
    private static final class Prebuilt {
        final ServerPing.Players players;
        final Component description;
        final Favicon favicon;
        Prebuilt(ServerPing.Players players, Component description, Favicon favicon) {
            this.players = players; this.description = description; this.favicon = favicon;
        }
    }

    private final ProxyServer proxy;
    private final Logger log;
    private final Path dir;

    /** Актуальная версия настроек подменяется одной ссылкой. */
    private volatile Settings cfg;

    /** Иконки по имени файла без .png. */
    private volatile Map<String, Favicon> icons = Map.of();

    /** Итоговый набор кадров пинга. Ping-потоки читают ТОЛЬКО его. */
    private volatile Prebuilt[] frames = new Prebuilt[0];

    /** Режим обслуживания; сохраняется файлом maintenance.flag. */
    private volatile boolean maintenance;

    /** Счётчики пингов по слотам адресов: каждый новый пинг с адреса получает следующий кадр. */
    private final AtomicIntegerArray seen = new AtomicIntegerArray(1024);

    /** Занят, пока идёт тик; следующий тик в это время пропускается. */
    private final AtomicBoolean busy = new AtomicBoolean();

    /** Уже выданные предупреждения, чтобы не повторять их в логе. */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    /** Счётчик подряд провалившихся пингов. */
    private final Map<String, Integer> fails = new ConcurrentHashMap<>();

    /** Миры, пинг которых ещё не завершён, чтобы пинги не наслаивались. */
    private final Set<String> pinging = ConcurrentHashMap.newKeySet();

    /** Сырые данные по файлам, кадры по нему собираются в тик. */
    private Live.Raw data;

    /** Счётчик тиков: по нему, по модулю, решается, что пора читать. */
    private long tick;

    /** Команда просит все перечитать сразу. */
    private volatile boolean forceData = true;

    @Inject
    public CloudMotd(ProxyServer proxy, Logger log,
                     @DataDirectory Path dir) {
        this.proxy = proxy;
        this.log = log;
        this.dir = dir;
    }

    /** Распаковывает файлы по умолчанию, читает конфиг, регистрирует команду и запускает тик. */
    @Subscribe
    public void onInit(ProxyInitializeEvent event) {
        try {
            unpackDefaults();
            cfg = Settings.load(dir.resolve("config.yml"));
            icons = loadIcons();
            maintenance = Files.exists(dir.resolve("maintenance.flag"));
        } catch (IOException | RuntimeException e) {
            // Плохой конфиг глушит ТОЛЬКО нас — Velocity продолжает нормально пинговать.
            log.error("CloudMotd: конфиг не прочитан, остаётся motd из velocity.toml: {}",
                e.toString());
            // Returning here skips the command and the tick, so frames stay empty and onPing never
            // alters a ping.
            return;
        }

        proxy.getCommandManager().register(
            proxy.getCommandManager().metaBuilder("cloudmotd").plugin(this).build(),
            new Cmd());

        // Тик раз в секунду; пинги миров идут асинхронно и тик не держат.
        proxy.getScheduler().buildTask(this, this::guardedTick).repeat(1, TimeUnit.SECONDS).schedule();
    }

    /** Отдаёт готовый кадр, чередуя кадры для каждого адреса клиента. */
    @Subscribe
    public void onPing(ProxyPingEvent event) {
        Prebuilt[] frames = this.frames;
        // Until the first rebuild, the ping Velocity prepared is left untouched.
        if (frames.length == 0) return;

        // Слот по хешу адреса (старшие биты подмешаны в младшие), в слоте — счётчик пингов.
        InetSocketAddress remoteAddress = event.getConnection().getRemoteAddress();
        InetAddress address = remoteAddress == null ? null : remoteAddress.getAddress();
        int hash = address == null ? 0 : address.hashCode();
        // Spreads the high half of the address hash into the low half, then keeps 10 bits, giving
        // a slot from 0 to 1023 that matches the size of seen. For example, hash 0x00050003
        // becomes 0x00050006, and & 0x3FF gives slot 6. A null address always lands in slot 0.
        hash = (hash ^ (hash >>> 16)) & 0x3FF;
        // floorMod keeps the index non-negative even after the slot counter wraps past
        // Integer.MAX_VALUE. Several addresses can share a slot and so share one rotation.
        Prebuilt prebuilt = frames[Math.floorMod(seen.getAndIncrement(hash), frames.length)];

        // Слишком старым клиентам показывается текст про неподходящую версию.
        ServerPing.Version version = event.getPing().getVersion();
        Settings cfg = this.cfg;
        // cfg is non-null here because frames are built only by the tick, which starts after the
        // config has loaded.
        if (event.getConnection().getProtocolVersion().getProtocol() < cfg.minProtocol) {
            version = new ServerPing.Version(cfg.minProtocol, cfg.oldClientText);
        }
        event.setPing(new ServerPing(version, prebuilt.players, prebuilt.description, prebuilt.favicon));
    }

    /** онлайн мира по TCP-пинг. */
    private final Map<String, Integer> worldOnline = new ConcurrentHashMap<>();

    /** Ники из sample пинга миров: дополняют список ников на карточке. */
    private final Map<String, List<String>> worldNames = new ConcurrentHashMap<>();

    /** Во время обслуживания пускает только игроков из списка. */
    @Subscribe
    public void onLogin(LoginEvent event) {
        Settings cfg = this.cfg;
        // cfg is null when initialisation failed; logins are then never blocked.
        if (!maintenance || cfg == null || !cfg.blockJoin) return;
        // The player name is lowercased before lookup, so only lowercase entries in
        // maintenanceAllow can match.
        if (!cfg.maintenanceAllow.contains(event.getPlayer().getUsername().toLowerCase(Locale.ROOT))) {
            event.setResult(ResultedEvent.ComponentResult.denied(
                MiniMessage.miniMessage().deserialize(cfg.maintenanceKick)));
        }
    }

    /** Тик без наложения и с перехватом исключений, чтобы задача продолжала работать. */
    private void guardedTick() {
        if (!busy.compareAndSet(false, true)) return; // прошлая сборка не успела, не ставим вторую
        try {
            tick();
        } catch (RuntimeException e) {
            // чтоб в лог не сыпались однотипные, по строке
            if (warned.add("tick:" + e)) log.warn("CloudMotd: фоновая задача: {}", e.toString());
        } finally {
            busy.set(false);
        }
    }

    private void tick() {
        Settings cfg = this.cfg;
        // The post-increment makes the first tick 0, and 0 is divisible by every period. So the
        // first tick pings, reads and rebuilds together.
        long now = tick++;

        if (now % cfg.pingSeconds == 0) pingWorlds(cfg);

        // Файлы читаются раз в dataSeconds, суды полностью — раз в COURT_RELOAD_SECONDS тиков
        boolean forceData = this.forceData;
        if (forceData || now % cfg.dataSeconds == 0) {
            this.forceData = false;
            // The previous data is passed in so that courts can be reused between full reloads.
            data = readFiles(cfg, data, forceData || now % COURT_RELOAD_SECONDS == 0);
        }

        // Кадры пересобираются раз в refreshSeconds
        if (forceData || now % cfg.refreshSeconds == 0) rebuild(cfg);
    }

    /** Читает файлы данных; суды перечитываются только при fullReload или на первом чтении. */
    private Live.Raw readFiles(Settings settings, Live.Raw raw, boolean fullReload) {
        Live.Raw data = new Live.Raw();
        Live.readPatrons(settings, data, raw);
        Live.readThrones(settings, data, raw);
        Live.readBosses(settings, data, raw);
        // иначе суды берутся из прошлых данных
        if (fullReload || raw == null) data.courts.putAll(Live.readCourts(settings));
        else data.courts.putAll(raw.courts);
        return data;
    }

    /** Асинхронно пингует миры и запоминает их онлайн и ники. */
    private void pingWorlds(Settings settings) {
        PingOptions options = PingOptions.builder()
            .timeout(Duration.ofMillis(settings.pingTimeoutMs)).build();
        for (Settings.World world : settings.worlds.values()) {
            Optional<RegisteredServer> server = proxy.getServer(world.id);
            if (server.isEmpty()) {
                // мира нет в velocity.toml: сразу считается недоступным
                fails.put(world.id, Integer.MAX_VALUE / 2);
                continue;
            }
            if (!pinging.add(world.id)) continue; // прошлый пинг ещё жив — не лепим второй

            server.get().ping(options).whenComplete((ping, e) -> {
                pinging.remove(world.id); // убрать первым, чтобы следующий пинг мог начаться
                if (e == null) {
                    fails.put(world.id, 0);
                    // If the reply has no players section, the previous online count and names for
                    // this world stay as they were.
                    ping.getPlayers().ifPresent(players -> {
                        worldOnline.put(world.id, players.getOnline());
                        // строки, начинающиеся с кода цвета, — не ники
                        List<String> names = new ArrayList<>();
                        for (ServerPing.SamplePlayer sample : players.getSample()) {
                            String name = sample.getName();
                            // Empty names and lines that start with a colour code are treated as
                            // decoration, not as players.
                            if (name != null && !name.isEmpty() && !name.startsWith("§"))
                                names.add(name);
                        }
                        worldNames.put(world.id, names);
                    });
                } else {
                    // A failure raises the streak and drops stale counts, so rebuild falls back to
                    // the proxy's own connected count.
                    fails.merge(world.id, 1, Integer::sum);
                    worldOnline.remove(world.id);
                    worldNames.remove(world.id);
                }
            });
        }
    }

    /** Пересобирает кадры пинга из текущих данных и онлайна миров.
     *  Склеивание строк вынесено во Frames. */
    private void rebuild(Settings settings) {
        Live.Raw data = this.data;
        if (data == null) return; // данные ещё не прочитаны

        // This mutates the shared data object. That is only safe because rebuild runs inside the
        // tick, and busy prevents ticks from overlapping.
        data.online.clear();
        data.total = proxy.getPlayerCount();
        data.max = proxy.getConfiguration().getShowMaxPlayers();
        int worldsOnline = 0;
        for (Settings.World world : settings.worlds.values()) {
            // Worlds at or above the failure threshold add nothing to online or to the total.
            // status uses the same test.
            if (fails.getOrDefault(world.id, 0) >= settings.downAfterFails) continue;
            Optional<RegisteredServer> server = proxy.getServer(world.id);
            if (server.isEmpty()) continue;
            int online = server.get().getPlayersConnected().size();
            // The TCP ping count can exceed the players routed through this proxy. The larger of
            // the two is taken.
            if (settings.worldOnline) online = Math.max(online, worldOnline.getOrDefault(world.id, 0));
            data.online.put(world.id, online);
            worldsOnline += online;
        }
        if (settings.worldOnline) {
            data.total = Math.max(data.total, worldsOnline);
            // max is raised to at least total, so the ping never shows more players than slots.
            data.max = Math.max(data.max, data.total);
        }

        Live.View view = Live.view(settings, data, LocalDateTime.now(), ZoneId.systemDefault());
        Frames.Result result = Frames.build(settings, view, maintenance, this::warnOnce);

        // Строки карточки отдаются как sample игроков.
        List<ServerPing.SamplePlayer> sample = new ArrayList<>();
        // примерный размер sample в JSON
        int weight = 0;
        // Nicknames are appended only in normal operation. During maintenance, or when every world
        // is down, the card is sent as is.
        for (String name : !maintenance && !view.allDown ? withNicks(settings, result.card) : result.card) {
            // Gives each card line a distinct UUID starting at 1, in the order the lines appear.
            sample.add(new ServerPing.SamplePlayer(name, new UUID(0, sample.size() + 1)));
            weight += name.length() + 60; // запас на UUID и разметку
        }
        ServerPing.Players players = new ServerPing.Players(data.total, data.max, sample);

        Map<String, Favicon> icons = this.icons;
        Prebuilt[] built = new Prebuilt[result.frames.size()];
        for (int i = 0; i < built.length; i++) {
            Frames.Frame frame = result.frames.get(i);
            Favicon favicon = (frame.icon == null) ? null : icons.get(frame.icon);
            if (frame.icon != null && favicon == null)
                warnOnce("нет иконки icons/" + frame.icon + ".png");

            String description = GsonComponentSerializer.gson().serialize(frame.description);
            int size = description.length() + weight + 200; // + поля version и players
            // For example, a 2000-character description plus 10 lines of 20 characters (weight
            // 800) plus 200 gives 3000. With a 28000-character icon the total is 31000, which
            // exceeds 30000, so the icon is dropped.
            if (favicon != null && size + favicon.getBase64Url().length() > JSON_LIMIT) {
                // не влезающая иконка отбрасывается, текст остаётся
                warnOnce("иконка " + frame.icon + " не влезает в ответ, кадр идёт без неё");
                favicon = null;
            }
            built[i] = new Prebuilt(players, frame.description, favicon);
        }
        this.frames = built; // атомарно: ping-потоки увидят либо старый массив, либо новый
    }

    /** Дописывает к строкам карточки ники игроков в колонке cardNickColumn. */
    private List<String> withNicks(Settings settings, List<String> card) {
        if (settings.cardNickColumn <= 0) return card;
        List<String> names = new ArrayList<>();
        // сначала игроки прокси, затем ники из пингов миров, без повторов
        Set<String> unique = new HashSet<>();
        // Duplicates are detected case-insensitively. The first spelling seen is the one kept,
        // with proxy players taking priority.
        for (Player player : proxy.getAllPlayers()) {
            if (unique.add(player.getUsername().toLowerCase(Locale.ROOT)))
                names.add(player.getUsername());
        }
        for (List<String> sample : worldNames.values()) {
            for (String name : sample) {
                if (unique.add(name.toLowerCase(Locale.ROOT))) names.add(name);
            }
        }

        List<String> result = new ArrayList<>(card.size());
        for (int i = 0; i < card.size(); i++) {
            String line = card.get(i);
            // Card lines beyond the number of names get no nickname. Names beyond the number of
            // card lines are not shown.
            if (i < names.size()) {
                // The padding fills the gap up to the nickname column. For example, a column of
                // 120 and a line width of 87.5 give ceil 88 and a pad of 32.
                int pad = settings.cardNickColumn - (int) Math.ceil(FontWidth.ofLegacy(line));
                line = line + FontWidth.padLegacy(pad) + "§7" + names.get(i);
            }
            result.add(line);
        }
        return result;
    }

    private void warnOnce(String message) {
        if (warned.add(message)) log.warn("CloudMotd: {}", message);
    }

    /** Конфиг распаковывается, если его нет; иконки — один раз, пока нет метки .unpacked. */
    private void unpackDefaults() throws IOException {
        Files.createDirectories(dir.resolve("icons"));
        copyOut("config.yml", dir.resolve("config.yml"));
        if (Files.exists(dir.resolve("icons").resolve(".unpacked"))) return;
        for (String name : ICONS) copyOut("icons/" + name + ".png", dir.resolve("icons").resolve(name + ".png"));
        Files.createFile(dir.resolve("icons").resolve(".unpacked")); // метка ставится после всех иконок: при сбое распаковка повторится
    }

    private void copyOut(String resource, Path target) throws IOException {
        // Existing files are never overwritten, so user edits to the config and icons survive
        // restarts.
        if (Files.exists(target)) return;
        try (InputStream in = getClass().getResourceAsStream("/" + resource)) {
            if (in == null) throw new IOException("в jar нет " + resource);
            Files.copy(in, target);
        }
    }

    /** Загружает иконки из папки icons, приводя их к 64×64. */
    private Map<String, Favicon> loadIcons() throws IOException {
        Map<String, Favicon> result = new HashMap<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir.resolve("icons"), "*.png")) {
            for (Path file : files) {
                String id = file.getFileName().toString();
                // Strips the four characters of ".png", which the glob on the directory stream
                // guarantees are present.
                id = id.substring(0, id.length() - 4);
                BufferedImage image = ImageIO.read(file.toFile());
                // ImageIO.read returns null when no reader recognises the file.
                if (image == null) { // не картинка: один битый файл не должен ронять перечитывание иконок целиком
                    log.warn("CloudMotd: не картинка: {}", file);
                    continue;
                }
                if (image.getWidth() != 64 || image.getHeight() != 64) {
                    log.warn("CloudMotd: {} не 64x64, приведён к размеру", file.getFileName());
                    // ARGB keeps the transparency of the scaled icon.
                    BufferedImage scaled = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D graphics = scaled.createGraphics();
                    graphics.drawImage(image, 0, 0, 64, 64, null);
                    graphics.dispose();
                    image = scaled;
                }
                result.put(id, Favicon.create(image));
            }
        }
        return result;
    }

    /** Перечитывает конфиг и иконки; при ошибке остаётся прошлый конфиг. */
    private String reload() {
        try {
            Settings reloaded = Settings.load(dir.resolve("config.yml"));
            Map<String, Favicon> reloadedIcons = loadIcons();
            // Reached only after both the config and the icons have loaded, so a failure leaves
            // the old config, icons and warning set in place. Clearing warned lets warnings for
            // the new config be logged again.
            warned.clear();
            cfg = reloaded;
            icons = reloadedIcons;
            // Set last, so that the next tick sees the new cfg and icons when it rereads and
            // rebuilds.
            forceData = true;
            return "перечитано, значков " + reloadedIcons.size();
        } catch (IOException | RuntimeException e) {
            return "ошибка, работает прошлый конфиг: " + e.getMessage();
        }
    }

    /**
     * Включает или выключает обслуживание и сохраняет флаг на диске.
     */
    private String setMaintenance(boolean on) {
        Path flag = dir.resolve("maintenance.flag");
        try {
            if (on) {
                if (!Files.exists(flag)) Files.createFile(flag);
            } else {
                Files.deleteIfExists(flag);
            }
        } catch (IOException e) {
            return "флаг не записан: " + e.getMessage();
        }
        // The in-memory flag changes only after the file change succeeds, so the state survives a
        // restart unchanged.
        maintenance = on;
        // Forces a reread and rebuild on the next tick, so pings switch mode within about a
        // second.
        forceData = true;
        return on ? "обслуживание включено" : "обслуживание выключено";
    }

    private String status() {
        Settings settings = cfg;
        StringBuilder text = new StringBuilder("кадров " + frames.length
            + ", обслуживание " + (maintenance ? "вкл" : "выкл"));
        for (Settings.World world : settings.worlds.values()) {
            text.append(", ").append(world.id)
                .append(fails.getOrDefault(world.id, 0) >= settings.downAfterFails ? " недоступен" : " доступен");
        }

        // Какие источники данных не прочитались
        Set<String> missing = new HashSet<>();
        Live.Raw data = this.data;
        if (data != null) {
            // sworn stays null when that source could not be read, whereas courts and thrones read
            // as empty maps.
            if (data.sworn == null) missing.add("присяги");
            if (data.courts.isEmpty()) missing.add("суды");
            if (data.godState.isEmpty()) missing.add("троны");
        }
        if (!missing.isEmpty()) text.append(", нет данных: ").append(missing);
        return text.toString();
    }

    private final class Cmd implements SimpleCommand {
        @Override
        public void execute(Invocation invocation) {
            String[] args = invocation.arguments();
            String reply;
            if (args.length == 1 && "reload".equalsIgnoreCase(args[0])) {
                reply = reload();
            } else if (args.length == 1 && "status".equalsIgnoreCase(args[0])) {
                reply = status();
            } else if (args.length == 2 && "maintenance".equalsIgnoreCase(args[0])) {
                // Any second argument other than "on" turns maintenance off.
                reply = setMaintenance("on".equalsIgnoreCase(args[1]));
            } else {
                reply = "cloudmotd reload | status | maintenance on|off";
            }
            invocation.source().sendMessage(Component.text("CloudMotd: " + reply));
        }

        @Override
        public boolean hasPermission(Invocation invocation) {
            CommandSource source = invocation.source();
            // The console and other non-player sources always pass the check; players need
            // cloudmotd.admin.
            return !(source instanceof Player) || source.hasPermission("cloudmotd.admin");
        }
    }
}
