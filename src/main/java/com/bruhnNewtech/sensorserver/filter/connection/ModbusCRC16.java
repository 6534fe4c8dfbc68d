package com.bruhnNewtech.sensorserver.filter.connection;

/**
 * The Modbus CRC-16 (polynomial 0xA001 reflected, start 0xFFFF). On the line the low byte goes
 * first.
 */
public class ModbusCRC16
{
    private int crc;

    public ModbusCRC16()
    {
        reset();
    }

    public void reset()
    {
        crc = 0xFFFF;
    }

    public void update( byte[] bytes, int offset, int length )
    {
        for ( int i = offset; i < offset + length; i++ )
        {
            crc ^= bytes[i] & 0xFF;
            for ( int bit = 0; bit < 8; bit++ )
            {
                crc = 0 != ( crc & 1 ) ? ( crc >>> 1 ) ^ 0xA001 : crc >>> 1;
            }
        }
    }

    /**
     * @return the CRC, high byte first
     */
    public byte[] getByteArray()
    {
        return new byte[] { (byte) ( crc >> 8 ), (byte) crc };
    }
}
