package ua.priverio.incubator;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Stand-in for the incubator board, a device that can't be had here: it sits on Robolectric's
 * audio shadows and plays the frames it is given into the app's AudioRecord as FSK tones (through
 * the project's FskEncoder), with silence between them.
 */
public class IncubatorStandIn implements ShadowAudioRecord.AudioRecordSource {
    private final FskEncoder encoder;
    private final ArrayDeque<short[]> bursts = new ArrayDeque<>();
    private short[] playing;
    private int playPos;
    private int silentReads;

    private IncubatorStandIn() throws IOException {
        encoder = new FskEncoder(new FskConfig());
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
        java.util.Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 0);
        try {
            Thread.sleep(sizeInShorts * 1000L / MainActivity.SAMPLE_RATE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sizeInShorts;
    }
}
