/*
 * Handles an in-game shop purchase. use picks the text resource for a purchase type, then apply
 * grants its rewards or cancel backs out. Both return to the screen saved by use and reset the
 * shared flags. use fills the instance fields that apply and cancel read, so it must run first.
 * Two small byte records, sms and cheat, are read by load and written back by reset and apply.
 * cheatData flags 0 and 2 block repeat purchases of types 0 and 3.
 */
package base;

import unnamed.Role;

public final class ShopItem
{
	public static String[] itemNames = { "黄金礼包", "升级礼包", "经验礼包", "修复飞行器" };
	public static int pendingCount;
	private byte[] smsData;
	public byte[] cheatData;
	public String title;
	public String[] descriptions;
	private int returnScreen;
	public ResourceFields info;
	public int type;
	public static boolean paid;
	public int price;
	public int level;

	// Replaces every "%1" placeholder with the level value divided by 10
	public final String formatText(String text)
	{
		// Each pass rebuilds the string with the first remaining %1 replaced, so every one gets
		// replaced. Integer division means a level of 250 turns "Lv %1" into "Lv 25".
		StringBuffer sb = new StringBuffer();
		String temp = text;
		for (int index = temp.indexOf("%1"); index != -1; index = temp.indexOf("%1")) {
			sb.append(temp.substring(0, index));
			sb.append(this.info.getLevel() / 10);
			sb.append(temp.substring(index + 2));
			temp = sb.toString();
			sb.delete(0, sb.length());
		}
		return temp;
	}

	public final void use(int i, int screen)
	{
		this.type = i;
		int y = 176 - unnamed.Screen.charWidth * 2;
		this.returnScreen = screen;
		this.info = new ResourceFields(i);
		switch (this.type) {
		case 10:
		case 6:
		case 7:
		case 8:
		case 9:
			GameLoop.scene.loadTextResource("6.bin", 1, y);
			break;
		case 5:
			GameLoop.scene.loadTextResource("5.bin", 1, y);
			break;
		case 4:
			GameLoop.scene.loadTextResource("4.bin", 1, y);
			break;
		case 0:
			// Types 0 and 3 return early when their flag is already set, so saveRequested is not
			// raised. load must have run first, or cheatData is null.
			if (this.cheatData[0] == 1) {
				GameLoop.scene.showDialog("功能已开启", 2, 2, null);
				return;
			}
			GameLoop.scene.loadTextResource("0.bin", 1, y);
			break;
		case 3:
			if (this.cheatData[2] == 1) {
				GameLoop.scene.showDialog("功能已开启", 2, 2, null);
				return;
			}
			GameLoop.scene.loadTextResource("3.bin", 1, y);
			break;
		case 2:
			boolean flag = true;
			// The loop breaks at the first role below its max tier, so flag ends false only when
			// every role is capped. With no roles it stays true.
			for (int i1 = 0; i1 < GameCanvas2.hero.roles.length; i1++) {
				if (GameCanvas2.hero.roles[i1].currentTier == GameCanvas2.hero.roles[i1].maxTier)
					flag = false;
				else {
					flag = true;
					break;
				}
			}
			if (!flag) {
				GameLoop.scene.showDialog("等级已达上限", 2, 2, null);
				return;
			}
			GameLoop.scene.loadTextResource("2.bin", 1, y);
			break;
		case 1:
			GameLoop.scene.loadTextResource("1.bin", 1, y);
		}

		GameLoop.saveRequested = true;
	}

	public final synchronized void load()
	{
		if (unnamed.GameUtil.hasRecordStore("sms"))
			this.smsData = unnamed.GameUtil.loadRecord("sms", 1);
		if (unnamed.GameUtil.hasRecordStore("cheat")) {
			this.cheatData = unnamed.GameUtil.loadRecord("cheat", 1);
		}
		// Missing or wrong-length records become zeroed arrays of 7 and 3 bytes, which keeps the
		// fixed indices used elsewhere in range.
		if ((this.smsData == null) || (this.smsData.length != 7))
			this.smsData = new byte[7];
		if ((this.cheatData == null) || (this.cheatData.length != 3))
			this.cheatData = new byte[3];
	}

	private synchronized void save() {
		unnamed.GameUtil.saveRecord(this.smsData, "sms", 1);
		unnamed.GameUtil.saveRecord(this.cheatData, "cheat", 1);
	}

