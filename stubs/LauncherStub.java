// Заглушка (stand-in) сервера лаунчера launcher-host.example, его входа /api/auth.php и игрового
// сервера. Не настоящие серверы: отдаёт файлы из stubs/api, собирает при старте zip-архивы версий
// из файлов stubs/ (игру-заглушку stubs/game/Launch.java компилирует сам) и считает их SHA-256.
// Запуск из корня проекта: java stubs/LauncherStub.java
// Лаунчер направляется сюда настройками JDK: -Djdk.net.hosts.file=stubs/hosts
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8089
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

/**
 * Fills the shared files map, before the HTTP server starts, with the version list, each version's
 * config, a mods hash list and zips of placeholder content: a JDK zip holding only an empty
 * release file (built once per distinct RequiredZipJDK name), a game zip whose forge jar holds
 * just the compiled Launch class, and a mods zip; a SHA-256 list of all zips follows. Requests are
 * answered from that map, auth accepts any users.txt line whose password's MD5 hex equals the sent
 * value and returns a random token kept nowhere, and the game port closes each connection at once.
 */
public class LauncherStub {
    static final int HTTP_PORT = 8089;
    static final int GAME_PORT = 25565;
    static final Path DIR = Path.of("stubs");
    static final Map<String, byte[]> files = new HashMap<>();

    public static void main(String[] args) throws Exception {
        byte[] launchClass = compileGame();
        String versions = read("api/versions_macOS.xml");
        files.put("/api/versions_macOS.xml", versions.getBytes(StandardCharsets.UTF_8));

        Map<String, byte[]> zips = new LinkedHashMap<>();
        for (String v : versions.split("</ServerVersion>")) {
            if (!v.contains("<DisplayName>")) continue;
            String folder = tag(v, "FolderName");
            String mc = tag(v, "MinecraftFolder") + "/";
            String config = read("api/" + folder + ".xml");
            files.put("/api/" + folder + ".xml", config.getBytes(StandardCharsets.UTF_8));

            if (!zips.containsKey(tag(v, "RequiredZipJDK"))) {
                Map<String, byte[]> jdk = new LinkedHashMap<>();
                jdk.put(tag(v, "JDKFolder") + "/release", new byte[0]);
                zips.put(tag(v, "RequiredZipJDK"), zip(jdk));
            }

            Map<String, byte[]> game = new LinkedHashMap<>();
            game.put(mc + tag(config, "forgeJar"), zip(Map.of("net/minecraft/launchwrapper/Launch.class", launchClass)));
            game.put(mc + tag(config, "NativesPath") + "/", null);
            game.put(mc + "libraries/placeholder.jar", zip(Map.of()));
            zips.put(tag(v, "RequiredZipMine"), zip(game));

            Map<String, byte[]> mods = new LinkedHashMap<>();
            StringBuilder modList = new StringBuilder();
            try (Stream<Path> list = Files.list(DIR.resolve("mods/" + folder))) {
                for (Path p : (Iterable<Path>) list.sorted()::iterator) {
                    byte[] bytes = Files.readAllBytes(p);
                    mods.put(mc + "mods/" + p.getFileName(), bytes);
                    modList.append(hashEntry(p.getFileName().toString(), bytes));
                }
            }
            zips.put(tag(v, "RequiredZipMods"), zip(mods));
            files.put("/api/" + folder + "/file_list_with_hashes.txt", modList.toString().getBytes(StandardCharsets.UTF_8));
        }

        StringBuilder zipList = new StringBuilder();
        for (Map.Entry<String, byte[]> z : zips.entrySet()) {
            files.put("/minecraft/launcher/" + z.getKey(), z.getValue());
            zipList.append(hashEntry(z.getKey(), z.getValue()));
        }
        files.put("/minecraft/launcher/file_list_with_hashes.txt", zipList.toString().getBytes(StandardCharsets.UTF_8));

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTP_PORT), 0);
        server.createContext("/", ex -> {
            byte[] body = files.get(ex.getRequestURI().getPath());
            send(ex, body == null ? 404 : 200, body == null ? "Не найдено".getBytes(StandardCharsets.UTF_8) : body);
        });
        server.createContext("/api/auth.php", LauncherStub::auth);
        server.start();

        ServerSocket game = new ServerSocket(GAME_PORT, 50, InetAddress.getLoopbackAddress());
        System.out.println("Заглушка сервера лаунчера: http://127.0.0.1:" + HTTP_PORT
                + ", игровой сервер: 127.0.0.1:" + GAME_PORT);
        while (true) {
            try (Socket s = game.accept()) {
                // Игровой сервер только принимает соединение и закрывает его
            }
        }
    }

    // Проверяет {login, password(MD5)} по stubs/users.txt
    static void auth(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String login = json(body, "login");
        String password = json(body, "password");
        boolean ok = false;
        for (String line : read("users.txt").split("\n")) {
            String[] user = line.trim().split("\\s+");
            if (user.length == 2 && !line.startsWith("#") && user[0].equals(login)
                    && hex(digest("MD5", user[1].getBytes(StandardCharsets.UTF_8))).equals(password)) {
                ok = true;
            }
        }
        String answer = ok
                ? "{\"status\":\"success\",\"token\":\"" + UUID.randomUUID().toString().replace("-", "") + "\"}"
                : "{\"status\":\"error\",\"message\":\"Неверный логин или пароль\"}";
        send(ex, ok ? 200 : 401, answer.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static byte[] compileGame() throws Exception {
        Path out = Files.createTempDirectory("stub-game");
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", out.toString(), DIR.resolve("game/Launch.java").toString());
        if (rc != 0) throw new IllegalStateException("Не удалось скомпилировать stubs/game/Launch.java");
        return Files.readAllBytes(out.resolve("net/minecraft/launchwrapper/Launch.class"));
    }

    // Значение null означает папку
    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                if (e.getValue() != null) zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static String hashEntry(String name, byte[] bytes) throws Exception {
        return "Файл: " + name + "\nХэш: " + hex(digest("SHA-256", bytes)) + "\n";
    }

    static byte[] digest(String algorithm, byte[] bytes) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static String tag(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    static String json(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    static String read(String name) throws IOException {
        return Files.readString(DIR.resolve(name));
    }
}
