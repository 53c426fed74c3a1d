/*
 * Shared harness for the plugin's tests. A loopback HTTP server, started once per test class,
 * serves generated PNGs, a bundled WebP, a text file, a redirect loop and a held 404 path. Each
 * test boots a fresh game server in its own temporary folder through start, which writes
 * config.yml before the plugin reads it. The other helpers run commands as the console or the
 * player, tick the server until a message, log line or file appears, and read back map PNGs, saved
 * tiles and artworks.yml. A test must call start before any helper that touches server or steve,
 * and stopServer shuts that server down after each test.
 */
package me.rique.ruinedimage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import paperstandin.StandInServer;

/** Starts the stand-in server with RuinedImage in a temporary folder and serves pictures on the loopback address. */
abstract class PluginTestBase {
    /**
     * Colours are 24-bit RGB without alpha, the same form rgb returns, so they compare directly
     * with pixels read back from maps and tiles.
     */
    static final int RED = 0xFF0000;
    static final int GREEN = 0x00FF00;
    static final int BLUE = 0x0000FF;
    static final int YELLOW = 0xFFFF00;
    static final int WHITE = 0xFFFFFF;

    /**
     * Shared by every test in the class; create binds port 0 so the system picks a free port,
     * which url reads back.
     */
    private static HttpServer http;
    /**
     * An immutable path-to-body table; a path not in it answers 404, except /loop.
     */
    private static Map<String, byte[]> files;
    /** Holds every request for /held (answered 404) until it is counted down. */
    static CountDownLatch held;

    /**
     * JUnit gives each test a new empty folder, so config, plugin files and map images never leak
     * between tests.
     */
    @TempDir
    Path folder;
    StandInServer server;
    Player steve;

