// Stand-in for the start of a Minecraft dedicated server with Fabric Loader (not served here). It
// loads each "main" entrypoint of fabric.mod.json, starts a MinecraftServer on the world folder
// given (default "world"), runs each line typed on its console until "stop" or the end of input,
// then stops the server. It does not tick by itself: "tick [N]" does.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;

import net.fabricmc.api.ModInitializer;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        PrintStream console = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(console);
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        loadMods();

        MinecraftServer server = new MinecraftServer(Path.of(args.length > 0 ? args[0] : "world"), console);
        server.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            try {
                server.runLine(line);
            } catch (RuntimeException e) {
                console.println("Error: " + e);
            }
        }
        server.stop();
    }

    /**
     * Fabric Loader's part: every fabric.mod.json on the class path, each of its "main"
     * entrypoints created and initialized.
     */
    public static void loadMods() throws Exception {
        Enumeration<URL> modFiles = Main.class.getClassLoader().getResources("fabric.mod.json");
        while (modFiles.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(modFiles.nextElement().openStream(), StandardCharsets.UTF_8)) {
                for (JsonElement entrypoint : JsonParser.parseReader(reader).getAsJsonObject()
                        .getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                    Class<?> type = Class.forName(entrypoint.getAsString());
                    ((ModInitializer) type.getDeclaredConstructor().newInstance()).onInitialize();
                }
            }
        }
    }
}
