/*
 * Builds framed byte commands and sends them over a Bluetooth link to print labels. Each entry of
 * printList pairs a text list with an image list. doOperatePrinter() starts MyDotArrayThread,
 * whose worker turns each entry into dot-array regions and queues them in currDotByteArrayList.
 * Meanwhile run(), on the calling thread, takes the queue head, polls the printer until it answers
 * ready, then sends optional background and gap frames, every region and a print command.
 * printRunnable() is a second path that builds each label whole and streams it in 1000-row chunks;
 * both paths pass every frame through the shared _SendDataByte slot into sendMessage().
 */
package Jack.WewinPrinterHelper;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;

import Jack.WewinPrinterHelper.DotArrayHelper.printGetBackParam;
import Jack.WewinPrinterHelper.DotArrayHelper.printImgParam;
import Jack.WewinPrinterHelper.DotArrayHelper.printParam;
import Jack.WewinPrinterHelper.DotArrayHelper.printTypeParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

/**
 * 操作打印机帮助类
 */
public class OperatePrinterHelper {
	
	/**
	 * Keys of each printList entry. Both send paths cast text to an ArrayList of
	 * Hashtable<printParam,Object> and image to an ArrayList of Hashtable<printImgParam,Object>.
	 */
	public static enum listParam
	{
		image,
		text
	}
	
	
	/**************基本变量**************/
	private Bluetooth bluetooth = null;//蓝牙对象
	/**
	 * 获取或设置模块宽度
	 */
	private int ModelWidth = 0;
	/**
	 * 获取或设置标签高度
	 */
	private int ModelHeight = 0;
	/**
	 * 获取或设置打印份数
	 */
	private int PrintCounts = 1;
	
	/**
	 * 获取或设置标签高度
	 */
	public int getModelHeight() {
		return ModelHeight;
	}
	/**
	 * 获取或设置标签高度
	 */
	public void setModelHeight(int modelHeight) {
		ModelHeight = modelHeight;
	}
	/**
	 * 获取或设置模块宽度
	 */
	public int getModelWidth() {
		return ModelWidth;
	}
	/**
	 * 获取或设置模块宽度
	 */
	public void setModelWidth(int modelWidth) {
		ModelWidth = modelWidth;
	}
	
	/**
	 * 打印字体
	 */
	private Typeface face = null;
	/**
	 * 打印方向
	 */
	private int direction = 0;
	/**
	 * 字体宽高倍数
	 */
	private float fontMultiple = 1;
	/**
	 * 当前打印行数
	 */
	private int contentLines = 0;
	/**
	 * 两张标签之间的间距（大于0时才发送）
	 */
	public int ddfGap = 0;
	
	/**
	 * 背景区域及其点阵数据
	 */
	private Hashtable<printGetBackParam,Object> backgroundArray=null;
	public Hashtable<printGetBackParam, Object> getBackgroundArray() {
		return backgroundArray;
	}
	/**
	 * run() reads this table once for every label. The values for left, top, width and height are
	 * parsed from their toString(), and byteArray must hold a byte[]. Null, which every
	 * constructor sets, skips the background frames.
	 */
	public void setBackgroundArray(Hashtable<printGetBackParam, Object> backgroundArray) {
		this.backgroundArray = backgroundArray;
	}
	/**
	 * 要打印的列表集（内部为图片集或字符串集的列表）
	 */
	public ArrayList<Hashtable<listParam,Object>> printList=new ArrayList<Hashtable<listParam,Object>>();
	/**
	 * 处理打印机信息线程
	 */
	private MyDotArrayThread dotArrayThread;
	/**
	 * 当前已生成的所有点阵数据所在表格
	 */
	final ArrayList<ArrayList<Hashtable<printGetBackParam,Object>>> currDotByteArrayList = new ArrayList<ArrayList<Hashtable<printGetBackParam,Object>>>();
	/**
	 * 待发送的字节数据（同步访问）
	 */
	private byte[] _SendDataByte = null;
	/**
	 * This synchronized pair guards the single pending-frame slot that sendMessage() sends and
	 * sleepThread() measures. A caller must store its frame here immediately before calling
	 * sendMessage(), which clears the slot afterwards.
	 */
	private synchronized byte[] getSendDataByte() {
		return _SendDataByte;
	}
	private synchronized void setSendDataByte(byte[] sendDataByte) {
		_SendDataByte = sendDataByte;
	}
	
	
	
	/**
	 * 操作打印机帮助类
	 * @param modelWidth 模块宽度
	 * @param modelHeight 标签高度
	 * @param _printCounts 打印份数
	 * @param operateObject 操作对象（当前为蓝牙类）
	 * @param _direction 打印方向
	 * @param _fontMultiple 字体宽高倍数
	 * @param _face 打印字体
	 */
	public OperatePrinterHelper(int modelWidth,
			int modelHeight,
			int _printCounts,
			Object operateObject,
			int _direction,
			float _fontMultiple,
			Typeface _face)
	{
		// operateObject is cast to Bluetooth, so any other type throws ClassCastException here. A
		// null passes, and sendMessage() then returns null for every frame.
		this.ModelWidth = modelWidth;
		this.ModelHeight = modelHeight;
		this.PrintCounts = _printCounts;
		this.bluetooth = (Bluetooth)operateObject;
		this.direction = _direction;
		this.fontMultiple = _fontMultiple;
		this.face = _face;
		
		printList.clear();
		backgroundArray=null;
	}
	
	/**
	 * 操作打印机帮助类
	 * @param _printCounts 打印份数
	 * @param operateObject 操作对象（当前为蓝牙类）
	 * @param _direction 打印方向
	 * @param _fontMultiple 字体宽高倍数
	 * @param _face 打印字体
	 */
	public OperatePrinterHelper(int _printCounts,
			Object operateObject,
			int _direction,
			float _fontMultiple,
			Typeface _face)
	{
		// This constructor leaves ModelWidth and ModelHeight at 0, so the setters must be called
		// before printing. With a zero height the ready-poll timeout in run() falls to its 10000
		// ms floor.
		this.PrintCounts = _printCounts;
		this.bluetooth = (Bluetooth)operateObject;
		this.direction = _direction;
		this.fontMultiple = _fontMultiple;
		this.face = _face;
		
		printList.clear();
		backgroundArray=null;
	}
	
