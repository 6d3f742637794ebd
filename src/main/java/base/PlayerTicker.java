/*
 * A background thread that loads or reloads the game world for the state in GameLoop.loadMode,
 * raising scene.loadProgress step by step against scene.loadTotal so a loading screen can follow
 * it. States 1 and 2 load all resources and make sure the map and hero exist: state 2 discards
 * both first and rebuilds them from saved data. State 3 swaps only the map for scene.targetMapId.
 * All three then switch to scene 20, set the map's state, refresh sprites, icons and the
 * teleporter list, and start play. All state is shared through static fields of GameLoop,
 * GameCanvas2 and GameResources.
 */
package base;

import unnamed.Equip;
import unnamed.GameResources;

public final class PlayerTicker extends Thread {
    public final void run() {
        // State 10 leaves the scene untouched: loadProgress and transitionDone are only reset for the other
        // states.
        if (GameLoop.loadMode == 10) {
            return;
        }
        GameLoop.scene.loadProgress = 1;
        GameLoop.scene.transitionDone = false;
        // Any state other than 1, 2 or 3 returns here with transitionDone already false and loadingAnimation left
        // set.
        switch (GameLoop.loadMode) {
            case 1:
                GameLoop.scene.loadTotal = 46;
                GameResources.loadAll();
                GameLoop.scene.pickRandomTip();
                GameLoop.scene.loadProgress++;
                // The target map comes from GameResources.mode after loadAll, and must be set
                // before ensureEngines reads it to build the map.
                GameLoop.scene.targetMapId = GameResources.mode;
                // Passing false means any engine created here starts fresh rather than from the
                // save; existing engines are kept as they are.
                ensureEngines(false);
                applyFlags();
                GameLoop.scene.loadProgress++;
                restoreLevel();
                break;
            case 2:
                GameLoop.scene.loadTotal = 46;
                GameResources.loadAll();
                GameLoop.scene.pickRandomTip();
                GameLoop.scene.loadProgress++;
                // Both engines are dropped first so that ensureEngines below builds new ones from the
                // slot instead of reusing the old ones.
                if (GameCanvas2.hero != null) {
                    GameCanvas2.hero.releaseFrames();
                    GameCanvas2.hero = null;
                }
                GameLoop.scene.loadProgress++;
                if (GameCanvas2.gameMap != null) {
                    GameCanvas2.gameMap.release();
                    GameCanvas2.gameMap = null;
                }
                GameResources.reset();
                GameLoop.scene.loadProgress++;
                ensureEngines(true);
                // Must run after ensureEngines: flag 2 writes into hero, which would still be
                // null after the release above.
                applyFlags();
                // Unlike states 1 and 3, no spawn search runs here: the hero keeps the position
                // loaded from the save, and the camera is centred on it before following.
                GameCanvas2.hero.followedByCamera = true;
                GameCanvas2.hero.setState(-1, true);
                GameCanvas2.gameMap.centerCamera(GameCanvas2.hero.mapX, GameCanvas2.hero.mapY);
                GameCanvas2.gameMap.followCamera(GameCanvas2.hero.mapX, GameCanvas2.hero.mapY, GameCanvas2.hero.facing);
                GameLoop.scene.loadProgress++;
                break;
            case 3:
                GameLoop.scene.loadTotal = 21;
                GameLoop.scene.pickRandomTip();
                {
                    // The reversed flag is recorded before the map is rebuilt. If constructing the
                    // new GameMap changes it, the check further down reloads every role of the
                    // hero.
                    GameResources.paused = GameResources.reversed;
                    GameLoop.scene.loadProgress++;
                    // State 3 requires an existing map and hero, because neither is created here
                    // when missing.
                    GameCanvas2.gameMap.release();
                    GameCanvas2.gameMap = null;
                }
                GameLoop.scene.loadProgress++;
                // The replacement map is built with loadSaved false, for the id already stored in
                // targetMapId.
                GameCanvas2.gameMap = new GameMap(GameLoop.scene.targetMapId, false);
                GameLoop.scene.loadProgress++;
                if (GameResources.reversed != GameResources.paused) {
                    Hero hero = GameCanvas2.hero;
                    int ctrlCount = hero.roles.length;
                    for (int idx = 0; idx < ctrlCount; idx++) {
                        hero.roles[idx].reload();
                    }
                }
                // The target is cleared after cleared entities are removed, so the hero keeps no
                // reference to an entity from the old map.
                Hero.removeClearedEntities();
                GameCanvas2.hero.target = null;
                GameCanvas2.gameMap.buildMinimap();
                GameLoop.scene.loadProgress++;
                {
                    restoreLevel();
                    // The hero's mode is reset only after restoreLevel has placed it and set its
                    // state.
                    GameCanvas2.hero.mode = 0;
                }
                break;
            default: { return; }
        }
        // The later writes go to whatever GameLoop.scene is after setScene(20), and the null check
        // below guards that object.
        GameLoop.setScene(20);
        GameLoop.scene.transitionDone = true;
        if (GameLoop.scene != null && GameCanvas2.gameMap != null) {
            // The map's state is set to 1 before its teleporter entries are rebuilt.
            GameResources.setMapState((short) GameCanvas2.gameMap.mapId, (byte) 1);
            GameLoop.scene.loadProgress++;
            GameCanvas2.spritesDirty = true;
            GameLoop.scene.refreshSprites();
            GameLoop.scene.loadProgress++;
            GameLoop.scene.loadIcons();
            GameLoop.scene.loadProgress++;
            int nodeTotal = GameResources.mapNodes.length;
            // The list is emptied first, so repeated loads do not add the same nodes twice.
            GameLoop.scene.mapEntries.removeAllElements();
            for (int nodeIdx = 0; nodeIdx < nodeTotal; nodeIdx++) {
                // The teleporter lists the maps of type 1 in /map/index.bin; one not yet visited
                // (level 0) is refused there.
                if (GameResources.mapNodes[nodeIdx].type == 1) {
                    GameLoop.scene.mapEntries.addElement(GameResources.mapNodes[nodeIdx]);
                }
            }
            GameLoop.scene.loadProgress++;
            int entTotal = GameCanvas2.spriteBuffer.size();
            for (int entIdx = 0; entIdx < entTotal; entIdx++) {
                MapEntity ent;
                Npc npcEntry;
                // Only the first Npc with kind 5, subType 0, a positive requiredCount and a
                // positive targetId gives an Equip. If none matches, equipCandidate keeps its
                // earlier value.
                if ((ent = (MapEntity) GameCanvas2.spriteBuffer.elementAt(entIdx))
                        instanceof Npc && ((npcEntry = (Npc) ent).kind == 5 && npcEntry.subType == 0 && npcEntry.requiredCount > 0 && npcEntry.targetId > 0)) {
                    GameLoop.scene.equipCandidate = new Equip(npcEntry.targetId);
                    break;
                }
            }
            GameLoop.scene.loadProgress++;
            GameLoop.scene.popupSprite = GameResources.getUiLayout(7);
            // The start time is stored beside the popup layout so that the popup's display can be
            // timed from here.
            GameLoop.scene.popupStartTime = System.currentTimeMillis();
            GameLoop.scene.loadProgress++;
            // Exactly one start path runs: the waiting script if one is pending, otherwise the map trigger,
            // otherwise scene 0 with the canvas shown.
            if (GameLoop.scene.menuState != null && GameLoop.scene.scriptMapChange) {
                // The pending script is released from waiting before it is stepped, so it
                // continues from the point where it stopped.
                GameLoop.scene.menuState.waiting = false;
                GameLoop.scene.menuState.step();
            } else if (GameCanvas2.gameMap.trigger != null) {
                GameCanvas2.gameMap.trigger.step();
            } else {
                GameLoop.scene.startScrollIn(0, null);
                GameCanvas.visible = true;
            }
        }
        // This is reached only by states 1, 2 and 3. The early returns leave the animation set.
        GameLoop.loadingAnimation = null;
    }

