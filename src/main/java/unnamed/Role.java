/*
 * Builds a playable role from /role/<id>.bin and tracks its level (tier), experience and stats.
 * Stats per level come from band files /role/<id>_<suffix>.bin, and only one band's table is held
 * at a time. applyLevel and addExperience move the tier, then feed applyStats and computeStats,
 * which add the equipped units' values on top of the level values. upgradeSlot swaps skills and
 * spends streak points that levelling earns. refreshAll loads or frees frame data according to
 * GameResources flags, and release drops everything the role holds.
 */
package unnamed;

import base.GameLoop;
import java.io.DataInputStream;
import java.util.Enumeration;

public final class Role {
	private short roleId;

	public byte classId, maxTier;
	private byte baseTier;
	/**
	 * One entry per GameResources.activeTaskIds slot; null where the file gave id 0 or the
	 * constructor was told to skip units.
	 */
	public Equip[] units;

	// per band: file suffix, first level, last level
	private byte[][] ranges;

	/**
	 * Base value of each typeOneSlots stat at the current tier, before equipment is added.
	 */
	public int[] levelStats;

	// rows of: level, stat values..., level cost
	private int[][] table;

	/**
	 * Current level; it starts at baseTier in applyLevel and never rises past maxTier.
	 */
	public byte currentTier;
	public int tierProgress;
	/**
	 * Experience cost of the next tier; it is left at 0 once maxTier is reached.
	 */
	public int nextThreshold;
	/**
	 * Grows by one each time an even tier is reached and is spent one point per upgradeSlot call.
	 */
	public int streak;
	public int[] currentStats;
	public int[] maxStats;

	public AnimSlot[] effects;
	public SkillData[] skills;
	public StateData[] buffs;
	public int[] buffDurations;
	public long[] buffStartTimes;
	/**
	 * Four hotkeys stored as [type, id]; for type 3 the id is a skill id, which upgradeSlot
	 * repoints.
	 */
	public short[][] hotkeys;

