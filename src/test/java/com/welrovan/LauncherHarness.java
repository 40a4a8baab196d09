/*
 * Starts the HTTP server from stubs/LauncherStub.java as a child process, runs the launcher's Main
 * in the test JVM and drives its Swing window from the test thread. Main's private static members
 * are reached by reflection through field and call, onEdt runs work on the event thread, and
 * waitFor polls a condition until a deadline. A label listener that startLauncher installs records
 * status texts into statusTexts, which click clears and waitForStatus reads and clears. Because
 * click only queues the press, any dialog it opens is looked up afterwards with dialog or answer.
 */
package com.welrovan;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Запускает заглушку сервера из stubs/ и настоящее окно лаунчера через Main.main,
 * нажимает кнопки и отвечает на диалоги лаунчера.
 */
final class LauncherHarness {
    /**
     * Read from the same http.proxyPort property that routes the launcher's HTTP requests, so
     * portOpen probes the port those requests reach; 8089 when the property is unset.
     */
    static final int STUB_PORT = Integer.getInteger("http.proxyPort", 8089);
    /**
     * startLauncher deletes this whole directory, and SETTINGS and GAME both lie inside it, so
     * each launcher start finds no game files and only the settings text it is given.
     */
    static final Path HOME = Path.of(System.getProperty("user.home"));
    static final Path SETTINGS = HOME.resolve(".launcherex/settings.xml");
    static final Path GAME = HOME.resolve(".minecraft");
    /**
     * Written on the event thread by the label listener and read or cleared on the test thread, so
     * every access synchronizes on the list itself.
     */
    static final List<String> statusTexts = new ArrayList<>();
    private static Process stub;

    private LauncherHarness() {
    }

    /** Чистый домашний каталог теста, заглушка сервера и окно лаунчера. */
    static void startLauncher(String settingsXml) throws Exception {
        deleteTree(HOME);
        if (settingsXml != null) {
            Files.createDirectories(SETTINGS.getParent());
            Files.writeString(SETTINGS, settingsXml);
        }
        startStub();
        Main.main(new String[0]);
        waitFor(() -> field("frame") != null && ((JFrame) field("frame")).isShowing(), 20);
        onEdt(() -> ((JLabel) field("statusLabel")).addPropertyChangeListener("text", e -> {
            synchronized (statusTexts) {
                statusTexts.add(String.valueOf(e.getNewValue()));
            }
        }));
        waitFor(() -> field("config") != null, 20);
    }

    static void startStub() throws Exception {
        if (portOpen()) return;
        Path log = Path.of("target/stub.log");
        // Runs the source file with the current JDK's java, so the relative path needs the project
        // root as working directory; output and errors both go to target/stub.log.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LauncherStub.java")
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // A child process outlives the JVM unless destroyed and would keep both of its ports
        // bound; the hook stops it and waits for it to exit.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stub.destroy();
            try {
                stub.waitFor();
            } catch (InterruptedException ignored) {
                // выходим всё равно
            }
        }));
        // Up to 60 seconds, because the server compiles the game class and builds every archive
        // before it binds the HTTP port.
        waitFor(LauncherHarness::portOpen, 60);
    }

    private static boolean portOpen() {
        try (Socket ignored = new Socket("127.0.0.1", STUB_PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Байты, которые отдаёт заглушка (запрос идёт через тот же прокси, что у лаунчера). */
    static byte[] served(String path) throws IOException {
        try (InputStream in = new URL("http://launcher-host.example" + path).openStream()) {
            return in.readAllBytes();
        }
    }

    static Object field(String name) {
        try {
            Field f = Main.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes the first declared method of Main with this name and parameter count and invokes it
     * without an instance; argument types are not compared, and an exception from the method
     * arrives wrapped in InvocationTargetException.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : Main.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * The FutureTask keeps the task's result or exception, which future.get returns or rethrows
     * wrapped in ExecutionException; like invokeAndWait, this cannot be called from the event
     * thread.
     */
    static <T> T onEdt(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        SwingUtilities.invokeAndWait(future);
        return future.get();
    }

    static void onEdt(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The condition is checked before the deadline, so one already true returns at once;
        // otherwise it is polled every 50 ms, about 400 times in 20 seconds.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Не дождались за " + seconds + " с");
            Thread.sleep(50);
        }
    }

    /**
     * Ждёт, что метка статуса получит (или уже показывает: тот же текст не шлёт события) текст
     * с этой частью, и начинает запись заново.
     */
    static void waitForStatus(String part) throws InterruptedException {
        JLabel label = (JLabel) field("statusLabel");
        waitFor(() -> {
            synchronized (statusTexts) {
                // The current text covers a status already shown before the wait began, the
                // recorded list one that was shown and replaced between two polls.
                return label.getText().contains(part) || statusTexts.stream().anyMatch(t -> t.contains(part));
            }
        }, 30);
        synchronized (statusTexts) {
            statusTexts.clear();
        }
    }

    /** Нажатие не ждёт: модальный диалог лаунчера держит поток событий. */
    static void click(Container root, String text) {
        AbstractButton button = find(root, AbstractButton.class, b -> text.equals(b.getText()));
        synchronized (statusTexts) {
            statusTexts.clear();
        }
        SwingUtilities.invokeLater(button::doClick);
    }

    static Container frame() {
        return (Container) field("frame");
    }

    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        List<T> all = findAll(root, type);
        return all.stream().filter(match).findFirst()
                .orElseThrow(() -> new AssertionError("Нет компонента " + type.getSimpleName()));
    }

    /**
     * Depth-first with each component before its children, so results follow the order components
     * were added; saveSettings depends on this for the settings dialog's text fields.
     */
    static <T extends Component> List<T> findAll(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container) found.addAll(findAll((Container) c, type));
        }
        return found;
    }

    static JDialog dialog(String title) throws InterruptedException {
        JDialog[] found = new JDialog[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    found[0] = (JDialog) w;
                    return true;
                }
            }
            return false;
        }, 30);
        return found[0];
    }

    /** Отвечает на JOptionPane лаунчера и возвращает его текст. */
    static String answer(String title, int option) throws Exception {
        JOptionPane pane = find(dialog(title).getContentPane(), JOptionPane.class, p -> true);
        // Read first, since setting the value closes the dialog; setValue runs on the event
        // thread, and the launcher's blocked JOptionPane call then returns this option.
        String message = String.valueOf(pane.getMessage());
        onEdt(() -> pane.setValue(option));
        return message;
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> paths = Files.walk(dir)) {
            // Reverse order puts each path before its parent, e.g. .minecraft/a.zip before
            // .minecraft before dir, so every directory is empty when deleted and dir goes last.
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }

    /** Заполняет и сохраняет диалог "Настройки". */
    static void saveSettings(String path, String ram, String width, String height, boolean console)
            throws Exception {
        click(frame(), "⚙ Настройки");
        JDialog dialog = dialog("Настройки");
        // Indices 0 to 3 are taken as path, RAM, width and height, in the order findAll returns
        // the dialog's text fields.
        List<JTextField> fields = findAll(dialog.getContentPane(), JTextField.class);
        onEdt(() -> {
            fields.get(0).setText(path);
            fields.get(1).setText(ram);
            fields.get(2).setText(width);
            fields.get(3).setText(height);
            find(dialog.getContentPane(), JCheckBox.class, c -> true).setSelected(console);
        });
        click(dialog.getContentPane(), "Сохранить");
        waitFor(() -> !dialog.isShowing(), 10);
    }
}