	/**
	 * @param operateObject 操作对象（当前为蓝牙类）
	 */
	public OperatePrinterHelper(Object operateObject)
	{
		// Only the link is set. PrintCounts stays 1, direction 0, fontMultiple 1, face null and
		// the label size 0 until the setters change them.
		this.bluetooth = (Bluetooth)operateObject;
		
		printList.clear();
		backgroundArray=null;
	}
	
	/**
	 * Runs on the caller's thread and only does work after doOperatePrinter() has created
	 * dotArrayThread; while it is null the label loop is skipped and only the completion line
	 * prints. Any exception, such as a non-numeric value in a region table, ends the whole job
	 * through the catch below.
	 */
	public void run()
	{
		try
		{	
			if(this.printList.size()>0)
			{
                byte[] sendByte=null;
				byte[] rebyte=null;
				
				byte[] currDotByte=null;
				int getDotByteLen=0;
				byte[] sendByteCount_Temp=null;
				// Producer/consumer loop: the background thread appends one dot-array list per
				// label to currDotByteArrayList, and this loop sends the head entry, then
				// decrements both counters. It ends when printListCount reaches zero (a label that
				// fails to build lowers it too), or returns early on any failed exchange.
				for (int tempInt=0;dotArrayThread != null && dotArrayThread.getPrintListCount()>0;tempInt++)
				{
                    //等待点阵数据生成
                    while(dotArrayThread.getPrintWaitCount()<=0&&dotArrayThread.getPrintListCount()>0){
                        // The counters are polled every 2 ms. The loop exits once a label is
                        // queued or no labels remain.
                        try {
                            Thread.sleep(2);
                        } catch (Exception ex) {}
                    }
                    // This is reached with nothing queued only when printListCount fell to zero
                    // because the worker dropped failed labels, so nothing is left to send.
                    if(dotArrayThread.getPrintWaitCount()<=0)break;
                    ArrayList<Hashtable<printGetBackParam,Object>> currDotByteArray;
                    // The head is only read here, not removed. It stays queued until its print
                    // command gets a reply, so the worker's appends never disturb the entry being
                    // sent.
                    synchronized(currDotByteArrayList){ currDotByteArray = currDotByteArrayList.get(0); }
                    
                    // In this ready-poll frame, byte 1 is the frame length (4) and getCheckNum
                    // fills the last byte. For example, 0x66 + 0x04 + 0xAE = 280, 280 & 0xFF = 24,
                    // and 256 - 24 = 232 (0xE8), so all four bytes sum to 0 modulo 256.
                    sendByte = new byte[4];
                    sendByte[0]=(byte)0x66;
                    sendByte[1]=(byte)0x04;
                    sendByte[2]=(byte)0xAE;
                    sendByte[3]=getCheckNum(sendByte);
                    
                    boolean isGoNext=false;
                    long startTime=new Date().getTime();
                    //反复询问打印机，直到应答就绪或超时
                    while(isGoNext==false)
                    {
                    	//发送数据前要先把数据存进全局变量
                    	this.setSendDataByte(sendByte);
                    	rebyte=this.sendMessage();
                    	// A null reply ends polling at once instead of retrying until the timeout.
                    	if(rebyte==null)break;
                    	// A reply counts as ready only when its third byte echoes the command and
                    	// its fourth byte is zero. Any other reply repeats the poll immediately,
                    	// with no pause between tries.
                    	if(rebyte!=null&&rebyte.length>=4&&(rebyte[2]==((byte)0xAE))&&rebyte[3]==((byte)0x00))
                    	{
                    		isGoNext=true;
                    		break;
                    	}
                        long now=new Date().getTime();
                        // The timeout in ms grows with label rows and copies. ModelHeight 240 with
                        // PrintCounts 2 gives 300 * 30 * 2 = 18000; ModelHeight 80 with one copy
                        // gives 3000, which is raised to the 10000 floor.
                        int timeout=300*(this.ModelHeight/8)*PrintCounts;
                        timeout=timeout<10000?10000:timeout;
                    	if(now-startTime>timeout)break;
                    }
                    // A timeout or failed exchange returns with this label still at the head of
                    // the queue and both counters unchanged.
                    if(!isGoNext)
                    {
                        return;
                    }
                    
                    //发送背景区域及其点阵数据
                    if(backgroundArray!=null)
                    {
                        // The background is resent before every label. Its region frame is ten
                        // bytes: left / 8 (one byte), top (two bytes), width / 8 (one byte),
                        // height (two bytes), then the checksum. Two-byte fields go low byte
                        // first: above 255 the two converted bytes are swapped, otherwise the
                        // single byte is followed by zero.
                        sendByte = new byte[10];
                        sendByte[0] = (byte)0x66;
                        sendByte[1] = (byte)0x0A;
                        sendByte[2] = (byte)0xAA;
                        
                        int tempByteNum=3;
                        // The & 0xff keeps only the low 8 bits, so a left of 16 sends 2, while a
                        // left of 2048 gives 256 and wraps to 0.
                        sendByte[tempByteNum++] = (byte)((Integer.parseInt(backgroundArray.get(printGetBackParam.left).toString()) / 8) & 0xff);
                        int currY = Integer.parseInt(backgroundArray.get(printGetBackParam.top).toString());
                        // A top of 300 is above 255, so its two converted bytes are swapped into
                        // low-first order. A top of 40 goes out as 40 followed by 0.
                        byte[] tempByteArray = ByteHelper.HexString2Bytes(ByteHelper.Integer2HexString(currY));
                        if(currY>255)
                        {
                        	sendByte[tempByteNum++]=tempByteArray[1];
                        	sendByte[tempByteNum++]=tempByteArray[0];
                        }
                        else
                        {
                        	sendByte[tempByteNum++]=tempByteArray[0];
                        	sendByte[tempByteNum++]=(byte)0x00;
                        }
                        
                        int tempTxtByteWidth = Integer.parseInt(backgroundArray.get(printGetBackParam.width).toString()) / 8;
                        sendByte[tempByteNum++]=(byte)(tempTxtByteWidth&0xff);

                        int tempTxtByteHeght = Integer.parseInt(backgroundArray.get(printGetBackParam.height).toString());
                        byte[] tempByteArray2 = ByteHelper.HexString2Bytes(ByteHelper.Integer2HexString(tempTxtByteHeght));
                        if(tempTxtByteHeght>255)
                        {
	                        sendByte[tempByteNum++]=tempByteArray2[1];
	                        sendByte[tempByteNum++]=tempByteArray2[0];
                        }
                        else
                        {
                        	sendByte[tempByteNum++]=tempByteArray2[0];
                        	sendByte[tempByteNum++]=(byte)0x00;
                        }
                        
                        sendByte[tempByteNum]=getCheckNum(sendByte);
                        
                        this.setSendDataByte(sendByte);
                        rebyte=this.sendMessage();
                        if(rebyte==null)
                        {
                            return;
                        }
                        rebyte=null;
                        
                        //获取背景的点阵字节数组
                        currDotByte = (byte[])backgroundArray.get(printGetBackParam.byteArray);
                        // The background bitmap goes out as one frame: 4 header bytes plus the raw
                        // dots, with no checksum byte. Bytes 2 and 3 hold the whole frame length,
                        // so 3000 dot bytes give 3004, written low byte first.
                        getDotByteLen = currDotByte.length;
                        sendByte = new byte[getDotByteLen + 4];
                        sendByte[0] = (byte)0x66;
                        sendByte[1] = (byte)0xAB;
                        
                        //指令长度为整个发送数组的字节数
                        sendByteCount_Temp = ByteHelper.HexString2Bytes(ByteHelper.Integer2HexString(getDotByteLen + 4));
                        if (getDotByteLen + 4 > 255)
                        {
                            sendByte[2] = sendByteCount_Temp[1];
                            sendByte[3] = sendByteCount_Temp[0];
                        }
                        else
                        {
                            sendByte[2] = sendByteCount_Temp[0];
                            sendByte[3] = 0x00;
                        }
                        
                        //把点阵数据存储在发送字节数组中
                        int x = 4;
                        for (int ii = 0; ii < getDotByteLen; ii++)
                        {
                            sendByte[x] = currDotByte[ii];
                            x++;
                        }
                        
                        //发送点阵数据
                        this.setSendDataByte(sendByte);
                        rebyte=this.sendMessage();
                        if(rebyte==null)
                        {
                            return;
                        }
                        rebyte=null;
                    }
					
					//两张标签之间的间距，大于0时才发送
					if(ddfGap>0)
					{
						// The gap frame carries the label height used for the dot arrays, then
						// ddfGap, both as low-first two-byte values, then the checksum. It is sent
						// before every label's regions.
						sendByte=new byte[8];
				        sendByte[0]=(byte)0x66;
				        sendByte[1]=(byte)0x08;
				        sendByte[2]=(byte)0xA7;
				        
				        int tempByteNum=3;
						int ByteArrayModelHeight=0;
			            // These are the same axes the worker swaps: directions 0 and 2 use
			            // ModelHeight, and every other value uses ModelWidth.
			            if(this.direction==0||this.direction==2)
			            {
			            	ByteArrayModelHeight=ModelHeight;
			            }
			            else
			            {
			            	ByteArrayModelHeight=ModelWidth;
			            }
						byte[] tempModelHeightByteArray = ByteHelper.HexString2Bytes(ByteHelper.Integer2HexString(ByteArrayModelHeight));
						if(ByteArrayModelHeight>255)
						{
					        sendByte[tempByteNum++]=tempModelHeightByteArray[1];
					        sendByte[tempByteNum++]=tempModelHeightByteArray[0];
						}
						else
						{
							sendByte[tempByteNum++]=tempModelHeightByteArray[0];
							sendByte[tempByteNum++]=(byte)0x00;
						}
						
						byte[] tempDDFGapHeightByteArray = ByteHelper.HexString2Bytes(ByteHelper.Integer2HexString(ddfGap));
						if(ddfGap>255)
						{
							sendByte[tempByteNum++]=tempDDFGapHeightByteArray[1];
					        sendByte[tempByteNum++]=tempDDFGapHeightByteArray[0];
						}
						else
						{
					        sendByte[tempByteNum++]=tempDDFGapHeightByteArray[0];
					        sendByte[tempByteNum++]=(byte)0x00;
						}
						
				        sendByte[tempByteNum]=getCheckNum(sendByte);
				        
						this.setSendDataByte(sendByte);
						rebyte=this.sendMessage();
						if(rebyte==null)
						{
							return;
						}
						rebyte=null;
					}
						
					//逐个发送点阵区域
					for(int i=0;i<currDotByteArray.size();i++)
					{
						//传输区域的位置、宽度与高度信息
						sendByte = new byte[10];
				        sendByte[0] = (byte)0x66;
				        sendByte[1] = (byte)0x0A;
				        sendByte[2] = (byte)0xAA;
				        
				        int tempByteNum=3;
				        // Each region gets the same ten-byte header as the background, followed by
				        // its own dot frame, in the order the worker produced them. A region whose
				        // table lacks a key or holds a non-number throws and ends the job.
				        sendByte[tempByteNum++] = (byte)((Integer.parseInt(currDotByteArray.get(i).get(printGetBackParam.left).toString()) / 8) & 0xff);
				        int currY = Integer.parseInt(currDotByteArray.get(i).get(printGetBackParam.top).toString());
				        byte[] tempByteArray = ByteHelper.HexString2Bytes(ByteHelper.Integer2HexString(currY));
				        if(currY>255)
				        {
				        	sendByte[tempByteNum++]=tempByteArray[1];
				        	sendByte[tempByteNum++]=tempByteArray[0];
				        }
				        else
				        {
				        	sendByte[tempByteNum++]=tempByteArray[0];
				        	sendByte[tempByteNum++]=(byte)0x00;
				        }
				        
				        int tempTxtByteWidth = Integer.parseInt(currDotByteArray.get(i).get(printGetBackParam.width).toString()) / 8;
				        sendByte[tempByteNum++]=(byte)(tempTxtByteWidth&0xff);

				        int tempTxtByteHeght = Integer.parseInt(currDotByteArray.get(i).get(printGetBackParam.height).toString());
				        byte[] tempByteArray2 = ByteHelper.HexString2Bytes(ByteHelper.Integer2HexString(tempTxtByteHeght));
				        if(tempTxtByteHeght>255)
				        {
		                    sendByte[tempByteNum++]=tempByteArray2[1];
		                    sendByte[tempByteNum++]=tempByteArray2[0];
				        }
				        else
				        {
				        	sendByte[tempByteNum++]=tempByteArray2[0];
				        	sendByte[tempByteNum++]=(byte)0x00;
				        }
				        
				        //算校验和
				        sendByte[tempByteNum]=getCheckNum(sendByte);
				        
				        this.setSendDataByte(sendByte);
		                rebyte=this.sendMessage();
		                if(rebyte==null)
		                {
		                    return;
		                }
		                rebyte=null;
		                
		                //获取区域的点阵字节数组
		                currDotByte = (byte[])currDotByteArray.get(i).get(printGetBackParam.byteArray);
				        getDotByteLen = currDotByte.length;
				        // The frame length is dots + 4. A region 48 bytes wide and 200 rows tall
				        // has 9600 dot bytes and a length of 9604, which is above 255, so the two
				        // converted bytes are swapped into low-first order.
				        sendByte = new byte[getDotByteLen + 4];
				        sendByte[0] = (byte)0x66;
				        sendByte[1] = (byte)0xAB;
				        
				        //指令长度为整个发送数组的字节数
		                sendByteCount_Temp = ByteHelper.HexString2Bytes(ByteHelper.Integer2HexString(getDotByteLen + 4));
				        if (getDotByteLen + 4 > 255)
				        {
			                sendByte[2] = sendByteCount_Temp[1];
				            sendByte[3] = sendByteCount_Temp[0];
				        }
				        else
				        {
				            sendByte[2] = sendByteCount_Temp[0];
				            sendByte[3] = 0x00;
				        }
				        
				        //把点阵数据存储在发送字节数组中
				        int x = 4;
				        for (int ii = 0; ii < getDotByteLen; ii++)
				        {
				            sendByte[x] = currDotByte[ii];
				            x++;
				        }
				        
				        //发送点阵数据
				        this.setSendDataByte(sendByte);
		                rebyte=this.sendMessage();
		                if(rebyte==null)
		                {
		                    return;
		                }
		                rebyte=null;
		            }
					
					//所有点阵发送完毕后，发送打印指令
					sendByte = new byte[9];
		            // The nine-byte print command carries the label number, PrintCounts, a
		            // last-label flag and the checksum. tempInt counts the labels this loop has
		            // handled from 0, so the third label sent carries 2.
		            sendByte[0] = (byte)0x66;
		            sendByte[1] = (byte)0x09;
		            sendByte[2] = (byte)0xAD;
		            
		            //标签序号（两字节，低位在前）
		            sendByteCount_Temp = ByteHelper.HexString2Bytes(ByteHelper.Integer2HexString(tempInt));
		            // Like the other two-byte fields, numbers up to 255 go out as one byte
		            // followed by zero; 300 goes out as the swapped pair.
		            if (tempInt > 255)
		            {
		                sendByte[3] = sendByteCount_Temp[1];
		                sendByte[4] = sendByteCount_Temp[0];
		            }
		            else
		            {
		                sendByte[3] = sendByteCount_Temp[0];
		                sendByte[4] = 0x00;
		            }
		            
		            //打印份数（两字节，低位在前）
		            sendByteCount_Temp = ByteHelper.HexString2Bytes(ByteHelper.Integer2HexString(this.PrintCounts));
		            if (this.PrintCounts > 255)
		            {
		                sendByte[5] = sendByteCount_Temp[1];
		                sendByte[6] = sendByteCount_Temp[0];
		            }
		            else
		            {
		                sendByte[5] = sendByteCount_Temp[0];
		                sendByte[6] = 0x00;
		            }
		            //是否为最后一张
		            sendByte[7] = (byte)(tempInt == this.printList.size() - 1 ? 1 : 0);
		            sendByte[8] = getCheckNum(sendByte);
		            this.setSendDataByte(sendByte);
		            rebyte=this.sendMessage();
		            if(rebyte==null)
		            {
		                return;
		            }
		            rebyte=null;
		            
					//打印成功后才将已打印的数据从集合中移除
		            synchronized(currDotByteArrayList)
		            {
		            // The head is removed and both counters lowered under the list lock, so the
		            // worker's add-and-increment cannot interleave. When printListCount reaches
		            // zero, the label loop ends.
		            currDotByteArrayList.remove(0);
		            dotArrayThread.setPrintListCount(dotArrayThread.getPrintListCount()-1);
		            dotArrayThread.setPrintWaitCount(dotArrayThread.getPrintWaitCount()-1);
		            }
				}
			}
			System.out.println("打印操作完成！");
		}
		catch(Exception ex)
		{
			System.out.println("发送打印操作指令异常，原因："+ex.getMessage());
		}
	}
	
