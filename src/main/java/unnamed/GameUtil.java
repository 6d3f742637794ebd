package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import base.GameLoop;

/**
 * 游戏通用功能类
 * 包含游戏中常用的工具方法，如图像加载、记录存储、随机数生成等
 */
public final class GameUtil
{
	/** 随机数生成器 */
	private static Random random=new Random();
	
	/**
	 * 加载图片资源
	 * @param path 图片路径
	 * @param usePng 路径中没有".png"时是否补上
	 * @return 加载的图片对象，失败返回null
	 */
	public static Image loadImage(String path,boolean usePng)
	{
		try
		{
			// The ".png" suffix is added only when the path does not already contain ".png"
			// anywhere, so "a.png" is left as it is.
			if (usePng&&path.indexOf(".png")==-1)
			{
				path=new StringBuffer().append(path).append(".png").toString();
			}
			// Any failure, including a missing resource, ends in null, so callers must check the
			// result.
			return Image.createImage(path);
		}
		catch(Exception error)
		{
		}
		return null;
	}
		
	/** 加载PNG格式图片 */
	public static Image loadImage(String path)
	{
		return loadImage(path,true);
	}
	
	/**
	 * 文本换行处理
	 * @param font 字体
	 * @param text 要换行的文本
	 * @param maxWidth 最大宽度
	 * @return 换行后的文本数组
	 */
	public static String[] wrapText(Font font,String text,int maxWidth)
	{
		String[]tmp=null;
		Vector vt=new Vector();
		
		StringBuffer buf=new StringBuffer();
		for(int i=0;i<text.length();i++){
			// A line ends when the next character would make it wider than maxWidth, or at a '|'
			// marker. The '|' is dropped, and an overflowing character starts the next line. A
			// single character wider than maxWidth produces an empty line before it.
			if ((font.stringWidth(new StringBuffer().append(buf.toString()).append(text.charAt(i)).toString())>maxWidth)||text.charAt(i)=='|')
			{
				vt.addElement(buf.toString());
				buf.delete(0,buf.toString().length());
				if (text.charAt(i)!='|')
				{
					buf.append(text.charAt(i));
				}
				
			}
			else
			{
				buf.append(text.charAt(i));
			}
		}
		// The remainder is always added, so empty text gives {""} and a trailing '|' gives a
		// trailing empty line.
		vt.addElement(buf.toString());
		tmp=new String[vt.size()];
		vt.copyInto(tmp);
		return tmp;
	}
	
	/**
	 * 分割字符串，空片段被跳过
	 * @param src 源字符串
	 * @param delim 分隔符
	 * @return 分割后的字符串数组，没有片段时返回null
	 */
    public static String[] split(String src,String delim)
    {
        // Null or empty input returns a one-element array holding src itself, not null.
        if (src==null||src.length()<=0||delim==null||delim.length()<=0)
        {
            return new String[]{src};
        }
        int len=0,k=0,i=0,start=0,last=0;
        String[] s=null;
        len=src.length();
        last=delim.length()-1;
        Vector v=new Vector();
        for(i=0;i<len;i++)
        {
            // k counts how many delimiter characters have matched so far. A match completes on the
            // delimiter's last character, when k equals last.
            if (src.charAt(i)==delim.charAt(k))
            {
                if (k<last)
                {
                    k++;
                    continue;
                }
                // The delimiter began at i-last. When start equals that position the piece is
                // empty and is skipped, so split("a,,b", ",") gives {"a","b"}.
                if (start<i-last)
                {
                    v.addElement(src.substring(start,i-last));
                }
                start=i+1;
            }
            else if (src.charAt(i)==delim.charAt(0))
            {
                k=1;
                continue;
            }
            k=0;
        }
        if (start<len)
        {
            v.addElement(src.substring(start));
        }
        // Returns null when every piece was empty, for example when src consists only of
        // delimiters.
        if (v.isEmpty())
        {
            return null;
        }
        else
        {
            s=new String[v.size()];
            for(i=0;i<v.size();i++){
                 s[i]=(String) v.elementAt(i);
            }
            return s;
        }
    }
    
