/*
 * Runs a purchase flow for paid in-game items. selectType, reached directly or through
 * handleAction, records a type, builds a TypeConfig for it and opens a page for it. It refuses the
 * page when a one-time feature is already unlocked or the pets are capped. purchase grants the
 * rewards for that type and cancel handles a refusal; both then switch the game state, clear texts
 * and note, and persist smsFlags and cheatFlags under "sms" and "cheat". loadFlags must run before
 * selectType or purchase touch cheatFlags, which is null until then.
 */
package base;

import unnamed.ImageUtil;
import unnamed.PetSlot;
import unnamed.RandomUtil;
import unnamed.ResourceConstants;

public final class PropManager {
	public static String itemNames[] = {"黄金礼包","升级礼包","经验礼包","修复飞行器"};
	
	public static boolean active;

	public static int pendingCount;

	public String texts[];

	public String note;

	public int slot;

	public int value;

	public int type;

	/**
	 * Seven bytes, reloaded by loadFlags; purchase zeroes the entry of the bought type.
	 */
	private byte smsFlags[] = (new byte[7]);

	/**
	 * One-time unlock markers: index 0 is set by type 0, 1 by type 4 and 2 by type 3; selectType
	 * refuses types 0 and 3 once their marker is 1.
	 */
	public byte cheatFlags[];

	/** 类型对应的数据处理器 */
	public TypeConfig config;

	/**
	 * Action 16 opens type 4 and 17 opens type 0; any other code only installs the listener, and a
	 * null b keeps the previous one.
	 */
	public final void handleAction(int i, ActionListener b) {
		if (b != null)
			Game.instance.listener = b;
		switch (i) {
			case 16:
			selectType(4);
			break;
			case 17:
			selectType(0);
			return;
		}
	}

	/**
	 * Rebuilds the string on each pass, replacing each "%1" with the config price divided by ten
	 * using integer division; for example a price of 205 turns "pay %1" into "pay 20".
	 */
	public final String fillPlaceholder(String placeholder) {
		StringBuffer str = new StringBuffer();
		String filled = placeholder;
		int index = placeholder.indexOf("%1");
		while (index != -1) {
			str.append(filled.substring(0, index));
			str.append(config.getPrice() / 10);
			str.append(filled.substring(index + 2));

			filled = str.toString();
			str.delete(0, str.length());

			index = filled.indexOf("%1");
		}
		return filled;
	}

	/**
	 * Grants the rewards of the current type, then enters state i, except that type 4 forces state
	 * 20.
	 */
	public final void purchase(int i) {
		switch (type) {
			case 0:
			cheatFlags[0] = 1;
			GameState.flags[17] = 1;
			if (Game.instance.listener != null)
				Game.instance.listener.waiting = false;
			break;

			case 1:
			GameState.player.money += 40000;
			GameState.player.addItem(2, 8, 50);
			GameState.player.addItem(2, 9, 20);
			break;

			case 2:
			// Each of the first two pets gains six levels, clamped to maxLevel, and nextExp is
			// recomputed only below the cap. Points depend on the new level: 90 becomes 96 and
			// earns 3 points, while 92 becomes 98 and earns 1.
			for (int j = 0; j < 2; j++) {
				PetSlot ps = GameState.player.pets[j];
				ps.level = (byte) (ps.level + 6);

				if (ps.level >= ps.maxLevel)
					ps.level = ps.maxLevel;
				ps.setLevel(ps.level);
				ps.refresh(true);
				if (ps.level < ps.maxLevel)
					ps.nextExp = ps
							.expForLevel(ps.level);

				if (GameState.player.pets[j].level <= 96)
					GameState.player.pets[j].points += 3;
				else if (GameState.player.pets[j].level < 99)
					GameState.player.pets[j].points += 1;
			}
			GameState.player.money += 6000;
			break;

			case 3:
			GameState.player.aircraftState = 2;
			cheatFlags[2] = 1;
			break;

			case 4:
			GameState.player.money += 6000;
			GameState.player.addItem(2, 3, 10);
			GameState.player.addItem(2, 6, 10);
			GameState.flags[16] = 1;
			cheatFlags[1] = 1;
			i = 20;
			if (Game.instance.listener != null)
				Game.instance.listener.waiting = false;
			break;

			case 5:
			GameState.player.addItem(2, 8, 50);
			GameState.player.addItem(2, 9, 20);
			// Maximizes one stat of the active pet chosen with bound 4 and one chosen with bound
			// 6; the two picks may coincide.
			int first = RandomUtil.nextInt(RandomUtil.random, (byte) 4);
			GameState.player.pets[GameState.player.petIndex].stats[first] = GameState.player.pets[GameState.player.petIndex].maxStats[first];
			int second = RandomUtil.nextInt(RandomUtil.random, (byte) 6);
			GameState.player.pets[GameState.player.petIndex].stats[second] = GameState.player.pets[GameState.player.petIndex].maxStats[second];
			break;

			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			GameState.player.addItem(2, 8, 50);
			GameState.player.addItem(2, 9, 20);
			Game.instance.onGiftResult(true);
			break;
		}

		// Gift types 6–10 report through onGiftResult instead, and type 0 stays silent.
		switch (type) {
			case 0:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			break;

			default:
			Game.instance.showMessage("购买成功，请及时保存", 2, 2, null);
		}

		// reset saves the flags, so the zeroed entry and any new unlock marker are written before
		// paying is cleared.
		smsFlags[type] = 0;
		Game.setState(i);
		reset();
		Game.paying = false;
	}

