/*
 * At construction, makes sure a JSON config exists in the Forge config folder and reads a version
 * string and a base URL from it. It then fetches the first line at that URL as the remote version.
 * If that differs from the stored version, it deletes every .jar in the mods folder, downloads
 * each .jar named in the listing at the base URL plus "/mods", and records the new version only if
 * every step succeeded. Failures are printed and never thrown, and gitLink must be set before any
 * network method runs.
 */
package com.norsalix.updater;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod("pxl-updater")
public class PxlUpdater {
    /**
     * One path shared by the generate, read and update steps, so all three see the same file.
     */
    private Path configFile = FMLPaths.CONFIGDIR.get().resolve("pxl-updater.json");
    /**
     * Both fields stay null unless the config holds both keys, and in that case no network call is
     * made.
     */
    private String currentVersion;
    private String gitLink;

    public PxlUpdater() {
        // Runs before the read, so on first start the defaults just written are read back and
        // checked at once.
        generateConfigFile();

        JsonObject configData = readConfigFile();
        if (configData != null && configData.has("currentVersion") && configData.has("gitLink")) {
            this.currentVersion = configData.get("currentVersion").getAsString();
            this.gitLink = configData.get("gitLink").getAsString();

            checkForUpdates();
        }
    }

    /**
     * Writes only when the file is absent, so values already in the file are never overwritten.
     */
    private void generateConfigFile() {
        if (Files.notExists(configFile)) {
            JsonObject configData = new JsonObject();
            configData.addProperty("currentVersion", "1.0.0");
            configData.addProperty("gitLink", "https://github.com/usuario/repo/raw/main/currentVersion");

            try (Writer writer = Files.newBufferedWriter(configFile)) {
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                gson.toJson(configData, writer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the file is missing or cannot be read; Gson also returns null for an empty
     * file, which the constructor's null check covers.
     */
    private JsonObject readConfigFile() {
        if (Files.exists(configFile)) {
            try (Reader reader = Files.newBufferedReader(configFile)) {
                Gson gson = new Gson();
                return gson.fromJson(reader, JsonObject.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void checkForUpdates() {
        try {
            URL url = new URL(gitLink);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Both limits are 5000 ms, so an unreachable host fails within seconds instead of
            // hanging startup.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) 
            {
                try (InputStreamReader reader = new InputStreamReader(connection.getInputStream());
                        BufferedReader br = new BufferedReader(reader)) {
                    String firstLine = br.readLine();
                    // An empty response carries no version to compare against
                    if (firstLine == null) {
                        return;
                    }
                    // Trimming keeps a trailing space or carriage return from making equal
                    // versions differ, as with "1.0.1 " against "1.0.1".
                    String remoteVersion = firstLine.trim();

                    // This is plain string inequality, so any difference triggers an update: local
                    // "1.0.0" and remote "0.9.0" still update.
                    if (!remoteVersion.equals(currentVersion)) 
                    {
                        System.out.println("Nueva versión disponible: " + remoteVersion);
                        updateMods(remoteVersion);
                    } else {
                        System.out.println("El mod está actualizado.");
                    }
                }
            } else {
                System.out.println("No se pudo conectar al repositorio: " + connection.getResponseCode());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * "mods" is resolved against the working directory. Only top-level *.jar files are matched,
     * and the first failed delete ends the loop.
     */
    private void deleteExistingMods() {
        Path modsFolder = Paths.get("mods");
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(modsFolder, "*.jar")) {
            for (Path entry : stream) {
                Files.delete(entry);
            }
            System.out.println("Mods antiguos eliminados.");
        } catch (IOException e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Expects one file name per line and ignores lines not ending in .jar. Returns true only if
     * the listing loads and every download succeeds, so an empty listing also counts as success.
     */
    private boolean downloadModsFromGit() {
        try {
            URL url = new URL(gitLink + "/mods"); 
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // With &=, one failure keeps the result false while the remaining files are still
                // downloaded.
                boolean complete = true;
                try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    Path modsFolder = Paths.get("mods");
                    if (Files.notExists(modsFolder)) {
                        Files.createDirectories(modsFolder);
                    }

                    // An absolute, normalized base is needed so that startsWith compares like with
                    // like.
                    Path modsBase = modsFolder.toAbsolutePath().normalize();

                    String line;
                    while ((line = br.readLine()) != null) {
                        if (line.endsWith(".jar")) { // Filtra solo archivos .jar
                            Path target = modsBase.resolve(line).normalize();
                            // Rejects names that normalize outside the folder or to the folder
                            // itself, such as "a/../../x.jar", which climbs one level above mods.
                            if (!target.startsWith(modsBase) || target.equals(modsBase)) {
                                System.out.println("Nombre de mod no válido: " + line);
                                continue;
                            }
                            // The URL is built from the raw listed name, not from the normalized
                            // target path.
                            String modUrl = gitLink + "/mods/" + line;
                            complete &= downloadMod(modUrl, target);
                        }
                    }
                }
                return complete;
            } else {
                System.out.println("No se pudo obtener la lista de mods.");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * HttpURLConnection throws IOException from getInputStream on an error status, so such
     * responses end up returning false.
     */
    private boolean downloadMod(String urlString, Path destination) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, destination, StandardCopyOption.REPLACE_EXISTING);
                System.out.println("Descargado: " + destination.getFileName());
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void updateMods(String newVersion) {

        deleteExistingMods();

        // The version is written only on full success, so after a failure the old version stays
        // and the next start tries again.
        if (downloadModsFromGit()) {
            updateConfigFile(newVersion);
        }
    }

    private void updateConfigFile(String newVersion) {
        try {
            // Re-reading the file keeps any other keys it holds. The currentVersion field itself
            // is not changed.
            JsonObject configData = readConfigFile();
            if (configData != null) {
                configData.addProperty("currentVersion", newVersion);

                try (Writer writer = Files.newBufferedWriter(configFile)) {
                    Gson gson = new GsonBuilder().setPrettyPrinting().create();
                    gson.toJson(configData, writer);
                    System.out.println("Archivo de configuración actualizado a la versión " + newVersion);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
