package ua.priverio.incubator;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the incubator board, a device that can't be had here: it sits on Robolectric's
 * audio shadows and plays the frames it is given into the app's AudioRecord as FSK tones (through
 * the project's FskEncoder), with silence between them. It hears what the app writes to its
 * AudioTrack with the project's FskDecoder, keeps the commands it heard, answers "R" with its
 * memory image and keeps a written 28-byte image as its memory.
 */
public class IncubatorStandIn implements ShadowAudioRecord.AudioRecordSource,
        ShadowAudioTrack.OnAudioDataWrittenListener, FskDecoder.DecoderListener {
    /** The board's settings memory. */
    public StatusPacket memory = new StatusPacket();
    /** Every command heard, in order. */
    public final List<byte[]> heard = new ArrayList<>();
    private final FskDecoder decoder;
    private final FskEncoder encoder;
    private final ArrayDeque<short[]> bursts = new ArrayDeque<>();
    private short[] playing;
    private int playPos;
    private int silentReads;

    private IncubatorStandIn() throws IOException {
        encoder = new FskEncoder(new FskConfig());
        decoder = new FskDecoder(new FskConfig(), this);
    }

    /** Puts a new stand-in on the audio line. */
    public static IncubatorStandIn connect() throws IOException {
        final IncubatorStandIn standIn = new IncubatorStandIn();
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
                return standIn;
            }
        });
        ShadowAudioTrack.addAudioDataListener(standIn);
        return standIn;
    }

    /** Plays one frame as one burst of tones. */
    public synchronized void play(byte[] frame) {
        bursts.add(encoder.encode(frame));
        silentReads = 0;
    }

    /** Waits until every burst and then some silence have been read and handled by the app. */
    public synchronized void awaitPlayed() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (silentReads < 2 && System.currentTimeMillis() < end) wait(100);
        if (silentReads < 2) throw new IllegalStateException("the app is not reading the audio line");
    }

    /** Waits until it has heard at least count commands. */
    public synchronized void awaitHeard(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (heard.size() < count && System.currentTimeMillis() < end) wait(100);
        if (heard.size() < count) throw new IllegalStateException("heard " + heard.size() + " commands, not " + count);
    }

    @Override
    public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
        short[] samples = new short[audioData.length / 2];
        ByteBuffer.wrap(audioData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        decoder.appendSamples(samples);
    }

    @Override
    public void onStatus(int statusCode) {
    }

    @Override
    public synchronized void onBytes(byte[] bytes) {
        if (bytes.length == 1 && bytes[0] == 'R') play(memory.toBytes());
        if (bytes.length == 28) {
            memory = new StatusPacket();
            memory.parse(bytes);
        }
        heard.add(bytes);
        notifyAll();
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        synchronized (this) {
            if (playing == null) {
                playing = bursts.poll();
                playPos = 0;
            }
            if (playing != null) {
                int count = Math.min(sizeInShorts, playing.length - playPos);
                System.arraycopy(playing, playPos, audioData, offsetInShorts, count);
                playPos += count;
                if (playPos == playing.length) playing = null;
                return count;
            }
            // A second silent read means the app has handled all that came before it.
            silentReads++;
            notifyAll();
        }
        // Silence, at the pace of the line.
        Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 0);
        try {
            Thread.sleep(sizeInShorts * 1000L / MainActivity.SAMPLE_RATE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sizeInShorts;
    }
}
