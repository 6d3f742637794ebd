package base;

import unnamed.Equip;
import unnamed.GameResources;

public final class PlayerTicker extends Thread {
    public final void run() {
        // State 10 leaves the scene untouched: progress and busy are only reset for the other
        // states.
        if (GameLoop.menuState == 10) {
            return;
        }
        GameLoop.scene.progress = 1;
        GameLoop.scene.busy = false;
        // Any state other than 1, 2 or 3 returns here with busy already false and loadingBar left
        // set.
        switch (GameLoop.menuState) {
            case 1:
                GameLoop.scene.totalSteps = 46;
                GameResources.loadResources();
                GameLoop.scene.reset();
                GameLoop.scene.progress++;
                GameLoop.scene.startMode = GameResources.mode;
                ensureEngines(false);
                applyFlags();
                GameLoop.scene.progress++;
                restoreLevel();
                break;
            case 2:
                GameLoop.scene.totalSteps = 46;
                GameResources.loadResources();
                GameLoop.scene.reset();
                GameLoop.scene.progress++;
                // Both engines are dropped first so that ensureEngines below builds new ones for a
                // new game instead of reusing the old ones.
                if (GameCanvas2.mapHolder != null) {
                    GameCanvas2.mapHolder.releaseFrames();
                    GameCanvas2.mapHolder = null;
                }
                GameLoop.scene.progress++;
                if (GameCanvas2.player != null) {
                    GameCanvas2.player.release();
                    GameCanvas2.player = null;
                }
                GameResources.reset();
                GameLoop.scene.progress++;
                ensureEngines(true);
                // Must run after ensureEngines: flag 2 writes into mapHolder, which would still be
                // null after the release above.
                applyFlags();
                GameCanvas2.mapHolder.visible = true;
                GameCanvas2.mapHolder.setState(-1, true);
                GameCanvas2.player.centerCamera(GameCanvas2.mapHolder.startX, GameCanvas2.mapHolder.startY);
                GameCanvas2.player.followCamera(GameCanvas2.mapHolder.startX, GameCanvas2.mapHolder.startY, GameCanvas2.mapHolder.facing);
                GameLoop.scene.progress++;
                break;
            case 3:
                GameLoop.scene.totalSteps = 21;
                GameLoop.scene.reset();
                {
                    // Snapshot taken before the map is rebuilt; the comparison below updates roles
                    // only if reversed changed meanwhile.
                    GameResources.paused = GameResources.reversed;
                    GameLoop.scene.progress++;
                    GameCanvas2.player.release();
                    GameCanvas2.player = null;
                }
                GameLoop.scene.progress++;
                GameCanvas2.player = new GameMap(GameLoop.scene.startMode, false);
                GameLoop.scene.progress++;
                if (GameResources.reversed != GameResources.paused) {
                    Hero hero = GameCanvas2.mapHolder;
                    int ctrlCount = hero.roles.length;
                    for (int idx = 0; idx < ctrlCount; idx++) {
                        hero.roles[idx].update();
                    }
                }
                Hero.refreshQuestStates();
                GameCanvas2.mapHolder.target = null;
                GameCanvas2.player.update();
                GameLoop.scene.progress++;
                {
                    restoreLevel();
                    GameCanvas2.mapHolder.mode = 0;
                }
                break;
            default: { return; }
        }
        GameLoop.setScene(20);
        GameLoop.scene.busy = true;
        if (GameLoop.scene != null && GameCanvas2.player != null) {
            GameResources.setMapState((short) GameCanvas2.player.mapId, (byte) 1);
            GameLoop.scene.progress++;
            GameCanvas2.spritesDirty = true;
            GameLoop.scene.initGame();
            GameLoop.scene.progress++;
            GameLoop.scene.initWorld();
            GameLoop.scene.progress++;
            int nodeTotal = GameResources.mapNodes.length;
            GameLoop.scene.sceneList.removeAllElements();
            for (int nodeIdx = 0; nodeIdx < nodeTotal; nodeIdx++) {
                if (GameResources.mapNodes[nodeIdx].status == 1) {
                    GameLoop.scene.sceneList.addElement(GameResources.mapNodes[nodeIdx]);
                }
            }
            GameLoop.scene.progress++;
            int entTotal = GameCanvas2.spriteBuffer.size();
            for (int entIdx = 0; entIdx < entTotal; entIdx++) {
                MapEntity ent;
                Npc npcEntry;
                // Only the first kind-5 NPC with subType 0 and positive requiredCount and targetId
                // creates the Equip; the rest are ignored.
                if ((ent = (MapEntity) GameCanvas2.spriteBuffer.elementAt(entIdx))
                        instanceof Npc && ((npcEntry = (Npc) ent).kind == 5 && npcEntry.subType == 0 && npcEntry.requiredCount > 0 && npcEntry.targetId > 0)) {
                    GameLoop.scene.equip = new Equip(npcEntry.targetId);
                    break;
                }
            }
            GameLoop.scene.progress++;
            GameLoop.scene.ambientId = GameResources.getSetting(7);
            GameLoop.scene.startTime = System.currentTimeMillis();
            GameLoop.scene.progress++;
            // Exactly one start path runs: music if it is ready, otherwise the map trigger,
            // otherwise scene 0 with the canvas shown.
            if (GameLoop.scene.music != null && GameLoop.scene.musicReady) {
                GameLoop.scene.music.looping = false;
                GameLoop.scene.music.start();
            } else if (GameCanvas2.player.trigger != null) {
                GameCanvas2.player.trigger.checkTrigger();
            } else {
                GameLoop.scene.goTo(0, null);
                GameCanvas.visible = true;
            }
        }
        GameLoop.loadingBar = null;
    }

