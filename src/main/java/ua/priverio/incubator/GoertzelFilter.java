/*
 * Measures the signal power at each frequency in a fixed list over one block of 16-bit samples,
 * using the Goertzel recurrence. The coefficients are computed once, from the sample rate. process
 * reads one block from a ShortBuffer, starting at a given index, and returns one power per
 * frequency in the order the frequencies were given.
 */
package ua.priverio.incubator;

import java.nio.Buffer;
import java.nio.ShortBuffer;

public class GoertzelFilter {
    private float[] coefficients;
    private int[] frequencies;
    private int sampleRate;
    private float[] samples;
    private float[] powers;

    public GoertzelFilter(int sampleRate, int[] fNumbers, int blockSize){
        this.sampleRate = sampleRate;
        this.frequencies = fNumbers;
        this.powers = new float[fNumbers.length];
        // Sized for one block; a larger blockSize passed to process would index past this array.
        this.samples = new float[blockSize];
        this.computeCoefficients();
    }

    /**
     * Each coefficient is 2·cos(2π·f/N) with N = sampleRate. For example,
     * 900 Hz at 44100 gives about 2·cos(0.128).
     */
    private void computeCoefficients(){
        coefficients = new float[this.frequencies.length];
        for(int i = 0; i< coefficients.length; i++){
            double realPart = 2 * Math.cos(2 * Math.PI * this.frequencies[i] / this.sampleRate);
            coefficients[i] = (float) realPart;
        }
    }

    public float[] process(ShortBuffer sourceBuffer, int startIndex, int blockSize){

        float s_prev;
        float s_prev2;
        float s;
        float scalingFactor = 32768.0F;

        ((Buffer) sourceBuffer).position(startIndex);

        for(int j = 0; j<this.frequencies.length; j++){
            s_prev = 0.0F;
            s_prev2 = 0.0F;
            int p = 0;
            while (p < blockSize) {
                // samples are read once, on the first frequency pass
                if (j == 0) this.samples[p] = sourceBuffer.get() / scalingFactor;
                s = this.samples[p] + ((coefficients[j] * s_prev) - s_prev2);
                s_prev2 = s_prev;
                s_prev = s;
                p++;
            }
            // Squared magnitude from the last two states: s1² + s2² − coeff·s1·s2.
            this.powers[j] = (s_prev * s_prev) + (s_prev2 * s_prev2) - (s_prev * s_prev2 * coefficients[j]);
        }
        // Every call returns the same array, overwritten by the next call; the buffer's position
        // ends blockSize past startIndex.
        return powers;
    }
}