    /**
     * 保存数据记录到指定记录存储
     * @param data 要保存的数据
     * @param recordStoreName 记录存储名称
     * @param recordId 记录ID
     */
	public static void saveRecord(byte[]data,String recordStoreName,int recordId)
	{
		try
		{
			RecordStore stor=RecordStore.openRecordStore(recordStoreName,true);
			// Ids below getNextRecordID are overwritten in place. Otherwise empty records fill the
			// ids below recordId, so the data is appended under recordId itself.
			if (stor.getNextRecordID()>recordId)
			{
				stor.setRecord(recordId,data,0,data.length);
			}
			else
			{
				while (stor.getNextRecordID()<recordId)
					stor.addRecord(null,0,0);
				stor.addRecord(data,0,data.length);
			}
			stor.closeRecordStore();
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}
	}
	
    /**
     * 从记录存储中读取数据
     * @param recordStoreName 记录存储名称
     * @param recordId 记录ID
     * @return 读取的数据字节数组，失败返回null
     */
	public static byte[] loadRecord(String recordStoreName,int recordId)
	{
		byte[]tmp=null;
		try
		{
			// Opening with false makes a missing store throw, so the result is null and no store
			// is created.
			RecordStore stor=RecordStore.openRecordStore(recordStoreName,false);
			try
			{
				tmp=stor.getRecord(recordId);
			}
			finally
			{
				stor.closeRecordStore();
			}
		}
		catch(Exception error)
		{
		}
		return tmp;
	}
	
    /**
     * 检查记录存储是否存在
     * @param recordStoreName 记录存储名称
     * @return 存在返回true，否则返回false
     */
	public static boolean hasRecordStore(String recordStoreName)
	{
		boolean tag=false;
		String[]lst=null;
		lst=RecordStore.listRecordStores();
		if (lst==null)return false;
		for(int i=lst.length;--i>=0;){
			if (lst[i].equals(recordStoreName))
			{
				tag=true;
			}
		}
		return tag;
	}

	/**
	 * 绘制带轮廓的字符串
	 * @param g 图形对象
	 * @param str 要绘制的字符串
	 * @param x x坐标
	 * @param y y坐标
	 * @param anchor 锚点
	 * @param outlineColor 轮廓颜色
	 * @param fillColor 填充颜色
	 */
	public static void drawOutlinedString(Graphics g,String str,int x,int y,int anchor,int outlineColor,int fillColor)
	{
		if (str.length()>0)
		{
			// A negative outline colour skips the outline. The fill is drawn last so it covers the
			// four 1-pixel offset copies.
			if (outlineColor>=0)
			{
			g.setColor(outlineColor);
			g.drawString(str,x-1,y,anchor);
			g.drawString(str,x+1,y,anchor);
			g.drawString(str,x,y-1,anchor);
			g.drawString(str,x,y+1,anchor);
			}
			g.setColor(fillColor);
			g.drawString(str,x,y,anchor);
		}
	}
	
	/**
	 * 绘制图片区域
	 * @param g 图形对象
	 * @param img 图片
	 * @param x x坐标
	 * @param y y坐标
	 * @param aSrcX 源图像x坐标
	 * @param aSrcY 源图像y坐标
	 * @param aWidth 源图像宽度
	 * @param aHeight 源图像高度
	 * @param aTransform 图像变换
	 */
	public static void drawRegion(Graphics g,Image img,int x,int y,int aSrcX,int aSrcY,int aWidth,int aHeight,int aTransform)
	{
		try
		{
			// Transforms above 7 fall back to 0. Transforms 4 to 7 swap width and height, so for
			// those the clip is sized height by width.
			if (aTransform>7)aTransform=0;
			int clipX=g.getClipX();
			int clipY=g.getClipY();
			int clipW=g.getClipWidth();
			int clipH=g.getClipHeight();
			if (aTransform<4)
			{
				// setClip replaces the caller's clip rather than intersecting it. The old clip is
				// put back afterwards.
				g.setClip(x,y,aWidth,aHeight);
			}else{
				g.setClip(x,y,aHeight,aWidth);
			}
			// Anchor 0 is treated as TOP|LEFT.
			g.drawRegion(img,aSrcX,aSrcY,aWidth,aHeight,aTransform,x,y,0);
			g.setClip(clipX,clipY,clipW,clipH);
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}
	}

