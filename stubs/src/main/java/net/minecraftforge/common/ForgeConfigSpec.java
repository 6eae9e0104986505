// Stand-in for Forge's ForgeConfigSpec: typed values under dotted paths, kept in a properties file.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Properties;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;
    private final Properties stored = new Properties();

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        values.forEach(v -> v.spec = this);
    }

    /** Loads the file, if there is one, and binds the values to it. */
    public void setFile(Path file) {
        this.file = file;
        stored.clear();
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file)) { stored.load(r); } catch (IOException e) { throw new IllegalStateException(e); }
        }
    }

    public boolean isLoaded() { return file != null; }

    void save() {
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            try (Writer w = Files.newBufferedWriter(file)) { stored.store(w, null); }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {
        private final Deque<String> path = new ArrayDeque<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder push(String name) { path.addLast(name); return this; }
        public Builder pop() { path.removeLast(); return this; }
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

        abstract T parse(String text);

        /** Throws until the config has loaded, as Forge's does. */
        public T get() {
            if (spec == null || !spec.isLoaded()) throw new IllegalStateException("Cannot get config value before config is loaded.");
            String text = spec.stored.getProperty(key);
            return text == null ? fallback : parse(text);
        }
        public void set(T value) {
            if (spec == null || !spec.isLoaded()) throw new IllegalStateException("Cannot set config value before config is loaded.");
            spec.stored.setProperty(key, String.valueOf(value));
        }
        public void save() { spec.save(); }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String key, boolean fallback) { super(key, fallback); }
        @Override Boolean parse(String text) { return Boolean.parseBoolean(text); }
    }
}
