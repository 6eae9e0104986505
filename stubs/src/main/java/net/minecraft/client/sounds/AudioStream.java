// Stand-in for Minecraft's AudioStream: decoded audio read in chunks (sound output is not rebuilt).
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public interface AudioStream extends Closeable {
    /** getFormat */ AudioFormat m_6206_();
    /** read: up to size bytes, empty at the end */ ByteBuffer m_7118_(int size) throws IOException;
}
