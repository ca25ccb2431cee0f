/*
 * Checks Print's label methods and the XML parsing behind them on a bonded P1200. Each print test
 * calls one Print method, then reads the frames P1200Printer kept: the count of 0xAD print
 * commands, the 0xAA areas' byte width and summed rows, and sometimes a 0xA7 frame. It rebuilds a
 * label's dots with printedLabel and either compares them with MyBarcode's drawing or decodes the
 * barcode with ZXing.
 */
package Jack.WewinPrinterHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class LabelTest extends PrinterCase {
	// The XML of the comment above Print.TCMPrint
	static final String XML = "<PrintDocument xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
			+ "<Print><LabelType>TCM45-100</LabelType><Text>LINE 1</Text><Text>LINE 2</Text><Code>TCM000123</Code ></Print>"
			+ "<Print><LabelType>TCM45-100</LabelType><Text></Text><Code>TCM000124</Code></Print>"
			+ "<Print><LabelType>WY-001</LabelType><Text >WY</Text><Code >WY0001</Code></Print></PrintDocument>";

	static PrintBean bean(String code, String... text) {
		PrintBean bean = new PrintBean();
		bean.setCode(code);
		bean.setText(Arrays.asList(text));
		return bean;
	}

	/** Each printed area's width in bytes, and the rows of all of them. */
	void assertAreas(int byteWidth, int rows) {
		// Byte width equals the label's width in millimetres, since MyBarcode draws 8 dots a
		// millimetre and a byte holds 8 dots: a 45 by 100 mm label is 360 dots, so 45 bytes, by
		// 800 rows. Bytes 7 and 8 hold an area's rows, low byte first.
		int total = 0;
		for (byte[] area : frames(0xAA)) {
			assertEquals(byteWidth, area[6]);
			total += (area[7] & 0xFF) | (area[8] & 0xFF) << 8;
		}
		assertEquals(rows, total);
	}

	/**
	 * When ZXing finds no barcode, decode throws and the calling test fails.
	 */
	static String barcode(Bitmap label) throws Exception {
		int[] pixels = new int[label.getWidth() * label.getHeight()];
		label.getPixels(pixels, 0, label.getWidth(), 0, 0, label.getWidth(), label.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(label.getWidth(), label.getHeight(), pixels);
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), Collections.singletonMap(DecodeHintType.TRY_HARDER, true)).getText();
	}

	@Test
	public void tcmPrintPrintsEveryLabelOfTheXml() throws Exception {
		bond("P1200-0001");
		// These tests take 3 as success, not as a label count: HBYD45_100 below also returns 3 for
		// two labels.
		assertEquals(3, new Print().TCMPrint(app, XML));
		assertEquals(3, frames(0xAD).size());
		// All three labels, the WY-001 one included, must come out 45 bytes by 800 rows.
		assertAreas(45, 3 * 800);
		Bitmap first = printedLabel(0, 360, 800);
		assertSameDots(MyBarcode.TCM45_100(XmlUtil.getPrintBean(XML).get(0)), first);
		assertEquals("TCM000123", barcode(first));
	}

	@Test
	public void tcmPrintTakesWYAs30By90() throws Exception {
		bond("P1200-0001");
		assertEquals(3, new Print().TCMPrint(app, XML.replace("TCM45-100", "WY-001")));
		assertEquals(3, frames(0xAD).size());
		assertAreas(30, 3 * 720);
	}

	@Test
	public void hebeiLabelPrintsOnContinuousPaper() throws Exception {
		bond("P1200-0001");
		List<PrintBean> beans = Arrays.asList(bean("HB1", "A"), bean("HB2", "B"));
		assertEquals(3, new Print().HBYD45_100(app, beans));
		assertEquals(0, frames(0xA7).size());
		assertAreas(45, 2 * 800);
		assertEquals("HB2", barcode(printedLabel(1, 360, 800)));
	}

	@Test
	public void cableFlagPrintsOnGapPaperWithBothEnds() throws Exception {
		bond("P1200-0001");
		// The 0xA7 frame's last byte is the negated sum of the others, so all its bytes add to
		// zero modulo 256.
		assertEquals(3, new Print().HBYD22_18_22(app, Arrays.asList(bean("D22", "CABLE"))));
		// 标签长 496 (0x01F0)，间隙 1
		assertArrayEquals(new byte[] { 0x66, 0x08, (byte) 0xA7, (byte) 0xF0, 0x01, 0x01, 0x00, (byte) (-(0x66 + 0x08 + 0xA7 + 0xF0 + 0x01 + 0x01)) },
				frames(0xA7).get(0));
		// HeBeiYDD22_18_22 draws 22 by 62 mm, so 176 by 496 dots. Its content ends at (62 - 18) /
		// 2 * 8 = 176 and repeats from 176 + 18 * 8 = 320. The crops check the top end's barcode,
		// that rows 320 to 495 repeat rows 0 to 175, and that the 144 rows between them are blank.
		Bitmap flag = printedLabel(0, 176, 496);
		assertEquals("D22", barcode(Bitmap.createBitmap(flag, 0, 0, 176, 176)));
		assertTrue(Bitmap.createBitmap(flag, 0, 0, 176, 176).sameAs(Bitmap.createBitmap(flag, 0, 320, 176, 176)));
		assertTrue(Bitmap.createBitmap(flag, 0, 176, 176, 144).sameAs(blank(176, 144)));
	}

	@Test
	public void elderCareLabelPrintsItsFourValues() throws Exception {
		bond("P1200-0001");
		assertEquals(3, new Print().QS_02F(app, "12", "Addr", "From", "To"));
		assertAreas(25, 304);
		assertSameDots(MyBarcode.QS_02F("12", "Addr", "From", "To"), printedLabel(0, 200, 304));
	}

	@Test
	public void imageLabelsPrintTheImageAboveTheBarcode() throws Exception {
		bond("P1200-0001");
		Bitmap photo = Bitmap.createBitmap(10, 5, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLACK);
		Print print = new Print();
		assertEquals(3, print.QS_02F(app, "QS1", photo));
		assertEquals(3, print.CT45_100(app, "CT1", photo));
		// The frame list holds both calls, so two print commands arrive and label 1 is the
		// CT45_100 one.
		assertEquals(2, frames(0xAD).size());
		Bitmap qs = printedLabel(0, 200, 304), ct = printedLabel(1, 360, 800);
		assertEquals(Color.BLACK, qs.getPixel(199, 99));// 10 x 5 放大到 200 x 100
		assertEquals(Color.WHITE, qs.getPixel(100, 101));
		assertEquals("QS1", barcode(qs));
		// The CT label is 360 dots wide, so the 10 by 5 image scales to 360 by 180 and ends at
		// (359, 179).
		assertEquals(Color.BLACK, ct.getPixel(359, 179));
		assertEquals("CT1", barcode(ct));
	}

	@Test
	public void parsesLabelXml() throws Exception {
		List<PrintBean> beans = XmlUtil.getXMLInfo(XML, PrintBean.class);
		assertEquals(3, beans.size());
		assertEquals("WY-001", beans.get(2).getLabelType());
		assertEquals(Arrays.asList("LINE 1", "LINE 2"), beans.get(0).getText());
		assertEquals("TCM000124", beans.get(1).getCode());
		assertEquals(Arrays.asList(""), XmlUtil.getPrintBean(XML).get(1).getText());

		// getPrintInfos parses type as an int and gathers repeated text tags in order; a row
		// without text gets an empty list, not null.
		List<PrintInfo> infos = XmlUtil.getPrintInfos("<rows><row><type>7</type><text>a</text><text>b</text></row><row><type>2</type></row></rows>");
		assertEquals(7, infos.get(0).getType());
		assertEquals(Arrays.asList("a", "b"), infos.get(0).getTextlist());
		assertEquals(0, infos.get(1).getTextlist().size());
	}

	@Test
	public void xmlErrorPaths() throws Exception {
		String noText = "<PrintDocument><Print><LabelType>T</LabelType><Code>1</Code></Print></PrintDocument>";
		assertEquals(0, XmlUtil.getPrintBean(noText).get(0).getText().size());
		assertEquals("1", XmlUtil.getXMLInfo(noText, PrintBean.class).get(0).getCode());
		try {
			XmlUtil.getPrintInfos("<rows><row><type>x</type></row></rows>");
			fail("type must be a number");
		} catch (NumberFormatException expected) {
		}
	}
}
