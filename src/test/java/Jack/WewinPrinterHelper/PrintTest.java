/*
 * Checks Print's public calls end to end on PrinterCase's bonded device. It covers bitmap labels
 * and their frames on a P1200, frame checksums, the density command, closing the kept connection,
 * and the codes returned when nothing prints. It also covers the H50 path, which hands the label
 * to another app's service rather than to the socket.
 */
package Jack.WewinPrinterHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static printer.P1200Printer.command;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import printer.H50Printer;

public class PrintTest extends PrinterCase {

	@Test
	public void printsBitmapsOnP1200() throws Exception {
		bond("P1200-0001");
		Bitmap first = blank(64, 300);
		first.setPixel(0, 0, Color.BLACK);
		first.setPixel(9, 250, Color.BLACK);
		Bitmap second = blank(64, 300);
		second.setPixel(63, 299, Color.BLACK);
		assertEquals(3, new Print().printLable(Arrays.asList(first, second), app, 0, "T", 1));

		assertEquals(0xAE, command(printer.frames().get(0)));
		byte[] area = frames(0xAA).get(1);// 第一张标签的第二块：200行起，100行
		// Byte 3 is the left edge, bytes 4 and 5 the top, byte 6 the width (64 dots as 8 bytes),
		// and bytes 7 and 8 the rows. The checksum is taken from the frame itself.
		assertArrayEquals(new byte[] { 0x66, 0x0A, (byte) 0xAA, 0, (byte) 200, 0, 8, 100, 0, area[9] }, area);
		assertSameDots(first, printedLabel(0, 64, 300));
		assertSameDots(second, printedLabel(1, 64, 300));
		List<byte[]> prints = frames(0xAD);
		assertEquals(2, prints.size());
		assertEquals(0, prints.get(0)[7]);// 不是最后一张
		assertEquals(1, prints.get(1)[7]);
	}

	@Test
	public void framesSumToZero() {
		// Sums wrap at 256 and the result is their negation: 0x66 + 0x04 + 0xAE = 0x118 gives
		// 0xE8, 0x80 + 0x80 = 0x100 gives 0, and 0xFF + 0xFF + 0x03 = 0x201 gives 0xFF.
		assertEquals((byte) 0xE8, OperatePrinterHelper.getCheckNum(new byte[] { 0x66, 0x04, (byte) 0xAE, 0 }));
		assertEquals(0, OperatePrinterHelper.getCheckNum(new byte[] { (byte) 0x80, (byte) 0x80, 0 }));
		assertEquals((byte) 0xFF, OperatePrinterHelper.getCheckNum(new byte[] { (byte) 0xFF, (byte) 0xFF, 0x03, 0 }));
	}

	@Test
	public void setsDensity() throws Exception {
		bond("P1200-0001");
		assertEquals(2, new Print().heiduSet(12));
		// The density frame arrives after heiduSet returns, so the test polls up to 500 times at
		// 10 ms each; P1200Printer sends no answer to 0xA5.
		for (int i = 0; i < 500 && printer.frames().isEmpty(); i++)
			Thread.sleep(10);
		assertArrayEquals(new byte[] { 0x66, 0x05, (byte) 0xA5, 12, (byte) (-(0x66 + 0x05 + 0xA5 + 12)) }, printer.frames().get(0));
	}

	@Test
	public void closesConnection() throws Exception {
		bond("P1200-0001");
		Print print = new Print();
		assertEquals(3, print.printLable(blank(8, 8), app, 0, "T", 1));
		assertTrue(socket.isConnected());
		// close must drop Common.bluetooth_1200 and also close the socket.
		print.close();
		assertNull(Common.bluetooth_1200);
		assertFalse(socket.isConnected());
	}

	@Test
	public void reportsWhyNothingPrinted() throws Exception {
		List<Bitmap> none = Collections.emptyList();
		// Each setup step keeps the earlier ones: -5 for an empty list, 0 with no bonded device,
		// and -3 once the adapter is also off.
		assertEquals(-5, new Print().printLable(none, app, 0, "T", 1));
		shadowOf(adapter).setBondedDevices(Collections.emptySet());
		assertEquals(0, new Print().printLable(blank(8, 8), app, 0, "T", 1));
		shadowOf(adapter).setEnabled(false);
		assertEquals(-3, new Print().printLable(blank(8, 8), app, 0, "T", 1));
	}

	@Test
	public void printsOnH50ThroughItsService() throws Exception {
		bond("H50-0001");
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.wewin.server", "Printer"), new H50Printer());
		Bitmap label = blank(40, 24);
		label.setPixel(3, 5, Color.BLACK);
		Print print = new Print();
		assertEquals(3, print.printLable(label, app, 0, "T", 1));
		// Runs the work posted to the main looper before the intent and the toast are checked.
		shadowOf(Looper.getMainLooper()).idle();

		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals("com.wewin.server", intent.getPackage());
		assertEquals(40, intent.getIntExtra("modelWidth", 0));
		assertEquals(24, intent.getIntExtra("modelHeight", 0));
		// The first page maps "image" to a list of entries whose "img" holds the encoded bitmap
		// bytes, which must decode to the same pixels.
		HashMap<?, ?> page = (HashMap<?, ?>) ((ArrayList<?>) intent.getSerializableExtra("printHashtable")).get(0);
		byte[] png = (byte[]) ((HashMap<?, ?>) ((ArrayList<?>) page.get("image")).get(0)).get("img");
		assertTrue(label.sameAs(BitmapFactory.decodeByteArray(png, 0, png.length)));
		assertEquals("打印成功", ShadowToast.getTextOfLatestToast());
		// One unbind happens after the print, and close adds none.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		print.close();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}
