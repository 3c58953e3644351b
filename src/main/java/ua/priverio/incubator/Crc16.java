/*
 * Computes a 16-bit CRC over the first bufLen bytes of a buffer; StatusPacket.toBytes uses it to
 * seal its outgoing 28-byte frame.
 */
package ua.priverio.incubator;

public class Crc16 {


    /**
     * CRC-16-MODBUS algorithm
     */
    int crc16(byte[] buf, int bufLen)
    {
        int mCrc = 0xFFFF;
        // The CRC starts at 0xFFFF, so a bufLen of 0 returns 0xFFFF unchanged.
        for (int i = 0; i < bufLen; i++)
        {
            mCrc ^= buf[i] & 0xFF;
            for (int j = 0; j < 8; j++)
            {
                boolean b = (mCrc & 1) == 1;
                mCrc >>= 1;
                mCrc &= 0x7FFF;
                if (b)
                {
                    mCrc ^= 0xA001;
                }
                mCrc &= 0xFFFF;
            }
        }
        return mCrc;
    }
}
