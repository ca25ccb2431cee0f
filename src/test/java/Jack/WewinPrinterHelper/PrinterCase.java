/*
 * Base for the Robolectric tests. Before each test it clears the connection Print keeps in
 * Common.bluetooth_1200, grants BLUETOOTH_CONNECT and turns the adapter on. bond then makes one
 * named bonded device and puts a P1200Printer on its socket's streams. The other helpers pick
 * recorded frames by command, rebuild a printed label from its frames, and compare dots.
 */
package Jack.WewinPrinterHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static printer.P1200Printer.command;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import printer.P1200Printer;

/**
 * The host's part: Bluetooth on, a bonded printer, and the P1200 stand-in on its socket.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PrinterCase {
	Application app;
	BluetoothAdapter adapter;
	BluetoothSocket socket;
	P1200Printer printer;

	@Before
	public void setUpBluetooth() {
		// Without this reset, a connection kept by an earlier test would carry over into the next
		// one.
		Common.bluetooth_1200 = null;
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
	}

	BluetoothDevice bond(String name) throws Exception {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		// The socket's output sink is what P1200Printer reads, and its input feeder is where the
		// answers go, so the library's writes and reads both meet the printer.
		printer = new P1200Printer(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
		return device;
	}

	/** A connected Bluetooth to a bonded P1200, as Print keeps it. */
	Bluetooth connect() throws Exception {
		Bluetooth bluetooth = new Bluetooth();
		// Fails the test at once if the connection can't be made.
		assertTrue(bluetooth.connect(bond("P1200-0001").getAddress()));
		return bluetooth;
	}

	List<byte[]> frames(int command) {
		List<byte[]> found = new ArrayList<byte[]>();
		for (byte[] frame : printer.frames()) {
			if (command(frame) == command)
				found.add(frame);
		}
		return found;
	}

	/** The dots of the n-th printed label, rebuilt from its 0xAA area and 0xAB data frames. */
	Bitmap printedLabel(int n, int width, int height) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		int label = 0;
		byte[] area = null;
		for (byte[] f : printer.frames()) {
			// Labels are counted by their 0xAD frames. Each 0xAB frame of label n is placed by the
			// last 0xAA before it: byte 3 gives the left edge in bytes, bytes 4 and 5 the top, and
			// byte 6 the bytes per row.
			if (command(f) == 0xAD) {
				label++;
			} else if (command(f) == 0xAA) {
				area = f;
			} else if (command(f) == 0xAB && label == n) {
				int left = (area[3] & 0xFF) * 8, top = (area[4] & 0xFF) | (area[5] & 0xFF) << 8, bytes = area[6] & 0xFF;
				for (int i = 4; i < f.length; i++) {
					for (int bit = 0; bit < 8; bit++) {
						if ((f[i] >> (7 - bit) & 1) == 1)
							bmp.setPixel(left + (i - 4) % bytes * 8 + bit, top + (i - 4) / bytes, Color.BLACK);
					}
				}
			}
		}
		return bmp;
	}

	/** Every pixel that is not white is a dot in the other, and no other pixel is. */
	static void assertSameDots(Bitmap expected, Bitmap actual) {
		// Compares only inside expected's size, so actual may be larger.
		for (int y = 0; y < expected.getHeight(); y++) {
			for (int x = 0; x < expected.getWidth(); x++) {
				assertEquals("dot " + x + "," + y, expected.getPixel(x, y) != Color.WHITE, actual.getPixel(x, y) != Color.WHITE);
			}
		}
	}

	static Bitmap blank(int width, int height) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		return bmp;
	}
}
