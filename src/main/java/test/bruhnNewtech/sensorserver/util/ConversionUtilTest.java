/*
 * Checks ConversionUtil's fixed-width encoders and decoders for unsigned 16-bit and 32-bit
 * integers and 64-bit doubles, in both byte orders. Each encoder test passes a value and an
 * endianness flag through a private helper that hex-encodes the returned array, then compares the
 * result with an expected uppercase hex string. Each decoder test feeds in a byte-array constant
 * and compares the number it decodes to. The string constants and the byte constants mirror each
 * other, so every value is checked in both directions.
 */
package test.bruhnNewtech.sensorserver.util;

import com.bruhnNewtech.commons.math.util.SensorMathUtil;
import com.bruhnNewtech.sensorserver.util.ConversionUtil;

import org.junit.Assert;
import org.junit.Test;

/**
 * {@link ConversionUtil} test class.
 */
public class ConversionUtilTest {

    /**
     * Expected hex text is uppercase, two digits per byte, zero-padded and unseparated, so zero in
     * two bytes is four zeros. The 0000 and FFFF cases read the same in both orders and only check
     * width. The 00FF and 0x1234 cases have distinct bytes that expose the order: 0x1234
     * little-endian is low byte 34, then 12.
     */
    private static final String U16_TOBYTES_RESULT_0000 = "0000";
    private static final int U16_VALUE_00FF = 255;
    private static final String U16_TOBYTES_RESULT_00FF_LITTLEENDIAN = "FF00";
    private static final String U16_TOBYTES_RESULT_00FF_BIGENDIAN = "00FF";
    private static final int U16_VALUE_FFFF = 65535;
    private static final String U16_TOBYTES_RESULT_FFFF_LITTLEENDIAN = "FFFF";
    private static final String U16_TOBYTES_RESULT_FFFF_BIGENDIAN = "FFFF";
    private static final int U16_VALUE_1234 = 0x1234;
    private static final String U16_TOBYTES_RESULT_1234_LITTLEENDIAN = "3412";
    private static final String U16_TOBYTES_RESULT_1234_BIGENDIAN = "1234";
    /**
     * These are the decoder inputs. Literals above 0x7F need a (byte) cast because Java bytes are
     * signed, and the decoder must read 0xFF as 255 rather than -1 for the FFFF case to yield
     * 65535.
     */
    private static final byte[] U16_BYTE_VALUE_0000 = {0x00,0x00};
    private static final byte[] U16_BYTE_VALUE_00FF_LITTLEENDIAN = {(byte)0xFF,0x00};
    private static final byte[] U16_BYTE_VALUE_00FF_BIGENDIAN = {0x00,(byte)0xFF};
    private static final byte[] U16_BYTE_VALUE_1234_LITTLEENDIAN = {0x34,0x12};
    private static final byte[] U16_BYTE_VALUE_1234_BIGENDIAN = {0x12,0x34};
    private static final byte[] U16_BYTE_VALUE_FFFF_LITTLEENDIAN = {(byte)0xFF,(byte)0xFF};
    private static final byte[] U16_BYTE_VALUE_FFFF_BIGENDIAN = {(byte)0xFF,(byte)0xFF};
    
