/*
 * Feeds FskDecoder directly, with FskEncoder output or synthetic samples, and collects the frames
 * it reports. This checks which inputs count as a frame and which are rejected, without any
 * activity involved.
 */
package ua.priverio.incubator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Rules of the link: what FskDecoder takes for a frame, and what the packets refuse. */
public class FskRulesTest {
    /**
     * Filled from onBytes, so each test reads the frames decoded by its own feed calls.
     */
    final List<byte[]> frames = new ArrayList<>();
    final FskConfig config = config();
    final FskDecoder decoder = new FskDecoder(config, new FskDecoder.DecoderListener() {
        @Override
        public void onStatus(int statusCode) {
        }

        @Override
        public void onBytes(byte[] bytes) {
            frames.add(bytes);
        }
    });
    final FskEncoder encoder = new FskEncoder(config);

    static FskConfig config() {
        try {
            return new FskConfig();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    void feed(short[] samples) {
        // Passes the samples in chunks of at most 4096. This stays well under the size that
        // appendSamples refuses.
        for (int i = 0; i < samples.length; i += 4096)
            decoder.appendSamples(Arrays.copyOfRange(samples, i, Math.min(samples.length, i + 4096)));
    }

    @Test
    public void noiseAndAnUnclearToneAreNotTakenForBytes() {
        // A fixed seed makes the noise the same on every run.
        Random random = new Random(1);
        short[] noise = new short[config.sampleRate];
        for (int i = 0; i < noise.length; i++) noise[i] = (short) (random.nextGaussian() * 8000);
        // both tones at once, as loud as each other
        short[] both = new short[config.sampleRate];
        for (int i = 0; i < both.length; i++)
            both[i] = (short) (8000 * (Math.sin(2 * Math.PI * config.lowFreq * i / config.sampleRate)
                    + Math.sin(2 * Math.PI * config.highFreq * i / config.sampleRate)));
        feed(noise);
        feed(both);
        // A trailing block of silence lets any partial frame be flushed before the count is
        // checked.
        feed(new short[4096]);
        assertEquals(0, frames.size());
    }

    @Test
    public void aFrameWithoutItsStopBitIsDroppedAndTheNextIsRead() {
        short[] broken = encoder.encode(new byte[]{0x3c});
        int bit = config.samplesPerBit;
        // the stop bit's place gets the start bit's tone
        System.arraycopy(broken, FskEncoder.LEAD_IN_BITS * bit, broken, (FskEncoder.LEAD_IN_BITS + 9) * bit, bit);
        feed(broken);
        feed(encoder.encode(new byte[]{'R', 0x00, (byte) 0xff}));
        assertEquals(1, frames.size());
        assertArrayEquals(new byte[]{'R', 0x00, (byte) 0xff}, frames.get(0));
    }

    @Test
    public void aChunkThatCannotFitIsRefused() {
        // One sample more than a second's worth is refused with a negative result. The encoded
        // frame that follows must still decode.
        assertTrue(decoder.appendSamples(new short[config.sampleRate + 1]) < 0);
        feed(encoder.encode(new byte[]{'T', '+'}));
        assertArrayEquals(new byte[]{'T', '+'}, frames.get(0));
    }

    @Test
    public void packetsRefuseShortFrames() {
        // Each length is one byte short of what its packet needs, so every parse must fail.
        assertFalse(new FlagsPacket().parse(new byte[12]));
        assertFalse(new ReadingPacket().parse(new byte[13]));
        assertFalse(new StatusPacket().parse(new byte[27]));
    }
}
