// Stand-in for Forge's ForgeConfigSpec: typed values under dotted paths, kept in a TOML file through NightConfig, as Forge keeps them.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class ForgeConfigSpec {
    private CommentedFileConfig stored;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        values.forEach(v -> v.spec = this);
    }

    /** Loads the file, if there is one, and binds the values to it. */
    public void setFile(Path file) {
        stored = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().build();
        if (Files.exists(file)) stored.load();
    }

    public boolean isLoaded() { return stored != null; }

    void save() {
        try {
            if (stored.getNioPath().getParent() != null) Files.createDirectories(stored.getNioPath().getParent());
            stored.save();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {
        private final Deque<String> path = new ArrayDeque<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder push(String name) { path.addLast(name); return this; }
        public Builder pop() { path.removeLast(); return this; }
        /**
         * The lines are dropped here, while Forge writes them into the file above the value.
         */
        public Builder comment(String... lines) { return this; }
        public BooleanValue define(String name, boolean fallback) {
            BooleanValue v = new BooleanValue(key(name), fallback);
            values.add(v);
            return v;
        }
        private String key(String name) { return path.isEmpty() ? name : String.join(".", path) + "." + name; }
        public ForgeConfigSpec build() { return new ForgeConfigSpec(values); }
    }

    public abstract static class ConfigValue<T> {
        final String key;
        final T fallback;
        ForgeConfigSpec spec;

        ConfigValue(String key, T fallback) { this.key = key; this.fallback = fallback; }

        /** Throws until the config has loaded, as Forge's does. */
        public T get() {
            if (spec == null || !spec.isLoaded()) throw new IllegalStateException("Cannot get config value before config is loaded.");
            // A missing key gives the fallback without being written to the file, where Forge's
            // spec writes missing defaults in on load.
            T value = spec.stored.get(key);
            return value == null ? fallback : value;
        }
        public void set(T value) {
            if (spec == null || !spec.isLoaded()) throw new IllegalStateException("Cannot set config value before config is loaded.");
            spec.stored.set(key, value);
        }
        public void save() { spec.save(); }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String key, boolean fallback) { super(key, fallback); }
    }
}
