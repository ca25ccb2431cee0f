package Jack.WewinPrinterHelper;

/**
 * 公共变量：the printer connections that Print keeps between calls.
 */
public class Common {
	/**
	 * Static, so every Print shares it; Print.close sets it back to null.
	 */
	public static Bluetooth bluetooth_1200 = null;//P1200的蓝牙连接
	public static Bluetooth bluetooth_w10 = null;
}