	public final void handleKey(int key, ScriptRunner runner) {
		// Storing the runner lets apply and cancel clear its waiting flag for types 0 and 4.
		if (runner != null) {
			GameLoop.scene.menuState = runner;
		}
		switch (key) {
		case 17:
			use(0, 20);
			break;
		case 16:
			use(4, 20);
		}
	}

	public final void apply()
	{
		switch (this.type) {
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			GameCanvas2.hero.tryAddItem(2, 8, 50);
			GameCanvas2.hero.tryAddItem(2, 9, 20);
			GameLoop.scene.setEquipConfirmed(true);
			break;
		case 5:
			GameCanvas2.hero.gold += 50000;
			GameCanvas2.hero.tryAddItem(2, 8, 50);
			GameCanvas2.hero.tryAddItem(2, 9, 20);
			int i = unnamed.GameResources.indexOf(unnamed.GameResources.typeOneSlots, (byte)4);
			GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].currentStats[i] = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].maxStats[i];
			i = unnamed.GameResources.indexOf(unnamed.GameResources.typeOneSlots, (byte)6);
			GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].currentStats[i] = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].maxStats[i];
			break;
		case 4:
			GameCanvas2.hero.gold += 6000;
			GameCanvas2.hero.tryAddItem(2, 3, 10);
			GameCanvas2.hero.tryAddItem(2, 6, 10);
			GameCanvas2.skillLevels[16] = 1;
			this.cheatData[1] = 1;
			if (GameLoop.scene.menuState != null) {
				GameLoop.scene.menuState.waiting = false;
			}
			break;
		case 3:
			GameCanvas2.hero.expMultiplier = 2;
			this.cheatData[2] = 1;
			break;
		case 0:
			this.cheatData[0] = 1;
			GameCanvas2.skillLevels[17] = 1;
			if (GameLoop.scene.menuState != null)
				GameLoop.scene.menuState.waiting = false;
			break;
		case 1:
			GameCanvas2.hero.gold += 50000;
			GameCanvas2.hero.tryAddItem(2, 8, 50);
			GameCanvas2.hero.tryAddItem(2, 9, 20);
			break;
		case 2:
			// Only the first two roles are raised, by six tiers capped at maxTier. A tier of 90
			// with max 99 becomes 96 and gains 3 streak. A tier of 95 becomes 99 and gains none.
			for (int ix = 0; ix < 2; ix++) {
				Role r = GameCanvas2.hero.roles[ix];
				if ((byte)(r.currentTier + 6) >= r.maxTier)
					r.currentTier = r.maxTier;
				else {
					r.currentTier = (byte)(r.currentTier + 6);
				}
				r.applyStats(r.currentTier);
				r.computeStats(true);
				// The next threshold is computed only while a further tier exists.
				if (r.currentTier < r.maxTier)
					r.nextThreshold = r.getLevelCost((byte) (r.currentTier + 1));
				if (GameCanvas2.hero.roles[ix].currentTier <= 96)
					GameCanvas2.hero.roles[ix].streak += 3;
				else if (GameCanvas2.hero.roles[ix].currentTier < 99)
					GameCanvas2.hero.roles[ix].streak += 1;
			}
			GameCanvas2.hero.gold += 6000;
		}

		// Types 0 and 6-10 show no success dialog.
		switch (this.type)
		{
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 0:
			break;
		default:
			GameLoop.scene.showDialog("购买成功，请及时保存", 2, 2, null);
		}
		GameLoop.setScene(this.returnScreen);
		reset();
		this.info = null;
		// info is cleared before this final save, and reset has already written the records.
		save();
	}

	public final void cancel()
	{
		switch (this.type) {
		case 0:
			if (GameLoop.scene.menuState != null) {
				GameLoop.scene.menuState.waiting = false;
			}
			break;
		case 4:
			if (GameLoop.scene.menuState != null) {
				GameLoop.scene.menuState.waiting = false;
			}
			break;
		case 5:
			// Declining type 5 shows the game-over dialog and sets dialogMode 1.
			GameLoop.scene.showDialog("游戏结束", 2, 2, null);
			GameLoop.scene.dialogMode = 1;
			break;
		case 10:
		case 6:
		case 7:
		case 8:
		case 9:
			GameLoop.scene.setEquipConfirmed(false);
		}

		GameLoop.setScene(this.returnScreen);
		reset();
	}

	private void reset()
	{
		// Clears both shared save flags, so pausing on hide works again, then writes the records.
		GameLoop.saving = false;
		this.title = null;
		this.descriptions = null;
		GameLoop.saveRequested = false;
		save();
	}
}
