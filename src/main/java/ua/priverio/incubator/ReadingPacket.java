/*
 * Decodes a reading frame of seven little-endian 16-bit words, skipping the first and storing the
 * output flags and the five raw readings that IncubatorTestFragment.showStatus displays.
 */
package ua.priverio.incubator;

public class ReadingPacket {
    public int outputFlags;
    public int t1Ref;
    public int t1;
    public int t2Ref;
    public int t2;
    public int ventAdc;
    private int offset;
    private byte[] buffer;
    private int readShort() {
        int result = (buffer[offset] & 0xFF);
        offset++;
        result |= (buffer[offset] & 0xFF) << 8;
        offset++;
        return result;
    }
    /**
     * Returns false and leaves the fields unchanged when fewer than 14 bytes are given; each value
     * is unsigned, 0 to 65535.
     */
    boolean parse(byte[] data) {
        if (data.length < 14)
            return false;
        buffer = data;
        offset = 0;
        this.readShort();
        this.outputFlags = this.readShort();
        this.t1Ref = this.readShort();
        this.t1 = this.readShort();
        this.t2Ref = this.readShort();
        this.t2 = this.readShort();
        this.ventAdc = this.readShort();
        return true;
    }
}
