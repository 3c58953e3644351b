package ua.priverio.incubator;

/**
 * Turns bytes into the tones that FskDecoder reads: a HIGH carrier lead-in, then for each byte a
 * LOW start bit, eight data bits least significant first (1 is HIGH) and a HIGH stop bit, then
 * silence so the decoder flushes the frame. HIGH is the lowFreq tone and LOW the highFreq tone.
 */
public class FskEncoder {
    static final int LEAD_IN_BITS = 20;
    static final int TRAILING_SILENCE_BITS = 20;
    private static final double AMPLITUDE = 0.5 * Short.MAX_VALUE;

    private FskConfig config;
    private double phase;

    public FskEncoder(FskConfig config) {
        this.config = config;
    }

    public short[] encode(byte[] bytes) {
        // Ten bits per byte (start, eight data, stop) sit between lead-in and silence. For
        // example, 3 bytes give 20 + 30 + 20 = 70 bits, each samplesPerBit samples long.
        int bits = LEAD_IN_BITS + bytes.length * 10 + TRAILING_SILENCE_BITS;
        short[] samples = new short[bits * config.samplesPerBit];
        int bit = 0;
        // Each burst starts at phase zero, so the same bytes always give the same samples.
        phase = 0;
        for (int i = 0; i < LEAD_IN_BITS; i++) tone(samples, bit++, true);
        for (byte b : bytes) {
            tone(samples, bit++, false);
            // Bits 0..7 of b are unaffected by the sign extension of >>, so a negative byte still
            // sends its own eight bits.
            for (int i = 0; i < 8; i++) tone(samples, bit++, ((b >> i) & 1) == 1);
            tone(samples, bit++, true);
        }
        // The remaining samples stay zero: the trailing silence.
        return samples;
    }

    private void tone(short[] samples, int bit, boolean high) {
        // The phase runs on across bits so the tone changes without a click.
        double step = 2 * Math.PI * (high ? config.lowFreq : config.highFreq) / config.sampleRate;
        for (int i = bit * config.samplesPerBit; i < (bit + 1) * config.samplesPerBit; i++) {
            samples[i] = (short) (AMPLITUDE * Math.sin(phase));
            phase += step;
        }
    }
}
