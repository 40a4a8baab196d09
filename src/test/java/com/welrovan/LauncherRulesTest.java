/*
 * Checks the parsing and checking rules behind the launcher's tasks by calling Main's private
 * static methods through LauncherHarness.call, with no window. It shares Main's static fields and
 * HOME with other test classes in the same JVM; the mods test sets settings and currentVersion
 * itself and needs the server for the served hash list.
 */
package com.welrovan;

import static com.welrovan.LauncherHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Правила, на которых стоят задачи, без окна: методы Main вызываются через reflection. */
class LauncherRulesTest {

    @Test
    void versionsXmlKeepsBlocksWithANameAndFallsBackOnABadPort() throws Exception {
        // Three blocks: a non-numeric port with IsDefault TRUE, one with no DisplayName, and one
        // with a padded name and neither port nor folder.
        String xml = "<ServerVersions>"
                + "<ServerVersion><DisplayName>A</DisplayName><ServerPort>abc</ServerPort>"
                + "<IsDefault>TRUE</IsDefault></ServerVersion>"
                + "<ServerVersion><FolderName>без имени</FolderName></ServerVersion>"
                + "<ServerVersion><DisplayName> B </DisplayName><SeverIp>h</SeverIp>"
                + "<IsDefault>true</IsDefault></ServerVersion>"
                + "</ServerVersions>";
        List<ServerVersion> versions = ((ServerVersionsConfig) call("parseVersionsXML", xml)).getVersions();
        // The nameless block is dropped; a bad port falls back to 25565, a missing one gives 0,
        // upper-case TRUE is not default, and the name is trimmed.
        assertEquals(2, versions.size());
        assertEquals("A", versions.get(0).getDisplayName());
        assertEquals(25565, versions.get(0).getServerPort());
        assertFalse(versions.get(0).isDefault());
        assertEquals("B", versions.get(1).getDisplayName());
        assertEquals(0, versions.get(1).getServerPort());
        assertEquals("", versions.get(1).getFolderName());
        assertTrue(versions.get(1).isDefault());
        // Blank input gives an empty list, not an error.
        assertTrue(((ServerVersionsConfig) call("parseVersionsXML", "  ")).getVersions().isEmpty());
    }

    @Test
    void extractTagNeedsBothTagsAndLaunchConfigDefaultsItsMainClass() throws Exception {
        // Only the first occurrence is taken, trimmed; a missing tag or a missing closing tag
        // gives "".
        assertEquals("x", call("extractTag", "<a> x </a><a>y</a>", "a"));
        assertEquals("", call("extractTag", "<a>x</a>", "b"));
        assertEquals("", call("extractTag", "<a>x", "a"));
        LaunchConfig config = (LaunchConfig) call("parseLaunchConfigXML", "<forgeJar>f.jar</forgeJar>");
        assertEquals("f.jar", config.getForgeJar());
        assertEquals("net.minecraft.launchwrapper.Launch", config.getMainClass());
    }

    @Test
    void brokenOrNullSettingsGiveDefaultsAndABrokenFileIsRewritten() throws Exception {
        Files.createDirectories(SETTINGS.getParent());
        // Truncated XML: loading falls back to defaults and rewrites the file in the complete
        // default form.
        Files.writeString(SETTINGS, "<Settings><Setting key=\"RAM\">4096");
        AppSettings broken = (AppSettings) call("loadSettings");
        assertEquals("2048", broken.getRam());
        assertTrue(Files.readString(SETTINGS).contains("<Setting key=\"RAM\">2048</Setting>"));

        // The text "null" reads as an empty login, an empty Width as 1280, "yes" as false for
        // ShowConsole, and a missing TempFilePath as GAME.
        Files.writeString(SETTINGS, "<Settings><Setting key=\"Login\">null</Setting>"
                + "<Setting key=\"Width\"></Setting><Setting key=\"ShowConsole\">yes</Setting>"
                + "<Setting key=\"Height\">900</Setting></Settings>");
        AppSettings read = (AppSettings) call("loadSettings");
        assertEquals(List.of("", "1280", "900", GAME.toString()),
                List.of(read.getLogin(), read.getWidth(), read.getHeight(), read.getTempFilePath()));
        assertFalse(read.isShowConsole());
    }

    @Test
    void modsAreIntactOnlyWithTheServedNamesAndHashes() throws Exception {
        // The server must be listening, since integrity is judged against the names and hashes it
        // serves.
        startStub();
        AppSettings settings = new AppSettings();
        Path game = HOME.resolve("rules-game");
        settings.setTempFilePath(game.toString());
        ServerVersion version = new ServerVersion();
        version.setFolderName("1.12.2");
        version.setMinecraftFolder("minecraft");
        // The two static fields are set directly instead of being filled through the window.
        setField("settings", settings);
        setField("currentVersion", version);

        Path mods = game.resolve("1.12.2/minecraft/mods");
        Path source = Path.of("stubs/mods/1.12.2");
        // No folder, one of the two mods, and wrong bytes all fail; only exact copies of the files
        // the server hashes pass.
        assertEquals(false, call("checkModsIntegrity"));
        Files.createDirectories(mods);
        Files.copy(source.resolve("ironchests-1.12.2.jar"), mods.resolve("ironchests-1.12.2.jar"));
        assertEquals(false, call("checkModsIntegrity"));
        Files.writeString(mods.resolve("journeymap-1.12.2.jar"), "другое содержимое");
        assertEquals(false, call("checkModsIntegrity"));
        Files.copy(source.resolve("journeymap-1.12.2.jar"), mods.resolve("journeymap-1.12.2.jar"),
                StandardCopyOption.REPLACE_EXISTING);
        assertEquals(true, call("checkModsIntegrity"));
    }

    private static void setField(String name, Object value) throws Exception {
        Field f = Main.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