	/**
	 * 绘制数字
	 * @param g 图形对象
	 * @param img 数字图片
	 * @param x x坐标
	 * @param y y坐标
	 * @param value 要绘制的数值
	 */
	public static void drawNumber(Graphics g,Image img,int x,int y,int value)
	{
		StringBuffer sb=new StringBuffer();
		sb.append(value);
		int count=sb.length();
		for(int i=0;i<count;i++)
		{
			// Digit glyphs are 7x7 cells in a single row of img, so '3' is read from x=21. Expects
			// value >= 0.
			int srcX=(sb.charAt(i)-48)*7;
			int srcY=0;
			drawRegion(g,img,x+i*7,y,srcX,srcY,7,7,0);
		}
	}
	
	/**
	 * 生成指定范围内的随机整数
	 * @param aMin 最小值
	 * @param aMax 最大值
	 * @return 生成的随机数
	 */
	public static int randomInt(int aMin,int aMax) 
	{
		if(aMin>aMax)return aMin;
		// Shifting left and then unsigned right clears the sign bit, so the modulo is never
		// negative. The range is inclusive, so randomInt(1,6) gives 1 to 6. Returns aMin when aMin
		// > aMax.
		return ((random.nextInt()<<1)>>>1)%(aMax-aMin+1)+aMin;//无序
	}
	
	/**
	 * 从数据输入流中读取字符串
	 * @param din 数据输入流
	 * @return 读取的字符串
	 * @throws IOException IO异常
	 */
	public static String readString(DataInputStream din)throws IOException
	{
		// The length prefix counts 16-bit chars (0 to 65535), each read as two bytes.
		int strlen=din.readUnsignedShort();
		StringBuffer sb=new StringBuffer(strlen);
		for(int i=0;i<strlen;i++)
		{
			sb.append(din.readChar());
		}
		String tmp=sb.toString();
		return tmp;
	}
	
	/**
	 * 从数据输入流中读取UTF-8编码的字符串
	 * @param din 数据输入流
	 * @return 读取的字符串
	 */
	public static String readUtf8String(DataInputStream din)
	{
		String tmp=null;
		try
		{
			// The length is a signed short byte count. Any failure, including a negative length,
			// prints the trace and returns "".
			int len=din.readShort();
			byte[]buf=new byte[len];
			for(int i=0;i<buf.length;i++)
			{
				buf[i]=din.readByte();
			}
			tmp=new String(buf,"UTF-8");
		}
		catch(Exception error)
		{
			error.printStackTrace();
			tmp=new String("");
		}
		return tmp;
	}
	
	/**
	 * 翻转方向（0与1互换，2与3互换）
	 * @param dir 原始方向
	 * @return 翻转后的方向
	 */
	public static int flipDirection(int dir)
	{
		// Values other than 0 to 3 are returned unchanged.
		int tmp=dir;
		switch(dir)
		{
			case 0:tmp=1;break;
			case 1:tmp=0;break;
			case 2:tmp=3;break;
			case 3:tmp=2;break;
		}
		return tmp;
	}
	
