package Jack.WewinPrinterHelper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙连接：the RFCOMM (SPP) link to the printer.
 */
public class Bluetooth {
	/**
	 * The well-known Serial Port Profile service UUID; the RFCOMM socket is opened to the
	 * printer's service record with this id.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothDevice device = null;
	private BluetoothSocket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private boolean connected = false;

	/**
	 * Connects to the device with this mac; false when the socket can't connect.
	 */
	public boolean connect(String mac) {
		try {
			device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			// Blocks until the link is up or throws; any throw in these steps goes to close().
			socket.connect();
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			// Set only after both streams were taken, so a failure at any step leaves it false.
			connected = true;
		} catch (Exception e) {
			close();
		}
		return connected;
	}

	public void close() {
		connected = false;
		device = null;
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The connected device, null when none.
	 */
	public BluetoothDevice connectDevice() {
		return connected ? device : null;
	}

	public boolean isConnect() {
		return connected;
	}

	public boolean socketIsClosed() {
		// Also true before any connect, when there is no socket yet.
		return socket == null || !socket.isConnected();
	}

	/**
	 * Returns the number of bytes sent, or -1 on failure.
	 */
	public int SendData(byte[] data) {
		try {
			// Before a connect the stream is null; that exception is caught too and gives -1.
			outputStream.write(data);
			outputStream.flush();
			return data.length;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Reads the printer's answer to one frame: 0x66, the frame's whole length, then the rest.
	 * Returns null when the link fails.
	 */
	public byte[] ReceiveData() {
		try {
			DataInputStream in = new DataInputStream(inputStream);
			byte[] head = new byte[2];
			in.readFully(head);
			// The second byte is the whole frame's length, unsigned: {0x66, 0x04, ...} gives 4
			// bytes, two more read. At least 2, so the head always fits.
			byte[] frame = new byte[Math.max(head[1] & 0xFF, 2)];
			System.arraycopy(head, 0, frame, 0, 2);
			in.readFully(frame, 2, frame.length - 2);
			return frame;
		} catch (Exception e) {
			return null;
		}
	}
}
