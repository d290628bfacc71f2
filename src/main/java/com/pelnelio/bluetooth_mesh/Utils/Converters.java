package com.pelnelio.bluetooth_mesh.Utils;

/**
 * Hex and byte order helpers shared by the logs, the export and the import.
 */
public class Converters {

	/**
	 * Bytes as upper-case hex pairs separated by spaces, for the logs: {0x0A, 0x1F} gives "0A 1F".
	 */
	public static String getHexValue(byte[] value) {
		return hex(value, " ");
	}

	/**
	 * Bytes as upper-case hex pairs with nothing between them: {0x0A, 0x1F} gives "0A1F". A null
	 * array gives "", as for a publish address that has not been set.
	 */
	public static String getHexValueNoSpace(byte[] value) {
		return hex(value, "");
	}

	private static String hex(byte[] value, String separator) {
		StringBuilder result = new StringBuilder();
		if (value == null)
			return "";
		for (byte b : value) {
			if (result.length() > 0)
				result.append(separator);
			// A byte is formatted as unsigned, so -1 gives "FF".
			result.append(String.format("%02X", b));
		}
		return result.toString();
	}

	/**
	 * The low 16 bits as four hex digits, as ImportInfo.shortFromString reads them back: 193 gives
	 * "00C1".
	 */
	public static String toShortHexString(int value) {
		// The mask keeps negative and larger values to four digits: -1 gives "FFFF", 0x1C000 gives
		// "C000".
		return String.format("%04X", value & 0xFFFF);
	}

	/**
	 * A reversed copy; the given array is left as it is.
	 */
	public static byte[] mirror(byte[] value) {
		// A null array throws NullPointerException here, unlike hex.
		byte[] result = new byte[value.length];
		for (int i = 0; i < value.length; i++)
			result[i] = value[value.length - 1 - i];
		return result;
	}
}
