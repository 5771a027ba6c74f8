// Stand-in for Forge, the host that loads this mod (not served by any registry here): the game's config folder.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    CONFIGDIR;

    // The config folder of the game folder (the working directory), made as the game makes it
    public Path get() {
        Path folder = Paths.get("config").toAbsolutePath();
        try {
            return Files.createDirectories(folder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
