/*
 * Converts a settings frame between bytes and public fields. parse walks a shared offset cursor
 * through fixed-width little-endian reads. toBytes writes the same fields back at fixed positions
 * and appends a freshly computed CRC from Crc16. The static helpers split values into
 * little-endian bytes and keep only the low bits of each int.
 */
package ua.priverio.incubator;

/**
 * Fixed 28-byte little-endian frame: four floats at 0-15, six single bytes at 16-21, two reserved
 * bytes, the 16-bit setup mask at 24 and a CRC-16 at 26 over bytes 0-25.
 */
public class StatusPacket {
    public float offsetT1;
    public float offsetT2;
    public float offsetHum;
    public float deltaT;
    public int deltaHum;
    public int alarmTempMin;
    public int alarmTempMax;
    public int alarmHumMin;
    public int alarmHumMax;
    public int realDeltaHum;
    /**
     * setup and crc are package-private, and toBytes overwrites crc with the value it computes.
     */
    int setup;
    int crc;
    private int offset;
    private byte[] buffer;

    /**
     * Writes the IEEE 754 bit pattern low byte first, matching readFloat; 1.0f (0x3F800000)
     * becomes 00 00 80 3F.
     */
    static public byte[] floatToBytes(float number) {
        int bits = Float.floatToIntBits(number);
        byte[] bytes = new byte[4];
        bytes[0] = (byte) bits;
        bytes[1] = (byte) (bits >> 8);
        bytes[2] = (byte) (bits >> 16);
        bytes[3] = (byte) (bits >> 24);

        return bytes;
    }


    /**
     * Keeps only the low 8 bits: 300 becomes 44, and -1 becomes 0xFF, which parse reads back as
     * 255.
     */
    static public byte[] intToByte(int number) {

        byte[] bytes = new byte[1];
        bytes[0] = (byte) number;

        return bytes;
    }

    private int readShort() {
        int result = (buffer[offset] & 0xFF)
                | (buffer[offset + 1] & 0xFF) << 8;
        offset += 2;
        return result;
    }

    /**
     * Writes the low byte first and drops bits above 15, so 0x12345 is written as 45 23.
     */
    static public byte[] shortToBytes(int number) {

        byte[] bytes = new byte[2];
        bytes[0] = (byte) number;
        bytes[1] = (byte) (number >> 8);

        return bytes;
    }

    /**
     * Assembles four bytes little-endian into an int whose sign follows the top byte; only
     * readFloat calls it.
     */
    private int readInt() {
        int result = (buffer[offset] & 0xFF)
                | (buffer[offset + 1] & 0xFF) << 8
                | (buffer[offset + 2] & 0xFF) << 16
                | (buffer[offset + 3] & 0xFF) << 24;
        offset += 4;
        return result;
    }

    private int readByte() {
        int result = (buffer[offset] & 0xFF);
        offset += 1;
        return result;
    }

    private float readFloat() {
        int hex = this.readInt();
        return Float.intBitsToFloat(hex);
    }

    /**
     * Returns false and leaves the fields unchanged when fewer than 28 bytes are given; each
     * single byte reads as 0 to 255.
     */
    boolean parse(byte[] data) {
        if (data.length < 28)
            return false;
        buffer = data;
        offset = 0;
        this.offsetT1 = this.readFloat();
        this.offsetT2 = this.readFloat();
        this.offsetHum = this.readFloat();
        this.deltaT = this.readFloat();

        this.deltaHum = this.readByte();
        this.alarmTempMin = this.readByte();
        this.alarmTempMax = this.readByte();
        this.alarmHumMin = this.readByte();
        this.alarmHumMax = this.readByte();
        this.realDeltaHum = this.readByte();
        // Skips the two reserved bytes so setup lands at offset 24.
        this.readByte();
        this.readByte();
        this.setup = this.readShort();
        this.crc = this.readShort();
        return true;
    }

    /**
     * Fills a fresh 28-byte array in which the two reserved bytes stay zero. The CRC over bytes 0
     * to 25 has to be computed after all of them are written, so it stays the last step; it is
     * also stored in crc.
     */
    public byte[] toBytes() {
        byte[] bytes = new byte[28];
        byte[] floatVal1 = floatToBytes(offsetT1);
        byte[] floatVal2 = floatToBytes(offsetT2);
        byte[] floatVal3 = floatToBytes(offsetHum);
        byte[] floatVal4 = floatToBytes(deltaT);
        byte[] deltaHumByte = intToByte(deltaHum);
        byte[] alarmTempMinByte = intToByte(alarmTempMin);
        byte[] alarmTempMaxByte = intToByte(alarmTempMax);
        byte[] alarmHumMinByte = intToByte(alarmHumMin);
        byte[] alarmHumMaxByte = intToByte(alarmHumMax);
        byte[] realDeltaHumByte = intToByte(realDeltaHum);
        byte[] reserved = new byte[2];
        byte[] setupBytes = shortToBytes(setup);

        System.arraycopy(floatVal1, 0, bytes, 0, 4);
        System.arraycopy(floatVal2, 0, bytes, 4, 4);
        System.arraycopy(floatVal3, 0, bytes, 8, 4);
        System.arraycopy(floatVal4, 0, bytes, 12, 4);

        System.arraycopy(deltaHumByte, 0, bytes, 16, 1);
        System.arraycopy(alarmTempMinByte, 0, bytes, 17, 1);
        System.arraycopy(alarmTempMaxByte, 0, bytes, 18, 1);
        System.arraycopy(alarmHumMinByte, 0, bytes, 19, 1);
        System.arraycopy(alarmHumMaxByte, 0, bytes, 20, 1);
        System.arraycopy(realDeltaHumByte, 0, bytes, 21, 1);
        System.arraycopy(reserved, 0, bytes, 22, 2);
        System.arraycopy(setupBytes, 0, bytes, 24, 2);
        Crc16 crcpacket = new Crc16();
        this.crc = crcpacket.crc16(bytes,26);
        // The CRC is written low byte first at offset 26, matching how parse reads it back with
        // readShort.
        byte[] crcByte = shortToBytes(crc);
        System.arraycopy(crcByte, 0, bytes, 26, 2);
        return bytes;
    }


}