	public Role(short roleId, boolean b) {
		this.roleId = roleId;

		StringBuffer buf = new StringBuffer();
		buf.append("/role/");
		buf.append(this.roleId);
		buf.append(".bin");

		DataInputStream dis = new DataInputStream(
				this.getClass().getResourceAsStream(buf.toString()));
		try {
			classId = dis.readByte();
			baseTier = dis.readByte();
			maxTier = dis.readByte();

			dis.readByte();

			int len = GameResources.activeTaskIds.length;
			units = new Equip[len];
			for (int i = 0; i < len; i++) {
				short unitId = dis.readShort();
				// With b set, the unit ids are still read to keep the stream aligned, but no Equip
				// objects are created.
				if (!b && unitId > 0) {
					units[i] = new Equip(unitId);
					GameResources.equipList.addElement(units[i]);
				}
			}
			GameLoop.scene.loadProgress++;

			ranges = new byte[dis.readByte()][3];
			for (int i = 0; i < ranges.length; i++) {
				ranges[i][0] = dis.readByte();
				ranges[i][1] = dis.readByte();
				ranges[i][2] = dis.readByte();
			}

			// Effects come after the band list, which is why reload has to skip every earlier
			// field to reach them.
			effects = GameResources.readActionSlots(dis, 30, true);
			GameLoop.scene.loadProgress++;

			dis.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// These arrays are created even if reading failed, so stat and skill access does not
		// depend on the file.
		skills = new SkillData[8];
		hotkeys = new short[4][2];

		int len = GameResources.typeOneSlots.length;
		currentStats = new int[len];
		maxStats = new int[len];
		levelStats = new int[len];

		buffs = new StateData[2];
		buffDurations = new int[2];
		buffStartTimes = new long[2];
	}

	/**
	 * Re-reads only the effect slots from the role file, releasing the old slots first, then lets
	 * refreshAll load or free dependent frames.
	 */
	public final void reload() {
		DataInputStream dis;

		StringBuffer buf = new StringBuffer();
		buf.append("/role/");
		buf.append(roleId);
		buf.append(".bin");

		dis = new DataInputStream(getClass().getResourceAsStream(buf.toString()));
		try {
			dis.readByte();
			dis.readByte();
			dis.readByte();

			dis.readByte();

			int len = GameResources.activeTaskIds.length;
			for (int i = 0; i < len; i++) {
				dis.readShort();
			}

			byte cnt = dis.readByte();
			for (int i = 0; i < cnt; i++) {
				dis.readByte();
				dis.readByte();
				dis.readByte();
			}

			if (effects != null) {
				len = effects.length;
				for (int i = 0; i < len; i++) {
					if (effects[i] != null) {
						effects[i].release();
					}
				}
				
				effects = null;
			}
			effects = GameResources.readActionSlots(dis, 30, true);

			dis.close();

			refreshAll();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only two flag combinations do anything: reversed and not paused loads skill, equipment and
	 * cached state frames; not reversed and paused frees them.
	 */
	private void refreshAll() {
		if (GameResources.reversed) {
			if (!GameResources.paused) {
				for (int i = 0; i < 8; i++) {
					if (skills[i] != null)
						skills[i].load();
				}

				int len = GameResources.activeTaskIds.length;
				for (int i = 0; i < len; i++) {
					if (units[i] != null)
						units[i].equipment.load();
				}

				Object key;
				Enumeration keys = GameResources.stateDataCache.keys();
				while (keys.hasMoreElements()) {
					key = keys.nextElement();

					StateData state = (StateData) GameResources.stateDataCache
							.get(key);
					state.loadFrames();
				}
			}
		}
		else {
			if (GameResources.paused) {
				for (int i = 0; i < 8; i++) {
					if (skills[i] != null)
						skills[i].releaseFrames();
				}

				int len = GameResources.activeTaskIds.length;
				for (int i = 0; i < len; i++) {
					if (units[i] != null)
						units[i].equipment.releaseSlots();
				}

				Object key;
				Enumeration keys = GameResources.stateDataCache.keys();
				while (keys.hasMoreElements()) {
					key = keys.nextElement();

					StateData state = (StateData) GameResources.stateDataCache
							.get(key);
					state.releaseFrames();
				}
			}
		}
	}

	/**
	 * With b, the role restarts at baseTier with no progress; in both cases hp and stamina are
	 * refilled because computeStats is called with true.
	 */
	public final void applyLevel(boolean b) {
		if (b) {
			currentTier = baseTier;
			tierProgress = 0;
		}

		applyStats((byte) currentTier);
		computeStats(true);

		if (currentTier < maxTier) {
			nextThreshold = getLevelCost((byte) (currentTier + 1));
		}
	}

	/**
	 * Stat types 10 and 11 get fixed base values of 10 and 5, and every other type takes its value
	 * from the level table row.
	 */
	public final void applyStats(byte value) {
		int len = GameResources.typeOneSlots.length;
		int[] stats = statsForLevel(value);

		for (int i = 0; i < len; i++) {
			switch (GameResources.typeOneSlots[i]) {
			case 10:
				levelStats[i] = 10;
				break;

			case 11:
				levelStats[i] = 5;
				break;

			default:
				levelStats[i] = stats[i];
			}
		}
	}

	// Returns the stat values followed by the level cost, loading the band's table if needed.
	private int[] statsForLevel(byte value) {
		int[] stats = null;

		int idx = findBand(value);
		if (idx >= 0) {
			StringBuffer buf = new StringBuffer();
			buf.append("/role/");
			buf.append(roleId);
			buf.append("_");
			buf.append(ranges[idx][0]);
			buf.append(".bin");
			
			int rows = ranges[idx][2] - ranges[idx][1] + 1;
			int len = GameResources.typeOneSlots.length;

			// Only one band's table is held at a time; a missed lookup reloads the band, into the
			// same array while the row count matches.
			if (table == null || table.length != rows) {
				loadTable(buf.toString(), rows);
			}

			stats = findRow(value, rows, len);
			if (stats == null) {
				loadTable(buf.toString(), rows);
				stats = findRow(value, rows, len);
			}
		}

		return stats;
	}

	/**
	 * Scans column 0 for the level and copies the len stat values plus the trailing cost, so the
	 * result has len + 1 entries.
	 */
	private int[] findRow(byte idx, int rows, int len) {
		int[] stats = new int[len + 1];
		for (int i = 0; i < rows; i++) {
			if (table[i][0] == idx) {
				System.arraycopy(table[i], 1, stats, 0, len + 1);
				return stats;
			}
		}

		return null;
	}

	/**
	 * Each file row is a level byte, a cost int, then len stat values; they are stored as column
	 * 0, the last column and columns 1..len.
	 */
	private void loadTable(String path, int rows) {
		int len = GameResources.typeOneSlots.length;

		// An array of matching size is reused and overwritten row by row, so a failed read can
		// leave rows from the previous band.
		if (table == null || table.length != rows) {
			table = new int[rows][len + 2];
		}

		int[] values = new int[len];

		DataInputStream dis = new DataInputStream(
				"".getClass().getResourceAsStream(path));
		try {
			for (int i = 0; i < rows; i++) {
				table[i][0] = dis.readByte();
				table[i][len + 1] = dis.readInt();

				GameResources.readValues(dis, values, len, 1);
				for (int j = 0; j < len; j++) {
					table[i][j + 1] = values[j];
				}
			}

			dis.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Max = level stats plus each unit's statValues and bonuses. Other stats follow max; hp (type 4)
	 * and stamina (type 6) keep their current value unless b, then are clamped to max.
	 */
	public final void computeStats(boolean b) {
		int hpStat = GameResources.indexOf(GameResources.typeOneSlots,
				(byte) 4);
		int staminaStat = GameResources.indexOf(GameResources.typeOneSlots,
				(byte) 6);
		int critRateStat = GameResources.indexOf(GameResources.typeOneSlots,
				(byte) 10);
		int critDamageStat = GameResources.indexOf(GameResources.typeOneSlots,
				(byte) 11);

		for (int i = 0; i < currentStats.length; i++) {
			maxStats[i] = levelStats[i];

			if ((i != hpStat) && (i != staminaStat))
				currentStats[i] = levelStats[i];
		}

		int len = units.length;
		for (int i = 0; i < len; i++) {
			if ((units[i] != null) && (units[i].equipment != null)
					&& (units[i].equipment.statValues != null)) {
				int len1 = units[i].equipment.statValues.length;
				for (int j = 0; j < len1; j++) {
					if ((j == hpStat) || (j == staminaStat)) {
						maxStats[j] += units[i].equipment.statValues[j]
								+ units[i].bonuses[j];
					}
					else {
						maxStats[j] += units[i].equipment.statValues[j]
								+ units[i].bonuses[j];

						currentStats[j] = maxStats[j];
					}
				}
			}
		}

		if (maxStats[critRateStat] > 100) {
			maxStats[critRateStat] = 100;
			currentStats[critRateStat] = 100;
		}

		if (maxStats[critDamageStat] > 100) {
			maxStats[critDamageStat] = 100;
			currentStats[critDamageStat] = 100;
		}

		hpStat = GameResources.indexOf(GameResources.typeOneSlots,
				(byte) 4);
		staminaStat = GameResources.indexOf(GameResources.typeOneSlots,
				(byte) 6);

		if ((hpStat >= 0) && (hpStat < GameResources.typeOneSlots.length)
				&& (staminaStat >= 0)
				&& (staminaStat < GameResources.typeOneSlots.length)) {
			if (b) {
				currentStats[hpStat] = maxStats[hpStat];
				currentStats[staminaStat] = maxStats[staminaStat];
			}

			if (currentStats[hpStat] > maxStats[hpStat]) {
				currentStats[hpStat] = maxStats[hpStat];
			}

			if (currentStats[staminaStat] > maxStats[staminaStat]) {
				currentStats[staminaStat] = maxStats[staminaStat];
			}
		}
	}

	/**
	 * Expects table to have been loaded by an earlier level lookup such as applyLevel. Example:
	 * tier 3, progress 50, gain 100, cost of tier 4 is 120; progress reaches 150, so the role
	 * moves to tier 4 with 30 left, streak rises because 4 is even, and the loop stops if the cost
	 * of tier 5 exceeds 30.
	 */
	public final boolean addExperience(int exp) {
		if (currentTier >= maxTier)
			return false;

		int idx;

		// the next level lies in the following band: load its table
		int len = table.length;
		// The last loaded row being the current tier means the next tier's cost lives in the
		// following band's file.
		if (table[len - 1][0] == currentTier) {
			idx = findBand((byte) (currentTier + 1));

			StringBuffer buf = new StringBuffer();
			buf.append("/role/");
			buf.append(roleId);
			buf.append("_");
			buf.append(ranges[idx][0]);
			buf.append(".bin");

			int rows = ranges[idx][2] - ranges[idx][1] + 1;
			loadTable(buf.toString(), rows);
		}

		tierProgress += exp;
		nextThreshold = getLevelCost((byte) (currentTier + 1));

		boolean b = false;
		// Several tiers can be gained from one call, each one subtracting its own cost.
		while (tierProgress >= nextThreshold) {
			currentTier++;
			tierProgress -= nextThreshold;

			if (currentTier % 2 == 0)
				streak++;

			if (currentTier >= maxTier) {
				nextThreshold = 0;
			}
			else {
				nextThreshold = getLevelCost((byte) (currentTier + 1));
			}

			b = true;
			if (currentTier >= maxTier) {
				break;
			}
		}

		// Stats are rebuilt once, after all tier gains, and hp and stamina are refilled.
		if (b) {
			applyStats((byte) currentTier);
			computeStats(true);
		}

		return b;
	}

	/**
	 * The cost sits just after the stat values, at index typeOneSlots.length of the row returned
	 * by statsForLevel.
	 */
	public final int getLevelCost(byte level) {
		int idx = GameResources.typeOneSlots.length;
		return statsForLevel(level)[idx];
	}

	/**
	 * Returns the first band whose inclusive [first, last] level range contains the level, or -1.
	 */
	private int findBand(byte level) {
		int range = -1;

		for (int i = 0; i < ranges.length; i++) {
			if ((level >= ranges[i][1]) && (level <= ranges[i][2])) {
				range = i;
				break;
			}
		}

		return range;
	}

	/**
	 * Replaces the slot's skill with the group's entry for its current count (column 0 if empty)
	 * and repoints type-3 hotkeys from the old id. Out-of-range idx does nothing; otherwise one
	 * streak point is spent.
	 */
	public final void upgradeSlot(int idx) {
		Group group = GameResources.findEffectEntry(classId);

		if (idx >= 0 && idx < skills.length) {
			if (skills[idx] != null) {
				short prevId = skills[idx].id;
				int level = skills[idx].level;

				// The old skill is released before the replacement is fetched, using the old
				// skill's level as the column into the group's table row.
				skills[idx].release();
				skills[idx] = GameResources.getSkillData(
						group.table[idx][level]);

				// Only the first type-3 hotkey holding the old id is repointed.
				for (int i = 0; i < 4; i++) {
					if (hotkeys[i][0] == 3 && hotkeys[i][1] == prevId) {
						hotkeys[i][1] = skills[idx].id;
						break;
					}
				}
			}
			else {
				skills[idx] = GameResources.getSkillData(
						group.table[idx][0]);
			}

			streak--;
		}
	}

	/**
	 * Releases effects, skills and units and clears the stat arrays; the role is not usable for
	 * stat work afterwards.
	 */
	public final void release() {
		ranges = null;

		levelStats = null;
		currentStats = null;
		maxStats = null;

		if (effects != null) {
			int len = effects.length;
			for (int i = 0; i < len; i++) {
				if (effects[i] != null) {
					effects[i].release();
					effects[i] = null;
				}
			}

			effects = null;
		}
		
		if (skills != null) {
			int len = skills.length;
			for (int i = 0; i < len; i++) {
				if (skills[i] != null) {
					skills[i].release();
					skills[i] = null;
				}
			}

			skills = null;
		}
		
		if (units != null) {
			int len = units.length;
			for (int i = 0; i < len; i++) {
				if (units[i] != null) {
					units[i].release();
					units[i] = null;
				}
			}

			units = null;
		}
	}
}
