package Jack.WewinPrinterHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.util.Arrays;
import java.util.List;

/**
 * 绘制标签：a label of the size its name gives in millimetres, width first, at 8 dots a
 * millimetre. White ground, black content without anti-aliasing: the text lines from the top,
 * the image scaled to the label's width, then the code as a Code 128 barcode with its
 * characters under it.
 */
public class MyBarcode {
	/**
	 * 45 mm gives 360 dots, 100 mm 800, as the tests check.
	 */
	private static final int DOTS = 8;//每毫米点数
	private static final int TEXT_SIZE = 24;
	private static final int BAR_HEIGHT = 64;

	//敬老标签
	public static Bitmap QS_02F(String code, Bitmap b) {
		return draw(25, 38, 0, null, b, code);
	}
	public static Bitmap QS_02F(String num, String address, String fr, String to) {
		return draw(25, 38, 0, Arrays.asList(num, address, fr, to), null, null);
	}
	public static Bitmap CT45_100(Context context, String code, Bitmap b) {
		return draw(45, 100, 0, null, b, code);
	}
	public static Bitmap TCM30_90(PrintBean p) {
		return draw(30, 90, 0, p.getText(), null, p.getCode());
	}
	public static Bitmap TCM45_100(PrintBean p) {
		return draw(45, 100, 0, p.getText(), null, p.getCode());
	}
	public static Bitmap HeBeiYD45_100(PrintBean p) {
		return draw(45, 100, 0, p.getText(), null, p.getCode());
	}
	public static Bitmap HeBeiYD30_67(PrintBean p) {
		return draw(30, 67, 0, p.getText(), null, p.getCode());
	}
	public static Bitmap HeBeiYD45_60(PrintBean p) {
		return draw(45, 60, 0, p.getText(), null, p.getCode());
	}
	public static Bitmap HeBeiYD18_120(PrintBean p) {
		return draw(18, 120, 0, p.getText(), null, p.getCode());
	}
	//线缆旗形标签：22mm宽，62mm长，两端各22mm，中间18mm空白
	public static Bitmap HeBeiYDD22_18_22(PrintBean p) {
		// Ends of (62 - 18) / 2 = 22 mm, 176 dots, with 144 blank dots between.
		return draw(22, 62, 18, p.getText(), null, p.getCode());
	}
	public static Bitmap HeBeiYDQS02F_25_38(PrintBean p) {
		return draw(25, 38, 0, p.getText(), null, p.getCode());
	}
	public static Bitmap HeBeiYDQS03F_30_45(PrintBean p) {
		return draw(30, 45, 0, p.getText(), null, p.getCode());
	}
	public static Bitmap HeBeiYDP20_50(PrintBean p) {
		return draw(20, 50, 0, p.getText(), null, p.getCode());
	}

	/**
	 * A label of width x height millimetres. With a blank middle of gap millimetres the content
	 * stands on both ends.
	 */
	private static Bitmap draw(int width, int height, int gap, List<String> text, Bitmap img, String code) {
		Bitmap bmp = Bitmap.createBitmap(width * DOTS, height * DOTS, Bitmap.Config.ARGB_8888);
		int w = bmp.getWidth();
		// Height of one content end in dots. Divides before multiplying: (62 - 18) / 2 * 8 = 176.
		// Without a gap, the whole label.
		int end = gap > 0 ? (height - gap) / 2 * DOTS : bmp.getHeight();
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.WHITE);
		// Flags 0 turn anti-aliasing off, so edges stay pure black or white and each non-white
		// pixel is one dot.
		Paint paint = new Paint(0);//不抗锯齿
		paint.setColor(Color.BLACK);
		paint.setTextSize(TEXT_SIZE);
		// With a gap, top is 0 then 176 + 144 = 320, and 640 ends the loop on a 496-dot label;
		// without one, a single pass.
		for (int top = 0; top < bmp.getHeight(); top += end + gap * DOTS) {
			canvas.save();
			// Keeps each end's content out of the gap and off the label's bottom.
			canvas.clipRect(0, top, w, top + end);
			int y = top;
			if (text != null) {
				for (String line : text) {
					y += TEXT_SIZE;
					canvas.drawText(line, 4, y, paint);
				}
				// A third of a line as space under the text.
				y += TEXT_SIZE / 3;
			}
			if (img != null) {
				// Scaled to the label's width keeping the aspect: a 10 x 5 image on a 200-dot
				// label is 100 high.
				int h = img.getHeight() * w / img.getWidth();
				canvas.drawBitmap(img, null, new Rect(0, y, w, y + h), paint);
				y += h;
			}
			// An empty code draws no barcode.
			if (code != null && code.length() > 0) {
				// Height 1 as only row 0 is read. ZXing widens each module by a whole multiple to
				// fill w and centres the bars.
				BitMatrix bars = new Code128Writer().encode(code, BarcodeFormat.CODE_128, w, 1);
				for (int x = 0; x < bars.getWidth(); x++) {
					if (bars.get(x, 0))
						canvas.drawRect(x, y, x + 1, y + BAR_HEIGHT, paint);
				}
				y += BAR_HEIGHT + TEXT_SIZE;
				// The characters centred under the bars by their measured width.
				canvas.drawText(code, (w - paint.measureText(code)) / 2, y, paint);
			}
			canvas.restore();
		}
		return bmp;
	}
}
