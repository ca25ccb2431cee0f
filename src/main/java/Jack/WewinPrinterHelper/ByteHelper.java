package Jack.WewinPrinterHelper;

import java.util.Locale;

/**
 * 字节与十六进制字符串的转换
 */
public class ByteHelper {

	/**
	 * Two hex digits a byte, high byte first: 255 gives "FF", 300 gives "012C".
	 */
	public static String Integer2HexString(int value) {
		String hex = Integer.toHexString(value).toUpperCase(Locale.US);
		// Pads to an even count so each byte has two digits: 0x12C gives "12C", then "012C".
		return hex.length() % 2 == 0 ? hex : "0" + hex;
	}

	public static byte[] HexString2Bytes(String hex) {
		return new DotArrayHelper().hex2byte(hex);
	}

	/**
	 * Two hex digits a byte: {0x01, 0x2C} gives "012C".
	 */
	public static String Bytes2HexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format(Locale.US, "%02X", b & 0xFF));
		}
		return sb.toString();
	}

	//打印一帧数据
	public static void printHexString(byte[] bytes) {
		System.out.println(bytes == null ? "null" : Bytes2HexString(bytes));
	}
}
