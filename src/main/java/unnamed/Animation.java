/*
 * Loads a frame sequence from the /ani/<id>.act resource and plays it as a timed state machine.
 * play or update starts playback with a repeat count, and each later update call advances at most
 * one frame once the current frame's duration, less timeOffset, has passed. Callers keep calling
 * update, or refresh, which reuses the stored repeat and flip, on each tick and then draw the
 * current frame. Part lookups read offsets and sizes from the current frame or from frame 0. A
 * reference count decides when release clears the frame data.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * 动画类
 * 管理动画播放、帧控制、精灵绘制和属性读取等功能
 */
public final class Animation
{
	/** 动画模板哈希表 */
	public static Hashtable templates=new Hashtable();
	/** 动画实例哈希表 */
	public static Hashtable instances=new Hashtable();
	/** 精灵哈希表 */
	public static Hashtable sprites=new Hashtable();

	/** 动画ID */
	public short id;
	/** 动画帧数组 */
	private AnimStep[] frames;
	/** 当前帧索引 */
	public int frameIndex;
	/** 是否正在播放 */
	private boolean playing=false;
	/** 重复次数 (0=停止, 1=不重复, >1=有限循环, -1=无限循环) */
	public int repeat=0;
	/** 当前帧开始时间 */
	private long startTime;
	/** 翻转模式 */
	public int flip;
	/** 是否反转播放 */
	public boolean reversed=false;
	/** 从每帧时长中扣除的毫秒数 */
	public int timeOffset;
	/**
	 * Starts at 1 for every instance, copies included; release decrements it and clears the frames
	 * only at zero or below.
	 */
	public int refCount=1; //引用计数

	protected Animation(){
	}
	
	/**
	 * 构造函数
	 * @param id 动画ID
	 */
	public Animation(short id)
	{
		this.id=id;
		StringBuffer sb=new StringBuffer();
		sb.append("/ani/");
		sb.append(this.id);
		sb.append(".act");
		DataInputStream din=null;
		try{
			din=new DataInputStream(getClass().getResourceAsStream(sb.toString()));
			// The leading short of the resource is read and discarded before the frame data.
			din.readShort();
			this.readFrames(din);
		}catch(IOException error){
			error.printStackTrace();
		}finally{
			try{if (din!=null)din.close();}catch(Exception error){}
		}
	}
	
	/** 创建动画副本 */
	public final Animation copy()
	{
		Animation anim=new Animation();
		anim.id=this.id;
		anim.reversed=this.reversed;
		anim.timeOffset=this.timeOffset;
		// Needs frames loaded; after dispose frames is null and this line throws
		// NullPointerException.
		int frameCount=this.frames.length;
		anim.frames=new AnimStep[frameCount];
		for(int i=0;i<frameCount;i++)
			anim.frames[i]=this.frames[i].copy();
		return anim;
	}
	
	/**
	 * 释放动画资源
	 */
	public final void dispose(){
		// Unlike release, this ignores refCount; afterwards frames is null.
		if (frames!=null)
		{
			int frameCount=frames.length;
			for (int i=0;i<frameCount;i++)
			{
				frames[i].release();
			}
			frames=null;
		}
	}
	
	/**
	 * 读取动画帧数据
	 * @param din 数据输入流
	 * @throws IOException IO异常
	 */
	private void readFrames(DataInputStream din)throws IOException
	{
		// The frame count is a signed byte, so at most 127 frames; a negative count throws
		// NegativeArraySizeException.
		frames=new AnimStep[din.readByte()];
		for(int i=0;i<frames.length;i++)
		{
			frames[i]=new AnimStep();
			frames[i].read(din);
		}
	}
	
	/**
	 * 刷新动画
	 */
	public final void refresh(){
		update(this.repeat,this.flip);
	}

	public final void play(int repeat)
	{
		update(repeat,-1);
	}
	
