package es.zenravia.utils;

public class GeneralUtils {

	/**
	 * Four bytes, big-endian (most significant first), as the protocol decoder reads them back:
	 * 300 gives 00 00 01 2C and -1 gives FF FF FF FF.
	 */
	public static byte[] intToByteArray(int value) {
		return new byte[] {
				(byte) (value >> 24),
				(byte) (value >> 16),
				(byte) (value >> 8),
				(byte) value };
	}
}
