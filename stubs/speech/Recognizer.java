/*
 * Stand-in for the on-device speech engine, which is not rebuilt here: no served package ships a
 * recognition model that loads on these machines. It opens the model file that LocalAsr downloaded,
 * reads the audio it is given (16-bit PCM WAV) and answers a result computed from that audio: its
 * duration in seconds, with empty text.
 */
package speech;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public final class Recognizer {
    /** What the engine heard: the text and the length of the audio in seconds. */
    public static final class Result {
        public final String text;
        public final double seconds;
        Result(String text, double seconds) { this.text = text; this.seconds = seconds; }
    }

    private volatile boolean cancelled = false;

    public Recognizer(File model) throws IOException {
        try (InputStream in = new FileInputStream(model)) {
            if (in.read() < 0) throw new IOException("empty model");
        }
    }

    public void cancel() { cancelled = true; }

    public Result transcribe(File wav, String language, String model, int model2) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(wav))) {
            byte[] tag = new byte[4];
            in.readFully(tag);
            if (!"RIFF".equals(new String(tag, "US-ASCII"))) throw new IOException("not a WAV file");
            in.skipBytes(4);
            in.readFully(tag);
            if (!"WAVE".equals(new String(tag, "US-ASCII"))) throw new IOException("not a WAV file");
            int channels = 0, rate = 0, bits = 0;
            while (true) {
                in.readFully(tag);
                int size = Integer.reverseBytes(in.readInt());
                String id = new String(tag, "US-ASCII");
                if ("fmt ".equals(id)) {
                    int format = Short.reverseBytes(in.readShort());
                    channels = Short.reverseBytes(in.readShort());
                    rate = Integer.reverseBytes(in.readInt());
                    in.skipBytes(6);
                    bits = Short.reverseBytes(in.readShort());
                    in.skipBytes(size - 16 + (size & 1));
                    if (format != 1 || bits != 16 || channels < 1 || rate < 1)
                        throw new IOException("not 16-bit PCM");
                } else if ("data".equals(id)) {
                    if (rate == 0) throw new IOException("no format chunk");
                    long frames = 0;
                    byte[] buf = new byte[channels * 2 * 1024];
                    int left = size, n;
                    while (left > 0 && (n = in.read(buf, 0, Math.min(buf.length, left))) > 0) {
                        if (cancelled) throw new InterruptedIOException("cancelled");
                        left -= n;
                        frames += n;
                    }
                    return new Result("", frames / (2.0 * channels) / rate);
                } else {
                    in.skipBytes(size + (size & 1));
                }
            }
        } catch (EOFException e) {
            throw new IOException("truncated WAV file");
        }
    }
}
