package base;

import java.io.DataInputStream;
import java.util.Vector;

import unnamed.Equip;
import unnamed.GameResources;
import unnamed.GameUtil;

public final class ScriptRunner {
	public int scriptId;
	private int pc = 0;
	private int jumpTarget;
	private String[] commands = null;
	public boolean waiting;
	public boolean active;
	public boolean ended;
	private Vector pending = new Vector();
	private int compareResult;

	public ScriptRunner(int scriptId) {
		this.scriptId = scriptId;
		StringBuffer buffer = new StringBuffer();
		buffer.append("/script/");
		buffer.append(scriptId);
		buffer.append(".scr");
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(buffer.toString()));

		try {
			short count = stream.readShort();
			this.commands = new String[count];

			for (int i = 0; i < count; ++i) {
				this.commands[i] = GameUtil.readString(stream);
			}

			this.pc = 0;
			this.waiting = false;
			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void release() {
		commands = null;
		pending.removeAllElements();
		pending = null;
	}

	// An operand is a kind letter followed by its argument, e.g. "L5" is the literal 5.
	private static int evalOperand(String operand) {
		char kind = operand.charAt(0);
		int value = 0;
		String arg = operand.substring(1);
		String[] parts = null;
		switch (kind) {
			case 'L':
				value = Integer.parseInt(arg);
				break;
			case 'B':
				int id = Integer.parseInt(arg);
				value = 0;
				int size = GameResources.sessionObjects.size();

				for (int j = 0; j < size; ++j) {
					short sv = ((Integer) GameResources.sessionObjects.elementAt(j)).shortValue();
					if (sv == id) {
						value = 1;
						break;
					}
				}
				break;
			case 'R':
				id = Integer.parseInt(arg);
				if (kind >= 0 && id < GameCanvas2.skillLevels.length) {
					value = GameCanvas2.skillLevels[id];
				}
				break;
			case 'V':
				id = Integer.parseInt(arg);
				if (kind >= 0 && id < GameCanvas2.fieldLevels.length) {
					value = GameCanvas2.fieldLevels[id];
				}
				break;
			case 'P':
				id = Integer.parseInt(arg);
				switch (id) {
					case 0:
						value = GameCanvas2.hero.mapX;
						break;
					case 1:
						value = GameCanvas2.hero.mapY;
				}
				break;
			case 'E':
				parts = GameUtil.split(arg, "|");
				if (parts.length == 2) {
					id = Integer.parseInt(parts[0]);
					int minLevel = Integer.parseInt(parts[1]);
					size = GameCanvas2.hero.inventory.size();

					for (int j = 0; j < size; ++j) {
						short[] entry = (short[]) GameCanvas2.hero.inventory.elementAt(j);
						if (entry[0] == 1) {
							Equip equip = GameResources.findEquip(entry[1]);
							if (minLevel > 0) {
								if (equip.equipment.id == id && equip.level >= minLevel) {
									value += entry[2];
								}
							} else if (equip.equipment.id == id) {
								value += entry[2];
							}
						}
					}

					size = GameResources.activeTaskIds.length;

					for (int j = 0; j < size; ++j) {
						Equip equip;
						if ((equip = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].units[j]) != null) {
							if (minLevel > 0) {
								if (equip.equipment.id == id && equip.level >= minLevel) {
									++value;
								}
							} else if (equip.equipment.id == id) {
								++value;
							}
						}
					}
				}
				break;
			case 'W':
				id = Integer.parseInt(arg);
				size = GameCanvas2.hero.inventory.size();

				for (int j = 0; j < size; ++j) {
					short[] entry = (short[]) GameCanvas2.hero.inventory.elementAt(j);
					if (entry[0] == 2 && entry[1] == id) {
						value += entry[2];
					}
				}
				break;
			case 'H':
				id = Integer.parseInt(arg);
				switch (id) {
					case 22:
						value = GameCanvas2.hero.gold;
				}
		}

		return value;
	}

	private static void placeActor(Vector list, int id, int posX, int posY, int facing, int type) {
		Unit unit;
		if ((unit = GameCanvas2.findEntity(list, id, type)) != null) {
			if (posX > 0 && posY > 0) {
				unit.mapX = posX;
				unit.mapY = posY;
			}

			unit.facing = facing;
			unit.setState(-1, true);
		}
	}

