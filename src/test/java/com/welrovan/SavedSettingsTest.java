/*
 * Starts the launcher with a settings file holding only Login, ComBox and ShowConsole, as a
 * repeated start would find it, and checks that login, version and console visibility come back
 * and that saving settings shows or hides the console without a restart.
 */
package com.welrovan;

import static com.welrovan.LauncherHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Повторный запуск: settings.xml от прошлого раза уже лежит в домашнем каталоге. */
class SavedSettingsTest {

    @BeforeAll
    static void start() throws Exception {
        startLauncher("<Settings>\n"
                + "    <Setting key=\"Login\">alex</Setting>\n"
                + "    <Setting key=\"ComBox\">Forge 1.16.5</Setting>\n"
                + "    <Setting key=\"ShowConsole\">true</Setting>\n"
                + "</Settings>\n");
    }

    @Test
    void savedLoginAndVersionComeBack() throws Exception {
        assertEquals("alex", find(frame(), JTextField.class, f -> !(f instanceof JPasswordField)).getText());
        JComboBox<?> combo = (JComboBox<?>) field("versionCombo");
        assertEquals("Forge 1.16.5", onEdt(combo::getSelectedItem));
        // The launch config follows the restored version, so forgeJar becomes the 1.16.5 jar.
        waitFor(() -> "forge-1.16.5.jar".equals(((LaunchConfig) field("config")).getForgeJar()), 20);
    }

    @Test
    void consoleFollowsTheSetting() throws Exception {
        JTextArea console = (JTextArea) field("consoleArea");
        // ShowConsole true in the file makes the console visible right after start.
        assertTrue(console.isShowing());
        saveSettings(GAME.toString(), "2048", "1280", "720", false);
        waitFor(() -> !console.isShowing(), 10);
        saveSettings(GAME.toString(), "2048", "1280", "720", true);
        waitFor(console::isShowing, 10);
    }
}
