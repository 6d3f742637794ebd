/*
 * Loads a head picture from /head/<id> with no .png added, and its layout from /head/<id>.bin. A
 * positive width in the file brings a source rectangle, a set of anchor points and, for each
 * state, one region per point. A width of zero or less means the whole image is drawn and its size
 * comes from the image. selectState picks the state whose code matches; draw then paints the base
 * rectangle and that state's region at each point, mirrored when mode is 0. release drops the
 * layout data and evicts the head from the head cache.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 头部类
 * 管理游戏中角色头部的显示、状态和区域数据
 */
public final class Head
{
	/** 头部ID */
	private short headId;
	/** 源X坐标 */
	private short srcX;
	/** 源Y坐标 */
	private short srcY;
	/** 头部宽度 */
	public short width;
	/** 头部高度 */
	public short height;
	/** 坐标点X数组 */
	private short[]pointX;
	/** 坐标点Y数组 */
	private short[]pointY;
	/** 区域X坐标数组 */
	private short[][]regionX;
	/** 区域Y坐标数组 */
	private short[][]regionY;
	/** 区域宽度数组 */
	private short[][]regionW;
	/** 区域高度数组 */
	private short[][]regionH;
	/** 状态数组 */
	private int[]states;
	/** 当前使用的图片 */
	private Image image;
	/** 当前状态索引 */
	private int stateIndex;
	/** 渲染模式 */
	private int mode;
	
	/**
	 * 构造函数
	 * @param aHeadId 头部ID
	 */
	public Head(short aHeadId)
	{
		headId=aHeadId;
		StringBuffer sb=new StringBuffer();
		sb.append("/head/");
		sb.append(headId);
		sb.append(".bin");
		DataInputStream din=new DataInputStream("".getClass().getResourceAsStream(sb.toString()));
		try{
			sb=new StringBuffer();
			sb.append("/head/");
			sb.append(headId);
			// usePng false keeps the path exactly as built; loadImage returns null if the image
			// can't be created.
			image=GameUtil.loadImage(sb.toString(),false);
			width=din.readShort();
			if (width>0)
			{
				height=din.readShort();
				srcX=din.readShort();
				srcY=din.readShort();
				// Counts are signed bytes; each point is an x, y pair of shorts.
				byte pointCount=din.readByte();
				pointX=new short[pointCount];
				pointY=new short[pointCount];
				for(int i=0;i<pointCount;i++)
				{
					pointX[i]=din.readShort();
					pointY[i]=din.readShort();
				}
				byte stateCount=din.readByte();
				regionX=new short[stateCount][];
				regionY=new short[stateCount][];
				regionW=new short[stateCount][];
				regionH=new short[stateCount][];
				states=new int[stateCount];
				// Each state record is a code byte followed by pointCount rectangles of four
				// shorts: x, y, width, height.
				for(int i=0;i<stateCount;i++)
				{
					regionX[i]=new short[pointCount];
					regionY[i]=new short[pointCount];
					regionW[i]=new short[pointCount];
					regionH[i]=new short[pointCount];
					states[i]=din.readByte();
					for(int p=0;p<pointCount;p++)
					{
						regionX[i][p]=din.readShort();
						regionY[i][p]=din.readShort();
						regionW[i][p]=din.readShort();
						regionH[i][p]=din.readShort();
					}
				}
			}else{
				// In this case pointX and states stay null, so draw paints the full image from 0,0
				// and selectState does nothing.
				width=(short)image.getWidth();
				height=(short)image.getHeight();
			}
			din.close();
		}catch(IOException error){
			error.printStackTrace();
		}
	}
	
	/**
	 * 设置渲染模式
	 * @param mode 渲染模式
	 */
	public final void setMode(int mode)
	{
		this.mode=mode;
	}
	
	/**
	 * 选择状态
	 * @param state 状态值
	 */
	public final void selectState(int state)
	{
		if (states!=null)
		{
			// -1 means no state matched, and draw then paints only the base rectangle.
			stateIndex=-1;
			for(int i=0,n=states.length;i<n;i++)
			{
				if (states[i]==state)
				{
					stateIndex=i;
					break;
				}
			}
		}
	}
	
	/**
	 * 绘制头部
	 * @param g 图形对象
	 * @param x x坐标
	 * @param y y坐标
	 */
	public final void draw(Graphics g,int x,int y)
	{
		switch(mode)
		{
			case 0:
				if (pointX!=null)
				{
					// Mode 0 mirrors the image horizontally.
					GameUtil.drawRegion(g,image,x,y,srcX,srcY,width,height,Sprite.TRANS_MIRROR);
					if (stateIndex>=0)
					{
						for(int i=0,n=pointX.length;i<n;i++)
						{
							// Points are measured from the right edge when mirrored. With width
							// 40, pointX 5 and region width 10, ax is x+25, the spot where the
							// span 5 to 15 lands after a flip.
							int ax=x+(width-pointX[i]-regionW[stateIndex][i]);
							GameUtil.drawRegion(g,image,ax,y+pointY[i],regionX[stateIndex][i],regionY[stateIndex][i],regionW[stateIndex][i],regionH[stateIndex][i],Sprite.TRANS_MIRROR);
						}
					}
				}else{
					GameUtil.drawRegion(g,image,x,y,0,0,width,height,Sprite.TRANS_MIRROR);
				}
			break;
			// Every mode other than 0 draws unmirrored, with the points used as given.
			default:
				if (pointX!=null)
				{
					GameUtil.drawRegion(g,image,x,y,srcX,srcY,width,height,Sprite.TRANS_NONE);
					if (stateIndex>=0)
					{
						for(int i=0,n=pointX.length;i<n;i++)
						{
							GameUtil.drawRegion(g,image,x+pointX[i],y+pointY[i],regionX[stateIndex][i],regionY[stateIndex][i],regionW[stateIndex][i],regionH[stateIndex][i],Sprite.TRANS_NONE);
						}
					}
				}else{
					GameUtil.drawRegion(g,image,x,y,0,0,width,height,Sprite.TRANS_NONE);
				}
		}
	}
	
	/**
	 * 释放头部资源
	 */
	public final void release(){
		image=null;
		pointX=null;
		pointY=null;
		regionX=null;
		regionY=null;
		regionW=null;
		regionH=null;
		// The cache key is the head id as a decimal string; width, height and states are kept.
		GameResources.headCache.remove(new StringBuffer().append(this.headId).toString());
	}
}
