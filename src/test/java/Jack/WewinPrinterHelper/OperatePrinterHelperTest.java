/*
 * Drives OperatePrinterHelper directly over a Bluetooth from PrinterCase.connect. Pages go into
 * printList as Hashtables keyed by listParam, each holding a list of text or image entries keyed
 * by printParam or printImgParam. A run sends frames that P1200Printer records, and the tests
 * check their command order, area bytes and dot bits. The last test checks DotArrayHelper's
 * conversions on their own.
 */
package Jack.WewinPrinterHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static printer.P1200Printer.command;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

import Jack.WewinPrinterHelper.DotArrayHelper.printImgParam;
import Jack.WewinPrinterHelper.DotArrayHelper.printParam;
import Jack.WewinPrinterHelper.OperatePrinterHelper.listParam;

public class OperatePrinterHelperTest extends PrinterCase {

	static Hashtable<printImgParam, Object> image(Bitmap bmp) {
		Hashtable<printImgParam, Object> image = new Hashtable<printImgParam, Object>();
		image.put(printImgParam.left, 0);
		image.put(printImgParam.top, 0);
		image.put(printImgParam.rotate, 0);
		image.put(printImgParam.img, bmp);
		return image;
	}

	static Hashtable<listParam, Object> page(listParam kind, Hashtable<?, ?>... entries) {
		Hashtable<listParam, Object> page = new Hashtable<listParam, Object>();
		page.put(kind, new ArrayList<Object>(Arrays.asList(entries)));
		return page;
	}

	static Hashtable<printParam, Object> text(String value) {
		Hashtable<printParam, Object> text = new Hashtable<printParam, Object>();
		text.put(printParam.left, 16);
		text.put(printParam.top, 0);
		text.put(printParam.rotate, 0);
		text.put(printParam.size, 24);
		text.put(printParam.text, value);
		text.put(printParam.width, 100);
		return text;
	}

	int[] commands() {
		int[] commands = new int[printer.frames().size()];
		for (int i = 0; i < commands.length; i++)
			commands[i] = command(printer.frames().get(i));
		return commands;
	}

	@Test
	public void sendsBackgroundBeforeLabelAreas() throws Exception {
		OperatePrinterHelper oph = new OperatePrinterHelper(64, 16, 1, connect(), 0, 1.0f, null);
		Bitmap background = blank(64, 16);
		background.setPixel(5, 5, Color.BLACK);
		oph.setBackgroundArray(new DotArrayHelper().getBackGroundDotArrayFromByte(image(background), 16).get(0));
		oph.printList.add(page(listParam.image, image(blank(64, 16))));
		oph.doOperatePrinter();

		// Expected order: 0xAE, then the background's area and dots, then the page's area and
		// dots, then the print command 0xAD.
		assertArrayEquals(new int[] { 0xAE, 0xAA, 0xAB, 0xAA, 0xAB, 0xAD }, commands());
		byte[] backgroundDots = frames(0xAB).get(0);
		// A 64-dot row takes 8 bytes and the dots start after four header bytes, so pixel (5, 5)
		// is in byte 4 + 5 * 8. With the leftmost dot as the most significant bit, it sits at bit
		// 7 - 5 = 2, giving 0x04.
		assertEquals(0x04, backgroundDots[4 + 5 * 8]);
	}

	@Test
	public void printsTextEntry() throws Exception {
		OperatePrinterHelper oph = new OperatePrinterHelper(384, 40, 1, connect(), 0, 1.0f, null);
		oph.printList.add(page(listParam.text, text("AB")));
		oph.doOperatePrinter();

		assertEquals(1, frames(0xAD).size());
		assertEquals(2, frames(0xAA).get(0)[3]);// left 16 = 2 字节
		assertTrue(countDots(frames(0xAB).get(0)) > 50);
	}

	@Test
	public void skipsWhatCannotBeBuilt() throws Exception {
		List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions thrown on other threads; the 20 second join below turns a hang into
		// a failure rather than a blocked run. The old handler is restored before any assertion
		// runs.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		OperatePrinterHelper oph = new OperatePrinterHelper(384, 40, 1, connect(), 0, 1.0f, null);
		Hashtable<listParam, Object> wrongType = new Hashtable<listParam, Object>();
		wrongType.put(listParam.text, "AB");// 生成点阵失败的一张，应跳过
		oph.printList.add(wrongType);
		oph.printList.add(page(listParam.text, text("\n\n"), text("AB")));// 只有换行的文字画不出图
		Thread printing = new Thread(oph::doOperatePrinter);
		printing.start();
		printing.join(20000);
		Thread.setDefaultUncaughtExceptionHandler(handler);

		assertFalse(printing.isAlive());
		assertEquals(Collections.emptyList(), crashes);
		// Only one area and one print command may be sent for the two pages together.
		assertEquals(1, frames(0xAA).size());
		assertEquals(1, frames(0xAD).size());
	}

