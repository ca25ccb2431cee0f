package printer;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the P1200 label printer, a device that can't be had here. On a daemon thread it
 * reads whole frames from the library's Bluetooth stream, keeps them in order, and answers them:
 * {0x66, 0x04, command, 0x00}, nothing to 0xA5, and six bytes with labelLength to 0xB1.
 */
public class P1200Printer {
	private final List<byte[]> frames = new ArrayList<byte[]>();
	/** The loaded label's length that 0xB1 reports, low byte first; 0 when the printer can't tell. */
	public volatile int labelLength;

	public P1200Printer(final InputStream fromLibrary, final OutputStream toLibrary) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DataInputStream in = new DataInputStream(fromLibrary);
					while (true) {
						byte[] frame = readFrame(in);
						int command = command(frame);
						synchronized (frames) {
							frames.add(frame);
						}
						if (command == 0xB1) {
							byte low = (byte) labelLength, high = (byte) (labelLength >> 8);
							toLibrary.write(new byte[] { 0x66, 0x06, (byte) 0xB1, low, high, (byte) (-(0x66 + 0x06 + 0xB1 + low + high)) });
						} else if (command != 0xA5) {
							toLibrary.write(new byte[] { 0x66, 0x04, (byte) command, 0x00 });
						}
						toLibrary.flush();
					}
				} catch (Exception e) {
					//连接已关闭
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * 0x66, a length byte; for data frames 0xAB and a two-byte length, low byte first. Each length
	 * counts the whole frame.
	 */
	private static byte[] readFrame(DataInputStream in) throws Exception {
		while (in.readUnsignedByte() != 0x66) {
		}
		int second = in.readUnsignedByte();
		int length = second;
		int start = 2;
		if (second == 0xAB) {
			int low = in.readUnsignedByte();
			length = low | in.readUnsignedByte() << 8;
			start = 4;
		}
		byte[] frame = new byte[length];
		frame[0] = 0x66;
		frame[1] = (byte) second;
		if (start == 4) {
			frame[2] = (byte) (length & 0xFF);
			frame[3] = (byte) (length >> 8);
		}
		in.readFully(frame, start, length - start);
		return frame;
	}

	/**
	 * A frame's command: 0xAB for data frames, else the byte after the length.
	 */
	public static int command(byte[] frame) {
		return frame[1] == (byte) 0xAB ? 0xAB : frame[2] & 0xFF;
	}

	/**
	 * Every frame received so far, in order.
	 */
	public List<byte[]> frames() {
		synchronized (frames) {
			return new ArrayList<byte[]>(frames);
		}
	}

	/**
	 * Labels printed: the print commands 0xAD and 0xAC received.
	 */
	public int printed() {
		int count = 0;
		for (byte[] frame : frames()) {
			if (command(frame) == 0xAD || command(frame) == 0xAC)
				count++;
		}
		return count;
	}
}