    @BeforeAll
    static void serve() throws IOException {
        // pic.png is 256x256 in four quarters: red and green on top, blue and yellow below.
        // bands.png is 256x128 in eight 32-pixel columns: red, six greens, blue. note.txt repeats
        // a 14-character phrase 150 times, 2100 bytes.
        files = Map.of(
                "/pic.png", png(256, 256, new int[] {RED, GREEN}, new int[] {BLUE, YELLOW}),
                "/bands.png", png(256, 128, new int[] {RED, GREEN, GREEN, GREEN, GREEN, GREEN, GREEN, BLUE}),
                "/pic.webp", resource("pic.webp"),
                "/note.txt", "not a picture ".repeat(150).getBytes(StandardCharsets.UTF_8));
        // Made once per class, so after one countDown every later /held request answers at once.
        held = new CountDownLatch(1);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool keeps a request blocked on /held from stalling the other requests.
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            // Waits at most 15 seconds and then answers 404 anyway, because /held has no entry in
            // files.
            if (path.equals("/held")) {
                try {
                    held.await(15, TimeUnit.SECONDS);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                }
            }
            // /loop redirects to itself every time, so a client that follows redirects never
            // reaches a body; -1 means no response body.
            if (path.equals("/loop")) {
                exchange.getResponseHeaders().add("Location", "/loop");
                exchange.sendResponseHeaders(302, -1);
            } else if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The content type comes from the extension alone, so the WebP is also sent as
                // image/png.
                exchange.getResponseHeaders().add("Content-Type", path.endsWith(".txt") ? "text/plain" : "image/png");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            // Closing the exchange ends the response; without it the client would keep waiting.
            exchange.close();
        });
        http.start();
    }

    @AfterAll
    static void stopServing() {
        http.stop(0);
    }

    @AfterEach
    void stopServer() {
        // Null when the test never started a server or already stopped it and cleared the field.
        if (server != null) {
            server.stop();
        }
    }

    static String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /** Writes config.yml (the plugin's own at first) with http and loopback allowed, no cooldown and no survival cost, then the settings given as path, value pairs. */
    void writeConfig(Object... settings) throws IOException {
        // An existing file is reloaded rather than replaced, so reconfigure and restart layer
        // their settings over earlier ones instead of going back to the defaults.
        Path file = folder.resolve("plugins/RuinedImage/config.yml");
        YamlConfiguration config = new YamlConfiguration();
        if (Files.exists(file)) {
            config = YamlConfiguration.loadConfiguration(file.toFile());
        } else {
            // The first write starts from the bundled config.yml; http and private addresses must
            // be allowed because url builds plain http links to 127.0.0.1.
            config.load(new InputStreamReader(new ByteArrayInputStream(resource("config.yml")), StandardCharsets.UTF_8));
            config.set("network.allow-http", true);
            config.set("network.allow-private-addresses", true);
            config.set("limits.cooldown-seconds", 0);
            config.set("survival-cost.enabled", false);
        }
        // Settings alternate key and value, for example ("limits.max-global-jobs", 3); an odd
        // count makes settings[i + 1] throw.
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        config.save(file.toFile());
    }

    void start(Object... settings) throws IOException {
        writeConfig(settings);
        // The config is on disk before the server starts, so the plugin reads the test's settings
        // when it is enabled.
        server = StandInServer.start(folder);
        steve = server.steve();
    }

    /** Stops the server and starts a new one in the same folder: no frames or maps survive, the plugin's files do. */
    void restart(Object... settings) throws IOException {
        server.stop();
        start(settings);
    }

    void reconfigure(Object... settings) throws IOException {
        // The server keeps running; /image reload makes the plugin read the changed file.
        writeConfig(settings);
        console("image reload");
    }

    List<String> console(String line) {
        // The list is cleared first and the same live list is returned, so it holds only this
        // command's answers plus any later ones; tests can await further lines on it.
        server.console().messages().clear();
        server.runLine(line);
        return server.console().messages();
    }

    List<String> player(String line) {
        // As with console, clearing first means the returned list holds only answers to this
        // command and whatever arrives later.
        steve.messages().clear();
        server.runLine("/" + line);
        return steve.messages();
    }

    /** Runs /image with the arguments and returns Steve's answer, waiting for the download if one starts. */
    String place(String arguments) {
        player("image " + arguments);
        // Skips the "Downloading" progress line, so the result is the first other message: the
        // refusal or the placement answer. A refusal sent at once returns without any tick.
        return await(steve.messages(), message -> !message.startsWith("Downloading"));
    }

    /** Places a picture, checks it was placed, and returns the artwork's short id. */
    String placed(String arguments) {
        String answer = place(arguments);
        assertTrue(answer.startsWith("Placed image as"), answer);
        return idIn(answer);
    }

    /** The artwork's short id in a "Placed image as" answer. */
    static String idIn(String answer) {
        // The short id is taken to be everything after "ID: " up to the end of the answer.
        return answer.substring(answer.indexOf("ID: ") + 4);
    }

    /** Ticks the server until one of the messages matches. */
    String await(List<String> messages, Predicate<String> wanted) {
        // Lines already present when await is called count too; the first matching line is
        // returned.
        until(() -> messages.stream().anyMatch(wanted), "a message in " + messages);
        return messages.stream().filter(wanted).findFirst().orElseThrow();
    }

    void until(BooleanSupplier condition, String what) {
        // A 15-second wall-clock limit; each pass ticks once, then sleeps briefly, giving worker
        // threads time between checks.
        long deadline = System.currentTimeMillis() + 15_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "Waited in vain for " + what);
            tick(1);
        }
    }

    String awaitLog(String fragment) {
        return await(server.log(), line -> line.contains(fragment));
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
        try {
            // The short sleep lets download and file-writing threads progress between ticks.
            Thread.sleep(2L);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    List<ItemFrame> frames() {
        return server.world().getEntities().stream()
                .filter(ItemFrame.class::isInstance).map(ItemFrame.class::cast).toList();
    }

    /** The "active n/m" of the artwork's info. */
    String active(String id) {
        // Reads the "In world:" line of /image info and returns what follows "active ", for
        // example "3/4"; orElseThrow fails the test if that line is absent.
        String line = console("image info " + id).stream().filter(text -> text.startsWith("In world:")).findFirst().orElseThrow();
        return line.substring(line.indexOf("active ") + 7);
    }

    /** The artwork's folder of saved tiles, once the worker has made it. */
    Path artworkFolder(String id) {
        Path artworks = folder.resolve("plugins/RuinedImage/artworks");
        // A one-element array, because the lambda cannot assign a local variable.
        Path[] found = new Path[1];
        until(() -> {
            // The artworks folder may not exist yet, so an empty stream is used until it does;
            // try-with-resources closes the directory listing.
            try (Stream<Path> folders = Files.isDirectory(artworks) ? Files.list(artworks) : Stream.empty()) {
                // Folder names begin with the short id; the full name is the record key in
                // artworks.yml, which the tests build from getFileName.
                found[0] = folders.filter(path -> path.getFileName().toString().startsWith(id)).findFirst().orElse(null);
                return found[0] != null;
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }, "the folder of artwork " + id);
        return found[0];
    }

    /** A saved tile of the artwork, once the worker has written it. */
    BufferedImage tile(String id, String name) throws IOException {
        Path file = artworkFolder(id).resolve(name);
        // The folder can exist before the tile inside it has been written, so the file itself is
        // waited for.
        until(() -> Files.exists(file), "tile " + name);
        return ImageIO.read(file.toFile());
    }

    BufferedImage map(int id) throws IOException {
        // Reads maps/map_<id>.png, which appears only once the map has been sent to a player.
        return ImageIO.read(folder.resolve("maps/map_" + id + ".png").toFile());
    }

    static int rgb(BufferedImage image, int x, int y) {
        // The mask drops the alpha byte so pixels compare with the RGB constants.
        return image.getRGB(x, y) & 0xFFFFFF;
    }

    YamlConfiguration artworks() {
        return YamlConfiguration.loadConfiguration(folder.resolve("plugins/RuinedImage/artworks.yml").toFile());
    }

    void saveArtworks(YamlConfiguration config) throws IOException {
        config.save(folder.resolve("plugins/RuinedImage/artworks.yml").toFile());
    }

    /** A picture of equal bands: each row of colours fills an equal share of the height. */
    private static byte[] png(int width, int height, int[]... rows) throws IOException {
        // Each row array is one horizontal strip of height / rows.length, and its colours split
        // the width equally. pic.png's two rows of two give 128x128 quarters; bands.png's single
        // row of eight gives 32-wide columns of full height. Any remainder from the integer
        // division keeps the image's initial black.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        for (int row = 0; row < rows.length; row++) {
            for (int column = 0; column < rows[row].length; column++) {
                graphics.setColor(new Color(rows[row][column]));
                int bandWidth = width / rows[row].length;
                int bandHeight = height / rows.length;
                graphics.fillRect(column * bandWidth, row * bandHeight, bandWidth, bandHeight);
            }
        }
        graphics.dispose();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    static byte[] resource(String name) {
        // Loads a file from the test classpath, such as the bundled config.yml or pic.webp.
        try (InputStream input = PluginTestBase.class.getClassLoader().getResourceAsStream(name)) {
            return input.readAllBytes();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
