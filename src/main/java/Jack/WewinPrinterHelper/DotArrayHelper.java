/*
 * Turns text entries and bitmaps into one-bit-per-pixel byte arrays, with each byte holding eight
 * horizontal dots and the leftmost dot in the high bit. The second getDotArrayFromByte wraps each
 * text with autoSplit, draws it into a bitmap, places images into bitmaps padded to a multiple of
 * 8 wide, and applies any rotation. It records each bitmap with its "x_y" position in two parallel
 * lists. It then either draws all of them onto one page bitmap and cuts that into 200-row blocks
 * ("total"), or converts each bitmap into its own blocks ("part"). Each block goes out as a
 * Hashtable keyed by printGetBackParam. The shared mPaint is reconfigured for every text, and
 * autoSplit enlarges its text size and then restores it.
 */
package Jack.WewinPrinterHelper;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Typeface;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class DotArrayHelper
{
	/**
	 * Reused for every text entry: text size and typeface are set again per entry, and autoSplit
	 * changes the size only until it returns, so drawing uses the size set from printParam.size.
	 */
	private Paint mPaint = new Paint();

	/**
	 * Keys of one text entry; values are read through toString and parsed, so numbers or numeric
	 * strings both work, and rotate 1, 2 and 3 give 90, 180 and 270 degrees while any other value
	 * draws unrotated.
	 */
	public enum printParam
	{
		left, top, rotate, size, text, width
	}; // 打印文字的参数

	/**
	 * Keys of one image entry; img must hold a Bitmap because it is cast, and the other values are
	 * parsed through toString.
	 */
	public enum printImgParam
	{
		left, top, rotate, img
	}; // 打印图像的参数

	/**
	 * Chooses the output mode of the second getDotArrayFromByte: total for one page image cut into
	 * blocks, part for each text or image bitmap converted separately.
	 */
	public enum printTypeParam
	{
		part, total
	}; // 打印功能的表〇

	/**
	 * Keys of each returned block; width, height, left and top are stored as decimal strings,
	 * byteArray as byte[].
	 */
	public enum printGetBackParam
	{
		width, height, left, top, byteArray
	}; // 打印获取的返回参数

	/**
	 * @param imgList       读取的Bitmap的List
	 * @param xyPoint       读取的各个Bitmap对应的坐标 eg. 134_552
	 * @param currPrintWidth    当前打印机支持的最大打印宽度 eg. 384
	 * @param currPrintHeight   当前打印机支持的最大打印高度 eg. 384
	 */
	public ArrayList<byte[]> getDotArrayFromByte(ArrayList<Bitmap> imgList, ArrayList<String> xyPoint, int currPrintWidth, int currPrintHeight)
	{
		// Draws every bitmap onto a square canvas, marks every dot, builds one '0'/'1' string per
		// pixel row and packs the first 384 characters of each row into 48 bytes; a row string
		// shorter than 384 makes substring throw, and the method then returns null.
		try
		{
			int intDianZhen[] = null;
			ArrayList<byte[]> _dotArrayByte = new ArrayList<byte[]>();
			ArrayList<String> tempList = new ArrayList<String>();
			int tempN_width = 0; // 动态标尺的宽
			int tempN_height = 0; // 动态标尺的高
			Bitmap image = null;
			int currX = 0;
			int currY = 0;

			// ##########################################动态调整标尺的宽和高##################################################
			if (currPrintWidth > currPrintHeight)
			{
				tempN_width = currPrintWidth;
			}
			else
			{
				tempN_width = currPrintHeight;
			}

			if (currPrintHeight > currPrintWidth)
			{
				tempN_height = currPrintHeight;
			}
			else
			{
				tempN_height = currPrintWidth;
			}
			// ##########################################结束 动态调整标尺的宽和高##################################################

			image = Bitmap.createBitmap(tempN_width, tempN_height, Config.ARGB_8888);// 根据现有规格，先生成一个大标尺，之后再做处理

			for (int i = 0; i < imgList.size(); i++)
			{
				// Each xyPoint entry is "x_y" and matches the bitmap at the same index: "134_552"
				// gives x 134 and y 552; a missing or non-numeric part throws and ends the call
				// with null.
				currX = Integer.parseInt(xyPoint.get(i).split("_", 2)[0]);
				currY = Integer.parseInt(xyPoint.get(i).split("_", 2)[1]);
				// Every new Canvas wraps the same image, so later bitmaps are drawn over earlier
				// ones where they overlap.
				Canvas canvas = new Canvas(image);
				Paint paint = new Paint();
				paint.setFilterBitmap(true);
				paint.setAntiAlias(true);
				canvas.drawBitmap(imgList.get(i), currX, currY, paint);// 贴到大尺上
				canvas.save(Canvas.ALL_SAVE_FLAG);
				canvas.restore();
			}

			// The array starts all zero, so only the dots set below become 1.
			intDianZhen = new int[tempN_width * tempN_height];

			for (int i = 0; i < tempN_width; i++)
			{
				for (int k = 0; k < tempN_height; k++)
				{
					int tempPixel = image.getPixel(i, k);
					// Only exact full transparency or exact opaque white count as blank; any other
					// colour, including a light anti-aliased grey edge, becomes a dot.
					if (tempPixel == Color.TRANSPARENT || tempPixel == Color.WHITE)
					{
					}
					else
					{
						// Pixel (x=i, y=k) is stored at i*N + k for side N; the read below at i +
						// j*N fetches the entry stored for x=j, y=i, so each string comes out as
						// pixel row i read left to right, and the square canvas keeps both index
						// forms in range.
						intDianZhen[i * tempN_height + k] = 1;
					}
				}
			}
			// tempList holds one string per row, with character j being the pixel at column j.
			for (int i = 0; i < tempN_width; i++)
			{
				StringBuffer sb = new StringBuffer();
				for (int j = 0; j < tempN_height; j++)
				{
					if (intDianZhen[i + j * tempN_width] == 1)
					{
						sb.append("1");
					}
					else
					{
						sb.append("0");
					}
				}
				tempList.add(sb.toString());
			}
			for (int x = 0; x < tempList.size(); x++)
			{
				// 48 bytes take 384 characters, eight per byte, with the leftmost pixel in the
				// high bit: "10000001" becomes 0x81.
				byte[] tempByte = new byte[48];
				for (int z = 0; z < tempByte.length * 8; z += 8)
				{
					int tempInt = Integer.parseInt(tempList.get(x).substring(z, z + 8), 2);
					// The value is padded to two hex digits and passed through hex2byte, which
					// yields the same value as (byte) tempInt: 5 becomes "05" and then byte 5.
					String tempValue = Integer.toHexString(tempInt & 0xFF);
					if (tempValue.length() == 1) tempValue = "0" + tempValue;
					tempByte[z / 8] = hex2byte(tempValue)[0];
				}
				_dotArrayByte.add(tempByte);
			}

			return _dotArrayByte;
		}
		catch (Exception ex)
		{
			// Any failure is only printed, so callers must handle a null result.
			System.out.println("获取点阵异常，原因：" + ex.toString());
		}
		return null;
	}

	/**
	 * @param printTextList     要打印的文字的List
	 * @param printImgList      要打印的图像的List
	 * @param fontMultiple    获取打印机每种字体初始宽度在实际宽度中所占的比例
	 * @param currPrintWidth    当前打印机支持的最大打印宽度 eg. 384
	 * @param currPrintHeight   当前打印机支持的最大打印高度 eg. 255
	 * @param tf            设置字体
	 * @param _printTypeParam   打印 有两种模式，一种是一次性打印，一种是打印一次打印一次
	 * @return 返回值为包含了每个数据块的size,起点坐标，数据byte[] 的表〇
	 */
	public ArrayList<Hashtable<printGetBackParam, Object>> getDotArrayFromByte(
			ArrayList<Hashtable<printParam, Object>> printTextList,
			ArrayList<Hashtable<printImgParam, Object>> printImgList,
			float fontMultiple,
			int currPrintWidth,
			int currPrintHeight,
			Typeface tf,
			printTypeParam _printTypeParam)
	{
		// Text entries are drawn first, then image entries, each adding one bitmap plus one
		// "left_top" string, so positions match by index in the output step at the end.
		try
		{
			ArrayList<Hashtable<printGetBackParam, Object>> printGetBack = new ArrayList<Hashtable<printGetBackParam, Object>>();
			ArrayList<Bitmap> imgList = new ArrayList<Bitmap>();
			ArrayList<String> xyPoint = new ArrayList<String>();
			int left = 0;
			int top = 0;
			int rotate = 0;
			float size = 0;
			String text = "";
			float oldwidth = 0;
			float width = 0;
			int tempN_width = 0; // 动态标尺的宽
			int tempN_height = 0; // 动态标尺的高
			int tempX = 0;
			int tempY = 0;
			float degree = 0;
			Bitmap image = null;
			int currX = 0;
			int currY = 0;

			if (printTextList != null)
			{
				for (int i = 0; i < printTextList.size(); i++)
				{
					// A value that is not an integer string throws here, and the outer catch then
					// returns null for the whole call.
					left = Integer.parseInt(printTextList.get(i).get(printParam.left).toString());
					top = Integer.parseInt(printTextList.get(i).get(printParam.top).toString());
					// Positions are given in printer units and scaled down by fontMultiple with
					// half-up rounding.
					left = doMathForInteger((left / fontMultiple));
					top = doMathForInteger((top / fontMultiple));
					text = printTextList.get(i).get(printParam.text).toString();
					// Conversion happens before wrapping, so line widths are measured on the
					// converted characters.
					text = ToDBC(text);
					rotate = Integer.parseInt(printTextList.get(i).get(printParam.rotate).toString());
					// oldwidth stays in printer units and is the wrap limit for autoSplit, while
					// width is scaled to bitmap pixels: 300 with fontMultiple 1.5 gives 200.
					oldwidth = Float.parseFloat(printTextList.get(i).get(printParam.width).toString());
					width = Float.parseFloat(printTextList.get(i).get(printParam.width).toString()) / fontMultiple;

					// Empty text adds no bitmap and no position.
					if (text.length() > 0)
					{
						Bitmap img = null;
						mPaint.setStrokeWidth(2);

						size = Float.parseFloat(printTextList.get(i).get(printParam.size).toString());

						mPaint.setTextSize(size);

						if (tf != null)
						{
							mPaint.setTypeface(tf);
						}
						else
						{
							mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
						}

						FontMetrics fm = mPaint.getFontMetrics();
						// ascent is negative, so baseline is the full line height and y equals
						// -ascent, putting the first line's top at the bitmap's top edge: ascent
						// -20 and descent 5 give a height of 25 and a first y of 20.
						float baseline = fm.descent - fm.ascent;
						float x = 0;
						float y = baseline - fm.descent; // 当文字多行时，为Y坐标点

						try
						{
							String textTemp = "";
							// Lines are wrapped at the unscaled width, with the paint temporarily
							// enlarged by fontMultiple, so wrapping matches the printer's real
							// text size.
							ArrayList<String> textArray = autoSplit(text, mPaint, oldwidth, fontMultiple);
							float measureWidth = 0;

							//######################################### 根据文本内容摆放来生成图像###########################################
							for (int ii = 0; ii < textArray.size(); ii++)
							{
								textTemp = textArray.get(ii);
								if (textTemp.length() > 0)
								{
									float tempWidth = mPaint.measureText(textTemp);
									if (ii == 0)
									{
										measureWidth = tempWidth;
									}
									else
									{
										measureWidth = (measureWidth < tempWidth) ? tempWidth : measureWidth;
									}
								}
							}
							// The bitmap is widened to the widest line when that line is wider
							// than the scaled width field.
							width = (measureWidth > width) ? measureWidth : width;
							// Height is lines times the truncated line height plus the gaps
							// between them: 3 lines of 25.4 with leading 2 give 3*25 + 2*2 = 79;
							// no lines gives a height of zero or less, which makes createBitmap
							// throw, and the catch leaves img null.
							tempN_height = textArray.size() * (int) baseline + (textArray.size() - 1) * (int) fm.leading;
							int textHeight = tempN_height; // 未旋转时文本的高
							// Width is rounded up to a multiple of 8 so every row fills whole
							// bytes: 201 becomes 208, and 200 stays 200.
							tempN_width = Math.round(width) % 8 != 0 ? (Math.round(width) + 8 - Math.round(width) % 8) : Math.round(width);

							// 根据 旋转模式的不同 制定生成的图片底板的宽高
							switch (rotate)
							{
								case 1:
									tempN_width = tempN_height % 8 != 0 ? (tempN_height + 8 - tempN_height % 8) : tempN_height;
									tempN_height = Math.round(width);
									break;
								case 3:
									tempN_width = tempN_height % 8 != 0 ? (tempN_height + 8 - tempN_height % 8) : tempN_height;
									tempN_height = Math.round(width);
									break;
							}
							img = Bitmap.createBitmap(tempN_width, tempN_height, Config.ARGB_8888);
							Canvas canvas = new Canvas(img);
							// 根据 旋转模式的不同 来摆放图片内容
							switch (rotate)
							{
								// Rotating 90 degrees about the origin moves the text's downward
								// extent into negative x, and the translation to the right by the
								// text height less one leading brings it back into the bitmap.
								case 1:
									degree = 90;
									canvas.translate(textHeight - (int) fm.leading, 0);
									break;
								case 2:
									degree = 180;
									// After a 180-degree turn the content lies at negative x and
									// y, so it is shifted right by the width and down by the
									// height plus one leading.
									canvas.translate(width, tempN_height + (int) fm.leading);
									break;
								case 3:
									// At 270 degrees the text extends into negative y, so it is
									// moved down by its width, capped at the room left below top:
									// width 300, currPrintHeight 255 and top 50 give a shift of
									// 205.
									degree = 270;
									tempX = 0;
									tempY = Math.round(width);
									if (Math.round(width) > (currPrintHeight - top))
									{
										tempY = (currPrintHeight - top);
									}
									canvas.translate(tempX, tempY);
									break;
								default:
									degree = 0;
									canvas.translate(0, 0);
									break;
							}
							// The translation is set before the rotation, so points are rotated
							// first and then shifted; the save and restore pair right after leaves
							// this matrix in place for drawText.
							canvas.rotate(degree);
							canvas.save();
							canvas.restore();

							for (String str : textArray)
							{
								// Every line starts at x 0, and y advances by the line height plus
								// leading after each line.
								canvas.drawText(str, x, y, mPaint);
								y += baseline + fm.leading;
							}
							//######################################### 根据文本内容摆放来生成图像###########################################
						}
						catch (Exception ex)
						{
							System.out.println("重写文本至图片异常，原因：" + ex.toString());
						}
						// A text that made no image (e.g. only line breaks) is left out; imgList and
						// xyPoint are added to together, so they keep the same indexes.
						if (img != null)
						{
							imgList.add(img);
							xyPoint.add(left + "_" + top);
						}
					}
				}
			}

			// One Paint serves all images, and its settings are applied again before each draw.
			Paint imgPaint = new Paint();
			if (printImgList != null)
			{
				for (int x = 0; x < printImgList.size(); x++)
				{
					left = Integer.parseInt(printImgList.get(x).get(printImgParam.left).toString());
					top = Integer.parseInt(printImgList.get(x).get(printImgParam.top).toString());
					left = doMathForInteger((left / fontMultiple));
					top = doMathForInteger((top / fontMultiple));
					Bitmap img = (Bitmap) printImgList.get(x).get(printImgParam.img);
					rotate = Integer.parseInt(printImgList.get(x).get(printImgParam.rotate).toString());

					if (img != null)
					{
						Bitmap temp_img = null;
						try
						{
							int imgWidth = img.getWidth();
							int height = img.getHeight();
							// The width is padded up to a multiple of 8 (100 becomes 104); the
							// image is drawn at the origin, so the padding stays transparent and
							// prints blank.
							tempN_width = imgWidth % 8 != 0 ? (imgWidth + 8 - imgWidth % 8) : imgWidth;
							tempN_height = height;

							// 根据 旋转模式的不同 制定生成的图片底板的宽高
							switch (rotate)
							{
								case 1:
									tempN_width = height % 8 != 0 ? (height + 8 - height % 8) : height;
									tempN_height = imgWidth;
									break;
								case 3:
									tempN_width = height % 8 != 0 ? (height + 8 - height % 8) : height;
									tempN_height = imgWidth;
									break;
							}

							temp_img = Bitmap.createBitmap(tempN_width, tempN_height, Config.ARGB_8888);
							Canvas canvas = new Canvas(temp_img);
							// 根据 旋转模式的不同 来摆放图片内容
							switch (rotate)
							{
								case 1:
									degree = 90;
									canvas.translate(height, 0);
									break;
								case 2:
									degree = 180;
									canvas.translate(imgWidth, height);
									break;
								case 3:
									degree = 270;
									tempX = 0;
									tempY = imgWidth;
									// The same cap as for rotated text: the downward shift never
									// exceeds currPrintHeight minus top.
									if (imgWidth > (currPrintHeight - top))
									{
										tempY = (currPrintHeight - top);
									}
									canvas.translate(tempX, tempY);
									break;
								default:
									degree = 0;
									break;
							}
							canvas.rotate(degree);
							canvas.save();
							canvas.restore();
							imgPaint.setAntiAlias(true);
							imgPaint.setStyle(Paint.Style.STROKE);
							imgPaint.setStrokeWidth(2);
							imgPaint.setColor(Color.BLACK);
							canvas.drawBitmap(img, 0, 0, imgPaint);
						}
						catch (Exception ex)
						{
							System.out.println("重写图像至图片异常，原因：" + ex.toString());
						}
						// Both lists are added to together, so indexes keep matching in the output
						// step.
						imgList.add(temp_img);
						xyPoint.add(left + "_" + top);
					}
				}
			}

			if (_printTypeParam == printTypeParam.total)// 一次性打印
			{
				// The page bitmap is exactly currPrintWidth x currPrintHeight, so anything placed
				// beyond it is clipped when drawn.
				image = Bitmap.createBitmap(currPrintWidth, currPrintHeight, Config.ARGB_8888);// 根据现有规格，先生成一个大标尺，之后再做处理

				// --------------------------------- 把所有图片加入背景纸 -----------------------------------
				for (int i = 0; i < imgList.size(); i++)
				{
					currX = Integer.parseInt(xyPoint.get(i).split("_", 2)[0]);
					currY = Integer.parseInt(xyPoint.get(i).split("_", 2)[1]);
					Canvas canvas = new Canvas(image);
					Paint paint = new Paint();
					paint.setFilterBitmap(true);
					paint.setAntiAlias(true);
					canvas.drawBitmap(imgList.get(i), currX, currY, paint);// 贴到大尺上
					canvas.save(Canvas.ALL_SAVE_FLAG);
					canvas.restore();
				}

				tempN_width = currPrintWidth;
				tempN_height = currPrintHeight;
				// --------------------------------- 把所有图片加入背景纸 -----------------------------------

				if (tempN_width > 384)
				{
					tempN_width = 384;
				}
				int maxSendWidth = 8;
				// Bytes per row is the column count divided by 8, rounded up: 384 gives 48, and
				// 380 gives 48.
				int currLineByte = (tempN_width / maxSendWidth);
				currLineByte = (tempN_width % maxSendWidth == 0) ? currLineByte : (currLineByte + 1);
				// 以下程序会把超过200行的打印信息按200行来做分组处理
				int maxSendHeight = 200;
				// Blocks are 200 rows each, rounded up: a height of 455 gives 3 blocks of 200, 200
				// and 55 rows.
				int currPrintBlocks = (tempN_height / maxSendHeight);
				currPrintBlocks = (tempN_height % maxSendHeight == 0) ? currPrintBlocks : (currPrintBlocks + 1);

				for (int currSendNum = 0; currSendNum < currPrintBlocks; currSendNum++)
				{
					int currSendHeight = maxSendHeight;
					if (currSendNum == (currPrintBlocks - 1))
					{
						currSendHeight = tempN_height - currSendNum * maxSendHeight;
					}
					byte[] tempByte = new byte[currLineByte * currSendHeight];

					int[] pixels = new int[tempN_width * currSendHeight];
					// Reads only this block's rows, starting at row currSendNum*200, with the
					// capped width as stride.
					image.getPixels(pixels, 0, tempN_width, 0, (currSendNum * maxSendHeight), tempN_width, currSendHeight);
					for (int i = 0; i < currSendHeight; i++)
					{
						String tempIntStr = "";
						for (int k = 0; k < tempN_width; k++)
						{
							int tempPixel = pixels[i * tempN_width + k];

							if (tempPixel == Color.TRANSPARENT || tempPixel == Color.WHITE)
							{
								tempIntStr += "0";
							}
							else
							{
								tempIntStr += "1";
							}
							// Bits are collected high bit first; after eight, the byte goes to
							// (k+1)/8 - 1 + currLineByte*i, so k=15 in row 2 with 48 bytes per row
							// gives index 97; a trailing group of fewer than 8 columns is never
							// written and its byte stays 0.
							if (tempIntStr.length() == 8)
							{
								int tempInt = Integer.parseInt(tempIntStr, 2); // 把得到的8位2进制的值转换成10进制
								int byteArrayNum = ((k + 1) / 8) - 1 + currLineByte * i; // byte[]要放的位数
								tempByte[byteArrayNum] = (byte) (tempInt & 0xFF);
								tempIntStr = "";
							}
						}
					}
					Hashtable<printGetBackParam, Object> tempHashMap = new Hashtable<printGetBackParam, Object>();
					// left is always "0" because the whole page is sent, and top is the block's
					// first row on the page.
					tempHashMap.put(printGetBackParam.width, tempN_width + "");
					tempHashMap.put(printGetBackParam.height, currSendHeight + "");
					tempHashMap.put(printGetBackParam.left, "0");
					int tempTop = (currSendNum * maxSendHeight);
					tempHashMap.put(printGetBackParam.top, tempTop + "");
					tempHashMap.put(printGetBackParam.byteArray, tempByte);
					printGetBack.add(tempHashMap);
				}
			}

			if (_printTypeParam == printTypeParam.part)// 分段打印
			{
				// Each bitmap is cut into blocks on its own and placed at its own xyPoint
				// position.
				final int printHeight = currPrintHeight;
				for (int i = 0; i < imgList.size(); i++)
				{
					final int ii = i;
					final Bitmap tempImg = imgList.get(ii);
					// Each bitmap runs in a new daemon thread named with its index, but join below
					// waits for it before the next one starts, so blocks are added to printGetBack
					// one thread at a time and in list order.
					Thread newBlockThread = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							int ii = Integer.parseInt(Thread.currentThread().getName());
							Bitmap image = tempImg;
							int maxSendWidth = 8;
							// Width is capped at 384 and height at the printer height; rows beyond
							// the cap are not sent.
							int tempImageWidth = (image.getWidth() > 384) ? 384 : image.getWidth();
							int tempImageHeight = (image.getHeight() > printHeight) ? printHeight : image.getHeight();

							int currLineByte = (tempImageWidth / maxSendWidth);
							currLineByte = (tempImageWidth % maxSendWidth == 0) ? currLineByte : (currLineByte + 1);
							// 以下程序会把超过200行的打印信息按200行来做分组处理
							int maxSendHeight = 200;
							int currPrintBlocks = (tempImageHeight / maxSendHeight);
							currPrintBlocks = (tempImageHeight % maxSendHeight == 0) ? currPrintBlocks : (currPrintBlocks + 1);

							for (int currSendNum = 0; currSendNum < currPrintBlocks; currSendNum++)
							{
								int currSendHeight = maxSendHeight;
								if (currSendNum == (currPrintBlocks - 1))
								{
									currSendHeight = tempImageHeight - currSendNum * maxSendHeight;
								}
								byte[] tempByte = new byte[currLineByte * currSendHeight];

								int[] pixels = new int[tempImageWidth * currSendHeight];
								image.getPixels(pixels, 0, tempImageWidth, 0, (currSendNum * maxSendHeight), tempImageWidth, currSendHeight);
								for (int i = 0; i < currSendHeight; i++)
								{
									String tempIntStr = "";
									for (int k = 0; k < tempImageWidth; k++)
									{
										int pixelsIndex = i * tempImageWidth + k;
										if (pixelsIndex > pixels.length) return;
										int tempPixel = pixels[pixelsIndex];

										if (tempPixel == Color.TRANSPARENT || tempPixel == Color.WHITE)
										{
											tempIntStr += "0";
										}
										else
										{
											tempIntStr += "1";
										}
										if (tempIntStr.length() == 8)
										{
											int tempInt = Integer.parseInt(tempIntStr, 2); // 把得到的8位2进制的值转换成10进制
											int byteArrayNum = ((k + 1) / 8) - 1 + currLineByte * i; // byte[]要放的位数
											tempByte[byteArrayNum] = (byte) (tempInt & 0xFF);
											tempIntStr = "";
										}
									}
								}
								Hashtable<printGetBackParam, Object> tempHashMap = new Hashtable<printGetBackParam, Object>();
								tempHashMap.put(printGetBackParam.width, tempImageWidth + "");
								tempHashMap.put(printGetBackParam.height, currSendHeight + "");
								tempHashMap.put(printGetBackParam.left, xyPoint.get(ii).split("_", 2)[0]);
								// A block's top is the bitmap's top plus its row offset: top 40 in
								// block 1 gives 240.
								int tempTop = Integer.parseInt(xyPoint.get(ii).split("_", 2)[1]) + (currSendNum * maxSendHeight);
								tempHashMap.put(printGetBackParam.top, tempTop + "");
								tempHashMap.put(printGetBackParam.byteArray, tempByte);
								printGetBack.add(tempHashMap);
							}
						}
					});
					newBlockThread.setName(ii + "");
					newBlockThread.setDaemon(true);
					newBlockThread.start();
					try
					{
						// An interruption while waiting is ignored, and the loop goes on to the
						// next bitmap.
						newBlockThread.join();
					}
					catch (Exception ex)
					{
					}
				}
			}
			// With neither mode matching, the list comes back empty; null is returned only after
			// an exception.
			return printGetBack;
		}
		catch (Exception ex)
		{
			System.out.println("获取点阵异常，原因：" + ex.toString());
		}
		return null;
	}

	/**
	 * @param bitmap        重设大小的图片
	 * @param w          重设大小的宽
	 * @param h          重设大小的高
	 */
	public Bitmap resizeImage(Bitmap bitmap, int w, int h)
	{
		try
		{
			// Scale factors map the bitmap onto exactly w x h with filtering: 200 x 100 scaled to
			// 384 x 192 uses 1.92 on both axes.
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			float scaleWidth = ((float) w) / width;
			float scaleHeight = ((float) h) / height;
			// 缩放图片动作
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		}
		catch (Exception ex)
		{
			System.out.println("重设图片大小异常，原因：" + ex.getMessage());
		}
		// On failure the input bitmap is returned unchanged.
		return bitmap;
	}

	/**
	 * @param contentStr        文本内容
	 * @param p             画笔
	 * @param width         文本所占用的宽的空间
	 * @param fontMultiple   当前字体的放大倍数
	 */
	private ArrayList<String> autoSplit(String contentStr, Paint p, float width, float fontMultiple)
	{
		ArrayList<String> reList = new ArrayList<String>();
		// Splitting on runs of line breaks drops blank lines: "a\n\nb" gives "a" and "b", and the
		// empty piece from a leading break is skipped by the length check below.
		String[] tempSplit = contentStr.split("\\n+");
		float temp_textSize = p.getTextSize();
		p.setTextSize(temp_textSize * fontMultiple);

		for (int x = 0; x < tempSplit.length; x++)
		{
			String content = tempSplit[x];
			if (content.length() > 0)
			{
				int length = content.length();
				int textWidth = Math.round(p.measureText(content));
				if (textWidth <= width)// 如果文本的实际宽度就比width小,则不用判断实际宽度
				{
					reList.add(content);
					continue;
					// 如果整个文本的宽度少于显示的宽度，直接进入打印，无需再做处理
				}

				int start = 0;
				int end = 1;
				float tempWidth = 0;
				// end grows one character at a time; once start..end is too wide, start..end-1
				// becomes a line, and measuring restarts from the character that overflowed.
				while (start < length)
				{
					try
					{
						tempWidth = p.measureText(content, start, end);
						if (tempWidth > width)
						{
							float checkWidth = tempWidth - width;
							String checkString = content.substring(end - 1, end);
							// A line may overshoot width by up to a quarter of the last
							// character's width, scaled back by fontMultiple, before it is
							// broken.
							float charWidth = p.measureText(checkString) * 0.25f / fontMultiple; // 允许超出的宽度
							// With a last character 20 wide and fontMultiple 2, the allowance is
							// 20*0.25/2 = 2.5, rounded to 3, so an overshoot of 3 is kept and 4
							// breaks the line.
							if (Math.round(checkWidth) > doMathForInteger(charWidth))
							{
								reList.add(content.substring(start, end - 1));
								start = end - 1;
							}
						}
						// Reaching the end of the piece emits whatever remains, including a line
						// that was just started.
						if (end == length)
						{
							reList.add(content.substring(start, end));
							break;
						}
						else
						{
							end += 1;
							continue;
						}
					}
					catch (Exception ex)
					{
						// An error ends wrapping of this piece only; the loop continues with the
						// next piece.
						break;
					}
				}
			}
		}
		p.setTextSize(temp_textSize);
		return reList;
	}

	/**
	 * @param tempStr       文本内容
	 */
	// 将文本字符串中的全角字符转换为半角字符
	private String ToDBC(String tempStr)
	{
		// Chars strictly between 65280 and 65375 are shifted down by 65248 (65281 becomes 33),
		// char 12288 becomes 32, and all others stay unchanged.
		char[] c = tempStr.toCharArray();
		for (int i = 0; i < c.length; i++)
		{
			if (c[i] == 12288)
			{
				c[i] = (char) 32;
			}
			else if (c[i] > 65280 && c[i] < 65375)
			{
				c[i] = (char) (c[i] - 65248);
			}
		}
		return new String(c);
	}

	/**
	 * @param printBackgroundHash       包含背景图片的表〇
	 * @param currPrintHeight
	 */
	public ArrayList<Hashtable<printGetBackParam, Object>> getBackGroundDotArrayFromByte(Hashtable<printImgParam, Object> printBackgroundHash, int currPrintHeight)
	{
		// Handles one background image like the image entries above, but with left and top
		// unscaled and the outermost dots forced blank; a null hash or null img gives an empty
		// list.
		try
		{
			ArrayList<Hashtable<printGetBackParam, Object>> printGetBackList = new ArrayList<Hashtable<printGetBackParam, Object>>();
			Bitmap image = null;
			int tempN_width = 0; // 动态标尺的宽
			int tempN_height = 0; // 动态标尺的高
			int tempX = 0;
			int tempY = 0;
			float degree = 0;
			int width = 0;

			int left = 0;
			int top = 0;
			String xyPoint = "";
			Paint imgPaint = new Paint();
			int rotate = 0;

			if (printBackgroundHash != null)
			{
				left = Integer.parseInt(printBackgroundHash.get(printImgParam.left).toString());
				top = Integer.parseInt(printBackgroundHash.get(printImgParam.top).toString());
				Bitmap img = (Bitmap) printBackgroundHash.get(printImgParam.img);
				rotate = Integer.parseInt(printBackgroundHash.get(printImgParam.rotate).toString());

				if (img != null)
				{
					try
					{
						width = img.getWidth();
						int height = img.getHeight();
						tempN_width = width % 8 != 0 ? (width + 8 - width % 8) : width;
						tempN_height = height;

						// 根据 旋转模式的不同 制定生成的图片底板的宽高
						switch (rotate)
						{
							case 1:
								tempN_width = height % 8 != 0 ? (height + 8 - height % 8) : height;
								tempN_height = width;
								break;
							case 3:
								tempN_width = height % 8 != 0 ? (height + 8 - height % 8) : height;
								tempN_height = width;
								break;
						}

						image = Bitmap.createBitmap(tempN_width, tempN_height, Config.ARGB_8888);
						Canvas canvas = new Canvas(image);
						// 根据 旋转模式的不同 来摆放图片内容
						switch (rotate)
						{
							case 1:
								degree = 90;
								canvas.translate(height, 0);
								break;
							case 2:
								degree = 180;
								canvas.translate(width, height);
								break;
							case 3:
								degree = 270;
								tempX = 0;
								tempY = width;
								if (width > (currPrintHeight - top))
								{
									tempY = (currPrintHeight - top);
								}
								canvas.translate(tempX, tempY);
								break;
							default:
								degree = 0;
								break;
						}
						canvas.rotate(degree);
						canvas.save();
						canvas.restore();
						imgPaint.setAntiAlias(true);
						imgPaint.setStyle(Paint.Style.STROKE);
						imgPaint.setStrokeWidth(2);
						imgPaint.setColor(Color.BLACK);
						canvas.drawBitmap(img, 0, 0, imgPaint);
					}
					catch (Exception ex)
					{
						System.out.println("重写图像至图片异常，原因：" + ex.toString());
					}
					xyPoint = left + "_" + top;
				}
			}

			if (image != null)
			{
				// 把所有图片加入背景纸
				int maxSendWidth = 8;
				// Output is capped at 384 columns and at currPrintHeight rows.
				int tempImageWidth = (image.getWidth() > 384) ? 384 : image.getWidth();
				int tempImageHeight = (image.getHeight() > currPrintHeight) ? currPrintHeight : image.getHeight();

				int currLineByte = (tempImageWidth / maxSendWidth);
				currLineByte = (tempImageWidth % maxSendWidth == 0) ? currLineByte : (currLineByte + 1);
				// 以下程序会把超过200行的打印信息按200行来做分组处理
				int maxSendHeight = 200;
				int currPrintBlocks = (tempImageHeight / maxSendHeight);
				currPrintBlocks = (tempImageHeight % maxSendHeight == 0) ? currPrintBlocks : (currPrintBlocks + 1);

				for (int currSendNum = 0; currSendNum < currPrintBlocks; currSendNum++)
				{
					int currSendHeight = maxSendHeight;
					if (currSendNum == (currPrintBlocks - 1))
					{
						currSendHeight = tempImageHeight - currSendNum * maxSendHeight;
					}
					byte[] tempByte = new byte[currLineByte * currSendHeight];

					// Here i is the absolute row in the image, so the byte index below subtracts
					// the block's first row.
					for (int i = (currSendNum * maxSendHeight); i < (currSendNum * maxSendHeight + currSendHeight); i++)
					{
						String tempIntStr = "";

						for (int k = 0; k < tempImageWidth; k++)
						{
							int tempPixel = 0;

							// Pixels in the first and last row and column of the capped area stay
							// 0 and print blank: at 384 wide, columns 0 and 383 are never read.
							if (i != 0 && k != 0 && i != (tempImageHeight - 1) && k != (tempImageWidth - 1)) // 跳过四周边框的像素
							{
								tempPixel = image.getPixel(k, i);
							}

							if (tempPixel == Color.TRANSPARENT || tempPixel == Color.WHITE)
							{
								tempIntStr += "0";
							}
							else
							{
								tempIntStr += "1";
							}
							if (tempIntStr.length() == 8)
							{
								int tempInt = Integer.parseInt(tempIntStr, 2); // 把得到的8位2进制的值转换成10进制
								int byteArrayNum = ((k + 1) / 8) - 1 + currLineByte * (i - (currSendNum * maxSendHeight)); // byte[]要放的位数
								tempByte[byteArrayNum] = (byte) (tempInt & 0xFF);
								tempIntStr = "";
							}
						}
					}
					Hashtable<printGetBackParam, Object> printGetBack = new Hashtable<printGetBackParam, Object>();
					printGetBack.put(printGetBackParam.width, tempImageWidth + "");
					printGetBack.put(printGetBackParam.height, currSendHeight + "");
					// left and top come from the hash as given and are not divided by
					// fontMultiple, unlike text and image positions.
					printGetBack.put(printGetBackParam.left, xyPoint.split("_", 2)[0]);

					int tempTop = Integer.parseInt(xyPoint.split("_", 2)[1]) + (currSendNum * maxSendHeight);
					printGetBack.put(printGetBackParam.top, tempTop + "");
					printGetBack.put(printGetBackParam.byteArray, tempByte);
					printGetBackList.add(printGetBack);
				}
			}

			return printGetBackList;
		}
		catch (Exception ex)
		{
			System.out.println("获取点阵异常，原因：" + ex.toString());
		}
		return null;
	}

	/**
	 * @param hex       要转变的16进制表示的值，eg. ff
	 */
	public byte[] hex2byte(String hex)
	{
		String digital = "0123456789ABCDEF";
		// Each pair of characters gives one byte, first character as the high digit: "ff" gives
		// 255 and stores byte -1; an odd last character is ignored, and a non-hex character counts
		// as -1 from indexOf.
		char[] hex2char = hex.toUpperCase(Locale.US).toCharArray();
		byte[] bytes = new byte[hex.length() / 2];
		int temp;
		for (int i = 0; i < bytes.length; i++)
		{
			temp = digital.indexOf(hex2char[2 * i]) * 16;
			temp += digital.indexOf(hex2char[2 * i + 1]);
			bytes[i] = (byte) (temp & 0xff);
		}
		return bytes;
	}

	private int doMathForInteger(float currNumber)
	{
		try
		{
			// The float's exact binary value is rounded half up: 66.67 gives 67 and -2.5 gives -3,
			// while NaN or infinity, as from a fontMultiple of 0, throws and yields 0.
			BigDecimal rounded = new BigDecimal(currNumber);
			rounded = rounded.setScale(0, BigDecimal.ROUND_HALF_UP);
			// A rounded value outside int range fails to parse, and the method then returns 0.
			return Integer.parseInt(rounded + "");
		}
		catch (Exception ee)
		{
			System.out.println("四舍五入取整异常，原因：" + ee.getMessage());
		}
		return 0;
	}
}
