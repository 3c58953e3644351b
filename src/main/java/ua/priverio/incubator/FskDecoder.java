/*
 * Turns a stream of 16-bit PCM samples carrying two FSK tones into bytes. Callers push chunks
 * through appendSamples, which stores them in sampleBuffer and runs processBuffer. That loop hands
 * one samplesPerBit block at a time to a GoertzelFilter and drives a state machine:
 * SEARCHING_SIGNAL waits for a run of HIGH blocks, SEARCHING_START_BIT scans in small steps for a
 * LOW start bit, and DECODING reads a start bit, eight data bits and a stop bit per byte. Bytes
 * collect in byteBuffer and reach onBytes when the signal is lost or 100 have built up; progress
 * codes go to onStatus.
 */
package ua.priverio.incubator;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class FskDecoder {
    /**
     * Both are off by default; logLines is cleared each time a new signal is detected.
     */
    boolean logEnabled = false;
    boolean logToLogcat = false;
    public ArrayList<String> logLines = new ArrayList<>();
    private void log(String m) {
        if (logEnabled)  logLines.add(m);
        if (logToLogcat) Log.w("FSK", m);
    }

    protected enum Tone {HIGH, LOW, SILENCE, UNKNOWN}
    protected enum DecoderState {SEARCHING_SIGNAL, SEARCHING_START_BIT, DECODING}

    public interface DecoderListener {
        void onStatus(int statusCode);
        void onBytes(byte[] bytes);
    }

    protected FskConfig config;
    protected DecoderState state = DecoderState.SEARCHING_SIGNAL;

    protected DecoderListener decoderListener;

    protected ShortBuffer sampleBuffer;
    protected ByteBuffer byteBuffer;
    protected StringBuffer bitBuffer;
    protected int bitIndex = 0;
    protected int writePos = 0;
    protected int readPos = 0;
    protected int bufferSize = 0;
    protected int byteCount = 0;

    /**
     * Index 0 holds highFreq and index 1 holds lowFreq, so toneAmplitudes[0] and [1] are the
     * powers at those frequencies.
     */
    public int[] toneFreqs = new int[2];
    GoertzelFilter goertzel;
    float[] toneAmplitudes;


    public FskDecoder(FskConfig config, DecoderListener decoderListener) {
        this.config = config;
        this.decoderListener = decoderListener;

        //init buffers and goertzel filter
        this.bufferSize = this.config.sampleRate; //allocate space for 1 sec of samples
        this.toneFreqs[0] = this.config.highFreq;
        this.toneFreqs[1] = this.config.lowFreq;
        this.goertzel = new GoertzelFilter(this.config.sampleRate, this.toneFreqs, this.config.samplesPerBit);
        allocateSamples();
        resetByteBuffer();
    }

    /**
     * A forced choice used while decoding that never returns SILENCE or UNKNOWN: it returns HIGH
     * when the first (highFreq) power is the smaller one, so (0.2, 5.0) gives HIGH.
     */
    protected Tone classify(float highImpact, float lowImpact) {
        return highImpact < lowImpact ? Tone.HIGH : Tone.LOW;
    }


    //Append samples to the read buffer and process them
    public int appendSamples(short[] chunk) {
        // The chunk would run past capacity. If the unread samples plus the chunk still overflow,
        // the chunk is dropped and a negative value is returned (capacity 44100, writePos 44000,
        // readPos 0 and a 200-sample chunk give -100); otherwise compacting first makes room.
        if (this.writePos + chunk.length > this.sampleBuffer.capacity()) {
            if (this.writePos + chunk.length - this.readPos > this.sampleBuffer.capacity()) {
                log("appendSignal: trim");
                processBuffer();
                return this.sampleBuffer.capacity() - (this.writePos + chunk.length);
            } else {
                compactBuffer();
            }
        }
        ((Buffer) this.sampleBuffer).position(this.writePos);
        this.sampleBuffer.put(chunk);
        this.writePos += chunk.length;
        processBuffer();

        return (this.sampleBuffer.capacity() - this.writePos);
    }

    protected void resetByteBuffer() {
        this.byteBuffer = ByteBuffer.allocate(100);
    }

    int lastStatus = -999;
    protected void reportStatus(int code) {
        if (this.lastStatus != code && this.decoderListener != null) {
            // A code of -1 means one more than the last code, so after status 2 at a start bit the
            // bytes that follow report 3, 4, 5 and so on. A repeated code is suppressed, and the
            // initial -999 lets the first call through.
            if (code == -1) code = this.lastStatus + 1;
            this.decoderListener.onStatus(code);
            this.lastStatus = code;
        }
    }

    protected void setState(DecoderState newState) {
        this.state = newState;
    }

    protected void emitBytes(byte[] bytes) {
        if (this.decoderListener != null) this.decoderListener.onBytes(bytes);
    }

    protected Tone classifyTone(float highImpact, float lowImpact) {
        Tone impactClass = Tone.UNKNOWN;

        // Both powers under 0.3 count as silence; a tone needs one power above ten times the
        // other, otherwise the result is UNKNOWN. As in classify, a dominant second power maps to
        // HIGH.
        if (highImpact < 0.3 && lowImpact < 0.3) impactClass = Tone.SILENCE;
        else if ((highImpact / lowImpact) > 10) impactClass = Tone.LOW;
        else if ((lowImpact / highImpact) > 10) impactClass = Tone.HIGH;
        return impactClass;
    }

    protected void allocateSamples() {
        this.sampleBuffer = ShortBuffer.allocate(this.bufferSize);
    }

    public int reset() {
        allocateSamples();
        this.writePos = 0;
        this.readPos = 0;
        return this.sampleBuffer.capacity();
    }

    protected void flushBytes() {
        if (byteCount > 0) {
            byte[] chunk = new byte[byteCount];
            for(int i = 0; i < byteCount; i++) {
                chunk[i] = this.byteBuffer.get(i);
            }
            resetByteBuffer();
            byteCount = 0;
            emitBytes(chunk);
        }
    }

    /**
     * Counts HIGH blocks since the last SILENCE or LOW; UNKNOWN blocks neither add to it nor reset
     * it.
     */
    int highCount = 0;
    protected void searchStartBit() {
        //get goertzel coeffs
        this.toneAmplitudes = this.goertzel.process(this.sampleBuffer, this.readPos, this.config.samplesPerBit);

        Tone impactClass = classifyTone(this.toneAmplitudes[0], this.toneAmplitudes[1]);

        if (impactClass == Tone.SILENCE) {
            this.reportStatus(0);
            if (!this.state.equals(DecoderState.SEARCHING_SIGNAL)) {
                log("X " + highCount);
            }
            highCount = 0;
            this.setState(DecoderState.SEARCHING_SIGNAL);
        }

        if (impactClass.equals(Tone.HIGH)) {
            highCount++;
            // Eleven HIGH blocks count as a carrier; at 98 samples per bit that is 1078 samples.
            if (highCount > 10 && this.state.equals(DecoderState.SEARCHING_SIGNAL)) {
                this.reportStatus(1);
                this.setState(DecoderState.SEARCHING_START_BIT);
                if (logEnabled) logLines.clear();
                log("C " + config.baudRate + " " + config.lowFreq + " " + config.highFreq);
                log(String.format("%.4f %.4f", this.toneAmplitudes[1], this.toneAmplitudes[0]));
            }
        }

        if (impactClass.equals(Tone.LOW)) {

            // Returning without advancing readPos makes decodeBit read this same block again as
            // bit 0.
            if (this.state.equals(DecoderState.SEARCHING_START_BIT)) {
                this.setState(DecoderState.DECODING);
                this.reportStatus(2);
                log(String.format("S: %d @ %.2f %.2f", this.highCount, this.toneAmplitudes[1], this.toneAmplitudes[0]));
                this.bitIndex = 0;
                this.highCount = 0;
                return;
            } else {
                this.highCount = 0;
            }

        }
        // While hunting the start bit the window slides only 14 samples, so the LOW edge is found
        // within 14 samples of its start; the other states step a whole bit.
        this.readPos += this.state.equals(DecoderState.SEARCHING_START_BIT) ? 14 : this.config.samplesPerBit;
    }

    protected void processBuffer() {
        // Steps run only while a full block is unread; a partial tail waits for the next append.
        while (this.readPos <= this.writePos - this.config.samplesPerBit) {
            switch (this.state) {
                case SEARCHING_SIGNAL:
                case SEARCHING_START_BIT:
                    this.searchStartBit();
                    continue;
                case DECODING:
                    this.decodeBit();
                    continue;
            }
        }

        compactBuffer();

        // Pending bytes are delivered once the signal is lost, or earlier in decodeBit when 100
        // have built up.
        if (this.state.equals(DecoderState.SEARCHING_SIGNAL)) this.flushBytes();
    }

    public void onFinish() {
    }
    int[] sampleTrace = new int[1000];

    protected void decodeBit() {
        //get goertzel coeffs
        this.toneAmplitudes = this.goertzel.process(this.sampleBuffer, this.readPos, this.config.samplesPerBit);
        // readPos always moves one bit, so a rejected start bit still moves the window forward.
        this.readPos += this.config.samplesPerBit;
        Tone impactClass = classify(this.toneAmplitudes[0], this.toneAmplitudes[1]);

        this.sampleTrace[this.bitIndex * 2] = (int) this.toneAmplitudes[0];
        this.sampleTrace[this.bitIndex * 2 + 1] = (int) this.toneAmplitudes[1];

        // Frame layout: bitIndex 0 must be a LOW start bit, 1 to 8 are data and 9 must be a HIGH
        // stop bit.
        if (this.bitIndex == 0 && impactClass.equals(Tone.LOW)) {
            this.bitBuffer = new StringBuffer();
        } else if (this.bitIndex == 0 && impactClass.equals(Tone.HIGH)) {
            log("p");
            this.setState(DecoderState.SEARCHING_START_BIT);
            return;
        } else if (this.bitIndex == 9 && impactClass.equals(Tone.HIGH)) {
            //decode
            byte b = 32;
            try {
                // Data bits were prepended, so the first one received is least significant:
                // 1,0,0,0,0,0,1,0 gives "01000001" = 65, and 255 wraps to -1 in the byte cast.
                b = (byte) Integer.parseInt(this.bitBuffer.toString(), 2);
                this.byteBuffer.put(b);
                this.byteCount++;
                if (this.byteCount == this.byteBuffer.capacity()) {
                    this.flushBytes();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            this.reportStatus(-1);
            log(this.bitBuffer.toString() + " = " + (char) b);
            for (int i = 0; i <= 9; i++) {
                log(String.format(" %d%10d%10d", i, this.sampleTrace[1 + i * 2], this.sampleTrace[i * 2]));
            }
            this.bitIndex = 0;
            return;
        } else if(this.bitIndex <= 0 || this.bitIndex >= 9) {
            log("c " + this.bitBuffer.toString());
            for (int i = 0; i <= 9; i++) {
                log(String.format(" %d%10d%10d", i, this.sampleTrace[1 + i * 2], this.sampleTrace[i * 2]));
            }
            this.bitBuffer = new StringBuffer();
            this.bitIndex = 0;
            highCount = 0;
            this.reportStatus(1);
            this.setState(DecoderState.SEARCHING_START_BIT);
            return;
        } else {
            this.bitBuffer.insert(0, (impactClass.equals(Tone.HIGH) ? 1 : 0));
        }

        this.bitIndex++;
    }

    protected void compactBuffer() {
        // Moves the unread samples to the front of a new buffer; with readPos 40000 and writePos
        // 40050, they become indices 0 to 49 and writePos becomes 50.
        if (this.readPos <= this.writePos) {
            short[] srcData = this.sampleBuffer.array();
            short[] buf = new short[this.writePos - this.readPos];
            for(int i = 0; i < buf.length; i++) {
                buf[i] = srcData[this.readPos + i];
            }
            allocateSamples();
            this.sampleBuffer.put(buf);
            ((Buffer) this.sampleBuffer).rewind();
            this.readPos = 0;
            this.writePos = buf.length;
        } else {
            this.reset();
        }
    }
}