	/**
	 * 更新动画状态
	 * @param repeat 重复次数
	 * @param flip 翻转模式
	 */
	public final void update(int repeat,int flip)
	{
		// flip is overwritten on every call, so play leaves it at -1 while refresh keeps the
		// stored value.
		this.flip=flip;
		if(!playing)
		{
			// A repeat of 0 while idle does nothing, so stop followed by refresh stays stopped,
			// since refresh passes the stored repeat of 0.
			if(repeat!=0)
			{
				this.repeat=repeat;
				playing=true;
				frameIndex=0;
				startTime=System.currentTimeMillis();
			}
		}else{
			long diff=System.currentTimeMillis()-startTime;
			// Example: duration 100 and timeOffset 20 advance after 80 ms. startTime resets to
			// now, so a long gap still moves only one frame.
			if(diff>=frames[frameIndex].duration-timeOffset)
			{
				startTime=System.currentTimeMillis();
				// The post-increment compares the old index with the last index. With 3 frames an
				// old index of 2 leaves frameIndex at 3, so each branch below must step back or
				// reset it.
				if(frameIndex++>=frames.length-1)
				{
					// repeat 3 plays three passes (3 to 2 to 1, then stops on the last frame); -1
					// loops forever; any other value, such as -2, stops like 1.
					if(this.repeat==1)
					{
						frameIndex--;
						playing=false;
						this.repeat=0;
					}else if(this.repeat>1)
					{
						this.repeat--;
						frameIndex=0;
					}else if(this.repeat==-1)
					{
						frameIndex=0;
					}else{
						frameIndex--;
						playing=false;
						this.repeat=0;
					}
				}
			}
		}
	}
	
	/**
	 * 绘制动画
	 * @param g 图形对象
	 * @param x x坐标
	 * @param y y坐标
	 */
	public final void draw(Graphics g,int x,int y)
	{
		// Needs frames loaded and frameIndex in range; flip is passed to the frame unchanged.
		frames[frameIndex].draw(g,x,y,flip);
	}
	
	/** Stops on the current frame, which then holds until the next play. */
	public final void stop()
	{
		playing=false;
		this.repeat=0;
	}

	/** 跳转到最后一帧 */
	public final void seekLast()
	{
		// playing is left as is, so a running animation goes on from the last frame and its next
		// advance wraps or ends.
		this.frameIndex=this.frames.length-1;
	}
		
	/** 检查动画是否停止播放 */
	public final boolean isStopped(){
		if(this.playing)return false;
		else return true;
	}
	
	/**
	 * 获取指定部件的X偏移量（ID大于0时取当前帧，否则取第一帧）
	 * @param frameIndex 部件ID
	 * @return X偏移量
	 */
	public final short getOffsetX(int frameIndex)
	{
		// The argument is a part id: ids above 0 search the current frame, 0 or below search frame
		// 0. The result is 0 when no part matches. With flip 0 the offset is mirrored, e.g.
		// offsetX 5 and width 10 give -15.
		int frame=0;
		int fx=0;
		if(frameIndex>0)
			frame=this.frameIndex;
		for(int i=0;i<frames[frame].ids.length;i++){
			if(frames[frame].ids[i]==frameIndex)
			{
				if(flip==0)
					fx=-frames[frame].offsetX[i]-frames[frame].widths[i];
				else
					fx=frames[frame].offsetX[i];
				break;
			}
		}
		return (short)fx;
	}
	
	/**
	 * 获取指定部件的Y偏移量
	 * @param frameIndex 部件ID
	 * @return Y偏移量
	 */
	public final short getOffsetY(int frameIndex)
	{
		int frame=0;
		int fy=0;
		if(frameIndex>0)
			frame=this.frameIndex;
		for(int i=0;i<frames[frame].ids.length;i++){
			if(frames[frame].ids[i]==frameIndex)
			{
				fy=frames[frame].offsetY[i];
				break;
			}
		}
		return (short)fy;
	}
	
	/**
	 * 获取指定部件的尺寸
	 * @param frameIndex 部件ID
	 * @return 尺寸值
	 */
	public final short getSize(int frameIndex)
	{
		int frame=0;
		int fw=0;
		if(frameIndex>0)
			frame=this.frameIndex;
		for(int i=0;i<frames[frame].ids.length;i++){
			if(frames[frame].ids[i]==frameIndex)
			{
				// Only the part's width is returned.
				fw=frames[frame].widths[i];
				break;
			}
		}
		return (short)fw;
	}

	/**
	 * 获取指定部件的额外数据
	 * @param frameIndex 部件ID
	 * @return 额外数据值
	 */
	public final short getExtra(int frameIndex)
	{
		int frame=0;
		int ft=0;
		if(frameIndex>0)
			frame=this.frameIndex;
		for(int i=0;i<frames[frame].ids.length;i++){
			if(frames[frame].ids[i]==frameIndex)
			{
				// The value comes from the part's heights entry.
				ft=frames[frame].heights[i];
				break;
			}
		}
		return (short)ft;
	}
	
	public final void release(){
		// At zero or below the frames' data is cleared but the array is kept, unlike dispose.
		this.refCount--;
		if(this.refCount<=0)
		{
			for(int i=0;i<frames.length;i++)
			{
				frames[i].clear();
			}
		}
	}
}
