/*
 * Runs the launcher's user tasks in @Order sequence against one window started once without a
 * settings file, each test relying on what earlier ones left: default settings, archives
 * downloaded, then unpacked, then settings changed before sign-in. Tests press buttons and answer
 * dialogs through LauncherHarness, read Main's fields by reflection and match status texts with
 * waitForStatus.
 */
package com.welrovan;

import static com.welrovan.LauncherHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Задачи лаунчера по порядку, как их делает пользователь: одно окно на весь класс. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LauncherJobsTest {
    /**
     * Archive names and the mods folder of the Forge 1.12.2 version, under GAME, which the first
     * test expects as the default game folder.
     */
    private static final Path JDK_ZIP = GAME.resolve("jdk1.8.0_202.zip");
    private static final Path MINE_ZIP = GAME.resolve("minecraft-1.12.2.zip");
    private static final Path MODS_ZIP = GAME.resolve("mods-1.12.2.zip");
    private static final Path MODS = GAME.resolve("1.12.2/minecraft/mods");

    @BeforeAll
    static void start() throws Exception {
        startLauncher(null);
    }

    @Test
    @Order(1)
    void startWritesDefaultSettings() throws Exception {
        assertTrue(frame().isShowing());
        String xml = Files.readString(SETTINGS);
        assertTrue(xml.contains("<Setting key=\"RAM\">2048</Setting>"), xml);
        assertTrue(xml.contains("<Setting key=\"TempFilePath\">" + GAME + "</Setting>"), xml);
        // The first non-password text field in the window is taken as the login field, empty when
        // no login was saved.
        assertEquals("", find(frame(), JTextField.class, f -> !(f instanceof JPasswordField)).getText());
    }

    @Test
    @Order(2)
    void servedVersionsFillTheComboAndTheDefaultOneIsLoaded() throws Exception {
        JComboBox<?> combo = (JComboBox<?>) field("versionCombo");
        assertEquals(List.of("Forge 1.7.10", "Forge 1.12.2", "Forge 1.16.5"),
                onEdt(() -> List.of(combo.getItemAt(0), combo.getItemAt(1), combo.getItemAt(2))));
        assertEquals("Forge 1.12.2", onEdt(combo::getSelectedItem));
        // The launch config is filled after the selection, so forgeJar is polled until it names
        // the 1.12.2 jar.
        waitFor(() -> "forge-1.12.2.jar".equals(((LaunchConfig) field("config")).getForgeJar()), 20);
        assertEquals("natives", ((LaunchConfig) field("config")).getNativesPath());
    }

    @Test
    @Order(3)
    void checkFilesAsksForTheDownload() throws Exception {
        click(frame(), "Проверить файлы");
        waitForStatus("Необходимо скачать файлы");
    }

    @Test
    @Order(4)
    void unpackWithoutZipsShowsFileNotFound() throws Exception {
        // With no archive present the error names the JDK zip; answer closes the error dialog
        // before the next test clicks.
        click(frame(), "📦 Распаковать");
        String message = answer("Ошибка", JOptionPane.OK_OPTION);
        assertTrue(message.startsWith("Ошибка распаковки: Файл не найден: jdk1.8.0_202.zip"), message);
    }

    @Test
    @Order(5)
    void downloadKeepsAGoodZipAndFetchesABadOneAgain() throws Exception {
        // Sets up three cases: a JDK zip with the served bytes and a marker modification time, a
        // mods zip with wrong content, and no game zip at all.
        Files.createDirectories(GAME);
        Files.write(JDK_ZIP, served("/minecraft/launcher/jdk1.8.0_202.zip"));
        JDK_ZIP.toFile().setLastModified(1_000_000_000_000L);
        Files.writeString(MODS_ZIP, "испорченный архив");

        click(frame(), "⬇ Скачать файлы");
        // YES starts the download, and the corrupted mods zip must be among the files listed in
        // the question.
        String question = answer("Подтверждение скачивания", JOptionPane.YES_OPTION);
        assertTrue(question.contains("• mods-1.12.2.zip"), question);
        answer("Готово", JOptionPane.OK_OPTION);

        // The unchanged time shows the good JDK zip was kept rather than written again.
        assertEquals(1_000_000_000_000L, JDK_ZIP.toFile().lastModified());
        String hashes = new String(served("/minecraft/launcher/file_list_with_hashes.txt"), "UTF-8");
        for (Path zip : List.of(JDK_ZIP, MINE_ZIP, MODS_ZIP)) {
            // HexFormat gives lowercase hex like the server's list, so each archive must appear as
            // its "Файл:" line followed by its "Хэш:" line.
            String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(zip)));
            assertTrue(hashes.contains("Файл: " + zip.getFileName() + "\nХэш: " + sha), zip.toString());
        }
        waitForStatus("Необходимо распаковать файлы");
    }

    @Test
    @Order(6)
    void unpackMakesTheJdkGameAndModsFolders() throws Exception {
        AbstractButton unpack = find(frame(), AbstractButton.class, b -> "📦 Распаковать".equals(b.getText()));
        // Окно не ждёт распаковки: нажатие возвращается, пока моды ещё не на месте
        assertFalse(onEdt(() -> {
            unpack.doClick();
            return Files.exists(MODS);
        }));
        answer("Готово", JOptionPane.OK_OPTION);
        assertTrue(Files.isDirectory(GAME.resolve("jdk1.8.0_202")));
        assertTrue(Files.isRegularFile(GAME.resolve("1.12.2/minecraft/forge-1.12.2.jar")));
        assertTrue(Files.isDirectory(GAME.resolve("1.12.2/minecraft/natives")));
        assertEquals(List.of("ironchests-1.12.2.jar", "journeymap-1.12.2.jar"), mods());
    }

    @Test
    @Order(7)
    void lampIsGreenForTheListeningServerAndRedForTheOther() throws Exception {
        JLabel lamp = (JLabel) field("statusCircle");
        JComboBox<?> combo = (JComboBox<?>) field("versionCombo");
        // Lamp colours are compared exactly: Color(0, 200, 0) for online and Color.RED for
        // offline.
        waitFor(() -> new Color(0, 200, 0).equals(lamp.getForeground()), 20);
        waitForStatus("Сервер Forge 1.12.2 онлайн");

        // Switching to 1.7.10 shows its files missing; checkServerStatus is then called through
        // reflection on the event thread to check that version's server.
        onEdt(() -> combo.setSelectedIndex(0));
        waitForStatus("Необходимо скачать файлы");
        onEdt(() -> call("checkServerStatus"));
        waitFor(() -> Color.RED.equals(lamp.getForeground()), 20);
        waitForStatus("Сервер Forge 1.7.10 оффлайн");
        onEdt(() -> combo.setSelectedIndex(1));
        waitForStatus("Все файлы готовы к запуску");
    }

    @Test
    @Order(8)
    void consoleButtonShowsAndHidesTheConsole() throws Exception {
        JTextArea console = (JTextArea) field("consoleArea");
        click(frame(), "📋 Консоль");
        waitFor(console::isShowing, 10);
        click(frame(), "📋 Консоль");
        waitFor(() -> !console.isShowing(), 10);
    }

    @Test
    @Order(9)
    void settingsAreSavedReadBackAndMoveTheGameFolder() throws Exception {
        Path other = HOME.resolve("other-game");
        // Pointing the game folder at an empty directory makes files missing; pointing it back
        // restores readiness, and loadSettings reads the saved values back.
        saveSettings(other.toString(), "256", "800", "600", false);
        waitForStatus("Необходимо скачать файлы");
        String xml = Files.readString(SETTINGS);
        assertTrue(xml.contains("<Setting key=\"TempFilePath\">" + other + "</Setting>"), xml);

        // These RAM and window values stay saved for the sign-in test, whose game output must show
        // 256 MB and 800x600.
        saveSettings(GAME.toString(), "256", "800", "600", false);
        waitForStatus("Все файлы готовы к запуску");
        AppSettings read = (AppSettings) call("loadSettings");
        assertEquals(List.of(GAME.toString(), "256", "800", "600"),
                List.of(read.getTempFilePath(), read.getRam(), read.getWidth(), read.getHeight()));
    }

    @Test
    @Order(10)
    void signInRepairsModsAndStartsTheGame() throws Exception {
        JTextField login = find(frame(), JTextField.class, f -> !(f instanceof JPasswordField));
        JPasswordField password = find(frame(), JPasswordField.class, f -> true);
        // Checks run in order: an empty login is reported first, then an empty password, then the
        // server's rejection of a wrong password.
        click(frame(), "Войти и запустить игру");
        assertEquals("Введите логин!", answer("Ошибка", JOptionPane.OK_OPTION));
        onEdt(() -> login.setText("steve"));
        click(frame(), "Войти и запустить игру");
        assertEquals("Введите пароль!", answer("Ошибка", JOptionPane.OK_OPTION));
        onEdt(() -> password.setText("wrong"));
        click(frame(), "Войти и запустить игру");
        assertEquals("Ошибка авторизации: Неверный логин или пароль", answer("Ошибка", JOptionPane.OK_OPTION));

        // Removing a served mod and adding an unknown jar tests that sign-in restores exactly the
        // served set before the game starts.
        Files.delete(MODS.resolve("journeymap-1.12.2.jar"));
        Files.writeString(MODS.resolve("cheat.jar"), "чужой мод");
        onEdt(() -> password.setText("diamond"));
        click(frame(), "Войти и запустить игру");
        JTextArea console = (JTextArea) field("consoleArea");
        // Waits up to 60 seconds for the game process's exit line in the console, where the game's
        // own lines carry the [MINECRAFT] prefix.
        waitFor(() -> console.getText().contains("Игра завершена с кодом: 0"), 60);

        String out = console.getText();
        assertTrue(out.contains("[MINECRAFT] Игрок: steve"), out);
        assertTrue(out.contains("[MINECRAFT] Окно: 800x600"), out);
        assertTrue(out.contains("[MINECRAFT] Макс. память: 256 MB"), out);
        // The game's mod list after repair: the foreign jar is gone and the deleted one is back.
        assertTrue(out.contains("[MINECRAFT] Моды: ironchests-1.12.2.jar, journeymap-1.12.2.jar"), out);
        assertEquals(List.of("ironchests-1.12.2.jar", "journeymap-1.12.2.jar"), mods());
        assertTrue(Files.readString(SETTINGS).contains("<Setting key=\"Login\">steve</Setting>"));
        List<String> auth = Files.readAllLines(HOME.resolve(".launcherex/auth.txt"));
        assertEquals("steve", auth.get(0));
        assertTrue(auth.get(1).matches("[0-9a-f]{32}"), auth.get(1));
    }

    /**
     * File.list gives null for a missing folder, and Arrays.sort then fails with a
     * NullPointerException; sorting makes the result independent of listing order.
     */
    private static List<String> mods() {
        String[] names = MODS.toFile().list();
        Arrays.sort(names);
        return List.of(names);
    }
}
