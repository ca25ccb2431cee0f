package Jack.WewinPrinterHelper;

import java.util.List;

/**
 * 一张标签的信息; XmlUtil.getXMLInfo fills the fields from the tags of the same name.
 */
public class PrintBean {
	private String labelType;
	/**
	 * One entry per Text tag; an empty tag gives a line "", no tag an empty list.
	 */
	private List<String> text;
	private String code;

	public String getLabelType() {
		return labelType;
	}
	public void setLabelType(String labelType) {
		this.labelType = labelType;
	}
	public List<String> getText() {
		return text;
	}
	public void setText(List<String> text) {
		this.text = text;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
}
