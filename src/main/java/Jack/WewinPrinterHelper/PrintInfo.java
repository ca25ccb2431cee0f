/*
 * Holds one row that XmlUtil.getPrintInfos reads: an integer type and its text lines, as plain
 * state with no checks on either value.
 */
package Jack.WewinPrinterHelper;

import java.util.List;

/**
 * 一行打印信息：its type and text lines.
 */
public class PrintInfo {
	private int type;
	private List<String> textlist;

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public List<String> getTextlist() {
		return textlist;
	}
	public void setTextlist(List<String> textlist) {
		this.textlist = textlist;
	}
}
