/*
 * Desktop launcher for a modded game server. A Swing window lets the user pick a server version
 * from a remote XML list, download and hash-check three zip archives (a JDK, the game files and
 * the mods), unpack them, sign in through a JSON HTTP endpoint and start the game as a child Java
 * process. All state lives in static fields shared by the Swing event thread and a cached thread
 * pool; network, hashing, unzip and process work run on the pool and return to the UI through
 * SwingUtilities.invokeLater. Selecting a version drives the flow: onVersionChanged sets
 * currentVersion and fetches that version's launch config, then checkFilesAndDirectories decides
 * whether the user must download, extract or may launch. Settings are read once at startup from an
 * XML file under the user's home and rewritten whenever the version, login or settings dialog
 * changes them, while a scheduled task probes the selected server's TCP port every 30 seconds.
 */
package com.welrovan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Main {
    private static final String VERSION = "1.0.0";
    /**
     * Base for every server path built later: "/api/<folder>.xml" launch configs,
     * "/api/<folder>/file_list_with_hashes.txt" mod hashes, and "/minecraft/launcher/<zip>"
     * archives plus their own hash list.
     */
    private static final String URL = "http://launcher-host.example";
    private static final String AUTH_URL = "http://launcher-host.example/api/auth.php";
    private static final String VERSIONS_CONFIG_URL = "http://launcher-host.example/api/versions_macOS.xml";

    /**
     * Every local path below is joined with "/" by string concatenation rather than File APIs.
     */
    private static final String HOME_PATH = System.getProperty("user.home");
    /**
     * The launcher's own folder, holding settings.xml and auth.txt; it is separate from the game
     * install root.
     */
    private static final String LAUNCHER_DIR = HOME_PATH + "/.launcherex";
    private static final String SETTINGS_FILE = LAUNCHER_DIR + "/settings.xml";
    private static final String AUTH_FILE = LAUNCHER_DIR + "/auth.txt";
    /**
     * Default install root, used wherever the TempFilePath setting is null or empty.
     */
    private static final String MINECRAFT_BASE = HOME_PATH + "/.minecraft";

    /**
     * Loaded once in main before any window exists; version change, login and the settings dialog
     * modify it, and each change is followed by saveSettings.
     */
    private static AppSettings settings;
    /**
     * Index-aligned with the items of versionCombo, so a combo index selects the matching entry
     * here; loadVersionsAsync and loadDefaultVersions replace it with a new list rather than
     * editing it.
     */
    private static List<ServerVersion> availableVersions = new ArrayList<>();
    /**
     * Null until the first selection; file checks, download, extraction and launch return early,
     * show an error or throw while it is null.
     */
    private static ServerVersion currentVersion = null;
    /**
     * Written by a worker thread in loadConfigForCurrentVersion and set back to null when that
     * fetch fails, which makes launchMinecraft try the fetch once more.
     */
    private static LaunchConfig config = null;
    /**
     * Child process of the most recent launch; the output reader task and waitFor in
     * launchMinecraft both use it.
     */
    private static Process minecraftProcess;
    /**
     * Display name of currentVersion, copied into versionLabel and into the ComBox setting.
     */
    private static String selectedVersion = "";

    // GUI компоненты
    private static JFrame frame;
    private static JComboBox<String> versionCombo;
    private static JTextField usernameField;
    private static JPasswordField passwordField;
    private static JButton loginButton;
    private static JButton settingsButton;
    private static JLabel statusLabel;
    private static JLabel statusCircle;
    private static JLabel versionLabel;
    private static JProgressBar progressBar;
    private static JTextArea consoleArea;
    private static JScrollPane consoleScroll;
    private static JButton consoleToggleButton;
    /**
     * Starts false to match the hidden console widgets; toggleConsole flips it, so the flag and
     * the widgets' visibility must only change together.
     */
    private static boolean consoleVisible = false;
    private static JButton downloadButton;

    private static ScheduledExecutorService statusChecker;
    /**
     * Runs all blocking work (HTTP, hashing, unzip, socket probes, waiting on the game); a cached
     * pool adds threads when none are idle, so a task waiting for the game does not hold up later
     * tasks.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();

    public static void main(String[] args) {
        try {
            // Falls back to the default look and feel when the system one cannot be set; the error
            // is only printed.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Creating the folder before loadSettings lets the first run save its default settings
        // file.
        new File(LAUNCHER_DIR).mkdirs();

        // Загрузка настроек
        settings = loadSettings();

        // checkInternet only resolves the launcher host name; on failure the error dialog has no
        // owner because frame is still null, and the process exits with status 1 before any window
        // is built.
        if (!checkInternet()) {
            showError("Нет доступа к интернету!");
            System.exit(1);
        }

        // loadVersionsAsync must follow createAndShowGUI because its callbacks fill versionCombo
        // and versionLabel, which must already exist.
        SwingUtilities.invokeLater(() -> {
            createAndShowGUI();
            loadVersionsAsync();
        });
    }

    private static void createAndShowGUI() {
        frame = new JFrame("BlockWorld Launcher");
        // EXIT_ON_CLOSE calls System.exit, which also ends the executor and status-checker threads
        // that would otherwise keep the JVM running.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(560, 780);
        frame.setMinimumSize(new Dimension(520, 700));
        frame.setLocationRelativeTo(null);
        frame.setResizable(true);

        // Repaints a top-to-bottom gradient over the panel's current size, so the background
        // follows window resizing.
        JPanel mainPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2d = (Graphics2D) g;
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

                int w = getWidth();
                int h = getHeight();
                GradientPaint gp = new GradientPaint(0, 0, new Color(20, 20, 35), 0, h, new Color(10, 10, 20));
                g2d.setPaint(gp);
                g2d.fillRect(0, 0, w, h);
            }
        };

        mainPanel.setLayout(new BorderLayout(10, 10));
        mainPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

        mainPanel.add(createHeaderPanel(), BorderLayout.NORTH);
        mainPanel.add(createCenterPanel(), BorderLayout.CENTER);
        mainPanel.add(createBottomPanel(), BorderLayout.SOUTH);

        frame.add(mainPanel);
        // The console widgets are created hidden, so a saved ShowConsole of true needs one toggle;
        // this must run after createCenterPanel built the console and after frame.add, because
        // toggleConsole revalidates the frame.
        if (settings.isShowConsole() != consoleVisible) toggleConsole();
        frame.setVisible(true);

        // The server probe schedule starts only once the window is visible; its first run is ten
        // seconds later.
        startStatusChecker();
    }

    private static JPanel createHeaderPanel() {
        JPanel header = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2d = (Graphics2D) g;
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

                int w = getWidth();
                int h = getHeight();
                // Unlike the main panel, this gradient runs left to right across the header width.
                GradientPaint gp = new GradientPaint(0, 0, new Color(40, 40, 60), w, 0, new Color(20, 20, 40));
                g2d.setPaint(gp);
                g2d.fillRect(0, 0, w, h);
            }
        };
        header.setLayout(new BorderLayout());
        header.setBorder(new EmptyBorder(10, 15, 10, 15));
        // Non-opaque, yet the overridden paintComponent still fills the whole header with its
        // gradient.
        header.setOpaque(false);

        JLabel title = new JLabel("BlockWorld Launcher", SwingConstants.CENTER);
        title.setFont(new Font("Helvetica Neue", Font.BOLD, 28));
        title.setForeground(new Color(255, 100, 100));
        header.add(title, BorderLayout.CENTER);

        JLabel verLabel = new JLabel("v" + VERSION);
        verLabel.setFont(new Font("Helvetica Neue", Font.PLAIN, 12));
        verLabel.setForeground(new Color(150, 150, 180));
        header.add(verLabel, BorderLayout.EAST);

        return header;
    }

    private static JPanel createCenterPanel() {
        JPanel center = new JPanel();
        // A vertical BoxLayout stacks the sections in insertion order; each rigid area adds a
        // fixed 10-pixel gap.
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        center.setOpaque(false);
        center.setBorder(new EmptyBorder(10, 0, 10, 0));

        // Выбор версии
        center.add(createVersionPanel());
        center.add(Box.createRigidArea(new Dimension(0, 10)));

        // Кнопки управления файлами
        center.add(createButtonPanel());
        center.add(Box.createRigidArea(new Dimension(0, 10)));

        // Логин
        center.add(createLoginPanel());
        center.add(Box.createRigidArea(new Dimension(0, 10)));

        // Статус
        center.add(createStatusPanel());
        center.add(Box.createRigidArea(new Dimension(0, 10)));

        // Прогресс
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        progressBar.setVisible(false);
        center.add(progressBar);
        center.add(Box.createRigidArea(new Dimension(0, 10)));

        // Консоль
        consoleArea = new JTextArea();
        consoleArea.setEditable(false);
        consoleArea.setBackground(new Color(30, 30, 45));
        consoleArea.setForeground(new Color(200, 200, 220));
        consoleArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        // Area and scroll pane both start hidden; toggleConsole always changes the two together.
        consoleArea.setVisible(false);

        consoleScroll = new JScrollPane(consoleArea);
        // Preferred height of 150 pixels reserves that strip when the console is shown.
        consoleScroll.setPreferredSize(new Dimension(0, 150));
        consoleScroll.setVisible(false);
        center.add(consoleScroll);

        return center;
    }

    private static JPanel createVersionPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(new Color(60, 60, 80), 1),
                "Версия игры", TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                new Font("Helvetica Neue", Font.BOLD, 13),
                new Color(200, 200, 220)));

        // Items are display names only; the selected position, not the text, picks the entry in
        // availableVersions.
        versionCombo = new JComboBox<>();
        versionCombo.setFont(new Font("Helvetica Neue", Font.PLAIN, 14));
        versionCombo.setBackground(new Color(50, 50, 70));
        versionCombo.setForeground(Color.WHITE);
        versionCombo.setPreferredSize(new Dimension(200, 30));
        versionCombo.setBorder(BorderFactory.createLineBorder(new Color(80, 80, 100), 1));
        // Also runs on programmatic changes: setSelectedIndex fires an action event, and addItem
        // or removeAllItems can too, so onVersionChanged must cope with -1 and out-of-range
        // indices.
        versionCombo.addActionListener(e -> onVersionChanged());
        panel.add(versionCombo);

        versionLabel = new JLabel("Не выбрана");
        versionLabel.setFont(new Font("Helvetica Neue", Font.PLAIN, 12));
        versionLabel.setForeground(new Color(200, 200, 220));
        panel.add(versionLabel);

        return panel;
    }

    private static JPanel createButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(new Color(60, 60, 80), 1),
                "Управление файлами", TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                new Font("Helvetica Neue", Font.BOLD, 13),
                new Color(200, 200, 220)));

        downloadButton = new JButton("⬇ Скачать файлы");
        downloadButton.setFont(new Font("Helvetica Neue", Font.BOLD, 12));
        downloadButton.setBackground(new Color(40, 100, 40));
        downloadButton.setForeground(Color.WHITE);
        downloadButton.setFocusPainted(false);
        downloadButton.setBorder(BorderFactory.createLineBorder(new Color(30, 80, 30), 1));
        downloadButton.setOpaque(true);
        // Runs on the event thread: downloadAllFiles shows a modal confirm, then hands the
        // transfer to the executor, so this catch only sees failures before that handoff.
        downloadButton.addActionListener(e -> {
            try {
                downloadAllFiles();
            } catch (Exception ex) {
                showError("Ошибка скачивания: " + ex.getMessage());
            }
        });
        panel.add(downloadButton);

        JButton checkFilesButton = new JButton("Проверить файлы");
        checkFilesButton.setFont(new Font("Helvetica Neue", Font.BOLD, 12));
        checkFilesButton.setBackground(new Color(60, 60, 90));
        checkFilesButton.setForeground(Color.WHITE);
        checkFilesButton.setFocusPainted(false);
        checkFilesButton.setBorder(BorderFactory.createLineBorder(new Color(90, 90, 120), 1));
        checkFilesButton.setOpaque(true);
        // Runs synchronously on the event thread, since the check is just File.exists calls plus a
        // server probe that moves to a worker itself.
        checkFilesButton.addActionListener(e -> checkFilesAndDirectories());
        panel.add(checkFilesButton);

        JButton extractButton = new JButton("📦 Распаковать");
        extractButton.setFont(new Font("Helvetica Neue", Font.BOLD, 12));
        extractButton.setBackground(new Color(100, 80, 40));
        extractButton.setForeground(Color.WHITE);
        extractButton.setFocusPainted(false);
        extractButton.setBorder(BorderFactory.createLineBorder(new Color(80, 60, 30), 1));
        extractButton.setOpaque(true);
        // Extraction goes to the executor because extractAllFiles blocks on disk I/O; it posts its
        // own UI updates, and its errors are shown back on the event thread.
        extractButton.addActionListener(e -> executor.submit(() -> {
            try {
                extractAllFiles();
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> showError("Ошибка распаковки: " + ex.getMessage()));
            }
        }));
        panel.add(extractButton);

        return panel;
    }

    private static JPanel createLoginPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(new Color(60, 60, 80), 1),
                "Авторизация", TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                new Font("Helvetica Neue", Font.BOLD, 13),
                new Color(200, 200, 220)));

        // One constraints object is reused for every cell, so values set for one cell carry over
        // to later cells unless reassigned.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 10, 5, 10);

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.EAST;
        JLabel userLabel = new JLabel("Логин:");
        userLabel.setForeground(new Color(220, 220, 240));
        userLabel.setFont(new Font("Helvetica Neue", Font.PLAIN, 14));
        panel.add(userLabel, gbc);

        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        usernameField = new JTextField(15);
        usernameField.setFont(new Font("Helvetica Neue", Font.PLAIN, 14));
        usernameField.setBackground(new Color(50, 50, 70));
        usernameField.setForeground(Color.WHITE);
        usernameField.setCaretColor(Color.WHITE);
        // Prefilled with the last login saved after a successful sign-in; the password field is
        // never prefilled.
        usernameField.setText(settings.getLogin());
        usernameField.setBorder(BorderFactory.createLineBorder(new Color(80, 80, 100), 1));
        panel.add(usernameField, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.EAST;
        JLabel passLabel = new JLabel("Пароль:");
        passLabel.setForeground(new Color(220, 220, 240));
        passLabel.setFont(new Font("Helvetica Neue", Font.PLAIN, 14));
        panel.add(passLabel, gbc);

        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        passwordField = new JPasswordField(15);
        passwordField.setFont(new Font("Helvetica Neue", Font.PLAIN, 14));
        passwordField.setBackground(new Color(50, 50, 70));
        passwordField.setForeground(Color.WHITE);
        passwordField.setCaretColor(Color.WHITE);
        passwordField.setEchoChar('●');
        passwordField.setBorder(BorderFactory.createLineBorder(new Color(80, 80, 100), 1));
        panel.add(passwordField, gbc);

        gbc.gridx = 0;
        gbc.gridy = 2;
        // The button spans both columns on the third row with a larger top inset; these last
        // constraint changes stay because no cell follows.
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(10, 10, 5, 10);
        loginButton = new JButton("Войти и запустить игру");
        loginButton.setFont(new Font("Helvetica Neue", Font.BOLD, 16));
        loginButton.setBackground(new Color(200, 40, 40));
        loginButton.setForeground(Color.WHITE);
        loginButton.setFocusPainted(false);
        loginButton.setPreferredSize(new Dimension(250, 40));
        loginButton.setBorder(BorderFactory.createLineBorder(new Color(160, 30, 30), 2));
        loginButton.setOpaque(true);
        loginButton.addActionListener(e -> onLogin());
        panel.add(loginButton, gbc);

        return panel;
    }

    private static JPanel createStatusPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
        panel.setOpaque(false);

        // Gray until the first probe, yellow while a probe runs, then green or red from
        // checkServerStatus.
        statusCircle = new JLabel("●");
        statusCircle.setFont(new Font("Helvetica Neue", Font.BOLD, 20));
        statusCircle.setForeground(Color.GRAY);
        panel.add(statusCircle);

        // Shared by the file check, download, extraction, login and server probe, so the text
        // shows whichever of them wrote last.
        statusLabel = new JLabel("Проверка статуса...");
        statusLabel.setFont(new Font("Helvetica Neue", Font.PLAIN, 13));
        statusLabel.setForeground(new Color(200, 200, 220));
        panel.add(statusLabel);

        settingsButton = new JButton("⚙ Настройки");
        settingsButton.setFont(new Font("Helvetica Neue", Font.BOLD, 12));
        settingsButton.setBackground(new Color(60, 60, 90));
        settingsButton.setForeground(Color.WHITE);
        settingsButton.setFocusPainted(false);
        settingsButton.setBorder(BorderFactory.createLineBorder(new Color(90, 90, 120), 1));
        settingsButton.setOpaque(true);
        settingsButton.addActionListener(e -> showSettingsDialog());
        panel.add(settingsButton);

        consoleToggleButton = new JButton("📋 Консоль");
        consoleToggleButton.setFont(new Font("Helvetica Neue", Font.BOLD, 12));
        consoleToggleButton.setBackground(new Color(60, 60, 90));
        consoleToggleButton.setForeground(Color.WHITE);
        consoleToggleButton.setFocusPainted(false);
        consoleToggleButton.setBorder(BorderFactory.createLineBorder(new Color(90, 90, 120), 1));
        consoleToggleButton.setOpaque(true);
        consoleToggleButton.addActionListener(e -> toggleConsole());
        panel.add(consoleToggleButton);

        return panel;
    }

    private static JPanel createBottomPanel() {
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.CENTER));
        bottom.setOpaque(false);
        bottom.setBorder(new EmptyBorder(10, 0, 0, 0));

        JLabel info = new JLabel("© 2024 BlockWorld Launcher for macOS");
        info.setFont(new Font("Helvetica Neue", Font.PLAIN, 11));
        info.setForeground(new Color(100, 100, 130));
        bottom.add(info);

        return bottom;
    }

    private static void loadVersionsAsync() {
        // The fetch and parse run on a worker; every Swing change below is posted with
        // invokeLater.
        executor.submit(() -> {
            try {
                String xmlContent = downloadString(VERSIONS_CONFIG_URL);

                // downloadString returns "" rather than null on any network or HTTP failure, so
                // the empty test is what catches those cases.
                if (xmlContent == null || xmlContent.isEmpty()) {
                    SwingUtilities.invokeLater(() -> {
                        showError("Не удалось загрузить список версий. Проверьте подключение к интернету.");
                        loadDefaultVersions();
                    });
                    return;
                }

                // Parsing does not throw for malformed content; it may return an empty list, which
                // leaves the combo empty and onVersionChanged doing nothing at index -1.
                ServerVersionsConfig config = parseVersionsXML(xmlContent);
                // Assigned before the UI task is posted, so the event-thread task below sees the
                // new list.
                availableVersions = config.getVersions();

                SwingUtilities.invokeLater(() -> {
                    // Новая модель не шлёт событий: addItem выбрал бы элемент 0 и перезаписал ComBox
                    versionCombo.setModel(new DefaultComboBoxModel<>(availableVersions.stream()
                            .map(ServerVersion::getDisplayName).toArray(String[]::new)));

                    // Выбираем версию из настроек если она есть
                    if (settings.getComBox() != null && !settings.getComBox().isEmpty()) {
                        // Matches the saved display name exactly; when nothing matches, selection
                        // stays at index 0, which the new model already chose, and the IsDefault
                        // search is not tried.
                        for (int i = 0; i < availableVersions.size(); i++) {
                            if (availableVersions.get(i).getDisplayName().equals(settings.getComBox())) {
                                versionCombo.setSelectedIndex(i);
                                break;
                            }
                        }
                    } else {
                        // Иначе выбираем версию по умолчанию
                        for (int i = 0; i < availableVersions.size(); i++) {
                            // The first entry marked default wins; with none marked, index 0
                            // chosen by the model stays selected.
                            if (availableVersions.get(i).isDefault()) {
                                versionCombo.setSelectedIndex(i);
                                break;
                            }
                        }
                    }

                    // Covers the case where no saved or default entry matched and setSelectedIndex
                    // was never called, so currentVersion, the label and the config load still
                    // follow the model's initial selection.
                    onVersionChanged();
                });

            } catch (Exception e) {
                // Any failure while fetching or parsing falls back to the single built-in version.
                SwingUtilities.invokeLater(() -> {
                    showError("Ошибка загрузки версий: " + e.getMessage());
                    loadDefaultVersions();
                });
            }
        });
    }

    private static void loadDefaultVersions() {
        // Built-in fallback with fixed folder and archive names, an empty server address and port
        // 25565.
        availableVersions = new ArrayList<>();
        ServerVersion def = new ServerVersion();
        def.setDisplayName("Forge 1.12.2");
        def.setFolderName("1.12.2");
        def.setMinecraftFolder("minecraft");
        def.setJdkFolder("jdk1.8.0_202");
        def.setRequiredZipJDK("jdk1.8.0_202.zip");
        def.setRequiredZipMine("minecraft.zip");
        def.setRequiredZipMods("mods.zip");
        def.setServerIp("");
        def.setServerPort(25565);
        def.setDefault(true);
        availableVersions.add(def);

        // availableVersions already holds the new entry, so the combo events fired here resolve to
        // it, and the -1 index seen during removal is ignored by onVersionChanged.
        versionCombo.removeAllItems();
        versionCombo.addItem(def.getDisplayName());
        versionCombo.setSelectedIndex(0);
        onVersionChanged();
    }

    private static void onVersionChanged() {
        int index = versionCombo.getSelectedIndex();
        // Index is -1 while the combo is empty or being cleared, and the combo and the list can
        // briefly differ in size during a reload.
        if (index >= 0 && index < availableVersions.size()) {
            currentVersion = availableVersions.get(index);
            selectedVersion = currentVersion.getDisplayName();
            versionLabel.setText(selectedVersion);

            // Persisting the name lets the next start reselect it; saveSettings rewrites the whole
            // settings file on every version change.
            settings.setComBox(selectedVersion);
            saveSettings(settings);

            // The launch config is fetched on a worker, and the file check is posted after the
            // fetch returns whether it worked or not, because loadConfigForCurrentVersion catches
            // its own errors.
            executor.submit(() -> {
                try {
                    loadConfigForCurrentVersion();
                    SwingUtilities.invokeLater(() -> checkFilesAndDirectories());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    private static void loadConfigForCurrentVersion() {
        if (currentVersion == null) return;

        try {
            String configUrl = URL + "/api/" + currentVersion.getFolderName() + ".xml";
            System.out.println("Загрузка конфигурации: " + configUrl);
            String xmlContent = downloadString(configUrl);

            // Resetting to null stops a previous version's config from being used for this one and
            // makes launchMinecraft retry the fetch.
            if (xmlContent == null || xmlContent.trim().isEmpty()) {
                System.out.println("Не удалось загрузить конфигурацию для: " + currentVersion.getDisplayName());
                config = null;
                return;
            }

            System.out.println("Конфигурация загружена, размер: " + xmlContent.length() + " байт");
            // The parser fills missing tags with empty strings instead of failing.
            config = parseLaunchConfigXML(xmlContent);

            if (config != null) {
                System.out.println("Конфигурация успешно распарсена");
            } else {
                System.out.println("Ошибка парсинга конфигурации");
            }

        } catch (Exception e) {
            System.err.println("Ошибка загрузки конфигурации: " + e.getMessage());
            e.printStackTrace();
            config = null;
        }
    }

    /**
     * Runs on the event thread because it sets labels and buttons; it reports the first unmet
     * stage: download, then extract, then ready.
     */
    private static void checkFilesAndDirectories() {
        if (currentVersion == null) {
            statusLabel.setText("Выберите версию игры");
            statusLabel.setForeground(Color.ORANGE);
            loginButton.setEnabled(false);
            return;
        }

        // The same null-or-empty fallback is repeated in every method that builds paths, so they
        // all agree on one install root.
        String tempPath = settings.getTempFilePath();
        if (tempPath == null || tempPath.isEmpty()) {
            tempPath = MINECRAFT_BASE;
        }

        // With defaults, archives sit in ~/.minecraft, the JDK in ~/.minecraft/jdk1.8.0_202 beside
        // the version folder, the game in ~/.minecraft/1.12.2/minecraft and mods in its mods
        // subfolder, matching where extractAllFiles unpacks.
        String versionPath = tempPath + "/" + currentVersion.getFolderName();
        String minecraftPath = versionPath + "/" + currentVersion.getMinecraftFolder();
        String jdkPath = tempPath + "/" + currentVersion.getJdkFolder();
        String modsPath = minecraftPath + "/mods";

        File jdkZip = new File(tempPath + "/" + currentVersion.getRequiredZipJDK());
        File mineZip = new File(tempPath + "/" + currentVersion.getRequiredZipMine());
        File modsZip = new File(tempPath + "/" + currentVersion.getRequiredZipMods());

        // Ready status needs the archives to stay after extraction; deleting any of them sends the
        // state back to "download".
        boolean allZipsExist = jdkZip.exists() && mineZip.exists() && modsZip.exists();
        boolean dirsExist = new File(minecraftPath).exists()
                && new File(jdkPath).exists()
                && new File(modsPath).exists();

        // Missing archives are checked first; the download button is enabled only in that case.
        if (!allZipsExist) {
            statusLabel.setText("⚠ Необходимо скачать файлы (кнопка ниже)");
            statusLabel.setForeground(Color.ORANGE);
            loginButton.setEnabled(false);
            downloadButton.setEnabled(true);
        } else if (!dirsExist) {
            statusLabel.setText("⚠ Необходимо распаковать файлы (кнопка ниже)");
            statusLabel.setForeground(Color.ORANGE);
            loginButton.setEnabled(false);
            downloadButton.setEnabled(false);
        } else {
            statusLabel.setText("✓ Все файлы готовы к запуску!");
            statusLabel.setForeground(new Color(0, 200, 100));
            loginButton.setEnabled(true);
            downloadButton.setEnabled(false);
            // The probe later replaces the ready message in statusLabel with the server's online
            // or offline state.
            checkServerStatus();
        }
    }

    /**
     * Called on the event thread; the modal confirm blocks there, and answering no leaves every
     * control as it was.
     */
    private static void downloadAllFiles() {
        if (currentVersion == null) {
            showError("Сначала выберите версию!");
            return;
        }

        String tempPath = settings.getTempFilePath();
        if (tempPath == null || tempPath.isEmpty()) {
            tempPath = MINECRAFT_BASE;
        }

        // A final copy is needed because the worker lambda below captures the path.
        final String finalTempPath = tempPath;
        new File(finalTempPath).mkdirs();

        // Archives are handled in the fixed order JDK, game files, mods.
        String[] filesToDownload = {
                currentVersion.getRequiredZipJDK(),
                currentVersion.getRequiredZipMine(),
                currentVersion.getRequiredZipMods()
        };

        StringBuilder message = new StringBuilder("Будут скачаны файлы:\n\n");
        for (String file : filesToDownload) {
            message.append("• ").append(file).append("\n");
        }
        message.append("\nПуть: ").append(finalTempPath);
        message.append("\n\nНачать скачивание?");

        int choice = JOptionPane.showConfirmDialog(frame,
                message.toString(),
                "Подтверждение скачивания",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);

        if (choice != JOptionPane.YES_OPTION) return;

        // These three controls stay disabled until the success or failure branch posts their new
        // state.
        loginButton.setEnabled(false);
        versionCombo.setEnabled(false);
        downloadButton.setEnabled(false);

        executor.submit(() -> {
            try {
                // Получаем список файлов с хэшами от лаунчера
                List<FileHashInfo> expectedHashes = getLauncherFileHashes();

                for (String fileName : filesToDownload) {
                    String currentFilePath = finalTempPath + "/" + fileName;
                    File destFile = new File(currentFilePath);
                    boolean needDownload = true;

                    // Проверяем существующий файл
                    if (destFile.exists()) {
                        // The first list entry with exactly the same name wins.
                        FileHashInfo hashInfo = expectedHashes.stream()
                                .filter(h -> h.getFileName().equals(fileName))
                                .findFirst()
                                .orElse(null);

                        // An existing file with no entry in the list keeps needDownload true and
                        // is overwritten.
                        if (hashInfo != null) {
                            String actualHash = computeFileSha256(currentFilePath);
                            // computeFileSha256 returns uppercase hex or "" on a read error; "" or
                            // a missing expected hash never matches, so the file is deleted and
                            // fetched again.
                            if (actualHash.equalsIgnoreCase(hashInfo.getExpectedHash())) {
                                needDownload = false;
                                SwingUtilities.invokeLater(() -> {
                                    statusLabel.setText("✓ Файл актуален: " + fileName);
                                    statusLabel.setForeground(new Color(0, 200, 0));
                                });
                            } else {
                                // The delete result is ignored; downloadFile's FileOutputStream
                                // overwrites the file in any case.
                                destFile.delete();
                                SwingUtilities.invokeLater(() -> {
                                    statusLabel.setText("⚠ Файл устарел: " + fileName);
                                    statusLabel.setForeground(Color.ORANGE);
                                });
                            }
                        }
                    }

                    if (needDownload) {
                        String url = URL + "/minecraft/launcher/" + fileName;
                        SwingUtilities.invokeLater(() -> {
                            statusLabel.setText("⬇ Скачивание: " + fileName);
                            statusLabel.setForeground(Color.YELLOW);
                        });

                        // Throws on a non-200 reply or I/O error, which stops the loop; archives
                        // fetched before that stay on disk.
                        downloadFile(url, currentFilePath);

                        SwingUtilities.invokeLater(() -> {
                            statusLabel.setText("✓ Скачан: " + fileName);
                            statusLabel.setForeground(new Color(0, 200, 0));
                        });
                    }
                }

                // checkFilesAndDirectories recomputes the login button from the disk state, so
                // only the combo and download button are set here.
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("✓ Все файлы загружены!");
                    statusLabel.setForeground(new Color(0, 200, 0));
                    checkFilesAndDirectories();
                    versionCombo.setEnabled(true);
                    downloadButton.setEnabled(false);
                    JOptionPane.showMessageDialog(frame,
                            "Все файлы успешно загружены!\n\nНажмите 'Распаковать' для установки.",
                            "Готово",
                            JOptionPane.INFORMATION_MESSAGE);
                });

            } catch (Exception e) {
                // The failure path re-enables login, version choice and download regardless of
                // which archives are on disk.
                SwingUtilities.invokeLater(() -> {
                    showError("Ошибка скачивания: " + e.getMessage());
                    loginButton.setEnabled(true);
                    versionCombo.setEnabled(true);
                    downloadButton.setEnabled(true);
                });
            }
        });
    }

    /**
     * Parses blocks of a "Файл:" line followed by a "Хэш:" line, stripping the 5- and 4-character
     * prefixes, so "Файл: mods.zip" yields "mods.zip"; a hash before any file line is ignored and
     * a file without one keeps a null hash.
     */
    private static List<FileHashInfo> getLauncherFileHashes() {
        List<FileHashInfo> hashes = new ArrayList<>();
        try {
            String content = downloadString(URL + "/minecraft/launcher/file_list_with_hashes.txt");
            if (content == null || content.isEmpty()) return hashes;

            // downloadString already rejoined lines with "\n"; trim then drops any leftover
            // carriage return or padding.
            String[] lines = content.split("\n");
            FileHashInfo currentFile = null;

            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("Файл:")) {
                    if (currentFile != null && currentFile.getFileName() != null) {
                        hashes.add(currentFile);
                    }
                    currentFile = new FileHashInfo();
                    currentFile.setFileName(line.substring(5).trim());
                } else if (line.startsWith("Хэш:") && currentFile != null) {
                    currentFile.setExpectedHash(line.substring(4).trim());
                }
            }
            if (currentFile != null && currentFile.getFileName() != null) {
                hashes.add(currentFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hashes;
    }

    /**
     * Hashes in 8 KB chunks so large archives are not held in memory; the 32-byte digest becomes
     * 64 uppercase hex characters, and any error yields "".
     */
    private static String computeFileSha256(String filePath) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (FileInputStream fis = new FileInputStream(filePath)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = fis.read(buffer)) != -1) {
                    md.update(buffer, 0, read);
                }
            }
            byte[] hashBytes = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString().toUpperCase();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Blocks the calling thread; a non-200 reply throws before the destination file is opened, so
     * error bodies are never written there.
     */
    private static void downloadFile(String url, String destPath) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        conn.connect();

        int responseCode = conn.getResponseCode();
        if (responseCode != 200) {
            throw new Exception("Ошибка сервера: " + responseCode);
        }

        // -1 when the length is unknown or larger than Integer.MAX_VALUE, and then no progress is
        // shown.
        int contentLength = conn.getContentLength();
        long totalDownloaded = 0;

        try (InputStream is = conn.getInputStream();
             FileOutputStream fos = new FileOutputStream(destPath);
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {

            byte[] buffer = new byte[8192];
            int read;

            while ((read = is.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
                totalDownloaded += read;

                if (contentLength > 0) {
                    // Long arithmetic avoids overflow: 5,000,000 of 20,000,000 bytes gives 25;
                    // each 8 KB chunk posts one UI update.
                    int progress = (int) (totalDownloaded * 100 / contentLength);
                    SwingUtilities.invokeLater(() -> {
                        progressBar.setVisible(true);
                        progressBar.setValue(progress);
                    });
                }
            }
        }

        // The bar is hidden and reset only after a complete transfer; an exception skips this.
        SwingUtilities.invokeLater(() -> {
            progressBar.setVisible(false);
            progressBar.setValue(0);
        });
    }

    /**
     * Runs on a worker: one pass counts entries in all archives, a second extracts them against
     * one shared progress bar.
     */
    private static void extractAllFiles() throws Exception {
        if (currentVersion == null) {
            throw new Exception("Версия не выбрана!");
        }

        String tempPath = settings.getTempFilePath();
        if (tempPath == null || tempPath.isEmpty()) {
            tempPath = MINECRAFT_BASE;
        }

        String versionPath = tempPath + "/" + currentVersion.getFolderName();
        // The version folder is created up front because the game and mod archives unpack into it.
        new File(versionPath).mkdirs();

        String[] zipsToExtract = {
                currentVersion.getRequiredZipJDK(),
                currentVersion.getRequiredZipMine(),
                currentVersion.getRequiredZipMods()
        };

        SwingUtilities.invokeLater(() -> {
            progressBar.setVisible(true);
            progressBar.setValue(0);
            progressBar.setMaximum(100);
            progressBar.setString("Подготовка к распаковке...");
        });

        int totalFiles = 0;

        // Считаем общее количество файлов во всех архивах
        for (String zipFile : zipsToExtract) {
            // Missing or unreadable archives add nothing here and are dealt with in the extraction
            // pass; for example, archives of 120, 3000 and 80 entries total 3200.
            String zipPath = tempPath + "/" + zipFile;
            if (new File(zipPath).exists()) {
                try (ZipFile zip = new ZipFile(zipPath)) {
                    totalFiles += zip.size();
                } catch (Exception e) {
                    // Игнорируем ошибки подсчета
                }
            }
        }
        // A floor of 1 keeps the later percentage division from dividing by zero when every count
        // failed.
        final int totalFilesCount = Math.max(totalFiles, 1);
        // A one-element array works as a counter that the unzip calls can increment while the
        // variable stays effectively final.
        final int[] filesProcessed = {0};

        for (String zipFile : zipsToExtract) {
            String zipPath = tempPath + "/" + zipFile;
            // A missing archive stops extraction; archives unpacked before it stay on disk.
            if (!new File(zipPath).exists()) {
                throw new Exception("Файл не найден: " + zipFile + "\nСначала скачайте файлы!");
            }

            String destDir;
            // Any archive whose name contains "jdk", in any case, unpacks into the install root,
            // where the file check and launch look for the JDK folder; the others unpack into the
            // version folder.
            if (zipFile.toLowerCase().contains("jdk")) {
                destDir = tempPath;
            } else {
                destDir = versionPath;
            }

            SwingUtilities.invokeLater(() -> {
                statusLabel.setText("📦 Распаковка: " + zipFile);
                statusLabel.setForeground(Color.YELLOW);
                progressBar.setString("Распаковка: " + zipFile);
            });

            // Распаковка с прогрессом
            unzipFileWithProgress(zipPath, destDir, totalFilesCount, filesProcessed);
        }

        // Posted once after every archive is unpacked; the file check then enables login when all
        // directories exist.
        SwingUtilities.invokeLater(() -> {
            progressBar.setVisible(false);
            progressBar.setValue(0);
            statusLabel.setText("✓ Распаковка завершена!");
            statusLabel.setForeground(new Color(0, 200, 0));
            checkFilesAndDirectories();
            JOptionPane.showMessageDialog(frame,
                    "Все файлы успешно распакованы!\n\nМожно запускать игру.",
                    "Готово",
                    JOptionPane.INFORMATION_MESSAGE);
        });
    }

    // Файл записи архива; путь, уходящий за папку назначения, не принимается
    private static File entryFile(String destDir, ZipEntry entry) throws Exception {
        File entryFile = new File(destDir, entry.getName());
        // Both sides are made absolute and normalized, and Path.startsWith compares whole name
        // components, so an entry "../x" or a sibling folder such as "/a/bc" against "/a/b" is
        // rejected.
        if (!entryFile.toPath().toAbsolutePath().normalize().startsWith(Paths.get(destDir).toAbsolutePath().normalize())) {
            throw new Exception("Недопустимый путь в архиве: " + entry.getName());
        }
        return entryFile;
    }

    /**
     * Used by restoreMods; it writes the same way as the progress variant but reports nothing and
     * overwrites existing files.
     */
    private static void unzipFile(String zipPath, String destDir) throws Exception {
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File entryFile = entryFile(destDir, entry);

                if (entry.isDirectory()) {
                    // Directory entries only create folders and write no data.
                    entryFile.mkdirs();
                    continue;
                }

                // Parents are created for every file because archives may omit directory entries
                // or list files before their folder.
                entryFile.getParentFile().mkdirs();
                try (InputStream is = zipFile.getInputStream(entry);
                     FileOutputStream fos = new FileOutputStream(entryFile);
                     BufferedOutputStream bos = new BufferedOutputStream(fos)) {

                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = is.read(buffer)) != -1) {
                        bos.write(buffer, 0, read);
                    }
                }
            }
        }
    }

    /**
     * totalFiles and filesProcessed span every archive of one extraction, so the bar runs 0-100
     * once across all of them.
     */
    private static void unzipFileWithProgress(String zipPath, String destDir, int totalFiles, int[] filesProcessed) throws Exception {
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            int entryCount = zipFile.size();
            int currentEntry = 0;

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                currentEntry++;
                // Directory entries are counted too, which matches the zip.size counts used for
                // the total.
                filesProcessed[0]++;

                // Обновляем прогресс каждые 5 файлов и на последнем файле
                if (currentEntry % 5 == 0 || currentEntry == entryCount) {
                    // Example: 250 entries processed of 1000 gives 25; updates are posted every 5
                    // entries and at each archive's last entry to limit event-thread traffic.
                    final int progress = totalFiles > 0 ? (filesProcessed[0] * 100) / totalFiles : 0;
                    // Names longer than 30 characters are shown as their first 27 characters plus
                    // "...", keeping the bar text at most 30 characters for the name.
                    final String fileName = entry.getName();
                    SwingUtilities.invokeLater(() -> {
                        progressBar.setValue(progress);
                        progressBar.setString(String.format("Распаковка: %s (%d%%)",
                                fileName.length() > 30 ? fileName.substring(0, 27) + "..." : fileName,
                                progress));
                    });
                }

                // The path is checked before any folder or file for the entry is created.
                File entryFile = entryFile(destDir, entry);

                if (entry.isDirectory()) {
                    entryFile.mkdirs();
                    continue;
                }

                entryFile.getParentFile().mkdirs();
                try (InputStream is = zipFile.getInputStream(entry);
                     FileOutputStream fos = new FileOutputStream(entryFile);
                     BufferedOutputStream bos = new BufferedOutputStream(fos)) {

                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = is.read(buffer)) != -1) {
                        bos.write(buffer, 0, read);
                    }
                }
            }
        }
    }

    /**
     * Must run on the event thread because it sets the dot and label; only the socket connect
     * moves to a worker.
     */
    private static void checkServerStatus() {
        if (currentVersion == null) return;

        statusCircle.setForeground(Color.YELLOW);
        statusLabel.setText("Проверка сервера...");
        statusLabel.setForeground(Color.GRAY);

        executor.submit(() -> {
            // Address and port are read on the worker, while the result text reads currentVersion
            // again on the event thread, so a version change mid-probe can pair one version's
            // result with another's name.
            String ip = currentVersion.getServerIp();
            int port = currentVersion.getServerPort();
            boolean online = false;

            try (Socket socket = new Socket()) {
                // A 3000 ms connect timeout; any exception, such as an unresolved host, refused
                // connection or out-of-range port, counts as offline.
                socket.connect(new InetSocketAddress(ip, port), 3000);
                online = true;
            } catch (Exception e) {
                online = false;
            }

            final boolean isOnline = online;
            SwingUtilities.invokeLater(() -> {
                if (isOnline) {
                    statusCircle.setForeground(new Color(0, 200, 0));
                    statusLabel.setText("Сервер " + currentVersion.getDisplayName() + " онлайн");
                    statusLabel.setForeground(new Color(0, 200, 0));
                } else {
                    statusCircle.setForeground(Color.RED);
                    statusLabel.setText("Сервер " + currentVersion.getDisplayName() + " оффлайн");
                    statusLabel.setForeground(Color.RED);
                }
            });
        });
    }

    private static void startStatusChecker() {
        statusChecker = Executors.newSingleThreadScheduledExecutor();
        // The timer thread only posts work, so checkServerStatus runs on the event thread; the
        // first run comes after 10 seconds, then every 30.
        statusChecker.scheduleAtFixedRate(() -> {
            SwingUtilities.invokeLater(() -> {
                if (currentVersion != null) {
                    checkServerStatus();
                }
            });
        }, 10, 30, TimeUnit.SECONDS);
    }

    /**
     * Runs on the event thread; validation happens here and the network work on workers.
     */
    private static void onLogin() {
        String username = usernameField.getText().trim();
        // getPassword returns a char array, copied here into a String for hashing.
        String password = new String(passwordField.getPassword());

        // Checked in order: login, then password, then version, showing only the first problem
        // found.
        if (username.isEmpty()) {
            showError("Введите логин!");
            return;
        }

        if (password.isEmpty()) {
            showError("Введите пароль!");
            return;
        }

        if (currentVersion == null) {
            showError("Выберите версию игры!");
            return;
        }

        // Disabling the button keeps a second click from starting a parallel sign-in; it is
        // re-enabled on failure or after the game exits.
        loginButton.setEnabled(false);
        loginButton.setText("Авторизация...");
        statusLabel.setText("Авторизация...");

        executor.submit(() -> {
            try {
                // Returns a token on status "success" and throws otherwise, so the "wrong login"
                // branch below is reached only when a success reply carries a missing or empty
                // token.
                String token = authenticateUser(username, password);

                SwingUtilities.invokeLater(() -> {
                    if (token != null && !token.isEmpty()) {
                        statusLabel.setText("✓ Авторизация успешна!");
                        statusLabel.setForeground(new Color(0, 200, 0));
                        loginButton.setText("Запуск...");

                        // The login is remembered only after the server accepted it.
                        settings.setLogin(username);
                        saveSettings(settings);
                        saveAuth(username, token);

                        // A second worker is used because launchMinecraft blocks until the game
                        // exits.
                        executor.submit(() -> {
                            try {
                                // False when the mods folder is missing or differs from the server
                                // list; restoreMods then replaces the whole folder before launch.
                                boolean modsValid = checkModsIntegrity();
                                if (!modsValid) {
                                    SwingUtilities.invokeLater(() -> {
                                        statusLabel.setText("⚠ Восстановление модов...");
                                        statusLabel.setForeground(Color.ORANGE);
                                    });
                                    restoreMods();
                                }

                                launchMinecraft(username, token);

                            } catch (Exception ex) {
                                SwingUtilities.invokeLater(() -> {
                                    showError("Ошибка запуска: " + ex.getMessage());
                                    loginButton.setEnabled(true);
                                    loginButton.setText("Войти и запустить игру");
                                });
                            }
                        });

                    } else {
                        statusLabel.setText("✗ Неверный логин или пароль!");
                        statusLabel.setForeground(Color.RED);
                        loginButton.setEnabled(true);
                        loginButton.setText("Войти и запустить игру");
                    }
                });

            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> {
                    showError("Ошибка авторизации: " + e.getMessage());
                    loginButton.setEnabled(true);
                    loginButton.setText("Войти и запустить игру");
                });
            }
        });
    }

    /**
     * Posts {"login", "password"} as JSON, where password is the lowercase hex MD5 of what was
     * typed; a reply with status "success" carries the token.
     */
    private static String authenticateUser(String username, String password) throws Exception {
        String passwordHash = md5(password);

        System.out.println("=== АВТОРИЗАЦИЯ ===");
        System.out.println("Логин: " + username);

        String jsonData = new JSONObject()
                .put("login", username)
                .put("password", passwordHash)
                .toString();
        System.out.println("Отправка на: " + AUTH_URL);

        HttpURLConnection conn = (HttpURLConnection) new URL(AUTH_URL).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);

        try (OutputStream os = conn.getOutputStream()) {
            os.write(jsonData.getBytes(StandardCharsets.UTF_8));
            os.flush();
        }

        int responseCode = conn.getResponseCode();
        System.out.println("Код ответа сервера: " + responseCode);

        StringBuilder response = new StringBuilder();
        // For non-2xx codes the body comes from the error stream, so the server's message field
        // can still reach the user.
        InputStream inputStream = (responseCode >= 200 && responseCode < 300)
                ? conn.getInputStream() : conn.getErrorStream();

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which leaves JSON meaning unchanged since
                // newlines there are only whitespace.
                response.append(line);
            }
        }

        String jsonResponse = response.toString();

        if (jsonResponse == null || jsonResponse.trim().isEmpty()) {
            throw new Exception("Пустой ответ от сервера");
        }

        // A body that is not JSON throws here and reaches onLogin's catch as an authorization
        // error.
        JSONObject obj = new JSONObject(jsonResponse);

        String status = obj.optString("status");
        if ("success".equals(status)) {
            String token = obj.optString("token");
            System.out.println("✓ Авторизация успешна!");
            return token;
        } else {
            String message = obj.optString("message", "Неизвестная ошибка");
            System.out.println("✗ Ошибка: " + message);
            throw new Exception(message);
        }
    }

    /**
     * Null is treated as ""; the 16-byte digest becomes 32 lowercase hex characters, unlike the
     * uppercase SHA-256 helpers.
     */
    private static String md5(String input) {
        if (input == null) input = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hashBytes = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return input;
        }
    }

    /**
     * Called on a worker before launch; it compares the local mods folder with the per-version
     * server list.
     */
    private static boolean checkModsIntegrity() throws Exception {
        if (currentVersion == null) return false;

        String tempPath = settings.getTempFilePath();
        if (tempPath == null || tempPath.isEmpty()) {
            tempPath = MINECRAFT_BASE;
        }

        String modsPath = tempPath + "/" + currentVersion.getFolderName()
                + "/" + currentVersion.getMinecraftFolder() + "/mods";
        File modsDir = new File(modsPath);

        // A missing mods folder counts as invalid, which triggers restoreMods.
        if (!modsDir.exists()) return false;

        List<ServerFileInfo> serverFiles = getServerFileList();
        // An unreachable or empty list counts as valid, so the launch goes ahead without a
        // comparison.
        if (serverFiles == null || serverFiles.isEmpty()) return true;

        File[] localFiles = modsDir.listFiles();
        // Counts must match exactly; for example, 3 listed files and 4 local ones give false.
        if (localFiles == null || localFiles.length != serverFiles.size()) return false;

        // Each local entry must match a list entry by exact name and case-insensitive hash; the
        // nested loops cost local times listed comparisons.
        for (File localFile : localFiles) {
            String localHash = computeSha256(localFile);
            boolean found = false;

            for (ServerFileInfo serverFile : serverFiles) {
                if (serverFile.getFileName().equals(localFile.getName())
                        && serverFile.getHash().equalsIgnoreCase(localHash)) {
                    found = true;
                    break;
                }
            }

            if (!found) return false;
        }

        return true;
    }

    /**
     * Reads the per-version list at /api/<FolderName>/file_list_with_hashes.txt in the same
     * "Файл:"/"Хэш:" format as the launcher list, also dropping entries with empty names;
     * currentVersion must be non-null, which the caller ensures.
     */
    private static List<ServerFileInfo> getServerFileList() throws Exception {
        List<ServerFileInfo> files = new ArrayList<>();
        String url = URL + "/api/" + currentVersion.getFolderName() + "/file_list_with_hashes.txt";
        String content = downloadString(url);

        if (content == null || content.isEmpty()) return files;

        String[] lines = content.split("\n");
        ServerFileInfo currentFile = null;

        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("Файл:")) {
                if (currentFile != null && currentFile.getFileName() != null && !currentFile.getFileName().isEmpty()) {
                    files.add(currentFile);
                }
                currentFile = new ServerFileInfo();
                currentFile.setFileName(line.substring(5).trim());
            } else if (line.startsWith("Хэш:") && currentFile != null) {
                currentFile.setHash(line.substring(4).trim());
            }
        }

        if (currentFile != null && currentFile.getFileName() != null && !currentFile.getFileName().isEmpty()) {
            files.add(currentFile);
        }

        return files;
    }

    /**
     * Same digest and hex format as computeFileSha256, but read errors propagate to the caller
     * instead of yielding "".
     */
    private static String computeSha256(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = fis.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
        }
        byte[] hashBytes = md.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : hashBytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Replaces the mods folder: delete it, fetch the mods archive only if absent (an existing one
     * is not rechecked), then unpack it into the version folder, so the archive's entries must
     * carry the <MinecraftFolder>/mods prefix to land where the checks look.
     */
    private static void restoreMods() throws Exception {
        if (currentVersion == null) return;

        String tempPath = settings.getTempFilePath();
        if (tempPath == null || tempPath.isEmpty()) {
            tempPath = MINECRAFT_BASE;
        }

        String versionPath = tempPath + "/" + currentVersion.getFolderName();
        String modsPath = versionPath + "/" + currentVersion.getMinecraftFolder() + "/mods";
        File modsDir = new File(modsPath);

        if (modsDir.exists()) deleteDirectory(modsDir);

        String modsZip = tempPath + "/" + currentVersion.getRequiredZipMods();
        if (!new File(modsZip).exists()) {
            downloadFile(URL + "/minecraft/launcher/" + currentVersion.getRequiredZipMods(), modsZip);
        }

        unzipFile(modsZip, versionPath);
    }

    /**
     * Depth-first, because File.delete fails on a non-empty folder; failed deletes are ignored, so
     * leftovers remain without notice.
     */
    private static void deleteDirectory(File dir) {
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) deleteDirectory(child);
            }
        }
        dir.delete();
    }

    /**
     * Recurses through subfolders and matches ".jar" in any case; listFiles gives no order
     * guarantee, so library order on the classpath can differ between systems.
     */
    private static void collectJarFiles(File directory, List<File> jarFiles) {
        if (directory == null || !directory.exists() || !directory.isDirectory()) return;
        File[] files = directory.listFiles();
        if (files == null) return;

        for (File file : files) {
            if (file.isDirectory()) {
                collectJarFiles(file, jarFiles);
            } else if (file.getName().toLowerCase().endsWith(".jar")) {
                jarFiles.add(file);
            }
        }
    }

    /**
     * Fallback when the bundled JDK is missing: fixed candidates are tried in order and the first
     * existing executable wins.
     */
    private static String findSystemJava() {
        String[] possiblePaths = {
                "/usr/bin/java",
                "/Library/Java/JavaVirtualMachines/jdk1.8.0_202.jdk/Contents/Home/bin/java",
                "/Library/Java/JavaVirtualMachines/jdk1.8.0_201.jdk/Contents/Home/bin/java",
                "/Library/Java/JavaVirtualMachines/jdk1.8.0_191.jdk/Contents/Home/bin/java",
                "/Library/Java/JavaVirtualMachines/jdk1.8.0_181.jdk/Contents/Home/bin/java",
                "/Library/Java/JavaVirtualMachines/jdk1.8.0_171.jdk/Contents/Home/bin/java",
                "/Library/Java/JavaVirtualMachines/jdk1.8.0_161.jdk/Contents/Home/bin/java",
                "/Library/Java/JavaVirtualMachines/jdk1.8.0_152.jdk/Contents/Home/bin/java",
                "/Library/Internet Plug-Ins/JavaAppletPlugin.plugin/Contents/Home/bin/java"
        };

        for (String path : possiblePaths) {
            File file = new File(path);
            if (file.exists() && file.canExecute()) {
                return path;
            }
        }

        try {
            // As a last resort asks bash for `which java` and uses the first output line if it
            // names an executable file; any failure ends in null.
            Process process = Runtime.getRuntime().exec(new String[]{"/bin/bash", "-c", "which java"});
            String line;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                line = reader.readLine();
            }
            // Waiting after the output is read keeps the child from blocking on a full pipe; its
            // exit status is not checked.
            process.waitFor();
            if (line != null && !line.isEmpty()) {
                File file = new File(line);
                if (file.exists() && file.canExecute()) {
                    return line;
                }
            }
        } catch (Exception e) {
            // Игнорируем
        }

        return null;
    }


    /**
     * Runs on a worker and blocks until the game process exits, then restores the login button.
     */
    private static void launchMinecraft(String username, String token) throws Exception {
        if (currentVersion == null) throw new Exception("Версия не выбрана");
        // One retry when an earlier config fetch failed or has not finished.
        if (config == null) loadConfigForCurrentVersion();
        if (config == null) throw new Exception("Не удалось загрузить конфигурацию для: " + currentVersion.getDisplayName());

        String tempPath = settings.getTempFilePath();
        if (tempPath == null || tempPath.isEmpty()) {
            tempPath = MINECRAFT_BASE;
        }

        String versionPath = tempPath + "/" + currentVersion.getFolderName();
        String mcDir = versionPath + "/" + currentVersion.getMinecraftFolder();
        String javaPath = tempPath + "/" + currentVersion.getJdkFolder() + "/bin/java";
        String libs = mcDir + "/libraries";
        // Both paths are relative to the game folder with "/" turned into the platform separator;
        // semicolons are stripped from the Forge value, so "forge.jar;" becomes <mcDir>/forge.jar.
        String nativesPath = mcDir + "/" + config.getNativesPath().replace("/", File.separator);
        String forgeJar = mcDir + "/" + config.getForgeJar().replace("/", File.separator).replace(";", "");

        File javaFile = new File(javaPath);
        // The bundled JDK at <root>/<JdkFolder>/bin/java is preferred; a system Java is used only
        // when it is absent.
        if (!javaFile.exists()) {
            String systemJava = findSystemJava();
            if (systemJava == null) throw new Exception("Java не найдена: " + javaPath);
            javaPath = systemJava;
        }

        File forgeFile = new File(forgeJar);
        if (!forgeFile.exists()) throw new Exception("Forge JAR не найден: " + forgeJar);

        File nativesDir = new File(nativesPath);
        if (!nativesDir.exists()) throw new Exception("natives не найдены: " + nativesPath);

        // The Forge jar comes first, then every jar found under libraries, joined with ":", the
        // Unix classpath separator.
        StringBuilder classpath = new StringBuilder();
        classpath.append(forgeJar);

        File libsDir = new File(libs);
        if (libsDir.exists() && libsDir.isDirectory()) {
            List<File> allJars = new ArrayList<>();
            collectJarFiles(libsDir, allJars);
            for (File jar : allJars) {
                classpath.append(":").append(jar.getAbsolutePath());
            }
        }

        // Settings strings are used verbatim and empty values fall back, so RAM "4096" becomes
        // "-Xmx4096M" and an empty one "-Xmx2048M".
        String ram = settings.getRam();
        if (ram == null || ram.isEmpty()) ram = "2048";

        String width = settings.getWidth();
        if (width == null || width.isEmpty()) width = "1280";

        String height = settings.getHeight();
        if (height == null || height.isEmpty()) height = "720";

        // Every JVM option must come before the main class; everything after
        // net.minecraft.launchwrapper.Launch is handed to the game as program arguments, and the
        // main class is written here directly.
        List<String> command = new ArrayList<>();
        command.add(javaPath);
        command.add("-Djava.library.path=" + nativesPath);
        command.add("-cp");
        command.add(classpath.toString());
        command.add("-Xmx" + ram + "M");
        command.add("-XX:+UnlockExperimentalVMOptions");
        command.add("-XX:+UseG1GC");
        command.add("-Dfml.ignoreInvalidMinecraftCertificates=true");
        command.add("-Dfml.ignorePatchDiscrepancies=true");
        command.add("-Djava.net.preferIPv4Stack=true");
        command.add("-Dminecraft.applet.TargetDirectory=" + mcDir);
        command.add("-DlibraryDirectory=" + libs);
        command.add("net.minecraft.launchwrapper.Launch");
        command.add("--username");
        command.add(String.valueOf(username));
        command.add("--version");
        command.add("Forge 1.12.2");
        command.add("--gameDir");
        command.add(mcDir);
        command.add("--assetsDir");
        command.add(mcDir + "/assets");
        command.add("--assetIndex");
        command.add("1.12");
        command.add("--uuid");
        // The same token is passed as both --uuid and --accessToken.
        command.add(String.valueOf(token));
        command.add("--accessToken");
        command.add(String.valueOf(token));
        command.add("--userType");
        command.add("mojang");
        command.add("--tweakClass");
        command.add("net.minecraftforge.fml.common.launcher.FMLTweaker");
        command.add("--versionType");
        command.add("Forge");
        command.add("--width");
        command.add(width);
        command.add("--height");
        command.add(height);

        // The joined string is only for the log; ProcessBuilder gets the list, so paths containing
        // spaces stay single arguments.
        String fullCommand = String.join(" ", command);

        appendConsole("=== ЗАПУСК MINECRAFT ===");
        // Every occurrence of the token is masked with "***"; an empty token is skipped because
        // String.replace with an empty target would insert "***" between every character.
        appendConsole(token == null || token.isEmpty() ? fullCommand : fullCommand.replace(token, "***"));

        // The username and token are written again just before the process starts.
        saveAuth(username, token);

        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(new File(mcDir));
        // Merging stderr into stdout lets one reader drain both streams; an undrained pipe can
        // stall the child once the OS buffer fills.
        pb.redirectErrorStream(true);

        minecraftProcess = pb.start();

        // A separate pool task copies each output line to the console with a "[MINECRAFT]" prefix
        // and ends when the process closes its output.
        executor.submit(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(minecraftProcess.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    final String logLine = line;
                    SwingUtilities.invokeLater(() -> {
                        if (consoleArea != null) {
                            consoleArea.append("[MINECRAFT] " + logLine + "\n");
                            consoleArea.setCaretPosition(consoleArea.getDocument().getLength());
                        }
                    });
                }
            } catch (Exception e) {
                appendConsole("Ошибка чтения вывода: " + e.getMessage());
            }
        });

        // This worker waits for the game here; the exit code is logged and the UI reset is posted
        // afterwards.
        int exitCode = minecraftProcess.waitFor();
        appendConsole("Игра завершена с кодом: " + exitCode);

        SwingUtilities.invokeLater(() -> {
            statusLabel.setText("Игра завершена (код: " + exitCode + ")");
            loginButton.setEnabled(true);
            loginButton.setText("Войти и запустить игру");
        });
    }

    /**
     * Returns the body, or "" for a null or empty URL, a non-200 reply or any exception, never
     * null; readLine drops "\r\n" or "\n" and each line gets "\n" back, so a non-empty result ends
     * with "\n".
     */
    private static String downloadString(String url) {
        if (url == null || url.isEmpty()) return "";
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.connect();

            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                System.out.println("Ошибка HTTP: " + responseCode + " для URL: " + url);
                return "";
            }

            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            }
            return sb.toString();
        } catch (Exception e) {
            System.out.println("Ошибка загрузки: " + url + " - " + e.getMessage());
            return "";
        }
    }

    private static ServerVersionsConfig parseVersionsXML(String xml) {
        ServerVersionsConfig config = new ServerVersionsConfig();
        List<ServerVersion> versions = new ArrayList<>();

        if (xml == null || xml.trim().isEmpty()) {
            System.out.println("WARNING: XML is null or empty in parseVersionsXML");
            config.setVersions(versions);
            return config;
        }

        try {
            // Splits on opening and closing ServerVersion tags and keeps only chunks holding a
            // DisplayName, so
            // "<Versions><ServerVersion><DisplayName>A</DisplayName></ServerVersion></Versions>"
            // yields one entry from its middle chunk.
            String[] entries = xml.split("</?ServerVersion>");
            for (String entry : entries) {
                if (entry.trim().isEmpty() || !entry.contains("<DisplayName>")) continue;

                ServerVersion v = new ServerVersion();
                v.setDisplayName(extractTag(entry, "DisplayName"));
                v.setFolderName(extractTag(entry, "FolderName"));
                v.setMinecraftFolder(extractTag(entry, "MinecraftFolder"));
                v.setJdkFolder(extractTag(entry, "JDKFolder"));
                v.setRequiredZipJDK(extractTag(entry, "RequiredZipJDK"));
                v.setRequiredZipMine(extractTag(entry, "RequiredZipMine"));
                v.setRequiredZipMods(extractTag(entry, "RequiredZipMods"));
                // The tag is read as spelled, "SeverIp"; a file with any other spelling yields an
                // empty address.
                v.setServerIp(extractTag(entry, "SeverIp"));

                // A missing port leaves the setter uncalled, so ServerVersion keeps its own value;
                // a non-numeric one becomes 25565.
                String portStr = extractTag(entry, "ServerPort");
                if (!portStr.isEmpty()) {
                    try {
                        v.setServerPort(Integer.parseInt(portStr));
                    } catch (NumberFormatException e) {
                        System.out.println("WARNING: Invalid port: " + portStr);
                        v.setServerPort(25565);
                    }
                }

                // Only the exact, case-sensitive text "true" marks an entry as default.
                v.setDefault("true".equals(extractTag(entry, "IsDefault")));
                versions.add(v);
            }
        } catch (Exception e) {
            System.out.println("Ошибка парсинга XML: " + e.getMessage());
            e.printStackTrace();
        }

        config.setVersions(versions);
        return config;
    }

    /**
     * Returns a non-null config in every case; tags that are absent come back as empty strings.
     */
    private static LaunchConfig parseLaunchConfigXML(String xml) {
        LaunchConfig config = new LaunchConfig();

        if (xml == null || xml.trim().isEmpty()) {
            System.out.println("WARNING: XML is null or empty in parseLaunchConfigXML");
            return config;
        }

        try {
            config.setForgeJar(extractTag(xml, "forgeJar"));
            config.setClassPath(extractTag(xml, "ClassPath"));
            config.setNativesPath(extractTag(xml, "NativesPath"));
            config.setLaunchParameters(extractTag(xml, "LaunchParameters"));
            config.setMainClass(extractTag(xml, "MainClass"));

            // An empty MainClass falls back to the launchwrapper class.
            if (config.getMainClass() == null || config.getMainClass().isEmpty()) {
                config.setMainClass("net.minecraft.launchwrapper.Launch");
            }

            System.out.println("Парсинг конфигурации завершен успешно");
            System.out.println("ForgeJar: " + config.getForgeJar());
            System.out.println("MainClass: " + config.getMainClass());

        } catch (Exception e) {
            System.out.println("Ошибка парсинга LaunchConfig XML: " + e.getMessage());
            e.printStackTrace();
        }

        return config;
    }

    /**
     * Takes the first "<tag>" and the first matching close after it and trims the content;
     * entities are not decoded and tags with attributes are not found, so extractTag("<a> x </a>",
     * "a") gives "x".
     */
    private static String extractTag(String xml, String tag) {
        if (xml == null || xml.trim().isEmpty() || tag == null || tag.isEmpty()) {
            return "";
        }

        try {
            String open = "<" + tag + ">";
            String close = "</" + tag + ">";
            int start = xml.indexOf(open);
            if (start == -1) return "";
            int end = xml.indexOf(close, start);
            if (end == -1) return "";
            return xml.substring(start + open.length(), end).trim();
        } catch (Exception e) {
            System.out.println("Ошибка extractTag для '" + tag + "': " + e.getMessage());
            return "";
        }
    }

    /**
     * Defaults are set first and file values overlay them, so any key missing from the file keeps
     * its default.
     */
    private static AppSettings loadSettings() {
        AppSettings settings = new AppSettings();

        // Значения по умолчанию
        settings.setLogin("");
        settings.setRam("2048");
        settings.setWidth("1280");
        settings.setHeight("720");
        settings.setTempFilePath(MINECRAFT_BASE);
        settings.setComBox("");
        settings.setShowConsole(false);

        File file = new File(SETTINGS_FILE);
        System.out.println("Загрузка настроек из: " + file.getAbsolutePath());

        if (file.exists() && file.length() > 0) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Documents containing a DOCTYPE are rejected, and such a file goes to the catch
                // below.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(file);
                doc.getDocumentElement().normalize();

                // Reads each Setting element's key attribute and text; unknown keys are ignored,
                // empty or literal "null" values keep the default, and a repeated key ends with
                // its last value.
                NodeList nodes = doc.getElementsByTagName("Setting");

                for (int i = 0; i < nodes.getLength(); i++) {
                    Element element = (Element) nodes.item(i);
                    String key = element.getAttribute("key");
                    String value = element.getTextContent();

                    switch (key) {
                        case "Login":
                            if (value != null && !value.isEmpty() && !"null".equals(value)) {
                                settings.setLogin(value);
                                System.out.println("Загружен логин: " + value);
                            }
                            break;
                        case "RAM":
                            if (value != null && !value.isEmpty() && !"null".equals(value)) {
                                settings.setRam(value);
                            }
                            break;
                        case "Width":
                            if (value != null && !value.isEmpty() && !"null".equals(value)) {
                                settings.setWidth(value);
                            }
                            break;
                        case "Height":
                            if (value != null && !value.isEmpty() && !"null".equals(value)) {
                                settings.setHeight(value);
                            }
                            break;
                        case "TempFilePath":
                            if (value != null && !value.isEmpty() && !"null".equals(value)) {
                                settings.setTempFilePath(value);
                            }
                            break;
                        case "ComBox":
                            if (value != null && !value.isEmpty() && !"null".equals(value)) {
                                settings.setComBox(value);
                            }
                            break;
                        case "ShowConsole":
                            if (value != null && !value.isEmpty() && !"null".equals(value)) {
                                // Any value other than exactly "true" turns the console off.
                                settings.setShowConsole("true".equals(value));
                            }
                            break;
                    }
                }
                System.out.println("Настройки загружены из XML");
            } catch (Exception e) {
                // The values held at that point are written back, replacing the unreadable file.
                System.err.println("Ошибка загрузки настроек: " + e.getMessage());
                e.printStackTrace();
                // Сохраняем значения по умолчанию
                saveSettings(settings);
            }
        } else {
            // On first run the defaults are written so a settings file exists from then on.
            System.out.println("Файл настроек не найден, создаем новый");
            // Сохраняем значения по умолчанию
            saveSettings(settings);
        }

        return settings;
    }

    /**
     * Builds a fresh document each time with seven keys in fixed order; nulls become defaults and
     * an empty TempFilePath is written as MINECRAFT_BASE, while failures are only logged.
     */
    private static void saveSettings(AppSettings settings) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.newDocument();

            Element root = doc.createElement("Settings");
            doc.appendChild(root);

            // Сохраняем все настройки по порядку
            String[][] settingsData = {
                    {"Login", settings.getLogin() != null ? settings.getLogin() : ""},
                    {"RAM", settings.getRam() != null ? settings.getRam() : "2048"},
                    {"Width", settings.getWidth() != null ? settings.getWidth() : "1280"},
                    {"Height", settings.getHeight() != null ? settings.getHeight() : "720"},
                    {"TempFilePath", settings.getTempFilePath() != null && !settings.getTempFilePath().isEmpty() ? settings.getTempFilePath() : MINECRAFT_BASE},
                    {"ComBox", settings.getComBox() != null ? settings.getComBox() : ""},
                    {"ShowConsole", String.valueOf(settings.isShowConsole())}
            };

            for (String[] setting : settingsData) {
                Element element = doc.createElement("Setting");
                element.setAttribute("key", setting[0]);
                element.setTextContent(setting[1]);
                root.appendChild(element);
            }

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Indents nested elements by four spaces.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

            // Создаем директорию если её нет
            File settingsFile = new File(SETTINGS_FILE);
            // The parent folder is created in case the launcher folder was removed after startup.
            settingsFile.getParentFile().mkdirs();

            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(settingsFile);
            // Overwrites the settings file in full.
            transformer.transform(source, result);

            System.out.println("Настройки сохранены в XML: " + SETTINGS_FILE);

        } catch (Exception e) {
            System.err.println("Ошибка сохранения настроек: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Writes two plain-text lines, username then token, replacing any earlier contents; failures
     * are only logged.
     */
    private static void saveAuth(String username, String token) {
        try {
            File authFile = new File(AUTH_FILE);
            authFile.getParentFile().mkdirs();

            // FileWriter encodes with the platform default charset.
            try (PrintWriter writer = new PrintWriter(new FileWriter(authFile))) {
                writer.println(username);
                writer.println(token);
                writer.flush();
            }

            System.out.println("Сохранена авторизация для пользователя: " + username);
        } catch (Exception e) {
            System.err.println("Ошибка сохранения авторизации: " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Modal: setVisible at the end blocks the event thread's caller until dispose.
     */
    private static void showSettingsDialog() {
        JDialog dialog = new JDialog(frame, "Настройки", true);
        dialog.setSize(500, 400);
        dialog.setLocationRelativeTo(frame);
        dialog.setLayout(new BorderLayout(10, 10));
        dialog.getContentPane().setBackground(new Color(20, 20, 35));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new EmptyBorder(20, 20, 20, 20));
        panel.setBackground(new Color(20, 20, 35));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 10, 5, 10);
        gbc.anchor = GridBagConstraints.WEST;

        // Путь к игре
        JLabel pathLabel = new JLabel("Путь к игре:");
        pathLabel.setForeground(new Color(220, 220, 240));
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        panel.add(pathLabel, gbc);

        JPanel pathPanel = new JPanel(new BorderLayout(5, 0));
        pathPanel.setBackground(new Color(20, 20, 35));
        JTextField pathField = new JTextField(25);
        // Shows the default root when the saved path is empty, so saving unchanged stores a real
        // path.
        pathField.setText(settings.getTempFilePath() != null && !settings.getTempFilePath().isEmpty() ?
                settings.getTempFilePath() : MINECRAFT_BASE);
        pathField.setBackground(new Color(50, 50, 70));
        pathField.setForeground(Color.WHITE);
        pathField.setCaretColor(Color.WHITE);
        pathField.setBorder(BorderFactory.createLineBorder(new Color(80, 80, 100), 1));
        pathPanel.add(pathField, BorderLayout.CENTER);

        JButton browseButton = new JButton("📁 Обзор");
        browseButton.setFont(new Font("Helvetica Neue", Font.BOLD, 12));
        browseButton.setBackground(new Color(60, 60, 90));
        browseButton.setForeground(Color.WHITE);
        browseButton.setFocusPainted(false);
        browseButton.setBorder(BorderFactory.createLineBorder(new Color(90, 90, 120), 1));
        browseButton.setOpaque(true);
        // The chooser accepts only directories and opens at the typed path when that is an
        // existing folder.
        browseButton.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setDialogTitle("Выберите папку для игры");

            // Устанавливаем текущую папку если она существует
            String currentPath = pathField.getText();
            if (currentPath != null && !currentPath.isEmpty()) {
                File currentDir = new File(currentPath);
                if (currentDir.exists() && currentDir.isDirectory()) {
                    chooser.setCurrentDirectory(currentDir);
                }
            }

            int result = chooser.showOpenDialog(dialog);
            if (result == JFileChooser.APPROVE_OPTION) {
                File selectedDir = chooser.getSelectedFile();
                pathField.setText(selectedDir.getAbsolutePath());
            }
        });
        pathPanel.add(browseButton, BorderLayout.EAST);

        // The shared constraints get gridwidth and fill reset for each row because earlier rows
        // changed them.
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(pathPanel, gbc);

        // Остальные настройки (RAM, ширина, высота)
        JLabel ramLabel = new JLabel("RAM (MB):");
        ramLabel.setForeground(new Color(220, 220, 240));
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(ramLabel, gbc);

        JTextField ramField = new JTextField(10);
        ramField.setText(settings.getRam() != null ? settings.getRam() : "2048");
        ramField.setBackground(new Color(50, 50, 70));
        ramField.setForeground(Color.WHITE);
        ramField.setCaretColor(Color.WHITE);
        ramField.setBorder(BorderFactory.createLineBorder(new Color(80, 80, 100), 1));
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(ramField, gbc);

        JLabel widthLabel = new JLabel("Ширина:");
        widthLabel.setForeground(new Color(220, 220, 240));
        gbc.gridx = 0;
        gbc.gridy = 3;
        panel.add(widthLabel, gbc);

        JTextField widthField = new JTextField(10);
        widthField.setText(settings.getWidth() != null ? settings.getWidth() : "1280");
        widthField.setBackground(new Color(50, 50, 70));
        widthField.setForeground(Color.WHITE);
        widthField.setCaretColor(Color.WHITE);
        widthField.setBorder(BorderFactory.createLineBorder(new Color(80, 80, 100), 1));
        gbc.gridx = 1;
        gbc.gridy = 3;
        panel.add(widthField, gbc);

        JLabel heightLabel = new JLabel("Высота:");
        heightLabel.setForeground(new Color(220, 220, 240));
        gbc.gridx = 0;
        gbc.gridy = 4;
        panel.add(heightLabel, gbc);

        JTextField heightField = new JTextField(10);
        heightField.setText(settings.getHeight() != null ? settings.getHeight() : "720");
        heightField.setBackground(new Color(50, 50, 70));
        heightField.setForeground(Color.WHITE);
        heightField.setCaretColor(Color.WHITE);
        heightField.setBorder(BorderFactory.createLineBorder(new Color(80, 80, 100), 1));
        gbc.gridx = 1;
        gbc.gridy = 4;
        panel.add(heightField, gbc);

        JCheckBox consoleCheck = new JCheckBox("Показывать консоль");
        consoleCheck.setSelected(settings.isShowConsole());
        consoleCheck.setForeground(new Color(220, 220, 240));
        consoleCheck.setBackground(new Color(20, 20, 35));
        gbc.gridx = 0;
        gbc.gridy = 5;
        gbc.gridwidth = 2;
        panel.add(consoleCheck, gbc);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.setBackground(new Color(20, 20, 35));
        JButton saveButton = new JButton("Сохранить");
        saveButton.setFont(new Font("Helvetica Neue", Font.BOLD, 13));
        saveButton.setBackground(new Color(60, 120, 60));
        saveButton.setForeground(Color.WHITE);
        saveButton.setFocusPainted(false);
        saveButton.setBorder(BorderFactory.createLineBorder(new Color(40, 100, 40), 1));
        saveButton.setOpaque(true);
        // Values are stored as typed without checks; launchMinecraft later places them verbatim in
        // -Xmx, --width and --height, falling back only when they are empty.
        saveButton.addActionListener(e -> {
            settings.setTempFilePath(pathField.getText());
            settings.setRam(ramField.getText());
            settings.setWidth(widthField.getText());
            settings.setHeight(heightField.getText());
            settings.setShowConsole(consoleCheck.isSelected());

            saveSettings(settings);
            // Toggled only on a difference because toggleConsole flips the state instead of
            // setting it.
            if (settings.isShowConsole() != consoleVisible) toggleConsole();
            dialog.dispose();
            // The check runs again because a new install path can change which archives and
            // folders exist.
            checkFilesAndDirectories();
        });
        buttonPanel.add(saveButton);

        JButton cancelButton = new JButton("Отмена");
        cancelButton.setFont(new Font("Helvetica Neue", Font.BOLD, 13));
        cancelButton.setBackground(new Color(100, 60, 60));
        cancelButton.setForeground(Color.WHITE);
        cancelButton.setFocusPainted(false);
        cancelButton.setBorder(BorderFactory.createLineBorder(new Color(80, 40, 40), 1));
        cancelButton.setOpaque(true);
        // Cancel discards edits, since fields are copied into settings only on save.
        cancelButton.addActionListener(e -> dialog.dispose());
        buttonPanel.add(cancelButton);

        dialog.add(panel, BorderLayout.CENTER);
        dialog.add(buttonPanel, BorderLayout.SOUTH);

        dialog.setVisible(true);
    }

    /**
     * A DNS lookup of the launcher host with no connection attempt; any resolution failure counts
     * as offline.
     */
    private static boolean checkInternet() {
        try {
            InetAddress.getByName("launcher-host.example");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Revalidation makes the vertical layout give the console's space back or take it when
     * visibility changes.
     */
    private static void toggleConsole() {
        consoleVisible = !consoleVisible;
        consoleArea.setVisible(consoleVisible);
        consoleScroll.setVisible(consoleVisible);
        frame.revalidate();
        frame.repaint();
    }

    /**
     * The null check makes calls before the window exists do nothing; moving the caret to the end
     * keeps the latest line in view.
     */
    private static void appendConsole(String text) {
        if (consoleArea != null) {
            consoleArea.append(text + "\n");
            consoleArea.setCaretPosition(consoleArea.getDocument().getLength());
        }
    }

    /**
     * Modal; before the window exists frame is null and the dialog has no owner.
     */
    private static void showError(String message) {
        JOptionPane.showMessageDialog(frame, message, "Ошибка", JOptionPane.ERROR_MESSAGE);
    }
}
