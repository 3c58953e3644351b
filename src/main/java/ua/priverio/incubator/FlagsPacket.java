/*
 * Decodes a status frame into public fields by reading it as a little-endian bit stream. parse
 * resets a shared bit cursor and then calls the read helpers in a fixed order, each consuming 1,
 * 2, 8 or 16 bits. That call order is the frame layout, so moving one call shifts every field read
 * after it. Once the stream is read, seven enabled booleans are derived from bits 1 to 7 of the
 * first 16-bit word.
 */
package ua.priverio.incubator;

public class FlagsPacket {
    public int tempTarget;
    public int tempCurrent;
    public int temp2Current;
    public int heaterMode;
    public int coolerMode;
    public int weatingMode;
    public int bitFlag1;
    public int bitFlag2;
    public int bitFlag3;
    public int bitFlag4;
    public int bitFlag5;
    public int bitFlag6;
    public int bitFlag7;
    public int bitFlag8;
    public int bitFlag9;
    public int bitFlag10;
    public int statusWord;
    public int humTarget;
    public int humCurrent;
    public int doorState;
    public int ventState;
    public boolean heaterEnabled;
    public boolean coolerEnabled;
    public boolean ventEnabled;
    public boolean rotateEnabled;
    public boolean doorEnabled;
    public boolean alarmEnabled;
    public boolean buzzerEnabled;
    private int bitPosition;
    private byte[] buffer;


    /**
     * Bits are taken least-significant first within each byte; bit position 10 reads bit 2 of
     * buffer[1].
     */
    private int readBit() {
        int result = (buffer[bitPosition / 8] & 0xFF) >> (bitPosition % 8);
        bitPosition += 1;
        return result & 0b1;
    }

    /**
     * Reads two bytes low byte first, which needs bitPosition to be a multiple of 8; this holds
     * because every short is read at the start of the frame.
     */
    private int readShort() {
        int result = (buffer[bitPosition / 8] & 0xFF);
        bitPosition += 8;
        result |= (buffer[bitPosition / 8] & 0xFF) << 8;
        bitPosition += 8;
        return result;
    }

    /**
     * Takes bits n and n+1 of the current byte, so the pair must not cross a byte boundary; with
     * the fixed read order every 2-bit field starts at an even bit offset.
     */
    private int readTwoBits() {
        int result = (buffer[bitPosition / 8] & 0xFF) >> (bitPosition % 8);
        bitPosition += 2;
        return result & 0b11;
    }

    private int readByte() {
        int result = (buffer[bitPosition / 8] & 0xFF);
        bitPosition += 8;
        return result;
    }

    /**
     * Returns false and leaves every field unchanged when fewer than 13 bytes are given; the 101
     * bits read in total end in byte 12.
     */
    boolean parse(byte[] data) {
        if (data.length < 13)
            return false;
        buffer = data;
        bitPosition = 0;
        this.statusWord = this.readShort();
        this.tempTarget = this.readShort();
        this.tempCurrent = this.readShort();
        this.temp2Current = this.readShort();

        this.humTarget = this.readByte();
        this.humCurrent = this.readByte();

        this.doorState = this.readTwoBits();
        this.ventState = this.readTwoBits();

        this.bitFlag1 = this.readBit();
        this.bitFlag2 = this.readBit();
        this.bitFlag3 = this.readBit();
        this.bitFlag4 = this.readBit();
        this.bitFlag5 = this.readBit();
        this.bitFlag6 = this.readBit();

        this.heaterMode = this.readTwoBits();
        this.coolerMode = this.readTwoBits();
        this.weatingMode = this.readTwoBits();

        this.bitFlag7 = this.readBit();

        this.bitFlag8 = this.readBit();
        this.bitFlag9 = this.readBit();
        this.bitFlag10 = this.readBit();
        // Consumes bit 100, which is bit 4 of byte 12, without storing it.
        this.readBit();

        // Bit 0 of statusWord is not used; bits 1 to 7 map to the enabled flags.
        this.heaterEnabled = (this.statusWord & 0b10) > 0;
        // A statusWord of 0x0084 sets only coolerEnabled and doorEnabled.
        this.coolerEnabled = (this.statusWord & 0b100) > 0;
        this.ventEnabled = (this.statusWord & 0b1000) > 0;
        this.buzzerEnabled = (this.statusWord & 0b10000) > 0;
        this.alarmEnabled = (this.statusWord & 0b100000) > 0;
        this.rotateEnabled = (this.statusWord & 0b1000000) > 0;
        this.doorEnabled = (this.statusWord & 0b10000000) > 0;

        return true;
    }
}
