/*
 * Parses XML strings into lists of records with Android's pull parser. getPrintInfos and
 * getPrintBean read fixed tag sets, while getXMLInfo fills any class by matching element names to
 * its declared field names, ignoring case. All three follow one loop: the result list is created
 * at START_DOCUMENT, a record and its text list start at the record's opening tag, child tags set
 * values through nextText, and the record is added at its closing tag.
 */
package Jack.WewinPrinterHelper;

import android.text.TextUtils;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class XmlUtil {

	/**
	 * Reads row records: type is parsed as an int and each text is appended in order, so
	 * <row><type>2</type><text>a</text><text>b</text></row> gives one PrintInfo with type 2 and
	 * texts [a, b]. A non-numeric type throws NumberFormatException to the caller.
	 */
	public  static List<PrintInfo> getPrintInfos( String xmlStr) throws Exception{
		List<PrintInfo> printInfos = null;
		PrintInfo printInfo = null;
		List<String> list = null;
		XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例  
		
		InputStream is = new ByteArrayInputStream( xmlStr.getBytes( "UTF-8" ) );
		parser.setInput(is, "UTF-8");//设置输入流  
		//set 方法解析xml数据
		int event = parser.getEventType(); //产生第一个事件  
		while(event != XmlPullParser.END_DOCUMENT){
			switch(event){
				case XmlPullParser.START_DOCUMENT:
					printInfos = new ArrayList<PrintInfo>();//初始化集合  
					break;
				case XmlPullParser.START_TAG:
					if("row".equals(parser.getName())){  
						printInfo = new PrintInfo();
						list = new ArrayList<String>();
					}else if("type".equals(parser.getName())){  
						// nextText leaves the parser on the child's END_TAG and the next() below
						// moves past it, so the END_TAG case only sees record tags.
						int type = Integer.valueOf(parser.nextText());
						printInfo.setType(type);  
					}else if("text".equals(parser.getName())){  
						String text = parser.nextText();
						list.add(text);  
					}  
					break;
				case XmlPullParser.END_TAG:  
					if("row".equals(parser.getName())){  
						printInfo.setTextlist(list);
						printInfos.add(printInfo);
						printInfo = null;
					}  
					break;  
				default:  
					break;
			}
			event = parser.next();  //进入下一个元素并触发相应事件
		}
		return printInfos;
	}
	
	/**
	 * Same loop as getPrintInfos for Print records: LabelType and Code are stored as strings and
	 * each Text is appended to the record's list; tag names must match case exactly here.
	 */
	public  static List<PrintBean> getPrintBean( String xmlStr) throws Exception{
		List<PrintBean> printInfos = null;
		PrintBean printInfo = null;
		List<String> list = null;
		XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例  
		
		InputStream is = new ByteArrayInputStream( xmlStr.getBytes( "UTF-8" ) );
		parser.setInput(is, "UTF-8");//设置输入流  
		//set 方法解析xml数据
		int event = parser.getEventType(); //产生第一个事件  
		while(event != XmlPullParser.END_DOCUMENT){
			switch(event){
				case XmlPullParser.START_DOCUMENT:
					printInfos = new ArrayList<PrintBean>();//初始化集合  
					break;
				case XmlPullParser.START_TAG:
					if("Print".equals(parser.getName())){  
						printInfo = new PrintBean();
						list = new ArrayList<String>();
					}else if("LabelType".equals(parser.getName())){  
						printInfo.setLabelType(parser.nextText());
					}else if("Text".equals(parser.getName())){  
						String text = parser.nextText();
						list.add(text);  
					}  
					else if("Code".equals(parser.getName())){  
						
						printInfo.setCode(parser.nextText()); 
					}  
					break;
				case XmlPullParser.END_TAG:  
					if("Print".equals(parser.getName())){  
						printInfo.setText(list);
						printInfos.add(printInfo);
						printInfo = null;
					}  
					break;  
				default:  
					break;
			}
			event = parser.next();  //进入下一个元素并触发相应事件
		}
		return printInfos;
	}
	
	//泛型
	public  static <T> List<T>  getXMLInfo( String xmlStr,Class<T> cls) throws Exception{
		List<T> printInfos = null;
		T printInfo = null;
		List<String> list = null;
		String className = null;//判断TCM和WY类的特殊情况
		String name = cls.getSimpleName().toLowerCase();
		Field fieldList = null;//集合字段保存
		Field[] fields = cls.getDeclaredFields();
		for(Field f:fields){
			// Lets the Field.set calls below write private fields.
			f.setAccessible(true);
		}
		XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例  
		InputStream is = new ByteArrayInputStream( xmlStr.getBytes( "UTF-8" ) );
		parser.setInput(is, "UTF-8");//设置输入流  
		//set 方法解析xml数据
		int event = parser.getEventType(); //产生第一个事件  
		while(event != XmlPullParser.END_DOCUMENT){
			switch(event){
				case XmlPullParser.START_DOCUMENT:
					printInfos = new ArrayList<T>();//初始化集合  
					break;
				case XmlPullParser.START_TAG:
					// The record tag depends only on cls, so this check gives the same answer on
					// every start tag.
					if (name.equals("printbean")) {
						className = "print";
					}
					if (TextUtils.isEmpty(className) ? name.equals(parser.getName().toLowerCase()) : className.equals(parser.getName().toLowerCase())) {
						printInfo = cls.newInstance();
						list = new ArrayList<String>();
					}else{
						for(Field f:fields){
							if(f.getName().toLowerCase().equals(parser.getName().toLowerCase())){
								if(f.getType() == Integer.class||f.getType() == int.class){
									int type = Integer.valueOf(parser.nextText());
									f.set(printInfo, type);
								}else if (f.getType() == String.class) {
									String text = parser.nextText();
									f.set(printInfo, text);
								}else if(f.getType() == List.class){
									String text = parser.nextText();
									list.add(text);
									if (fieldList == null) {
										fieldList = f;
									}
								}
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:  
					if (TextUtils.isEmpty(className) ? name.equals(parser.getName().toLowerCase()) : className.equals(parser.getName().toLowerCase())) {  
						// An object with no List-typed element keeps its List field null.
						if (fieldList != null) {
							fieldList.set(printInfo, list);
						}
						// Debug line printed to standard output for each finished record.
						System.out.println("f: "+className+" x: "+parser.getName().toLowerCase());
						printInfos.add(printInfo);
						printInfo = null;
						// Cleared so the next record only gets a List field set if its own
						// children include one.
						fieldList = null;
					}  
					break;  
				default:  
					break;
			}
			event = parser.next();  //进入下一个元素并触发相应事件
		}
		return printInfos;
	}
}
