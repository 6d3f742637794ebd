/*
 * Builds an item from the /goods/<id>.bin resource. The constructor takes the name from
 * GameResources, then reads description, type, icon id, quality, price, value, slot entries,
 * effects with counts and animation slots in that fixed order. release evicts the item from the
 * goods cache, releases each animation slot and clears each effect. xorEncode is a standalone
 * helper that XORs a string with a repeating key and writes each code as zero-padded decimal text.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 物品类，表示游戏中的物品实体
 * 包含物品的各种属性、效果、图标等信息
 */
public class Goods
{
  /** 物品ID */
  public short id;
  
  /** 物品名称 */
  public String name;
  
  /** 物品描述 */
  public String description;
  
  /** 物品类型 */
  public byte type;
  
  /** 物品价格 */
  public int price;
  
  /** 物品价值 */
  public int value;
  
  /** 物品数量 */
  public int count;
  
  /** 物品品质 */
  public int quality;

  /** 词条类型数组 */
  public byte[] slotTypes;
  /** 词条数值数组 */
  public byte[] slotValues;
  /** 词条加成值数组 */
  public short[] slotBonuses;
  /** 物品效果数组 */
  public StateData[] effects;
  /** 效果数量数组 */
  public byte[] effectCounts;

  /** 动画槽数组 */
  private AnimSlot[] subItems;
  /** 物品图标图片 */
  public Image icon;
  
  /**
   * 构造函数，根据物品ID加载物品数据
   * @param id 物品ID
   */
  public Goods(short id)
  {
    this.id=id;
    this.name=GameResources.findGoodsName(this.id);
    StringBuffer sb=new StringBuffer();
    sb.append("/goods/");
    sb.append(this.id);
    sb.append(".bin");
    DataInputStream din=new DataInputStream("".getClass().getResourceAsStream(sb.toString()));
    try
    {
      this.description=GameUtil.readUtf8String(din);
      // Unused bytes are still read so that later fields stay aligned with the file layout.
      din.readByte();
      this.type=din.readByte();
      din.readByte();
      short picid=din.readShort();
      // The icon is only looked up, not loaded; if the cache has no entry under the picture id
      // string, icon stays null.
      this.icon=(Image) GameResources.goodsImageCache.get(new StringBuffer().append(picid).toString());
      this.quality=din.readShort();
      din.readByte();
      this.price=din.readInt();
      this.value=din.readInt();
      // The count is a signed byte; each slot holds a type byte, a skipped byte, a value byte and
      // a bonus short.
      byte slotCount=din.readByte();
      this.slotTypes=new byte[slotCount];
      this.slotValues=new byte[slotCount];
      this.slotBonuses=new short[slotCount];
      for(int i=0;i<slotCount;i++)
      {
        this.slotTypes[i]=din.readByte();
        din.readByte();
        this.slotValues[i]=din.readByte();
        this.slotBonuses[i]=din.readShort();
      }
      // Each effect id is resolved through GameResources and paired with the count byte at the
      // same index.
      byte effectCount=din.readByte();
      this.effects=new StateData[effectCount];
      this.effectCounts=new byte[effectCount];
      for(int i=0;i<effectCount;i++)
      {
        this.effects[i]=GameResources.getStateData(din.readShort());
        this.effectCounts[i]=din.readByte();
      }
      // The animation slots come last in the same stream.
      this.subItems=GameResources.readActionSlots(din,true);
      din.close();
    }
    catch(IOException error)
    {
      error.printStackTrace();
    }
  }
  
  /**
   * 释放物品资源
   */
  public final void release()
  {
    // The cache key is the id as a decimal string.
    GameResources.goodsCache.remove(new StringBuffer().append(this.id).toString());
    this.slotTypes=null;
    this.slotValues=null;
    this.slotBonuses=null;
    this.effectCounts=null;
    this.icon=null;
    if (this.subItems!=null)
    {
      int itemCount=this.subItems.length;
      for (int i=0;i<itemCount;i++)
      {
        if (this.subItems[i]!=null)
        {
          this.subItems[i].release();
          this.subItems[i]=null;
        }
      }
      this.subItems=null;
    }
    if(this.effects!=null)
    {
      int effectCount=this.effects.length;
      for(int i=0;i<effectCount;i++)
      {
        this.effects[i].clear();
      }
      this.effects=null;
    }
  }

  /**
   * 构造函数
   */
  public Goods()
  {
  }

  /**
   * XOR加密编码
   * @param src 源字符串
   * @param key 密钥
   * @return 加密后的字符串
   */
  public static String xorEncode(String src,String key)
  {
    int[] codes=new int[src.length()];
    String dstStr="";
    String tmpstr="";
    int i=0;
    int j=0;
    // j wraps to 0 at the key length, so the key repeats; key "ab" over three characters uses a,
    // b, a. An empty key throws StringIndexOutOfBoundsException at charAt(0).
    while(i<src.length())
    {
      if (j==key.length())
      {
        j=0;
      }
      codes[i]=src.charAt(i)^key.charAt(j);
      i++;
      j++;
    }
    for(int k=0;k<src.length();k++)
    {
      // Example: code 7 becomes "0007", 42 becomes "0042" and 123 becomes "0123".
      if (codes[k]<10)
      {
        tmpstr="000"+codes[k];
      }
      else if (codes[k]<100)
      {
        tmpstr="00"+codes[k];
      }
      else if (codes[k]<1000)
      {
        tmpstr="0"+codes[k];
      }
      dstStr+=tmpstr;
    }
    return dstStr;
  }
}
