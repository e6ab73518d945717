/*
 * Decodes little-endian 32-bit values from byte arrays, either as an unsigned integer or as an
 * IEEE float built from those bits.
 */
package app.report;

import java.nio.ByteOrder;

public abstract class ByteReader {
	public static ByteOrder littleEndian = ByteOrder.LITTLE_ENDIAN;

	public static float readFloat(byte[] buf, int offset) throws Exception {
		if (buf.length < 4) throw new Exception("The length of the byte array must be at least 4 bytes long.");

		return Float.intBitsToFloat((int) readUnsignedInt(buf, offset));
	}

	/**
	 * Bytes {1,0,0,0} at offset 0 yield 1, and {0,0,0,128} yield 2147483648.
	 */
	public static long  readUnsignedInt(byte[] buf, int offset) {
		return   Byte.toUnsignedLong(buf[offset  ])
				| Byte.toUnsignedLong(buf[offset+1])<<8
				| Byte.toUnsignedLong(buf[offset+2])<<16
				| Byte.toUnsignedLong(buf[offset+3])<<24;
	}
}
