/*
 * Holds the FSK audio parameters and derives samplesPerBit. The constructor rejects a sample rate
 * that is not a whole multiple of the baud rate; 44100 / 450 gives exactly 98.
 */
package ua.priverio.incubator;

import java.io.IOException;

public class FskConfig {
    public int sampleRate = 44100;
    public int baudRate = 450;
    public int highFreq = 2250;
    public int lowFreq = 900;
    public int samplesPerBit;

    public FskConfig() throws IOException {
        if (this.sampleRate % this.baudRate > 0)
            throw new IOException("Invalid sample rate or baudrate");
        this.samplesPerBit = this.sampleRate / this.baudRate;
    }
}