	private static void setFlag(int kind, int id, boolean value) {
		Unit entry;
		int size;
		int j;
		switch (kind) {
			case 1:
				GameCanvas2.hero.inactive = value;
				break;
			case 2:
				if ((entry = GameCanvas2.findEntity(GameCanvas2.npcs, id, 1)) != null) {
					entry.inactive = value;
				}
				break;
			case 3:
			case 4:
				size = GameCanvas2.monsters.size();

				for (j = 0; j < size; ++j) {
					Unit unit = (Unit) GameCanvas2.monsters.elementAt(j);
					if (unit instanceof Monster2) {
						Monster2 monster = (Monster2) unit;
						if (id == monster.template.enemyId) {
							monster.inactive = value;
						}
					} else if (unit instanceof Monster) {
						Monster monster = (Monster) unit;
						if (id == monster.stats.enemyId) {
							monster.inactive = value;
						}
					}
				}
				break;
			case 5:
				switch (id) {
					case 0:
						GameCanvas2.gameMap.locked = value;
						break;
					default:
						GameResources.setUiLayoutFlag(id, value);
						break;
				}
				break;
			case 6:
				if ((entry = GameCanvas2.findEntity(GameCanvas2.npcs, id, 0)) == null) {
					entry = GameCanvas2.findEntity(GameCanvas2.spriteBuffer, id, 0);
				}

				if (entry != null) {
					entry.inactive = value;
				}
				break;
			case 7:
				switch (id) {
					case 0:
						GameCanvas2.gameMap.lockMove = value;
						break;
					case 1:
						GameCanvas2.gameMap.showHud = value;
				}
		}
	}

	private static void clearMarks() {
		GameCanvas2.hero.followedByCamera = false;
		int size = GameCanvas2.npcs.size();

		int j;
		Unit unit;
		for (j = 0; j < size; ++j) {
			unit = (Unit) GameCanvas2.npcs.elementAt(j);
			unit.followedByCamera = false;
		}

		size = GameCanvas2.monsters.size();

		for (j = 0; j < size; ++j) {
			unit = (Unit) GameCanvas2.monsters.elementAt(j);
			unit.followedByCamera = false;
		}
	}

	// Runs every queued action; only the one at index current reports back to this script.
	private void runPending(int current) {
		int size = pending.size();
		int[] args = null;

		for (int j = 0; j < size; ++j) {
			boolean b;
			if (j == current) {
				b = true;
			} else {
				b = false;
			}

			switch ((args = (int[]) pending.elementAt(j))[0]) {
				case 0:
					switch (args[1]) {
						case 1:
							GameCanvas2.hero.roleIndex = args[2];
							GameCanvas2.hero.playAnimation(args[3], args[4], args[5], this, b);
							break;
						case 2:
							Unit unit;
							if ((unit = GameCanvas2.findEntity(GameCanvas2.npcs, args[2], 1)) != null) {
								unit.playAnimation(args[3], args[4], args[5], this, b);
							}
							break;
						case 3:
						case 4:
							if ((unit = GameCanvas2.findEntity(GameCanvas2.monsters, args[2], 2)) != null) {
								unit.playAnimation(args[3], args[4], args[5], this, b);
							}
							break;
						case 6:
							if ((unit = GameCanvas2.findEntity(GameCanvas2.npcs, args[2], 0)) != null) {
								unit.playAnimation(args[3], args[4], args[5], this, b);
							}
					}
					break;
				case 1:
					Projectile proj = new Projectile();
					proj.animation = GameResources.getEntry((short) args[2], true);
					if (args[1] == 0) {
						proj.animation.play(-1);
					} else {
						proj.animation.play(args[1]);
					}

					proj.mapX = args[3];
					proj.mapY = args[4];
					if (b) {
						proj.state = 0;
					} else {
						proj.state = 1;
					}

					proj.runner = this;
					proj.anchor = args[6];
					GameCanvas2.projectiles.addElement(proj);
					GameCanvas2.spritesDirty = true;
					break;
				case 2:
					switch (args[1]) {
						case 1:
							GameCanvas2.openMenu(args[3], args[4], args[5]);
							if (b) {
								this.waiting = false;
							}
							break;
						case 2:
							GameCanvas.pendingKey = args[5];
							if (b) {
								this.waiting = false;
							}
							break;
						case 4:
							GameLoop.scene.startShake(args[2]);
							if (b) {
								this.waiting = false;
							}
					}
					break;
				case 3:
					switch (args[1]) {
						case 1:
							GameCanvas2.hero.setMapTarget(args[1], args[2], args[3], args[4], this, b);
							break;
						case 2:
							switch (args[5]) {
								case 0:
									GameCanvas2.hero.setMapTarget(9, args[2], args[3], 0, this, b);
									break;
								case 1:
									GameCanvas2.hero.setMapTarget(args[1], args[2], args[3], 0, this, b);
							}
							break;
						case 3:
							switch (args[2]) {
								case 1:
									GameCanvas2.hero.setMapTarget(3, 0, 0, 0, this, b);
									break;
								case 3:
									GameCanvas2.hero.setMapTarget(4, 0, 0, 0, this, b);
									break;
								case 7:
									GameCanvas2.hero.setMapTarget(5, 0, 0, 0, this, b);
									break;
								case 9:
									GameCanvas2.hero.setMapTarget(6, 0, 0, 0, this, b);
							}
							break;
						case 4:
							GameCanvas2.hero.setMapTarget(7, 0, 0, 0, this, b);
							break;
						case 5:
							GameCanvas2.hero.setMapTarget(8, 0, 0, 0, this, b);
					}
			}
		}

		pending.removeAllElements();
	}

