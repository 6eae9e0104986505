// Stand-in for Minecraft's LevelStorageSource: world folders under saves/ in the game directory.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class LevelStorageSource {
    private final Path saves;

    public LevelStorageSource() { this(Path.of(System.getProperty("user.dir"), "saves")); }
    public LevelStorageSource(Path saves) { this.saves = saves; }

    /** levelExists */ public boolean m_78255_(String name) { return Files.isDirectory(saves.resolve(name)); }
    /** createAccess */ public LevelStorageAccess m_78260_(String name) { return new LevelStorageAccess(saves.resolve(name)); }

    public static class LevelStorageAccess implements AutoCloseable {
        private final Path dir;

        LevelStorageAccess(Path dir) { this.dir = dir; }

        /** deleteLevel: the folder and all in it */
        public void m_78311_() throws IOException {
            if (!Files.exists(dir)) return;
            try (Stream<Path> walk = Files.walk(dir)) {
                for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }

        @Override public void close() {}
    }
}
