/*
 * Loads one enemy definition from the binary resource /enemy/<id>.bin into public fields, reading
 * the stream strictly in file order, so each field relies on everything before it having been
 * consumed. Drop entries are resolved to SkillData through GameResources, and animation slots are
 * read last. A reference count, together with GameResources.enemyTemplateCache, decides whether
 * release keeps the object cached or frees its arrays and the objects they hold.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class EnemyTemplate {
	public int[]             stats;
	public byte[]            triggerTypes;
	public short[]           triggerX, triggerY;
	public byte[]            triggerFlags;
	public byte[]            dropRates;
	public AnimSlot[] frames;
	public short             enemyId;

	public String  name;
	public String         model;
	public int             level;
	public byte            healThreshold;
	public byte            defense;
	public byte           		speed;
	public SkillData[]          drops;

	/**
	 * Starts at 1 for the creator; release decrements it and frees data only once it reaches zero
	 * or below.
	 */
	public int refCount = 1;
	
	public EnemyTemplate(short enemyId) {
		this.enemyId = enemyId;
		
		StringBuffer buf = new StringBuffer();
		buf.append("/enemy/");
		buf.append(this.enemyId);
		buf.append(".bin");

		// The leading slash makes the path absolute from the classpath root, so for enemyId 12 the
		// resource is /enemy/12.bin.
		DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(buf.toString()));
		try {
			name = GameUtil.readUtf8String(dis);
			model = GameUtil.readUtf8String(dis);

			// Two bytes and a short sit between the model string and the level; they are read only
			// to advance the stream.
			dis.readByte();
			dis.readByte();
			dis.readShort();

			level = dis.readUnsignedByte();

			healThreshold = dis.readByte();
			defense = dis.readByte();
			speed = dis.readByte();

			// One stat value is read for each entry of GameResources.typeTwoSlots, passing 2 as
			// the last argument to readValues.
			int len = GameResources.typeTwoSlots.length;
			stats = new int[len];
			GameResources.readValues(dis, stats, len, 2);

			// skipped records
			byte cnt = dis.readByte();
			for (int i = 0; i < cnt; i++) {
				dis.readShort();
				dis.readByte();
				dis.readByte();
			}

			// Each trigger record is a type byte, an x short, a y short and a flag byte, spread
			// over four parallel arrays that share one index.
			cnt = dis.readByte();
			triggerTypes = new byte[cnt];
			triggerX = new short[cnt];
			triggerY = new short[cnt];
			triggerFlags = new byte[cnt];
			for (int i = 0; i < cnt; i++) {
				triggerTypes[i] = dis.readByte();
				triggerX[i] = dis.readShort();
				triggerY[i] = dis.readShort();

				triggerFlags[i] = dis.readByte();
			}

			cnt = dis.readByte();
			drops = new SkillData[cnt];
			dropRates = new byte[cnt];
			// Each drop is a skill id short followed by a rate byte, so dropRates[i] belongs to
			// drops[i].
			for (int i = 0; i < cnt; i++) {
				drops[i] = GameResources.getSkillData(dis.readShort());
				dropRates[i] = dis.readByte();
			}

			frames = GameResources.readActionSlots(dis, true);

			dis.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Frees the data once the last reference is gone; otherwise keeps it cached.
	public final void release() {
		refCount--;

		// The cache key is the decimal text of enemyId; id 12 gives "12".
		String key = new StringBuffer().append(enemyId).toString();

		if (refCount <= 0) {
			stats = null;
			
			triggerTypes = null;
			triggerX = triggerY = null;
			triggerFlags = null;
			
			dropRates = null;
			
			if (frames != null) {
				int len = frames.length;
				for (int i = 0; i < len; i++) {
					if (frames[i] != null) {
						frames[i].release();
						frames[i] = null;
					}
				}
				
				frames = null;
			}
			
			if (drops != null) {
				int len = drops.length;
				for (int i = 0; i < len; i++) {
					if (drops[i] != null) {
						drops[i].release();
						drops[i] = null;
					}
				}
				
				drops = null;
			}
			
			// Removing the entry under the same key stops the cache from handing out this emptied
			// template.
			GameResources.enemyTemplateCache.remove(key);
		}
		else {
			// While references remain, the template is stored under its key in the cache.
			GameResources.enemyTemplateCache.put(key, this);
		}
	}
}