	public final void reset() {
		this.active = false;
		this.ended = false;
		this.waiting = false;
		this.pc = 0;
	}

	// Each command's first char is its opcode, the following chars are its arguments.
	public final synchronized void step() {
		if (this.commands == null) {
			this.active = false;
			this.ended = true;
		} else {
			if (this.pc >= this.commands.length) {
				this.pc = 0;
			}

			this.active = true;
			if (!this.waiting) {
				if (!this.ended) {
					String cmd;
					switch ((cmd = this.commands[this.pc]).charAt(0)) {
						case '\u0000':
							this.advance();
							break;
						case '\u0001':
							this.jump(cmd);
							break;
						case '\u0002':
							this.jumpIfZero(cmd);
							break;
						case '\u0003':
							this.jumpIfNonZero(cmd);
							break;
						case '\u0004':
							this.jumpIfPositive(cmd);
							break;
						case '\u0005':
							this.jumpIfNegative(cmd);
							break;
						case '\u0006':
							this.jumpIfNotPositive(cmd);
							break;
						case '\u0007':
							this.jumpIfNotNegative(cmd);
							break;
						case '\b':
						case '\n':
						case '\u000b':
						case '\u000e':
						case '\u000f':
							this.runArithmetic(cmd);
							break;
						case '\t':
						case '\f':
						case '\r':
							this.runAssignment(cmd);
							break;
						case '\u0014':
							this.runDialog(cmd);
							break;
						case '\u0015':
							this.runText(cmd);
							break;
						case '\u0017':
							this.startTask(cmd);
							break;
						case '\u0018':
							this.finishTask(cmd);
							break;
						case '\u001e':
							this.placeCommand(cmd);
							break;
						case '\u001f':
							this.clearFlagCommand(cmd);
							break;
						case ' ':
							this.setFlagCommand(cmd);
							break;
						case '!':
							this.spawnNpc(cmd);
							break;
						case '"':
							this.removeEntity(cmd);
							break;
						case '#':
							this.setIconCommand(cmd);
							break;
						case '$':
							this.openScriptMenu(cmd);
							break;
						case '%':
							this.startSequence(cmd);
							break;
						case '&':
							this.startEvent(cmd);
							break;
						case '\'':
							this.queueAction(cmd);
							break;
						case '(':
							this.runQueued(cmd);
							break;
						case ')':
							this.playAnimationCommand(cmd);
							break;
						case '*':
							this.addProjectile(cmd);
							break;
						case '+':
							this.specialCommand(cmd);
							break;
						case ',':
							this.letterboxCommand(cmd);
							break;
						case '-':
							this.releaseResource(cmd);
							break;
						case '.':
							this.setFlying(cmd);
							break;
						case '/':
							this.setPositionCommand(cmd);
							break;
						case '0':
							this.setBlocking(cmd);
							break;
						case '1':
							this.setCanvasVisibility(cmd);
							break;
						case '2':
							this.setStateFlag(cmd);
							break;
						case '3':
							this.setCanSwitchRole(cmd);
							break;
						case '4':
							this.offerPurchase(cmd);
							break;
						case 'c':
							this.ended = true;
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private void offerPurchase(String cmd) {
		char offer = cmd.charAt(1);
		GameLoop.save.handleKey(offer, this);
		this.waiting = true;
		this.pc++;
	}

	private void setCanSwitchRole(String cmd) {
		switch (cmd.charAt(1)) {
			case '\u0000':
				GameCanvas2.hero.canSwitchRole = false;
				break;
			case '\u0001':
				GameCanvas2.hero.canSwitchRole = true;
		}

		this.pc++;
	}

	private void setStateFlag(String cmd) {
		switch (cmd.charAt(1)) {
			case '\u0000':
				GameCanvas2.autoDemoFlag = false;
				break;
			case '\u0001':
				GameCanvas2.autoDemoFlag = true;
		}

		this.pc++;
	}

	private void setCanvasVisibility(String cmd) {
		switch (cmd.charAt(1)) {
			case '\u0000':
				GameCanvas.visible = false;
				break;
			case '\u0001':
				GameCanvas.visible = true;
				GameCanvas.stage = 0;
				break;
			default:
				GameCanvas.stage = cmd.charAt(1);
		}

		this.pc++;
	}

	private void setBlocking(String cmd) {
		char objType = cmd.charAt(1);
		char id = cmd.charAt(2);
		char flag = cmd.charAt(3);
		switch (objType) {
			case '\u0003':
			case '\u0004':
				Unit unit;
				if ((unit = GameCanvas2.findEntity(GameCanvas2.monsters, id, 2)) != null) {
					unit.hostile = flag != 0;
				}
		}

		this.pc++;
	}

	private void setPositionCommand(String cmd) {
		char scope = cmd.charAt(1);
		char objType = cmd.charAt(2);
		char type = cmd.charAt(3);
		char posX = cmd.charAt(4);
		char posY = cmd.charAt(5);
		char facing = cmd.charAt(6);
		if (posY <= 0) {
			facing = 0;
		}

		Unit unit;
		switch (scope) {
			case '\u0001':
				GameCanvas2.hero.playAction(type, posX, posY, facing);
				break;
			case '\u0002':
				if ((unit = GameCanvas2.findEntity(GameCanvas2.npcs, objType, 1)) != null) {
					unit.playAction(type, posX, posY, facing);
				}
				break;
			case '\u0003':
			case '\u0004':
				if ((unit = GameCanvas2.findEntity(GameCanvas2.monsters, objType, 2)) != null) {
					unit.playAction(type, posX, posY, facing);
				}
				break;
			case '\u0006':
				if ((unit = GameCanvas2.findEntity(GameCanvas2.npcs, objType, 0)) != null) {
					unit.playAction(type, posX, posY, facing);
				}
		}

		this.pc++;
	}

	private void setFlying(String cmd) {
		switch (cmd.charAt(1)) {
			case '\u0000':
				GameCanvas2.hero.actionState = 0;
				GameCanvas2.hero.flying = false;
				GameCanvas2.hero.setState(-1, true);
				break;
			case '\u0001':
				GameCanvas2.hero.actionState = 6;
				GameCanvas2.hero.flying = true;
				GameCanvas2.hero.setState(-1, true);
				break;
			case '\u0002':
				GameCanvas2.hero.noFly = true;
				break;
			case '\u0003':
				GameCanvas2.hero.noFly = false;
		}

		this.pc++;
	}

	private void releaseResource(String cmd) {
		char type = cmd.charAt(1);
		char stageIndex = cmd.charAt(2);
		switch (type) {
			case '\u0001':
				GameResources.releaseEquipment(stageIndex);
				break;
			case '\u0002':
				GameResources.releaseGoods(stageIndex);
				break;
			case '\u0003':
				GameResources.releaseSkillData(stageIndex);
				break;
			case '\u0004':
				GameResources.releaseUiLayout(stageIndex);
				break;
			case '\u0005':
				GameCanvas2.removeProjectile(stageIndex);
		}

		this.pc++;
	}

	private void letterboxCommand(String cmd) {
		char target = cmd.charAt(1);
		char arg = cmd.charAt(2);
		switch (target) {
			case '\u0000':
				GameLoop.scene.startScrollIn(arg, this);
				break;
			case '\u0001':
				GameLoop.scene.startScrollOut(arg, this);
		}

		this.waiting = true;
		this.pc++;
	}

	private void specialCommand(String cmd) {
		char type = cmd.charAt(1);
		char flag = cmd.charAt(2);
		Npc npc;
		switch (type) {
			case '\u0000':
				GameCanvas2.hero.resetRoles(flag);
				break;
			case 999:
				GameLoop.setScene(31);
				GameCanvas.visible = true;
				this.ended = true;
				GameLoop.scene.transitionDone = false;
				break;
			default:
				if ((npc = (Npc) GameCanvas2.findEntity(GameCanvas2.spriteBuffer, type, 0)) != null) {
					switch (flag) {
						case '\u0000':
							npc.disabled = true;
							break;
						default:
							npc.disabled = false;
					}
				}
		}

		this.pc++;
	}

	private void addProjectile(String cmd) {
		char state = cmd.charAt(1);
		char animId = cmd.charAt(2);
		char posX = cmd.charAt(3);
		char posY = cmd.charAt(4);
		char projState = cmd.charAt(5);
		Projectile proj = new Projectile();
		proj.animation = GameResources.getEntry((short) animId, true);
		if (state == 0) {
			proj.animation.update(-1, -1);
		} else {
			proj.animation.update(state, -1);
		}

		proj.mapX = posX;
		proj.mapY = posY;
		proj.state = projState;
		proj.runner = this;
		proj.anchor = cmd.charAt(6);
		GameCanvas2.projectiles.addElement(proj);
		GameCanvas2.spritesDirty = true;
		if (projState == 0) {
			this.waiting = true;
		}

		this.pc++;
	}

	private void runQueued(String cmd) {
		char index = cmd.charAt(1);
		this.waiting = true;
		this.runPending(index);
		this.pc++;
	}

	private void playAnimationCommand(String cmd) {
		char scope = cmd.charAt(1);
		char objType = cmd.charAt(2);
		char type = cmd.charAt(3);
		char stateId = cmd.charAt(4);
		char duration = cmd.charAt(5);
		Unit unit;
		switch (scope) {
			case '\u0001':
				GameCanvas2.hero.roleIndex = objType;
				GameCanvas2.hero.playAnimation(type, stateId, duration, this, true);
				break;
			case '\u0002':
				if ((unit = GameCanvas2.findEntity(GameCanvas2.npcs, objType, 1)) != null) {
					unit.playAnimation(type, stateId, duration, this, true);
				}
				break;
			case '\u0003':
			case '\u0004':
				if ((unit = GameCanvas2.findEntity(GameCanvas2.monsters, objType, 2)) != null) {
					unit.playAnimation(type, stateId, duration, this, true);
				}
				break;
			case '\u0006':
				if ((unit = GameCanvas2.findEntity(GameCanvas2.npcs, objType, 0)) != null) {
					unit.playAnimation(type, stateId, duration, this, true);
				}
		}

		this.waiting = true;
		this.pc++;
	}

	private void queueAction(String cmd) {
		int j = 0;

		int[] entry;
		for (entry = new int[7]; j < 7; ++j) {
			entry[j] = cmd.charAt(j + 1);
		}

		this.pending.addElement(entry);
		this.pc++;
	}

	private void startEvent(String cmd) {
		char id = cmd.charAt(1);
		GameLoop.scene.setTimer(id, this);
		this.waiting = true;
		this.pc++;
	}

	private void startSequence(String cmd) {
		char flag = cmd.charAt(1);
		char posX = cmd.charAt(2);
		char posY = cmd.charAt(3);
		clearMarks();
		GameLoop.scene.startMove(flag, posX, posY, this);
		this.waiting = true;
		this.pc++;
	}

	private void openScriptMenu(String cmd) {
		GameLoop.scene.previousMapId = GameCanvas2.gameMap.mapId;
		GameLoop.scene.pendingAction = cmd.charAt(1);
		GameLoop.scene.menuState = this;
		GameLoop.scene.scriptMapChange = true;
		this.waiting = true;
		this.pc++;
	}

	private void setIconCommand(String cmd) {
		char scope = cmd.charAt(1);
		char id = cmd.charAt(2);
		char icon = cmd.charAt(3);
		Unit unit;
		switch (scope) {
			case '\u0001':
				GameCanvas2.hero.setIcon(icon);
				break;
			case '\u0002':
				if ((unit = GameCanvas2.findEntity(GameCanvas2.npcs, id, 1)) != null) {
					unit.setIcon(icon);
				}
				break;
			case '\u0003':
			case '\u0004':
				if ((unit = GameCanvas2.findEntity(GameCanvas2.monsters, id, 2)) != null) {
					unit.setIcon(icon);
				}
				break;
			case '\u0006':
				if ((unit = GameCanvas2.findEntity(GameCanvas2.npcs, id, 0)) != null) {
					unit.setIcon(icon);
				}
		}

		this.pc++;
	}

	private void removeEntity(String cmd) {
		char idx = cmd.charAt(1);
		char arg = cmd.charAt(2);
		MapEntity entity;
		switch (idx) {
			case '\u0002':
				if ((entity = GameCanvas2.findEntity(GameCanvas2.npcs, arg, 1)) != null) {
					GameCanvas2.npcs.removeElement(entity);
					entity.releaseFrames();
					GameCanvas2.spritesDirty = true;
					GameLoop.scene.entityRemoved = true;
				}
				break;
			case '\u0003':
			case '\u0004':
				if ((entity = GameCanvas2.findEntity(GameCanvas2.monsters, arg, 2)) != null) {
					GameCanvas2.monsters.removeElement(entity);
					entity.releaseFrames();
					GameCanvas2.spritesDirty = true;
					GameLoop.scene.entityRemoved = true;
				}
				break;
			case '\u0005':
				GameResources.releaseHead(arg);
				break;
			case '\u0006':
				if ((entity = GameCanvas2.findEntity(GameCanvas2.npcs, arg, 0)) != null) {
					GameCanvas2.npcs.removeElement(entity);
					entity.releaseFrames();
					GameCanvas2.spritesDirty = true;
					GameLoop.scene.entityRemoved = true;
				}
		}

		this.pc++;
	}

	private void spawnNpc(String cmd) {
		char resourceId = cmd.charAt(2);
		char posX = cmd.charAt(3);
		char posY = cmd.charAt(4);
		char facing = cmd.charAt(5);
		Npc npc = new Npc(resourceId);
		npc.mapX = posX;
		npc.mapY = posY;
		npc.facing = facing;
		npc.kind = 99;
		GameCanvas2.gameMap.entityCount++;
		npc.spawnIndex = GameCanvas2.gameMap.entityCount;
		GameCanvas2.npcs.addElement(npc);
		GameCanvas2.spritesDirty = true;
		this.pc++;
	}

	private void setFlagCommand(String cmd) {
		this.setFlag(cmd.charAt(1), cmd.charAt(2), true);
		this.pc++;
	}

	private void clearFlagCommand(String cmd) {
		this.setFlag(cmd.charAt(1), cmd.charAt(2), false);
		this.pc++;
	}

	private void placeCommand(String cmd) {
		char objType = cmd.charAt(1);
		char id = cmd.charAt(2);
		char posX = cmd.charAt(3);
		char posY = cmd.charAt(4);
		char facing = cmd.charAt(5);
		switch (objType) {
			case '\u0001':
				if (posX > 0 && posY > 0) {
					GameCanvas2.hero.mapX = posX;
					GameCanvas2.hero.mapY = posY;
				}

				switch (facing) {
					case '\u0000':
					case '\u0001':
					case '\u0002':
					case '\u0003':
						GameCanvas2.hero.facing = facing;
				}

				if (GameCanvas2.hero.roleIndex != id) {
					GameCanvas2.hero.switchRole(false);
				}

				GameCanvas2.hero.setState(-1, true);
				break;
			case '\u0002':
				placeActor(GameCanvas2.npcs, id, posX, posY, facing, 1);
				break;
			case '\u0003':
			case '\u0004':
				placeActor(GameCanvas2.monsters, id, posX, posY, facing, 2);
				break;
			case '\u0006':
				placeActor(GameCanvas2.npcs, id, posX, posY, facing, 0);
		}

		GameCanvas2.spritesDirty = true;
		this.pc++;
	}

	private void finishTask(String cmd) {
		char id = cmd.charAt(1);
		int size = GameCanvas2.effectSprites.size();

		int j;
		int[] evt;
		for (j = 0; j < size; ++j) {
			evt = (int[]) GameCanvas2.effectSprites.elementAt(j);
			if (evt[0] == id) {
				GameCanvas2.effectSprites.removeElement(evt);
				break;
			}
		}

		size = GameResources.tasks.length;

		for (j = 0; j < size; ++j) {
			if (GameResources.tasks[j].id == id) {
				GameResources.tasks[j].state = 2;
				break;
			}
		}

		this.pc++;
	}

	private void startTask(String cmd) {
		int[] evt = new int[5];
		evt[0] = cmd.charAt(1);
		evt[1] = cmd.charAt(2);
		evt[2] = cmd.charAt(3);
		evt[3] = cmd.charAt(4);
		evt[4] = cmd.charAt(5);
		GameCanvas2.effectSprites.addElement(evt);
		GameCanvas2.fieldLevels[evt[4]] = 0;
		int size = GameResources.tasks.length;

		for (int j = 0; j < size; ++j) {
			if (GameResources.tasks[j].id == evt[0]) {
				GameResources.tasks[j].state = 1;
				GameResources.tasks[j].load();
				GameLoop.scene.showDialog(GameResources.tasks[j].content, 2, 1, this);
				this.waiting = true;
				break;
			}
		}

		this.pc++;
	}

	private void runText(String cmd) {
		char id = cmd.charAt(1);
		String arg = cmd.substring(3);
		GameLoop.scene.showDialog(arg, id, 1, this);
		this.waiting = true;
		this.pc++;
	}

	private void runDialog(String cmd) {
		char slot = cmd.charAt(1);
		char flag = cmd.charAt(2);
		char posX = cmd.charAt(3);
		String arg = cmd.substring(5);
		GameLoop.scene.showMessage(slot, flag, posX, arg, this);
		this.waiting = true;
		this.pc++;
	}

	private void runAssignment(String cmd) {
		char target = cmd.charAt(1);
		String arg0 = cmd.substring(2, target + 2);
		String arg1 = cmd.substring(target + 3);
		int amount = evalOperand(arg1);
		this.assign(cmd.charAt(0), amount, arg0);
		this.pc++;
	}

	// '\t' sets the target, '\f' adds to it and '\r' subtracts from it.
	private void assign(char op, int amount, String target) {
		char kind = target.charAt(0);
		String arg = target.substring(1);
		switch (kind) {
			case 'A': {
				int id = Integer.parseInt(arg);
				switch (op) {
					case '\f':
						GameCanvas2.hero.setEquipSlot(1, id, amount);
						break;
					case '\r':
						GameCanvas2.hero.setEquipSlot(0, id, amount);
						break;
				}
				break;
			}
			case 'E': {
				String[] parts = GameUtil.split(arg, "|");
				if (parts.length == 2) {
					int id = Integer.parseInt(parts[0]);
					int level = Integer.parseInt(parts[1]);
					switch (op) {
						case '\t':
							if (amount > 0) {
								GameCanvas2.hero.addItems(id, (byte) level, amount);
								break;
							}
							GameCanvas2.hero.removeEquip(1, id, level, -amount);
							break;
						case '\f':
							if (id >= 440 && id <= 445) {
								GameCanvas2.hero.points += amount;
							}
							GameCanvas2.hero.addItems(id, (byte) level, amount);
							break;
						case '\r':
							GameCanvas2.hero.removeEquip(1, id, level, amount);
							break;
					}
				}
				break;
			}
			case 'H': {
				int id = Integer.parseInt(arg);
				switch (op) {
					case '\t':
						switch (id) {
							case 21:
								for (int j = 0; j < GameCanvas2.hero.roles.length; ++j) {
									GameCanvas2.hero.roles[j].tierProgress = amount;
								}
								break;
							case 22:
								GameCanvas2.hero.gold = amount;
								break;
							case 31:
								GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].streak = amount;
								break;
							case 32: {
								int size = GameCanvas2.bannerSprites.size();
								boolean found = false;
								for (int j = 0; j < size; ++j) {
									if (((Integer) GameCanvas2.bannerSprites.elementAt(j)).intValue() == amount) {
										found = true;
										break;
									}
								}
								if (!found) {
									GameCanvas2.bannerSprites.addElement(new Integer(amount));
								}
								break;
							}
						}
						break;
					case '\f':
						switch (id) {
							case 21:
								for (int j = 0; j < GameCanvas2.hero.roles.length; ++j) {
									GameCanvas2.hero.roles[j].tierProgress += amount;
								}
								break;
							case 22:
								GameCanvas2.hero.gold += amount;
								break;
							case 31:
								GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].streak += amount;
								break;
						}
						break;
					case '\r':
						switch (id) {
							case 21:
								for (int j = 0; j < GameCanvas2.hero.roles.length; ++j) {
									GameCanvas2.hero.roles[j].tierProgress -= amount;
								}
								break;
							case 22:
								GameCanvas2.hero.gold -= amount;
								break;
							case 31:
								GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].streak -= amount;
								break;
						}
						break;
				}
				break;
			}
			case 'R': {
				int id = Integer.parseInt(arg);
				if (kind >= 0 && id < GameCanvas2.skillLevels.length) {
					switch (op) {
						case '\t':
							GameCanvas2.skillLevels[id] = amount;
							break;
						case '\f':
							GameCanvas2.skillLevels[id] += amount;
							break;
						case '\r':
							GameCanvas2.skillLevels[id] -= amount;
							break;
					}
				}
				break;
			}
			case 'V': {
				int id = Integer.parseInt(arg);
				if (kind >= 0 && id < GameCanvas2.fieldLevels.length) {
					switch (op) {
						case '\t':
							GameCanvas2.fieldLevels[id] = amount;
							break;
						case '\f':
							GameCanvas2.fieldLevels[id] += amount;
							break;
						case '\r':
							GameCanvas2.fieldLevels[id] -= amount;
							break;
					}
				}
				break;
			}
			case 'W': {
				int id = Integer.parseInt(arg);
				switch (op) {
					case '\t':
						if (amount > 0) {
							GameCanvas2.hero.addStack(id, amount);
							break;
						}
						GameCanvas2.hero.removeItem(2, id, -amount);
						break;
					case '\f':
						GameCanvas2.hero.addStack(id, amount);
						break;
					case '\r':
						GameCanvas2.hero.removeItem(2, id, amount);
						break;
				}
				break;
			}
		}
	}

	private void runArithmetic(String cmd) {
		char target = cmd.charAt(1);
		String arg0 = cmd.substring(2, target + 2);
		String arg1 = cmd.substring(target + 3);
		this.evalExpression(cmd.charAt(0), arg0, arg1);
		this.pc++;
	}

	// '\b' compares both operands; the others store their result in a fixed register.
	private void evalExpression(char op, String left, String right) {
		int lhs = evalOperand(left);
		int rhs = evalOperand(right);
		switch (op) {
			case '\b':
				this.compareResult = lhs - rhs;
				break;
			case '\n':
				GameCanvas2.skillLevels[0] = lhs + rhs;
				break;
			case '\u000b':
				GameCanvas2.skillLevels[1] = lhs - rhs;
				if (GameCanvas2.skillLevels[1] < 0) {
					GameCanvas2.skillLevels[1] = 0;
				}
				break;
			case '\u000e':
				GameCanvas2.skillLevels[2] = lhs * rhs;
				break;
			case '\u000f':
				GameCanvas2.skillLevels[3] = lhs / rhs;
				break;
		}
	}

	private void jumpIfNotNegative(String cmd) {
		this.jumpTarget = cmd.charAt(1);
		if (this.compareResult >= 0) {
			this.pc = this.jumpTarget;
		} else {
			++this.pc;
		}
	}

	private void jumpIfNotPositive(String cmd) {
		this.jumpTarget = cmd.charAt(1);
		if (this.compareResult <= 0) {
			this.pc = this.jumpTarget;
		} else {
			++this.pc;
		}
	}

	private void jumpIfNegative(String cmd) {
		this.jumpTarget = cmd.charAt(1);
		if (this.compareResult < 0) {
			this.pc = this.jumpTarget;
		} else {
			++this.pc;
		}
	}

	private void jumpIfPositive(String cmd) {
		this.jumpTarget = cmd.charAt(1);
		if (this.compareResult > 0) {
			this.pc = this.jumpTarget;
		} else {
			++this.pc;
		}
	}

	private void jumpIfNonZero(String cmd) {
		this.jumpTarget = cmd.charAt(1);
		if (this.compareResult != 0) {
			this.pc = this.jumpTarget;
		} else {
			++this.pc;
		}
	}

	private void jumpIfZero(String cmd) {
		this.jumpTarget = cmd.charAt(1);
		if (this.compareResult == 0) {
			this.pc = this.jumpTarget;
		} else {
			++this.pc;
		}
	}

	private void jump(String cmd) {
		char id = cmd.charAt(1);
		this.pc = id;
	}

	private void advance() {
		++this.pc;
	}
}
