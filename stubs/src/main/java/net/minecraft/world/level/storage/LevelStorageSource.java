// Stand-in for Minecraft's LevelStorageSource: world folders under a saves directory.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) { this.baseDir = baseDir; }

    /** levelExists */ public boolean m_78255_(String name) { return Files.isDirectory(baseDir.resolve(name)); }
    public boolean levelExists(String name) { return m_78255_(name); }
    /** validateAndCreateAccess */ public LevelStorageAccess m_78260_(String name) { return new LevelStorageAccess(baseDir.resolve(name)); }
    /** createAccess */ public LevelStorageAccess createAccess(String name) { return m_78260_(name); }

    public static class LevelStorageAccess implements AutoCloseable {
        private final Path dir;

        LevelStorageAccess(Path dir) { this.dir = dir; }

        /** deleteLevel */
        public void m_78311_() throws IOException {
            if (!Files.exists(dir)) return;
            try (Stream<Path> walk = Files.walk(dir)) {
                for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
            }
        }
        public void deleteLevel() throws IOException { m_78311_(); }

        /**
         * Closing does nothing in this stub, unlike Minecraft, where closing the access releases
         * the world folder's session lock.
         */
        @Override public void close() {}
    }
}
