// Stand-in for Minecraft's SoundBufferLibrary: opens sound files as streams; there are no sound files, so every stream is silent and empty.
package net.minecraft.client.sounds;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import javax.sound.sampled.AudioFormat;
import net.minecraft.resources.ResourceLocation;

public class SoundBufferLibrary {
    /** getStream */
    public CompletableFuture<AudioStream> m_120204_(ResourceLocation path, boolean looping) {
        return CompletableFuture.completedFuture(new AudioStream() {
            @Override public AudioFormat m_6206_() { return new AudioFormat(44100F, 16, 2, true, false); }
            @Override public ByteBuffer m_7118_(int size) { return ByteBuffer.allocate(0); }
            @Override public void close() {}
        });
    }
}