    private static final String U32_TOBYTES_RESULT_00000000 = "00000000";
    /**
     * Unsigned 32-bit values are held in long because 0xFFFFFFFF, which is 4294967295, exceeds the
     * range of int.
     */
    private static final long U32_VALUE_000000FF = 255L;
    private static final String U32_TOBYTES_RESULT_000000FF_LITTLEENDIAN = "FF000000";
    private static final String U32_TOBYTES_RESULT_000000FF_BIGENDIAN = "000000FF";
    /**
     * The FFFFFFFF expectations require this library constant to equal 4294967295.
     */
    private static final long U32_VALUE_FFFFFFFF = ConversionUtil.UNSIGNED_32_MAX_VALUE;
    private static final String U32_TOBYTES_RESULT_FFFFFFFF_LITTLEENDIAN = "FFFFFFFF";
    private static final String U32_TOBYTES_RESULT_FFFFFFFF_BIGENDIAN = "FFFFFFFF";
    private static final long U32_VALUE_12345678 = 0x12345678L;
    private static final String U32_TOBYTES_RESULT_12345678_LITTLEENDIAN = "78563412";
    private static final String U32_TOBYTES_RESULT_12345678_BIGENDIAN = "12345678";
    private static final byte[] U32_BYTE_VALUE_00000000 = {0x00,0x00,0x00,0x00};
    private static final byte[] U32_BYTE_VALUE_000000FF_LITTLEENDIAN = {(byte)0xFF,0x00,0x00,0x00};
    private static final byte[] U32_BYTE_VALUE_000000FF_BIGENDIAN = {0x00,0x00,0x00,(byte)0xFF};
    private static final byte[] U32_BYTE_VALUE_12345678_LITTLEENDIAN = {0x78,0x56,0x34,0x12};
    private static final byte[] U32_BYTE_VALUE_12345678_BIGENDIAN = {0x12,0x34,0x56,0x78};
    private static final byte[] U32_BYTE_VALUE_FFFFFFFF_LITTLEENDIAN = {(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
    private static final byte[] U32_BYTE_VALUE_FFFFFFFF_BIGENDIAN = {(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
    
    private static final String F64_TOBYTES_RESULT_00000000 = "0000000000000000";
    /**
     * In IEEE 754, the double 1.0 has sign 0, biased exponent 1023 (0x3FF) and zero fraction,
     * which gives 3FF0000000000000; the little-endian form reverses the eight bytes.
     */
    private static final String F64_TOBYTES_RESULT_1_0_LITTLEENDIAN = "000000000000F03F";
    private static final String F64_TOBYTES_RESULT_1_0_BIGENDIAN = "3FF0000000000000";
    /**
     * The two 12.345678 strings are exact byte reversals of each other, so a wrongly applied order
     * flag shows up as reversed text.
     */
    private static final String F64_TOBYTES_RESULT_12_345678_LITTLEENDIAN = "B4E4F1B4FCB02840";
    private static final String F64_TOBYTES_RESULT_12_345678_BIGENDIAN = "4028B0FCB4F1E4B4";
    private static final byte[] F64_BYTE_VALUE_00000000 = {0,0,0,0,0,0,0,0};
    private static final byte[] F64_BYTE_VALUE_1_0_LITTLEENDIAN = {
                                                                  0x00,0x00,0x00,0x00,
                                                                  0x00,0x00,(byte)0xF0,0x3F
                                                                };
    private static final byte[] F64_BYTE_VALUE_1_0_BIGENDIAN = {
                                                                  0x3F,(byte)0xF0,0x00,0x00,
                                                                  0x00,0x00,0x00,0x00
                                                               };
    private static final byte[] F64_BYTE_VALUE_12_345678_LITTLEENDIAN = {
                                                                           (byte)0xB4,(byte)0xE4,(byte)0xF1,(byte)0xB4,
                                                                           (byte)0xFC,(byte)0xB0,(byte)0x28,0x40
                                                                        };
    private static final byte[] F64_BYTE_VALUE_12_345678_BIGENDIAN = {
                                                                           0x40,0x28,(byte)0xB0,(byte)0xFC,
                                                                           (byte)0xB4,(byte)0xF1,(byte)0xE4,(byte)0xB4
                                                                     };
            
    /**
     * Returns hex text rather than the array because assertEquals on two byte arrays compares
     * references, not contents, and a hex mismatch shows which byte differs.
     */
    private String testu16ToBytes(int value, boolean littleEndian) {
        byte[] result;
        result = ConversionUtil.u16ToBytes(value, littleEndian);
        return ConversionUtil.toHexString(result); 
    }
    
    /**
     * Works like the 16-bit helper but takes a long, so values up to 4294967295 fit.
     */
    private String testu32ToBytes(long value, boolean littleEndian) {
        byte[] result;
        result = ConversionUtil.u32ToBytes(value, littleEndian);
        return ConversionUtil.toHexString(result); 
    }

    /**
     * Doubles go through the same hex path, so the encoded result must match bit for bit, down to
     * the last fraction byte.
     */
    private String testF64ToBytes(double value, boolean littleEndian) {
        byte[] result;
        result = ConversionUtil.f64ToBytes(value, littleEndian);
        return ConversionUtil.toHexString(result); 
    }

    @Test
    public void u16ToBytesTest() {
        // Zero is checked in both orders first; its bytes are symmetric, so it tests only width
        // and padding.
        Assert.assertEquals(U16_TOBYTES_RESULT_0000, testu16ToBytes(0, true));
        Assert.assertEquals(U16_TOBYTES_RESULT_0000, testu16ToBytes(0, false));
        Assert.assertEquals(U16_TOBYTES_RESULT_00FF_LITTLEENDIAN, testu16ToBytes(U16_VALUE_00FF, true));
        Assert.assertEquals(U16_TOBYTES_RESULT_00FF_BIGENDIAN, testu16ToBytes(U16_VALUE_00FF, false));
        Assert.assertEquals(U16_TOBYTES_RESULT_FFFF_LITTLEENDIAN, testu16ToBytes(U16_VALUE_FFFF, true));
        Assert.assertEquals(U16_TOBYTES_RESULT_FFFF_BIGENDIAN, testu16ToBytes(U16_VALUE_FFFF, false));
        Assert.assertEquals(U16_TOBYTES_RESULT_1234_LITTLEENDIAN, testu16ToBytes(U16_VALUE_1234, true));
        Assert.assertEquals(U16_TOBYTES_RESULT_1234_BIGENDIAN, testu16ToBytes(U16_VALUE_1234, false));
    }

    @Test
    public void bytesToU16Test() {
        // The calls without a flag pass only little-endian arrays, and {0x34,0x12} must decode to
        // 0x1234, so the one-argument overload has to read little-endian.
        Assert.assertEquals(0, ConversionUtil.bytesToU16(U16_BYTE_VALUE_0000, true));
        Assert.assertEquals(0, ConversionUtil.bytesToU16(U16_BYTE_VALUE_0000, false));
        Assert.assertEquals(U16_VALUE_00FF, ConversionUtil.bytesToU16(U16_BYTE_VALUE_00FF_LITTLEENDIAN));
        Assert.assertEquals(U16_VALUE_00FF, ConversionUtil.bytesToU16(U16_BYTE_VALUE_00FF_BIGENDIAN, false));
        Assert.assertEquals(U16_VALUE_1234, ConversionUtil.bytesToU16(U16_BYTE_VALUE_1234_LITTLEENDIAN));
        Assert.assertEquals(U16_VALUE_1234, ConversionUtil.bytesToU16(U16_BYTE_VALUE_1234_BIGENDIAN, false));
        Assert.assertEquals(U16_VALUE_FFFF, ConversionUtil.bytesToU16(U16_BYTE_VALUE_FFFF_LITTLEENDIAN));
        Assert.assertEquals(U16_VALUE_FFFF, ConversionUtil.bytesToU16(U16_BYTE_VALUE_FFFF_BIGENDIAN, false));
    }

    @Test
    public void u32ToBytesTest() {
        // Mirrors u16ToBytesTest at four bytes; 255 must come out as FF followed by three zero
        // bytes little-endian, and the reverse big-endian.
        Assert.assertEquals(U32_TOBYTES_RESULT_00000000, testu32ToBytes(0L, true));
        Assert.assertEquals(U32_TOBYTES_RESULT_00000000, testu32ToBytes(0L, false));
        Assert.assertEquals(U32_TOBYTES_RESULT_000000FF_LITTLEENDIAN, testu32ToBytes(U32_VALUE_000000FF, true));
        Assert.assertEquals(U32_TOBYTES_RESULT_000000FF_BIGENDIAN, testu32ToBytes(U32_VALUE_000000FF, false));
        Assert.assertEquals(U32_TOBYTES_RESULT_FFFFFFFF_LITTLEENDIAN, testu32ToBytes(U32_VALUE_FFFFFFFF, true));
        Assert.assertEquals(U32_TOBYTES_RESULT_FFFFFFFF_BIGENDIAN, testu32ToBytes(U32_VALUE_FFFFFFFF, false));
        Assert.assertEquals(U32_TOBYTES_RESULT_12345678_LITTLEENDIAN, testu32ToBytes(U32_VALUE_12345678, true));
        Assert.assertEquals(U32_TOBYTES_RESULT_12345678_BIGENDIAN, testu32ToBytes(U32_VALUE_12345678, false));
    }

    @Test
    public void bytesToU32Test() {
        // Mirrors bytesToU16Test at four bytes; the FFFFFFFF case needs the bytes widened without
        // sign extension so the result is 4294967295 rather than -1.
        Assert.assertEquals(0L, ConversionUtil.bytesToU32(U32_BYTE_VALUE_00000000, true));
        Assert.assertEquals(0L, ConversionUtil.bytesToU32(U32_BYTE_VALUE_00000000, false));
        Assert.assertEquals(U32_VALUE_000000FF, ConversionUtil.bytesToU32(U32_BYTE_VALUE_000000FF_LITTLEENDIAN, true));
        Assert.assertEquals(U32_VALUE_000000FF, ConversionUtil.bytesToU32(U32_BYTE_VALUE_000000FF_BIGENDIAN, false));
        Assert.assertEquals(U32_VALUE_12345678, ConversionUtil.bytesToU32(U32_BYTE_VALUE_12345678_LITTLEENDIAN));
        Assert.assertEquals(U32_VALUE_12345678, ConversionUtil.bytesToU32(U32_BYTE_VALUE_12345678_BIGENDIAN, false));
        Assert.assertEquals(U32_VALUE_FFFFFFFF, ConversionUtil.bytesToU32(U32_BYTE_VALUE_FFFFFFFF_LITTLEENDIAN));
        Assert.assertEquals(U32_VALUE_FFFFFFFF, ConversionUtil.bytesToU32(U32_BYTE_VALUE_FFFFFFFF_BIGENDIAN, false));
    }

    @Test
    public void f64ToBytesTest() {
        // The expected strings fix every bit, so the literal 12.345678 is pinned to the one double
        // it rounds to.
        Assert.assertEquals(F64_TOBYTES_RESULT_00000000, testF64ToBytes(0.0, true));
        Assert.assertEquals(F64_TOBYTES_RESULT_00000000, testF64ToBytes(0.0, false));
        Assert.assertEquals(F64_TOBYTES_RESULT_1_0_LITTLEENDIAN, testF64ToBytes(1.0, true));
        Assert.assertEquals(F64_TOBYTES_RESULT_1_0_BIGENDIAN, testF64ToBytes(1.0, false));
        Assert.assertEquals(F64_TOBYTES_RESULT_12_345678_LITTLEENDIAN, testF64ToBytes(12.345678, true));
        Assert.assertEquals(F64_TOBYTES_RESULT_12_345678_BIGENDIAN, testF64ToBytes(12.345678, false));
    }

    @Test
    public void bytesToF64Test() {
        // Decoded doubles are compared through SensorMathUtil.equal, whose boolean result must be
        // true, rather than by exact equality.
        Assert.assertTrue(SensorMathUtil.equal(ConversionUtil.bytesToF64(F64_BYTE_VALUE_00000000, true), 0.0));
        Assert.assertTrue(SensorMathUtil.equal(ConversionUtil.bytesToF64(F64_BYTE_VALUE_00000000, false), 0.0));
        Assert.assertTrue(SensorMathUtil.equal(ConversionUtil.bytesToF64(F64_BYTE_VALUE_1_0_LITTLEENDIAN, true), 1.0));
        Assert.assertTrue(SensorMathUtil.equal(ConversionUtil.bytesToF64(F64_BYTE_VALUE_1_0_BIGENDIAN, false), 1.0));
        Assert.assertTrue(SensorMathUtil.equal(ConversionUtil.bytesToF64(F64_BYTE_VALUE_12_345678_LITTLEENDIAN, true), 12.345678));
        Assert.assertTrue(SensorMathUtil.equal(ConversionUtil.bytesToF64(F64_BYTE_VALUE_12_345678_BIGENDIAN, false), 12.345678));
    }
}