	@Test
	public void sendsRawFrameAndReturnsAnswer() throws Exception {
		OperatePrinterHelper oph = new OperatePrinterHelper(connect());
		// 0xE8 makes the frame sum to zero: 0x66 + 0x04 + 0xAE = 0x118, and 0x100 - 0x18 = 0xE8.
		// The answer is P1200Printer's reply to 0xAE, returned as received.
		assertArrayEquals(new byte[] { 0x66, 0x04, (byte) 0xAE, 0x00 }, oph.doOperatePrinter(new byte[] { 0x66, 0x04, (byte) 0xAE, (byte) 0xE8 }));
	}

	@Test
	public void printRunnableSendsWholeLabel() throws Exception {
		OperatePrinterHelper oph = new OperatePrinterHelper(384, 240, 1, connect(), 0, 1.0f, null);
		Bitmap label = blank(384, 240);
		label.setPixel(0, 0, Color.BLACK);
		label.setPixel(383, 230, Color.BLACK);
		oph.printList.add(page(listParam.image, image(label)));
		printer.labelLength = 0x0305;// 773 / 16 * 8 = 384 行，低字节小于 0x10
		oph.printRunnable().run();

		// Expected: 0xA1, the label-length query 0xB1, then 0xA7, one area, its dots, and 0xAC to
		// print.
		assertArrayEquals(new int[] { 0xA1, 0xB1, 0xA7, 0xAA, 0xAB, 0xAC }, commands());
		byte[] rows = frames(0xAB).get(0);
		// 384 dots make 48 bytes a row, and 240 rows plus four header bytes and a checksum give
		// 11525 bytes. Pixel (383, 230) is the last bit of row 230's last byte, so 0x01.
		assertEquals(240 * 48 + 5, rows.length);
		assertEquals((byte) 0x80, rows[4]);
		assertEquals(0x01, rows[4 + 230 * 48 + 47]);
		assertEquals(2, countDots(rows));
	}

	@Test
	public void printRunnableSendsEveryLabelInBlocksOf1000Rows() throws Exception {
		OperatePrinterHelper oph = new OperatePrinterHelper(384, 2000, 1, connect(), 0, 1.0f, null);
		for (int i = 0; i < 2; i++) {
			Bitmap label = blank(384, 2000);
			label.setPixel(383, 1999, Color.BLACK);
			oph.printList.add(page(listParam.image, image(label)));
		}
		oph.printRunnable().run();

		List<byte[]> blocks = frames(0xAA), rows = frames(0xAB);
		assertEquals(4, blocks.size());
		for (int i = 0; i < 4; i++) {
			// Two 2000-row labels give four blocks of 1000 rows. Each label's one dot, at (383,
			// 1999), falls in its second block, hence i % 2.
			assertEquals(1000, (blocks.get(i)[4] & 0xFF) | (blocks.get(i)[5] & 0xFF) << 8);
			assertEquals(1000 * 48 + 5, rows.get(i).length);
			assertEquals(i % 2, countDots(rows.get(i)));
		}
	}

	/**
	 * Skips the four header bytes and the trailing checksum byte.
	 */
	static int countDots(byte[] rows) {
		int dots = 0;
		for (int i = 4; i < rows.length - 1; i++)
			dots += Integer.bitCount(rows[i] & 0xFF);
		return dots;
	}

	@Test
	public void dotArrayHelperGivesRowsOfTheBitmap() {
		DotArrayHelper helper = new DotArrayHelper();
		Bitmap piece = blank(16, 8);
		piece.setPixel(0, 0, Color.BLACK);
		piece.setPixel(15, 7, Color.BLACK);
		// With position "8_2" the piece lands 8 dots right and 2 rows down. Pixel (0, 0) becomes
		// bit 7 of byte 1 in row 2, and pixel (15, 7), now dot 23, becomes bit 0 of byte 2 in row
		// 9.
		ArrayList<byte[]> rows = helper.getDotArrayFromByte(new ArrayList<Bitmap>(Arrays.asList(piece)), new ArrayList<String>(Arrays.asList("8_2")), 384, 100);
		assertEquals(384, rows.size());
		assertEquals(48, rows.get(0).length);
		assertEquals((byte) 0x80, rows.get(2)[1]);
		assertEquals(0x01, rows.get(9)[2]);
		assertEquals(0, rows.get(3)[1]);

		Bitmap resized = helper.resizeImage(piece, 32, 4);
		assertEquals(32, resized.getWidth());
		assertEquals(4, resized.getHeight());
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, helper.hex2byte("0aFf"));
	}
}