	/**
	 * 绘制带框的矩形
	 * @param g 图形对象
	 * @param x x坐标
	 * @param y y坐标
	 * @param w 宽度
	 * @param h 高度
	 */
	public static void drawFrame(Graphics g,int x, int y, int w, int h)
	{	
		// The clip is reset to the full screen so an earlier clip cannot cut the frame. Callers
		// also get a full-screen clip afterwards.
		g.setClip(0,0,Screen.width,Screen.height);
		//由外向内
		g.setColor(0x4550);
		// Edges start 9 px in from each corner, leaving room for the 9x9 corner pieces drawn last.
		g.drawLine(x+9,y,x+w-9,y);
		g.drawLine(x,y+9,x,y+h-9);
		g.drawLine(x+w-1,y+9,x+w-1,y+h-9);
		g.drawLine(x+9,y+h-1,x+w-9,y+h-1);
		
		g.setColor(0xea8624);
		g.drawRect(x+9,y+1,w-18,1);
		g.drawRect(x+1,y+9,1,h-18); 
		g.drawRect(x+w-3,y+9,1,h-18); 
		g.drawRect(x+9,y+h-3,w-18,1);
				
		g.setColor(0x4550);
		g.drawLine(x+9,y+3,x+w-9,y+3);
		g.drawLine(x+3,y+9,x+3,y+h-9);
		g.drawLine(x+w-4,y+9,x+w-4,y+h-9);
		g.drawLine(x+9,y+h-4,x+w-9,y+h-4);
		
		g.setColor(0x205c73); 
		g.fillRect(x+4,y+4,w-8,h-8);
		
		// One 9x9 corner image serves all four corners: transform 0 top-left, 5 (rotate 90)
		// top-right, 1 (mirror, rotate 180) bottom-left, 7 (mirror, rotate 90) bottom-right.
		drawRegion(g,GameLoop.angleImage,x,y,0,0,9,9,0);
		drawRegion(g,GameLoop.angleImage,x+w-9,y,0,0,9,9,5);
		drawRegion(g,GameLoop.angleImage,x,y+h-9,0,0,9,9,1);
		drawRegion(g,GameLoop.angleImage,x+w-9,y+h-9,0,0,9,9,7);
		g.setClip(0,0,Screen.width,Screen.height);
	}
	
	/**
	 * 计算整数的平方根（整数版本）
	 * @param x 要计算平方根的数
	 * @return 平方根的整数部分
	 */
	public static long isqrt(long x)
	{
		long op=x;
		long res=0;
		// Bit-by-bit method stepping down through powers of four. isqrt(10) returns 3, and a
		// negative x returns 0.
		long one=1l<<62;//"one" 从最大的4的幂次开始
		while(one!=0)
		{
			if(op>=res+one)
			{
				op-=res+one;
				res=(res>>1)+one;
			}else res=res>>1;
			one>>=2;
		}
		return res;
	}
	
	/**
	 * 计算两点之间的距离
	 * @param x1 第一个点的x坐标
	 * @param y1 第一个点的y坐标
	 * @param x2 第二个点的x坐标
	 * @param y2 第二个点的y坐标
	 * @return 两点之间的距离
	 */
	public static int distance(int x1,int y1,int x2,int y2)
	{
		int x=x1-x2;
		int y=y1-y2;
		// The result is truncated: (0,0) to (3,5) gives 5, since the square root of 34 is about
		// 5.83.
		return (int)isqrt(x*x+y*y);
	}
	
	/**
	 * 计算数字的位数
	 * @param value 要计算位数的数字
	 * @return 数字的位数
	 */
	public static int digitCount(int value)
	{
		// Returns 0 for negative values and for 100000 or more.
		int tmp=0;//1-5
		if(value>=0&&value<10)tmp=1;
		else if(value>=10&&value<100)tmp=2;
		else if(value>=100&&value<1000)tmp=3;
		else if(value>=1000&&value<10000)tmp=4;
		else if(value>=10000&&value<100000)tmp=5;
		return tmp;
	}

	/**
	 * 格式化时间
	 * @param dateTime 时间戳
	 * @return 格式化后的时间字符串
	 */
    public static String formatTime(long dateTime)
    {
		Date d=new Date(dateTime);
		TimeZone tz=TimeZone.getDefault();
		Calendar c=Calendar.getInstance(tz);
		c.setTime(d);
		StringBuffer sb=new StringBuffer();
		// Calendar.MONTH is zero-based. Fields are not zero-padded, e.g. "3-7 9:5:2".
		sb.append(c.get(Calendar.MONTH)+1);
        sb.append("-");
		sb.append(c.get(Calendar.DAY_OF_MONTH));
        sb.append(" ");
		sb.append(c.get(Calendar.HOUR_OF_DAY));
        sb.append(":");
		sb.append(c.get(Calendar.MINUTE));
        sb.append(":");
		sb.append(c.get(Calendar.SECOND));
        return sb.toString();
    }

}
