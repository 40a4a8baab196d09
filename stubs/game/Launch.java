// Заглушка игры (stand-in): не игра, а класс net.minecraft.launchwrapper.Launch, который
// LauncherStub.java компилирует и кладёт в forge-*.jar игрового архива. Печатает полученные
// аргументы, максимальную кучу и моды из <gameDir>/mods и завершается с кодом 0.
package net.minecraft.launchwrapper;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Launch {
    public static void main(String[] args) {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].startsWith("--")) options.put(args[i].substring(2), args[i + 1]);
        }
        String gameDir = options.get("gameDir");
        out.println("Заглушка игры запущена");
        out.println("Игрок: " + options.get("username"));
        out.println("Папка игры: " + gameDir);
        out.println("Окно: " + options.get("width") + "x" + options.get("height"));
        out.println("Макс. память: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MB");

        String[] mods = new File(gameDir, "mods").list();
        if (mods != null) Arrays.sort(mods);
        out.println("Моды: " + (mods == null ? "нет папки mods" : String.join(", ", mods)));
    }
}