	/**
	 * Type 5 ends the game by setting endFlag, types 0 and 4 release a waiting listener as
	 * purchase does, and gift types report failure; reset still saves the flags.
	 */
	public final void cancel(int i) {
		switch (type) {
			case 0:
			if (Game.instance.listener != null)
				Game.instance.listener.waiting = false;
			break;

			case 4:
			if (Game.instance.listener != null)
				Game.instance.listener.waiting = false;
			break;

			case 5:
			Game.instance.showMessage("游戏结束", 2, 2, null);
			Game.instance.endFlag = 1;
			break;

			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			Game.instance.onGiftResult(false);
			break;
		}

		Game.setState(i);
		reset();
		Game.paying = false;
	}

	public final void selectType(int type) {
		this.type = type;
		// Page height passed to openPage: 176 minus twice the border.
		int i = 176 - 2 * ResourceConstants.border;
		// Built before any check, so a refused type still replaces config.
		config = new TypeConfig(this.type);

		switch (this.type) {
			case 0:
			if (cheatFlags[0] == 1) {
				Game.instance.showMessage("功能已开启", 2, 2, null);
				return;
			}
			Game.instance.openPage("0.bin", 1, i);
			break;

			case 1:
			Game.instance.openPage("1.bin", 1, i);
			break;

			case 2:
			// only the last pet's level decides the result
			boolean flag = true;
			int l = GameState.player.pets.length;

			for (int i1 = 0; i1 < l; i1++) {
				if (GameState.player.pets[i1].level == GameState.player.pets[i1].maxLevel)
					flag = false;
				else
					flag = true;
			}

			if (!flag) {
				Game.instance.showMessage("等级已达上限", 2, 2, null);
				return;
			}
			Game.instance.openPage("2.bin", 1, i);
			break;

			case 3:
			if (cheatFlags[2] == 1) {
				Game.instance.showMessage("功能已开启", 2, 2, null);
				return;
			}
			Game.instance.openPage("3.bin", 1, i);
			break;

			case 4:
			Game.instance.openPage("4.bin", 1, i);
			break;

			case 5:
			Game.instance.openPage("5.bin", 1, i);
			break;

			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			Game.instance.openPage("6.bin", 1, i);
			break;
		}
		// Skipped by the early returns above, which leave propShown unchanged.
		Game.propShown = true;
	}

	public final synchronized void loadFlags() {
		if (ImageUtil.exists("sms"))
			smsFlags = ImageUtil.load("sms", 1);
		if (ImageUtil.exists("cheat"))
			cheatFlags = ImageUtil.load("cheat", 1);
		// Falls back to zeroed arrays when storage is absent or holds a different length,
		// discarding the stored flags.
		if (smsFlags == null || smsFlags.length != 7)
			smsFlags = (new byte[7]);
		if (cheatFlags == null || cheatFlags.length != 3)
			cheatFlags = (new byte[3]);
	}

	private synchronized void saveFlags() {
		ImageUtil.save(smsFlags, "sms", 1);
		ImageUtil.save(cheatFlags, "cheat", 1);
	}

	private void reset() {
		texts = null;
		note = null;
		Game.propShown = false;
		saveFlags();
	}
}