    /**
     * Creates each engine only if it is missing, so state 1 keeps any existing ones. Progress
     * always advances by three.
     */
    private static void ensureEngines(boolean forNewGame) {
        GameLoop.scene.progress++;
        if (GameCanvas2.player == null) {
            GameCanvas2.player = new GameMap(GameLoop.scene.startMode, forNewGame);
        }
        GameLoop.scene.progress++;
        if (GameCanvas2.mapHolder == null) {
            GameCanvas2.mapHolder = new Hero(forNewGame);
        }
        GameLoop.scene.progress++;
    }

    // Places the hero on the first kind-6 entity whose mode matches the current spawn rules.
    private static void placeAtSpawn(boolean useEntityLookup) {
        for (int idx = 0, total = GameCanvas2.spriteBuffer.size(); idx < total; idx++) {
            if (GameCanvas2.spriteBuffer.elementAt(idx) instanceof Npc) {
                Npc entry;
                if ((entry = (Npc) GameCanvas2.spriteBuffer.elementAt(idx)).kind == 6) {
                    if (GameLoop.scene.spawnFlag) {
                        if (entry.mode == 3) {
                            GameCanvas2.mapHolder.placeAt(entry.startX, entry.startY, entry.facing);
                            return;
                        }
                    } else if (useEntityLookup) {
                        if (entry.mode == 1
                                && entry.targetId == GameLoop.scene.expectedId) {
                            GameCanvas2.mapHolder.placeAt(entry.startX, entry.startY, entry.facing);
                            return;
                        }
                    } else {
                        if (entry.mode == 1) {
                            GameCanvas2.mapHolder.placeAt(entry.startX, entry.startY, entry.facing);
                            return;
                        }
                    }
                }
            }
        }
    }

    private final void restoreLevel() {
        GameCanvas2.mapHolder.placeAt(0, 0, 0);
        placeAtSpawn(true);
        // Zero or negative coordinates count as no spawn found, so the second pass accepts any
        // mode-1 entity.
        if (GameCanvas2.mapHolder.startX <= 0 || GameCanvas2.mapHolder.startY <= 0) {
            placeAtSpawn(false);
        }
        GameLoop.scene.progress++;
        GameCanvas2.mapHolder.visible = true;
        GameCanvas2.mapHolder.setPose(0);
        GameCanvas2.mapHolder.flying = false;
        GameCanvas2.mapHolder.setState(-1, true);
        GameCanvas2.player.centerCamera(GameCanvas2.mapHolder.startX, GameCanvas2.mapHolder.startY);
        GameCanvas2.player.followCamera(GameCanvas2.mapHolder.startX, GameCanvas2.mapHolder.startY, GameCanvas2.mapHolder.facing);
        // spawnFlag applies to one placement only and is cleared once the hero is placed.
        GameLoop.scene.spawnFlag = false;
        GameLoop.scene.progress++;
    }

    /**
     * Only flags equal to 1 at indices 0 to 2 have an effect; other indices and a null array
     * change nothing.
     */
    private static void applyFlags() {
        GameLoop.save.load();
        if (GameLoop.save.flags != null) {
            for (int idx = 0; idx < GameLoop.save.flags.length; idx++) {
                if (GameLoop.save.flags[idx] == 1) {
                    switch (idx) {
                        default: { break; }
                        case 0: { GameCanvas2.skillLevels[17] = 1; break; }
                        case 1: { GameCanvas2.skillLevels[16] = 1; break; }
                        case 2: { GameCanvas2.mapHolder.damageScale = 2; break; }
                    }
                }
            }
        }
    }
}