	/**
	 * Returns a task that sends every printList entry without the worker thread. Each label is
	 * built whole with printTypeParam.total, its row count is capped by the height the printer
	 * reports, and it is streamed in row chunks, each followed by its own print command. A null
	 * reply at any step returns from the task, leaving later labels unsent.
	 */
	protected Runnable printRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                	
                	if(printList.size()>0)
        			{
                		// Labels are handled strictly one after another. Each gets its own fixed
                		// opening frame, setup frame and chunk sequence.
                		for(int tempInt=0;tempInt<printList.size();tempInt++)
        				{
                			ArrayList<Hashtable<printParam,Object>> hashtableTextlist=(ArrayList<Hashtable<printParam,Object>>)printList.get(tempInt).get(listParam.text);
        					ArrayList<Hashtable<printImgParam,Object>> hashtableImglist=(ArrayList<Hashtable<printImgParam,Object>>)printList.get(tempInt).get(listParam.image);
        					
        					byte[] rebyte=null;
        					// The fixed last byte 0xF4 equals what getCheckNum gives: 0x66 + 0x05
        					// + 0xA1 = 268, 268 & 0xFF = 12, and 256 - 12 = 244.
        					byte[] sendCheckByte=new byte[5];
                			sendCheckByte[0]=(byte)0x66;
                			sendCheckByte[1]=(byte)0x05;
                			sendCheckByte[2]=(byte)0xA1;
                			sendCheckByte[3]=(byte)0x00;
                			sendCheckByte[4]=(byte)0xF4;
                			//发送数据前要先把数据存进全局变量
                			setSendDataByte(sendCheckByte);
                			rebyte=sendMessage();
                			if(rebyte==null)
                			{
                				return;
                			}
                			rebyte=null;
                			
                			sleepThread();
                			
                			int ByteArrayWidth=0;
        					int ByteArrayHeight=0;
        					//如果是横向，要把宽与高取反！
        		            if(direction==0||direction==2)
        		            {
        		            	ByteArrayWidth=ModelWidth;
        		            	ByteArrayHeight=ModelHeight;
        		            }
        		            else
        		            {
        		            	ByteArrayWidth=ModelHeight;
        		            	ByteArrayHeight=ModelWidth;
        		            }
        					// Unlike the worker, which requests printTypeParam.part, this requests
        					// printTypeParam.total. The chunk loop below indexes the result in
        					// blocks of 200 rows.
        					ArrayList<Hashtable<printGetBackParam,Object>> currDotByteArray=new DotArrayHelper().getDotArrayFromByte(hashtableTextlist,hashtableImglist,fontMultiple,ByteArrayWidth,ByteArrayHeight,face,DotArrayHelper.printTypeParam.total);
        					
        		            //如果当前总行数为零，就把总打印行数取出来！
        		            if(contentLines==0)
        		            {
        		            	// contentLines is an instance field, so the printer is asked for
        		            	// its height only on the first label of this object's first run.
        		            	// Later labels and later runs reuse the value, which the chunk
        		            	// loop restores after each label.
        		            	contentLines=ByteArrayHeight;
        		            	// The fixed checksum works out as 0x66 + 0x04 + 0xB1 = 283, 283 &
        		            	// 0xFF = 27, and 256 - 27 = 229 (0xE5), the same byte getCheckNum
        		            	// would give.
        		            	byte[] sendByte0 = new byte[4];
        		                sendByte0[0] = (byte)0x66;
        		                sendByte0[1] = (byte)0x04;
        		                sendByte0[2] = (byte)0xB1;
        		                //校验和
        		                sendByte0[3] = (byte)0xE5;
        		                setSendDataByte(sendByte0);
        		                rebyte=sendMessage();
        		                if(rebyte==null){ return; }
        		                
        		                // The printer replies with a 2-byte value, low byte at index 3. The
        		                // low byte keeps two hex digits, so bytes 0x05 and 0x03 give "305".
        		                String heightHexString = Integer.toHexString(rebyte[4]&0xFF) + String.format("%02x", rebyte[3]&0xFF);
        						// Continuing the example, "305" in hex is 773. Then 773 / 16 = 48
        						// and 48 * 8 = 384 rows, so the integer steps round down to a
        						// multiple of 8. A reported 0 is ignored, and the label's own
        						// height is kept.
        						int tempContentLines = Integer.parseInt(heightHexString, 16) / 16 * 8;
        						//打印机返回的行数更小时，取打印机的行数
        						if(tempContentLines!=0)
        						{
        							if(contentLines>tempContentLines)
        							{
        								contentLines=tempContentLines;
        							}
        						}
        						
        						System.out.println(contentLines+"===============" +tempContentLines);
        						
        						rebyte=null;
        						sleepThread();
        		            }
        		            
        	                //标签高度（两字节，低位在前）
        	                byte[] linesArray = ByteHelper.HexString2Bytes(ByteHelper.Integer2HexString(contentLines));
        	                // In this thirteen-byte setup frame, bytes 3 to 5 are zero, byte 6 is
        	                // 0xFF, bytes 7 and 8 hold the row count low byte first, and bytes 9
        	                // to 11 are zero ahead of the checksum.
        	                byte[] sendByte = new byte[13];
        	                sendByte[0] = (byte)0x66;
        	                sendByte[1] = (byte)0x0D;
        	                sendByte[2] = (byte)0xA7;
        	                sendByte[3] = 0x00;
        	                sendByte[4] = 0x00;
        	                sendByte[5] = 0x00;
        	                sendByte[6] = (byte)0xFF;
        	                if(contentLines>255)
        	                {
        		                sendByte[7] = linesArray[1];
        		                sendByte[8] = linesArray[0];
        	                }
        	                else
        	                {
        		                sendByte[7] = linesArray[0];
        		                sendByte[8] = (byte)0x00;
        	                }
        	                sendByte[9] = 0x00;
        	                sendByte[10] = 0x00;	                
        	                sendByte[11] = 0x00;
        	                //获取校验和
        	                sendByte[12] = getCheckNum(sendByte);
        	                setSendDataByte(sendByte);
        	                rebyte=sendMessage();
        	                if(rebyte==null){ return; }
        	                rebyte=null;
        	                
        	                sleepThread();
        	                                        
        	                //分块发送，每块1000行；块循环减少contentLines，下一张标签前复原
        	                int labelLines=contentLines;
        	                // The chunk count is contentLines / 1000 rounded up. 2300 rows give 2
        	                // + 1 = 3 chunks of 1000, 1000 and 300; exactly 2000 rows give 2
        	                // chunks and no remainder.
        	                int currSendTotalCount=contentLines/1000;
        	                //已发送的行数，用于定位点阵数据
        	                int sendDataLines=0;
        	                if(contentLines%1000>0)
        	                {
        	                	currSendTotalCount+=1;
        	                }
        	                for(int z=0;z<currSendTotalCount;z++)
        	                {
                                sendByte = new byte[7];
                                sendByte[0] = (byte)0x66;
                                sendByte[1] = (byte)0x07;
                                sendByte[2] = (byte)0xAA;
                                // Chunk numbers start at 1, and only the first converted byte is
                                // kept, so the index occupies one byte.
                                sendByte[3] = ByteHelper.HexString2Bytes(ByteHelper.Integer2HexString(z+1))[0];
                                //如果只需要打一块，直接赋值总高度就行！
                                if (currSendTotalCount == 1)
                                {
                            		if(contentLines>255)
                            		{
	                                    sendByte[4] = linesArray[1];
	                                    sendByte[5] = linesArray[0];
                            		}
                            		else
                            		{
                                        sendByte[4] = linesArray[0];
                                        sendByte[5] = (byte)0x00;
                            		}
                                }
                                else
                                {
                                	int tempSendCountLines=0;
                            		//如果为最后一块，就只发送剩余行数（此时不超过1000）
                                    if (z == currSendTotalCount - 1)
                                    {
                                    	// By the last chunk, contentLines has been lowered by 1000
                                    	// for each earlier chunk, so it holds the remainder. 2300
                                    	// rows leave 300 here. 2000 rows leave 1000, because the
                                    	// lowering below only happens while more than 1000 remain.
                                    	tempSendCountLines=contentLines;
                                    }
                                    else
                                    {
                                    	tempSendCountLines=1000;
                                    }
                                    
                                    //两字节，低位在前
                            		byte[] sendCountTemp = ByteHelper.HexString2Bytes(ByteHelper.Integer2HexString(tempSendCountLines));
                            		if(tempSendCountLines>255)
                            		{
                                        sendByte[4] = sendCountTemp[1];
                                        sendByte[5] = sendCountTemp[0];
                            		}
                            		else
                            		{
	                                    sendByte[4] = sendCountTemp[0];
	                                    sendByte[5] = (byte)0x00;
                            		}
                                }
                                
                                //算校验和
                                sendByte[6] = getCheckNum(sendByte);
                                setSendDataByte(sendByte);
                                rebyte=sendMessage();
                                if(rebyte==null){ return; }
                                rebyte=null;
                                
                                sleepThread();
                                
                                //每行48字节，每块最多1000行
                                int tempSendByteCount = contentLines>1000 ? 48000 : 48*contentLines;
                                byte[] sendByte2 = new byte[tempSendByteCount+5];
                                sendByte2[0] = (byte)0x66;
                                sendByte2[1] = (byte)0xAB;
                                //设置帧长度
                                String reHexString = ByteHelper.Integer2HexString(tempSendByteCount+5);
                                byte[] sendByteCount_Temp = ByteHelper.HexString2Bytes(reHexString);
                                if(reHexString.length()>2){
                                	sendByte2[2] = sendByteCount_Temp[1];
                                	sendByte2[3] = sendByteCount_Temp[0];
                                }
                                else{
                                	sendByte2[2] = sendByteCount_Temp[0];
                                	sendByte2[3] = 0x00;
                                }
                                
                                //把本块（最多1000行）的点阵字节放入发送数组
                                int x = 4;
                                // Row i is row i % 200 of block i / 200, whose byteArray holds
                                // width / 8 bytes a row, starting at sendDataLines.
                                for(int i=sendDataLines;i<(contentLines>1000?sendDataLines+1000:sendDataLines+contentLines);i++) {
                                	int rowBytes=Integer.parseInt(currDotByteArray.get(i/200).get(printGetBackParam.width).toString())/8;
                                	byte[] currDotByte=Arrays.copyOfRange((byte[])currDotByteArray.get(i/200).get(printGetBackParam.byteArray),i%200*rowBytes,i%200*rowBytes+rowBytes);
                                	for (int ii = 0; ii < currDotByte.length; ii++)
        							{
                                		sendByte2[x++] = currDotByte[ii];
        							}
                                }
                                sendByte2[x] = getCheckNum(sendByte2);
                                setSendDataByte(sendByte2);
                                rebyte=sendMessage();
                                if(rebyte==null){ return; }
                                rebyte=null;
                                
                                sleepThread();
                      		
                                //记录已发送的行数
                                if(contentLines>1000){
                                	contentLines-=1000;
                                	sendDataLines+=1000;
                                }
                                
                                //每块发送一次打印指令
                                sendByte = new byte[7];
                                sendByte[0] = (byte)0x66;
                                sendByte[1] = (byte)0x07;
                                sendByte[2] = (byte)0xAC;
                                
                                byte[] printCountTemp = ByteHelper.HexString2Bytes(ByteHelper.Integer2HexString(PrintCounts));
                                //打印份数（两字节，低位在前）
                        		if(PrintCounts>255)
                        		{
	                                sendByte[3] = printCountTemp[1];
	                                sendByte[4] = printCountTemp[0];
                        		}
                        		else
                        		{
	                                sendByte[3] = printCountTemp[0];
	                                sendByte[4] = (byte)0x00;
                        		}
                                // Byte 5 is a constant 1 for every chunk of every label, unlike
                                // the per-label flag that run() puts in its print frame.
                                sendByte[5] = 1;
                                sendByte[6] = getCheckNum(sendByte);
                                setSendDataByte(sendByte);
                                rebyte=sendMessage();
                                if(rebyte==null){ return; }
                                rebyte=null;
                                
                                sleepThread();
        	                }
        	                // Restores the label's full row count, so the next label gets the same
        	                // size and chunk split.
        	                contentLines=labelLines;
        				}
        			}
                	System.out.println("打印操作完成！");
                }
                catch(Exception ex)
                {
                	System.out.println("发送打印操作指令异常，原因："+ex.getMessage());
                }
            }
        };
    }


    /**
     * 获取校验和
     */
    public static byte getCheckNum(byte[] getByteNum)
    {
        // Returns the byte that makes all bytes of the array, last slot included, sum to 0 modulo
        // 256. The loop adds every byte except the last as a value from 0 to 255 (parsed from its
        // hex form) and keeps the low 8 bits. Subtraction binds tighter than &, so the result is
        // (256 - sum) & 0xFF, and a sum of 0 gives 0 rather than 256.
        int currTotalNum = 0;
        //累加除最后一位外的所有字节
        for (int i = 0; i < getByteNum.length - 1; i++)
        {
            currTotalNum += Integer.parseInt(ByteHelper.Bytes2HexString(new byte[]{getByteNum[i]}), 16);
            currTotalNum = currTotalNum & 0xFF;
        }
        return ByteHelper.HexString2Bytes(ByteHelper.Integer2HexString(256 - currTotalNum & 0xFF))[0];
    }
    
    
    /**
     * 等待一定时间，以等待打印机完成打印指令
     */
    private void sleepThread()
    {
    	try
    	{
	    	// Sleeps for the time the pending frame takes at 230400 baud, counting 8 bits per
	    	// byte. A 48005-byte frame gives 48005 * 8 / 230400 * 1000 ≈ 1666.8, truncated to 1666
	    	// ms. With no pending frame it returns at once, and either way the slot is cleared.
	    	if (this.getSendDataByte() != null && this.getSendDataByte().length > 0)
	        {
	    		//按230400波特率估算传输时间
	    		float sleepTime=(float)getSendDataByte().length * 8 / 230400 * 1000;
				Thread.sleep((long)sleepTime);
	        }
    	}
    	catch(Exception ex)
    	{
    		System.out.println("设置打印等待异常，原因："+ex.getMessage());
    	}
    	finally
    	{
    		//等待后清空待发送数据
    		this.setSendDataByte(null);
    	}
    }
    
	/**
	 * 发送消息到打印机，并将返回字节
	 */
	private byte[] sendMessage()
	{
		// Sends the frame held in the pending slot and returns the printer's reply. It returns
		// null when bluetooth is null, connectDevice() returns null, SendData reports -1, or the
		// reply is null or shorter than 4 bytes. Every caller treats null as the signal to abandon
		// its job.
		byte[] _callbackByte = null;
		try
		{
			int tempSendCount = 0;//等待连接蓝牙次数
			if (bluetooth != null && bluetooth.connectDevice() != null)
			{
				while (!bluetooth.isConnect() || bluetooth.socketIsClosed())//如果蓝牙未连接或连接socket关闭，就等待连接
				{
					//超过三次，要跳出循环
					if (tempSendCount < 3)
					{
						Thread.sleep(1000);
						tempSendCount++;
					}
					else
					{
						break;
					}
				}
				// If the link is still down after three one-second waits, the frame is sent
				// anyway. A result of -1 from SendData returns null at once.
				int reInt=bluetooth.SendData(this.getSendDataByte());
				if(reInt==-1) return null;
				_callbackByte=bluetooth.ReceiveData();
			}
			int reError=0;
			//这是运行过程中的通信错误
			if (_callbackByte == null || _callbackByte.length < 4)
			{
				// Socket_Error only marks the failure locally. The sent frame and the reply are
				// dumped in hex before null is returned.
				reError = Socket_Error;
			}
			
			if (reError != 0)
			{
				System.out.println("发至打印机：");
				ByteHelper.printHexString(this.getSendDataByte());
				System.out.println("打印机应答：");
				ByteHelper.printHexString(_callbackByte);
				
				//发生错误时返回null
				_callbackByte=null;
			}
		}
		catch(Exception ee)
		{
			System.out.println("异步返回打印消息异常，原因："+ee.getMessage());
		}
		
		//发送后清空待发送数据
		this.setSendDataByte(null);
		
		return _callbackByte;
	}
	
	/**
	 * Holds the last prompt chosen by MyHandler. Because it is static, every instance shares it.
	 */
	private static String message="";
	/**
	 * These error codes are matched against Message.what in MyHandler.
	 */
	private final static int Message_Empty=1;
	private final static int OperateError=2;
	private final static int Connect_Error=3;
	private final static int Address_Error=4;
	private final static int Socket_Error=5;
	private final static int Switch_Not_In_Place_Error=6;
	private final static int EEPRom_Failed_Error=7;
	private final static int Ribbon_Lost_Error=8;
	private final static int Ribbon_Over_Error=9;
	private final static int Label_Lost_Error=10;
	private final static int Printer_Error=11;
	private final static int Printer_Busy_Error=12;
	/**
	 * Turns a Message.what error code into a Chinese prompt, stores it in message and prints it.
	 * Printer_Error has no case of its own, so it and any unknown code fall to the default text.
	 * As a static nested class, it holds no reference to a helper instance.
	 */
	static class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){//按错误码取提示信息
			case Message_Empty:
				message="请输入您要打印的内容！";
				break;
			case OperateError:
				message="发送控制指令至打印机失败！";
				break;	
			case Connect_Error:
				message="打印机连接失败，请重试！";
				break;	
			case Address_Error:
				message="系统检测到尚未与打印机配对，现在进入系统设置？";
				break;
			case Socket_Error:
				message="通信错误，请重试！";
				break;
			case Switch_Not_In_Place_Error:
				message="打印模组到位开关没有合上，请合上开头后重试！";
				break;
			case EEPRom_Failed_Error:
				message="数据存储器失效，请重试！";
				break;
			case Ribbon_Lost_Error:
				message="没有插入炭带，请插入炭带后重试！";
				break;
			case Ribbon_Over_Error:
				message="炭带已用完或炭带检测出错，请尝试更换炭带或整理炭带后重新插入！";
				break;
			case Label_Lost_Error:
				message="没有放入标签，请放入标签后重试！";
				break;
			case Printer_Busy_Error:
				message="打印机繁忙，请稍候重试！";
				break;
			default:
				message="操作打印机异常！";
				break;
			}
			System.out.print(message);
		}
	}
    
    /**
     * Writes a five-byte frame straight to the link, bypassing sendMessage(): no reply is read and
     * the pending slot is untouched. heidu is cast to one byte, so only its low 8 bits survive
     * (300 becomes 44). The return value is whatever SendData gives, and a null bluetooth throws
     * NullPointerException to the caller.
     */
    public int doHeiduSetOp(int heidu) throws Exception {
 		byte[] sendByte = new byte[5];
 		sendByte[0] = (byte)0x66;
 		sendByte[1] = (byte)0x05;
 		sendByte[2] = (byte)0xA5;
 		sendByte[3] = (byte)heidu;//设置热敏密度
 		sendByte[4] = getCheckNum(sendByte);
 		return bluetooth.SendData(sendByte);
 	}
    
    /**
     * Starts the producer worker, then calls run() on the calling thread, so this call blocks
     * until every label is sent or the job is abandoned. printList must be filled first, because
     * the worker's constructor fixes printListCount from its size at this moment.
     */
    public void doOperatePrinter() {
    	try {
    		//先启动线程
			dotArrayThread = new MyDotArrayThread();
			dotArrayThread.start();
			run();
		} catch (Exception ex) {
			System.out.println("操作打印机失败，原因："+ex.getMessage());
		}
    }
    
    //直接向打印机发送指定字节并返回应答
    public byte[] doOperatePrinter(byte[] sendByte) {
    	// Sends a caller-built frame, which must already carry its checksum, and returns the
    	// reply. It only sends while the link is connected and its socket open; otherwise it
    	// returns null and the frame stays in the pending slot.
    	byte[] reArray=null;
    	try
    	{
    		//发送之前全局变量赋值
    		this.setSendDataByte(sendByte);
    		if(bluetooth!=null&&bluetooth.isConnect()&&bluetooth.socketIsClosed()==false)
	    	{
    			reArray=this.sendMessage();
	    	}
    	}
    	catch(Exception ex)
    	{
    		System.out.println("操作打印机失败，原因："+ex.getMessage());
    	}
    	
    	return reArray;
    }
    
    /**
     * Not a Thread itself; start() starts a worker that fills currDotByteArrayList. The
     * counters are shared with run(): they are volatile, and changed together with the list while
     * holding currDotByteArrayList.
     */
    class MyDotArrayThread
    {
    	/**
    	 * Counts labels not yet printed and not dropped. It starts at printList.size() and falls
    	 * by one for each label run() finishes and for each label the worker fails to build.
    	 */
    	volatile int printListCount=0;
		public int getPrintListCount() {
			return printListCount;
		}
		public void setPrintListCount(int printListCount) {
			this.printListCount = printListCount;
		}
		/**
		 * Counts labels built and queued but not yet printed, which matches the size of
		 * currDotByteArrayList. Both the worker and run() change it only under the list lock.
		 */
		volatile int printWaitCount=0;
		public int getPrintWaitCount() {
			return printWaitCount;
		}
		public void setPrintWaitCount(int printWaitCount) {
			this.printWaitCount = printWaitCount;
		}
		
		/**
		 * The label count is fixed here from printList.size(), so printList should not change
		 * while a job runs.
		 */
		public MyDotArrayThread()
		{
			setPrintListCount(OperatePrinterHelper.this.printList.size());
		}
		
		/**
		 * Launches one plain Thread that builds every label in order and then exits. It does not
		 * wait for run() to consume them, so every label's dot arrays can sit in the queue at
		 * once.
		 */
		public void start() {
			Thread dotArrayThread = new Thread(new Runnable() {
				@Override
				public void run() {
					if(printList==null||printList.size()<=0) return;
					int tempInt=0;
					// Generates labels in printList order. A failed label is skipped without a
					// queue entry and lowers printListCount, so run() stops waiting for it.
					while(tempInt<OperatePrinterHelper.this.printList.size()) {
						try
						{
							addDotArray(tempInt);
						}
						catch(Exception ex)
						{
							System.out.println("启动线程失败，原因："+ex.getMessage());
						}
						finally
						{
							tempInt++;
						}
					}
					return;
				}
			});
			dotArrayThread.start();
		}
		
		/**
		 * Builds one label's dot-array regions with printTypeParam.part, reading size, direction,
		 * font and multiple from the outer instance. Width and height are swapped for any
		 * direction other than 0 and 2. On success the regions are appended and printWaitCount
		 * raised; any exception, including a bad cast of the text or image list, lowers
		 * printListCount instead, so run() does not wait forever for this label.
		 */
		private void addDotArray(int tempInt) {
			try {
				int ByteArrayWidth=0;
				int ByteArrayHeight=0;
				//如果是横向，要把宽与高取反！
	            if(OperatePrinterHelper.this.direction==0||OperatePrinterHelper.this.direction==2)
	            {
	            	ByteArrayWidth=OperatePrinterHelper.this.ModelWidth;
	            	ByteArrayHeight=OperatePrinterHelper.this.ModelHeight;
	            }
	            else
	            {
	            	ByteArrayWidth=OperatePrinterHelper.this.ModelHeight;
	            	ByteArrayHeight=OperatePrinterHelper.this.ModelWidth;
	            }
	            ArrayList<Hashtable<printParam,Object>> hashtableTextlist=(ArrayList<Hashtable<printParam,Object>>)OperatePrinterHelper.this.printList.get(tempInt).get(listParam.text);
		        ArrayList<Hashtable<printImgParam,Object>> hashtableImglist=(ArrayList<Hashtable<printImgParam,Object>>)OperatePrinterHelper.this.printList.get(tempInt).get(listParam.image);
		        DotArrayHelper dotHelper=new DotArrayHelper();
				ArrayList<Hashtable<printGetBackParam,Object>> currDotByteArray=dotHelper.getDotArrayFromByte(hashtableTextlist,hashtableImglist,
						OperatePrinterHelper.this.fontMultiple,
						ByteArrayWidth,
						ByteArrayHeight,
						OperatePrinterHelper.this.face,
						printTypeParam.part);
				
				//加入待打印队列
				synchronized(OperatePrinterHelper.this.currDotByteArrayList)
				{
	            // Appending and incrementing under one lock means run() never sees printWaitCount
	            // above zero before the entry it counts is in the list.
	            OperatePrinterHelper.this.currDotByteArrayList.add(currDotByteArray);
	            setPrintWaitCount(getPrintWaitCount()+1);
				}
			
			}catch(Exception ex) {
				System.out.println("生成打印点阵队列异常，原因："+ex.getMessage()); 
				// The decrement takes the same lock as the one in run() after a print, so two
				// updates to printListCount cannot interleave and lose one.
				synchronized(OperatePrinterHelper.this.currDotByteArrayList){ setPrintListCount(getPrintListCount()-1); }
			}
		}
    }
}
