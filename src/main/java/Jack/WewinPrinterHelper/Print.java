/*
 * Prints label bitmaps over Bluetooth, choosing one of two device paths from the first bonded
 * device whose name contains "p1200" or "h50". The label methods draw bitmaps through MyBarcode,
 * after parsing XML with XmlUtil for TCMPrint. They then hand the bitmaps to printLable, which
 * sets printerType and routes to PrintContent_P1200 or PrintContent_H50. The P1200 path opens or
 * reuses the shared Common.bluetooth_1200 link and feeds OperatePrinterHelper. The H50 path packs
 * each bitmap as PNG bytes into an Intent and binds to an external service that replies
 * asynchronously. printerType, the link and the service connection are instance state that close()
 * releases.
 */
package Jack.WewinPrinterHelper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import cn.com.wewin.data.DataUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Print {
	
	public Print() {
		
	}
	
	//////////////////////////////////////////////////////////////////////////////////////蓝牙连接///////////////////////////////////////////////////////////////
	protected String deviceMask="";//此处为mac地址
	/**
	 * Set to true once connectDevice finds a matching bonded device; no shown code resets it, so
	 * later calls on the same instance keep it true.
	 */
	protected boolean chkBounded=false;
	/**
	 * Link used by the P1200 path, either created by connectDevice or taken from the shared
	 * Common.bluetooth_1200.
	 */
	protected Bluetooth bluetooth=null;
	protected BluetoothDevice bdtemp=null;
	private int printerType=-1;//定0是P1200,定1是H50.
	/**
	 * Lowercased name of the device connectDevice matched; only connectDevice sets it, so on the
	 * H50 path it is empty or left over from an earlier P1200 connection when it is sent to
	 * DataUtil.handlData.
	 */
	private String end_deviceName="";
	/**
	 * Fixed name passed as the last argument to DataUtil.handlData with every print.
	 */
	private String cname = "示例插件"; 
	/**
	 * Label layouts accepted by getImgAndPrint; each constant selects one MyBarcode drawing
	 * method, and its name() becomes the label type reported to DataUtil.
	 */
	public static enum YeWu{ 
		CM45_100,
		TCM45_100,
		CM30_67,
		GB45_60,
		P18_120,
		D22_18_22,
		QS02F_25_38,
		QS03F_30_45,
		P20_50
	}
	/**
	 * Returns 1 when a link is ready, reusing Common.bluetooth_1200 if an earlier call already
	 * connected it. Otherwise it returns -3 if the adapter is off, 0 if no bonded device name
	 * contains "p1200", and -1 after five failed attempts. Only a new successful link is stored in
	 * Common.bluetooth_1200 for later calls.
	 */
	private int connectDevice()	//连接蓝牙 
	{
		if (Common.bluetooth_1200 == null) {
			BluetoothAdapter btAdapt = BluetoothAdapter
					.getDefaultAdapter();

			if (!btAdapt.isEnabled())
				return -3;
			Set<BluetoothDevice> objlist = btAdapt.getBondedDevices();
			Iterator<BluetoothDevice> iterator = objlist.iterator();
			while (iterator.hasNext()) {
				BluetoothDevice device = iterator.next();
				String deviceName = device.getName().toLowerCase();
				// A lowercase substring test, so "P1200-01" matches; the first such device in the
				// bonded set's iteration order wins.
				if (deviceName.indexOf("p1200") >= 0) { //只过滤P1200
					chkBounded = true;
					bdtemp = device;
					deviceMask = device.getAddress();
					end_deviceName = deviceName;
					break;
				}
			}
				if (!chkBounded)
					return 0;
				int tries = 0;
				bluetooth = new Bluetooth();
				boolean connected = false;
				// Up to five attempts, each preceded by a 200 ms pause, so a device that never
				// answers costs about one second before -1; an interrupted sleep is printed and
				// still uses up that try.
				while (!connected && ++tries <= 5) {
					try {
						Thread.sleep(200);
						connected = bluetooth.connect(deviceMask);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
				if (!connected)
					return -1;
				Common.bluetooth_1200 = bluetooth;
				
			} else {
				bluetooth = Common.bluetooth_1200;
			}
		return 1;
	}
	/**
	 * Releases whatever printerType last selected: for the P1200 path it clears both shared Common
	 * links before closing this instance's link, so the next connectDevice reconnects; for the H50
	 * path it unbinds the print service. With printerType still -1 it does nothing.
	 */
	public void close()
	{
		if (printerType == 0) {
			Common.bluetooth_1200 = null;
			Common.bluetooth_w10 = null;
			bluetooth.close();
		}else if(printerType == 1){
			this.unBindServiceConnect();
		}
	}
	/**
	 * Returns 2 on success, 0 when no P1200 is bonded, a negative connectDevice code, -4 when the
	 * printer reports no success, or -2 on any exception.
	 */
	public int heiduSet(int heidu) // 黑度设置
	{
		try {
			int resInt = connectDevice();
			if (resInt <= 0)
				return resInt;
			OperatePrinterHelper oph = new OperatePrinterHelper(bluetooth);
			resInt = oph.doHeiduSetOp(heidu);
			if (resInt <= 0)
				return -4;

		} catch (Exception e) {

			return -2;
		}
		return 2;
	}
	/////////////////////////////////////////////////////////////////////////////p1200///////////////////////////////////////////////////////////////////////
	private int PrintContent_P1200(List<Bitmap> list,int printCount,int whileCount,int ddf){
		try {
			

			int resInt = connectDevice();
			if (resInt < 0)
				return resInt;
			int w = 0, h = 0;
			
			OperatePrinterHelper oph = new OperatePrinterHelper(printCount, bluetooth, 0,
					1.0f, null);
			oph.ddfGap = ddf;
			for (int i = 0;i < list.size();i++) {
					Hashtable<OperatePrinterHelper.listParam, Object> printHash = new Hashtable<OperatePrinterHelper.listParam, Object>();
					ArrayList<Hashtable<DotArrayHelper.printImgParam, Object>> printImgList = new ArrayList<Hashtable<DotArrayHelper.printImgParam, Object>>();
					Bitmap print_bmp = list.get(i);
					w = print_bmp.getWidth();
					h = print_bmp.getHeight();
					Hashtable<DotArrayHelper.printImgParam, Object> hm = new Hashtable<DotArrayHelper.printImgParam, Object>();
					hm.put(DotArrayHelper.printImgParam.left, 0);
					hm.put(DotArrayHelper.printImgParam.top, 0);
					hm.put(DotArrayHelper.printImgParam.rotate, 0);
					hm.put(DotArrayHelper.printImgParam.img, print_bmp);
					printImgList.add(hm);
	
					printHash.put(OperatePrinterHelper.listParam.image, printImgList);
					
					oph.printList.add(printHash);
				}//for
			
			
			
			// Model size comes from the last bitmap of the loop, so the bitmaps are expected to
			// share one size; for an empty list it stays 0 by 0.
			oph.setModelWidth(w);
			oph.setModelHeight(h);
			oph.doOperatePrinter();
		} catch (Exception e) {
			return -5;
		}
		return 3;
	}

	/////////////////////////////////////////////////////////////////////////////H50///////////////////////////////////////////////////////////////////////
	Context context;
	/**
	 * 0 while a binding may still need releasing, 1 once unBindServiceConnect has unbound it; this
	 * keeps one connection from being unbound twice.
	 */
	int connState = 0;
	/**
	 * Wraps one bitmap in the map shape the H50 service receives: an "image" list with one entry
	 * placed at left 5, top 10, no rotation, carrying the bitmap as PNG bytes.
	 */
	private HashMap<String, Object> getPrintHashMap(Bitmap bm){
		HashMap<String, Object> printHash = new HashMap<String, Object>();
		ArrayList<HashMap<String, Object>> printImgList =new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> hm =new HashMap<String, Object>();
		hm.put("left", 5);
		hm.put("top", 10);
		hm.put("rotate", 0);
		hm.put("img", Bitmap2Bytes(bm));
		printImgList.add(hm);
		printHash.put("image", printImgList);
		return printHash; 
	}
	/**
	 * PNG is lossless, so the quality value 100 does not change the bytes; the whole encoded image
	 * is held in memory.
	 */
	private byte[] Bitmap2Bytes(Bitmap bm){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	 }
	/**
	 * Binds to the external print service with the job in Intent extras and returns 3 at once. The
	 * service's answer arrives later in onServiceConnected and is only shown as a Toast, so the
	 * return value does not tell whether printing worked.
	 */
	private int PrintContent_H50(ArrayList<HashMap<String, Object>> list,int printCount,Context context,int width,int height,int ddf){
		this.context = context;
		Intent serviceIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		// setAction replaces the action given to the constructor, so the action and package set
		// here are what bindService resolves.
		serviceIntent.setAction("com.wewin.server.Printer");
		serviceIntent.setPackage("com.wewin.server");
		serviceIntent.putExtra("modelWidth", width);
		serviceIntent.putExtra("modelHeight", height);
		serviceIntent.putExtra("printCount", printCount);
		serviceIntent.putExtra("ddfGap", ddf);
		serviceIntent.putExtra("printHashtable", list);
		// Reset before each new connection so unBindServiceConnect will release this one, even
		// after an earlier job set it to 1.
		connState = 0;
		conn = new ServiceConnection() {
	        @Override
	        public void onServiceDisconnected(ComponentName name) {
	            iService = null;
	        }
	        @Override
	        public void onServiceConnected(ComponentName name, IBinder service) {
	            // The callback makes one service call, and the finally block unbinds right after
	            // it whatever happens, so each binding serves exactly one job.
	            try{
	            	iService = IService.Stub.asInterface(service);//返回需要的IBinder 数据
	            	if(iService !=null){
	            		result = iService.callMethodInService();
	            	}else{
	            		result = "访问打印接口为空";
	            	}
	            } catch(RemoteException e){
	            	result = e.getMessage();
	            } finally {
	            	unBindServiceConnect();
	            }
	         // Uses the context captured at bind time; result holds the service's reply, the fixed
	         // message for a null interface, or the RemoteException message.
	         Toast.makeText(context, result, Toast.LENGTH_LONG).show();
	        }
	    };   
	     context.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
		return 3;
	}
	private String result;
	private IService iService;
	ServiceConnection conn;
	/**
	 * Unbinds at most once per connection by clearing conn and setting connState to 1, so the
	 * callback's call and a later close() do not both unbind.
	 */
	private void unBindServiceConnect(){
		if(conn != null && connState != 1){
			context.unbindService(conn);
			conn = null;
			connState =1;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////作业/////////////////////////////////////////////////////////////////////////
	
	//敬老标签.
	public int QS_02F(Context context,String num,String address,String fr,String to){
		return QS_02F(context,null, num, address, fr, to,null);
	}
	public int QS_02F(Context context,String bCodeContent,Bitmap b){
		return QS_02F(context,bCodeContent,null, null, null, null,b);
	}
	/**
	 * Draws from bCodeContent and b when b is given, otherwise from the four text fields, then
	 * prints on continuous paper (ddf 0) under label type "QS-02F".
	 */
	public int QS_02F(Context context,String bCodeContent,String num,String address,String fr,String to,Bitmap b){
		int connState = 0;
        Bitmap bmp = null;
        if (b != null) {
        	bmp = MyBarcode.QS_02F(bCodeContent,b);
		}else {
			bmp = MyBarcode.QS_02F(num, address, fr, to);
		}

		try {
			// An exception from printLable returns -5, as a failed print does.
			connState = printLable(bmp, context, 0,"QS-02F",1);
		} catch (Exception e) {
			e.printStackTrace();
			connState = -5;
		}
		return connState;
	}
	//CT45_100
	public int CT45_100(Context context,String bCodeContent,Bitmap b){
		//TODO  批量打印
		int connState = 0;
        // One bitmap drawn from the barcode content and b, printed with ddf 0; the result is
        // printLable's code, or -5 if it throws.
        Bitmap bmp = MyBarcode.CT45_100(context,bCodeContent,b);
        try {
			connState = printLable(bmp, context,0,"CT45_100",1);
		} catch (Exception e) {
			e.printStackTrace();
			connState = -5;
		}
		return connState;
	}
	
	/***
	 *    TCM标签的xml
	 * <PrintDocument xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema">
	  <Print>
	    <LabelType>TCM45-100</LabelType>
	    <Text>xxxxxxxxxxxxxxxxxxxxxxxxxxx</Text>
	    <Text>xxxxxxxxxxxxxxxxxxxxxxxxxxx</Text>
	    <Text>xxxxxxxxxxxxxxxxxxxxxxxxxxx</Text>
	    <Text>xxxxxxxxxxxxxxxxxxxxxxxxxxx</Text>
	    <Text>xxxxxxxxxxxxxxxxxxxxxxxxxxx</Text>
	    <Code>xxxxxxxxxxxxxx</Code >
	  </Print>
	  <Print>
	    <LabelType>TCM45-100</LabelType>
	    <Text></Text>
	    <Code>xxxxxxxxxxxxxxxxxxxxxxxxxx</Code>
	  </Print>
	  <Print>
	    <LabelType>WY-001</LabelType>
	    <Text >xxxxxxxxxxxxxxxxxxxxxxxxxxx</Text>
	    <Code >xxxxxxxxxxxx</Code>
	  </Print>
	</PrintDocument>
	 * @param context:上下文
	 * @param xmlInfo:要打印的xml字符串
	 * @return
	 */
	public int TCMPrint(Context context,String xmlInfo){
		// Returns the result of the TCM method; -5 when the XML can't be read.
		int connState = 0;
		try {
			// The first record decides the layout for the whole list. If its LabelType equals
			// "WY-001", every record is drawn by TCM30_90, otherwise by TCM45_100, even when later
			// records name another type. An empty document makes get(0) throw, which ends as -5.
			List<PrintBean> prints = XmlUtil.getXMLInfo(xmlInfo, PrintBean.class);
			
			//判断TCM和WY类型
			 if (prints.get(0).getLabelType().equals("WY-001")) {
				connState = TCM30_90(context,prints);
			}else {
				connState = TCM45_100(context,prints);
			}
		} catch (Exception e) {
			e.printStackTrace();
			connState = -5;
		}
		return connState;
	}
	/***
	 * TCM30-90
	 * @param context :上下文
	 * @param prints ：标签信息
	 * @return
	 */
	public int TCM30_90(Context context,List<PrintBean> prints){
		int connState = 0;
        try {
			List<Bitmap> bitmaps = new ArrayList<Bitmap>();
			for(PrintBean p:prints){
				bitmaps.add(MyBarcode.TCM30_90(p));
			}
			connState = printLable(bitmaps, context,0,"TCM30_90",1);
		} catch (Exception e) {
			e.printStackTrace();
			connState = -5;
		}
		return connState;
	}
	/***
	 * TCM45-100
	 * @param context :上下文
	 * @param prints ：标签信息
	 * @return
	 */
	public int TCM45_100(Context context,List<PrintBean> prints){
		int connState = 0;
        try {
			List<Bitmap> bitmaps = new ArrayList<Bitmap>();
			for(PrintBean p:prints){
				bitmaps.add(MyBarcode.TCM45_100(p));
			}
			connState = printLable(bitmaps, context,0,"TCM45_100",1);
		} catch (Exception e) {
			e.printStackTrace();
			connState = -5;
		}
		return connState;
	}
	
	/**
	 * Each HBYD method only picks the YeWu layout; for example HBYD45_100 uses CM45_100, so its
	 * reported label type is "CM45_100".
	 */
	public int HBYD45_100(Context context,List<PrintBean> prints){
		return getImgAndPrint(context, prints,YeWu.CM45_100);
	}
	public int HBYD30_67(Context context,List<PrintBean> prints){
		return getImgAndPrint(context, prints,YeWu.CM30_67);
	}
	public int HBYD45_60(Context context,List<PrintBean> prints){
		return getImgAndPrint(context, prints,YeWu.GB45_60);
	}
	public int HBYD18_120(Context context,List<PrintBean> prints){
		return getImgAndPrint(context, prints,YeWu.P18_120);
	}
	public int HBYD22_18_22(Context context, List<PrintBean> prints) {
		
		return getImgAndPrint(context, prints, YeWu.D22_18_22);
	}
	public int HBYDSQ02F_25_38(Context context, List<PrintBean> prints) {
		return getImgAndPrint(context, prints, YeWu.QS02F_25_38);
	}
	public int HBYDQS03F_30_45(Context context, List<PrintBean> prints) {
		return getImgAndPrint(context, prints, YeWu.QS03F_30_45);
	}
	public int HBYDP20_50(Context context, List<PrintBean> prints) {
		return getImgAndPrint(context, prints, YeWu.P20_50);
	}
	/**
	 * Draws every record with the layout type selects, then prints them together in one printLable
	 * call, with type.name() as the reported label type. Returns printLable's code, or -5 if
	 * drawing or printing throws.
	 */
	private int getImgAndPrint(Context context,List<PrintBean> prints,YeWu type){
		int connState = 0;
		int ddf = 0;
        try {
			List<Bitmap> bitmaps = new ArrayList<Bitmap>();
			for(PrintBean p:prints){
				Bitmap bmp = null;
				switch (type) {
				case  CM45_100:
					bmp = MyBarcode.HeBeiYD45_100(p);
					break; 
				case CM30_67:
					bmp = MyBarcode.HeBeiYD30_67(p);
					break;
				case GB45_60:
					bmp = MyBarcode.HeBeiYD45_60(p);
					break;
				case P18_120:
					bmp = MyBarcode.HeBeiYD18_120(p);
					break;
				case D22_18_22:
					bmp = MyBarcode.HeBeiYDD22_18_22(p);
					// Only this layout switches to gap paper (ddf 1 per printLable's doc); type is
					// fixed for the call, so a D22_18_22 job prints all its records with ddf 1.
					ddf = 1;
					break;
				case QS02F_25_38:
					bmp = MyBarcode.HeBeiYDQS02F_25_38(p);
					break;
				case QS03F_30_45:
					bmp = MyBarcode.HeBeiYDQS03F_30_45(p);
					break;
				case P20_50:
					bmp = MyBarcode.HeBeiYDP20_50(p);
				default:
					break;
				}
				bitmaps.add(bmp);
			}
			connState = printLable(bitmaps, context,ddf,type.name(),1);
		} catch (Exception e) {
			e.printStackTrace();
			connState = -5;
		}
		return connState;
	}
	
	/////////////////////底层打印/////////////////////////
	/**
	 * 打印标签
	 * @param img 标签
	 * @param context 上下文
	 * @param ddf 0:连续纸打印 1:间隙纸 打印
	 * @param lableType 标签类型
	 * @param printCount 打印份数
	 * @return
	 * @throws Exception 
	 */
	public int printLable(Bitmap img,Context context,int ddf,String lableType,int printCount) throws Exception{
		int printResult = -5;
		List<Bitmap> list = new ArrayList<Bitmap>();
		list.add(img);
		if (list.size() > 0) {
			// /选择打印机.
			BluetoothAdapter btAdapt = BluetoothAdapter
					.getDefaultAdapter();

			if (!btAdapt.isEnabled())
				return  -3;
			Set<BluetoothDevice> objlist = btAdapt.getBondedDevices();
			Iterator<BluetoothDevice> iterator = objlist.iterator();
			// Stops at the first bonded device whose lowercase name contains "p1200" or "h50", in
			// the set's iteration order, so with both kinds bonded the choice depends on that
			// order. If none matches, printerType keeps its earlier value, which is -1 on a fresh
			// instance.
			while (iterator.hasNext()) {
				BluetoothDevice device = iterator.next();
				String deviceName = device.getName().toLowerCase();
				if (deviceName.indexOf("p1200") >= 0) { // 蓝牙打印机
					printerType = 0; // P1200
					break;
				} else if (deviceName.indexOf("h50") >= 0) {// H50
					printerType = 1; // H50
					break;
				}

			}

					if (printerType == 0) { // P1200
						printResult = PrintContent_P1200(list, 1,1, ddf);
					} else if (printerType == 1) { // H50
						ArrayList<HashMap<String, Object>> listHash = new ArrayList<HashMap<String, Object>>();
						int width = 0, height = 0;
						for (Bitmap map : list) {
							width = map.getWidth();
							height = map.getHeight();
							listHash.add(getPrintHashMap(map));
						}
						printResult = PrintContent_H50(listHash, 1, context,width,height,ddf);
					}else {
						// No printer kind chosen, so 0 is returned.
						printResult = 0;
					}
				// printCount is overwritten with the bitmap count, so the report gives the number
				// of labels sent; the report runs whatever the print result was.
				printCount = list.size();
				DataUtil.handlData(context, lableType, printCount+"", end_deviceName, cname);
		}else {
			printResult = -5;
		}
		return printResult;
	}
	/**
	 * Returns -3 if Bluetooth is off, -5 for an empty list, 0 when no printer kind is known,
	 * otherwise the chosen path's code (3 on success, or a negative P1200 error). Both paths are
	 * given a copy count of 1, whatever printCount holds.
	 */
	public int printLable(List<Bitmap> lists,Context context,int ddf,String lableType,int printCount) throws Exception{
		int printResult = -5;
		if (lists.size() > 0) {
			// /选择打印机.
			BluetoothAdapter btAdapt = BluetoothAdapter
					.getDefaultAdapter();

			if (!btAdapt.isEnabled())
				return  -3;
			Set<BluetoothDevice> objlist = btAdapt.getBondedDevices();
			Iterator<BluetoothDevice> iterator = objlist.iterator();
			while (iterator.hasNext()) {
				BluetoothDevice device = iterator.next();
				String deviceName = device.getName().toLowerCase();
				if (deviceName.indexOf("p1200") >= 0) { // 蓝牙打印机
					printerType = 0; // P1200
					break;
				} else if (deviceName.indexOf("h50") >= 0) {// H50
					printerType = 1; // H50
					break;
				}

			}

					// Goes through connectDevice, so an earlier link in Common.bluetooth_1200 is
					// reused; ddf comes from the caller, e.g. 1 for D22_18_22.
					if (printerType == 0) { // P1200
						printResult = PrintContent_P1200(lists, 1,1, ddf);
					} else if (printerType == 1) { // H50
						ArrayList<HashMap<String, Object>> listHash = new ArrayList<HashMap<String, Object>>();
						int width = 0, height = 0;
						// The H50 job carries a single width and height, taken from the last
						// bitmap.
						for (Bitmap map : lists) {
							width = map.getWidth();
							height = map.getHeight();
							listHash.add(getPrintHashMap(map));
						}
						printResult = PrintContent_H50(listHash, 1, context,width,height,ddf);
					} else {
						printResult = 0;
					}
				printCount = lists.size();
				DataUtil.handlData(context, lableType, printCount+"", end_deviceName, cname);
		}else {
			printResult = -5;
		}
		return printResult;
	}
 
}