    /**
     * Creates each engine only if it is missing, so state 1 keeps any existing ones. loadProgress
     * always advances by three.
     */
    private static void ensureEngines(boolean loadSaved) {
        GameLoop.scene.loadProgress++;
        if (GameCanvas2.gameMap == null) {
            GameCanvas2.gameMap = new GameMap(GameLoop.scene.targetMapId, loadSaved);
        }
        GameLoop.scene.loadProgress++;
        if (GameCanvas2.hero == null) {
            GameCanvas2.hero = new Hero(loadSaved);
        }
        GameLoop.scene.loadProgress++;
    }

    // Places the hero on the first kind-6 entity whose mode matches the current spawn rules.
    private static void placeAtSpawn(boolean useEntityLookup) {
        for (int idx = 0, total = GameCanvas2.spriteBuffer.size(); idx < total; idx++) {
            if (GameCanvas2.spriteBuffer.elementAt(idx) instanceof Npc) {
                Npc entry;
                if ((entry = (Npc) GameCanvas2.spriteBuffer.elementAt(idx)).kind == 6) {
                    // confirmed takes precedence: while it is set, only a mode-3 entity is
                    // accepted, whatever useEntityLookup says.
                    if (GameLoop.scene.confirmed) {
                        if (entry.mode == 3) {
                            GameCanvas2.hero.placeAt(entry.mapX, entry.mapY, entry.facing);
                            return;
                        }
                    } else if (useEntityLookup) {
                        // With lookup, a mode-1 entity is accepted only if its targetId equals
                        // previousMapId. For example, arriving from map 7 selects the entity whose
                        // targetId is 7.
                        if (entry.mode == 1
                                && entry.targetId == GameLoop.scene.previousMapId) {
                            GameCanvas2.hero.placeAt(entry.mapX, entry.mapY, entry.facing);
                            return;
                        }
                    } else {
                        // Without lookup, the first mode-1 entity is used. If nothing matches on
                        // any path, the hero is not moved.
                        if (entry.mode == 1) {
                            GameCanvas2.hero.placeAt(entry.mapX, entry.mapY, entry.facing);
                            return;
                        }
                    }
                }
            }
        }
    }

