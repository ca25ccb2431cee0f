/*
 * Shows the full setup a host needs before printing: Bluetooth permission, an enabled adapter, and
 * a bonded device named P1200-0001 with P1200Printer answering on its socket. It then prints two
 * labels through HBYD45_100 and reports the outcome without assertions.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import Jack.WewinPrinterHelper.Print;
import Jack.WewinPrinterHelper.PrintBean;
import printer.P1200Printer;

/**
 * The README's example, run under Robolectric: the host's part (Bluetooth on, a bonded P1200 with
 * the printer stand-in on its socket), then two Hebei labels printed through Print.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

	@Test
	public void printTwoLabels() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("P1200-0001");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		P1200Printer printer = new P1200Printer(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());

		// Each label gets two text lines and its code, which is drawn as a barcode under them.
		List<PrintBean> labels = new ArrayList<PrintBean>();
		for (String code : new String[] { "HB0001", "HB0002" }) {
			PrintBean label = new PrintBean();
			label.setText(Arrays.asList("Shijiazhuang", "Parcel " + code));
			label.setCode(code);
			labels.add(label);
		}
		int result = new Print().HBYD45_100(app, labels);
		// printed counts the 0xAD and 0xAC print commands received, so it shows how many labels
		// reached the printer.
		System.out.println("return code: " + result + ", labels printed: " + printer.printed());
	}
}