    private final void restoreLevel() {
        // The hero is reset to 0,0 so that the check below can tell whether the first pass found a
        // spawn. If it found none, the hero stays at 0,0 and the fallback pass takes any mode-1
        // entity.
        GameCanvas2.hero.placeAt(0, 0, 0);
        placeAtSpawn(true);
        if (GameCanvas2.hero.mapX <= 0 || GameCanvas2.hero.mapY <= 0) {
            placeAtSpawn(false);
        }
        GameLoop.scene.loadProgress++;
        GameCanvas2.hero.followedByCamera = true;
        // The state is first set to 0 and flying is cleared, then the hero gets the same
        // setState(-1, true) and camera sequence that state 2 uses.
        GameCanvas2.hero.setState(0);
        GameCanvas2.hero.flying = false;
        GameCanvas2.hero.setState(-1, true);
        GameCanvas2.gameMap.centerCamera(GameCanvas2.hero.mapX, GameCanvas2.hero.mapY);
        GameCanvas2.gameMap.followCamera(GameCanvas2.hero.mapX, GameCanvas2.hero.mapY, GameCanvas2.hero.facing);
        // confirmed applies to one placement only and is cleared once the hero is placed.
        GameLoop.scene.confirmed = false;
        GameLoop.scene.loadProgress++;
    }

    private static void applyFlags() {
        // The save is reloaded before cheatData is read, so the flags reflect the stored slot. A
        // null array skips all flags.
        GameLoop.save.load();
        if (GameLoop.save.cheatData != null) {
            for (int idx = 0; idx < GameLoop.save.cheatData.length; idx++) {
                // Only entries equal to 1 apply. Index 0 sets skillLevels[17], index 1 sets
                // skillLevels[16] and index 2 doubles expMultiplier. Any other index is ignored.
                if (GameLoop.save.cheatData[idx] == 1) {
                    switch (idx) {
                        default: { break; }
                        case 0: { GameCanvas2.skillLevels[17] = 1; break; }
                        case 1: { GameCanvas2.skillLevels[16] = 1; break; }
                        case 2: { GameCanvas2.hero.expMultiplier = 2; break; }
                    }
                }
            }
        }
    }
}
