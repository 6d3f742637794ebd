/*
 * Runs the game on one thread. The constructor builds the canvas and the shared save object, then
 * enters scene 0. run repeats a timed frame of key handling, update and repaint until quit is set.
 * setScene switches between the menu (ids 0 to 3) and the game scene (the listed ids from 15 to
 * 33), releasing whichever one is left. It also records sceneId, which run reads to choose what to
 * update. A pending save request takes the place of that update, and the static key handlers
 * change slot, sound level and help page state held in static fields.
 */
package base;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Animation;
import unnamed.GameResources;
import unnamed.GameUtil;
import unnamed.SaveManager;
import unnamed.Screen;
import unnamed.UiLayout;

public final class GameLoop implements Runnable {
    public static GameCanvas canvas;
    private MIDlet midlet;
    public static GameCanvas2 scene;
    public static boolean paintDone = true;
    /**
     * Set by setScene(9) or by confirming the quit prompt. run then leaves its loop, releases menu
     * and scene, and destroys the MIDlet.
     */
    private static boolean quit = false;
    private boolean started = false;
    /**
     * Last id passed to setScene. run updates the menu for 0 to 3 and the scene for the game ids,
     * and ignores save requests while it is 32.
     */
    public static int sceneId = 0;
    public static int level;
    public static int titleMenuIndex;
    public static UiLayout pendingEffect;
    public static UiLayout mapEffect;
    /**
     * handleKey sets this to 2 when a saved slot is loaded, just before entering scene 22.
     */
    public static int loadMode = 0;
    /**
     * One-based save slot, 1 to 3. handleKey wraps it at both ends, and the slot tables are
     * indexed with slot - 1.
     */
    public static int slot = 1;
    public static Image angleImage;
    public static SplashScreen menu;
    public static ShopItem save;
    /**
     * On every frame where this is true and sceneId is not 32, the save dialog runs instead of the
     * scene update.
     */
    public static boolean saveRequested;
    public static boolean paused;
    /**
     * While true, each frame only waits for the key with mask 524288, then clears the flag and may
     * restart music.
     */
    public static boolean awaitingResume;
    public static boolean saving;
    public static UiLayout panelEffect;
    public static boolean slotSaveMode;
    public static String[] levelNames;
    public static Animation loadingAnimation;
    public static boolean quitPromptShown;

    public GameLoop(MIDlet midlet) {
        this.midlet = midlet;
        canvas = new GameCanvas();
        angleImage = GameUtil.loadImage("/other/angle0");
        // save is static, so a later GameLoop reuses the existing object instead of creating a new
        // one.
        if (save == null) {
            save = new ShopItem();
        }

        // The screen size is read from the canvas, so the canvas must exist first. panelWidth
        // takes 40 pixels off the width; for example, a width of 240 gives 200.
        Screen.width = GameLoop.canvas.getWidth();
        Screen.height = GameLoop.canvas.getHeight();
        Screen.panelWidth = Screen.width - 40;
        setScene(0);
    }

    /**
     * Ids 0 to 3 are menu screens, 9 requests quit, and the listed ids from 15 to 33 are game
     * screens. Any other id only changes sceneId.
     */
    public static void setScene(int id) {
        switch (id) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Going back to a menu resets and drops the game scene before any menu images are
                // loaded.
                if (scene != null) {
                    scene.reset();
                    scene = null;
                }

                if (menu == null) {
                    menu = new SplashScreen();
                }

                // Ids 0, 2 and 3 each load a different image set; id 1 loads none.
                switch (id) {
                    case 0:
                        menu.loadSplashImages();
                        break;
                    case 2:
                        menu.loadGameImages();
                        break;
                    case 3:
                        menu.ensureImages();
                }
                break;
            case 9:
                quit = true;
                break;
            case 15:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 27:
            case 31:
            case 32:
            case 33:
                // Every game id releases the menu's images and drops the menu. One scene object is
                // created and then reused across all game ids.
                if (menu != null) {
                    menu.releaseImages();
                    menu = null;
                }

                if (scene == null) {
                    scene = new GameCanvas2();
                }

                switch (id) {
                    case 15:
                        // The story is drawn from x = 2 * charWidth; its width, the screen width less
                        // 4 * charWidth, leaves the same margin on the right.
                        scene.loadTextResource("intro.dat", 0, Screen.width - (Screen.charWidth << 2));
                        break;
                    case 22:
                        (loadingAnimation = GameResources.getEntry((short) 487, false)).play(-1);
                        GameCanvas.visible = false;
                        GameCanvas.stopMusic();
                        (new PlayerTicker()).start();
                        break;
                    case 31:
                        // The end text uses the same layout and margins as the intro in case 15.
                        scene.loadTextResource("end.dat", 0, Screen.width - (Screen.charWidth << 2));
                }
                break;
            default:
                break;
        }

        // sceneId is set after the switch for every id, including 9 and ids that do nothing.
        sceneId = id;
    }

    /**
     * Each pass aims at a 30 ms frame. Time is measured from frameStart and the thread sleeps for
     * the rest, so a 12 ms frame sleeps 18 ms and a frame of 30 ms or more does not sleep.
     */
    public final void run() {
        try {
            while (!quit) {
                long frameStart = System.currentTimeMillis();
                // While paintDone is false, the loop skips input, update, repaint and the frame
                // sleep.
                if (!paintDone) {
                    continue;
                }

                GameCanvas.endFrame();
                // The quit prompt takes key 30 to quit and key 31 to dismiss; any other key leaves
                // it shown. Unlike paused, the prompt does not stop the update below.
                if (quitPromptShown) {
                    switch (GameCanvas.getKey()) {
                        case 30:
                            quit = true;
                            quitPromptShown = false;
                            break;
                        case 31:
                            quitPromptShown = false;
                            break;
                    }
                }

                // While paused, nothing below runs, including repaint and the frame sleep.
                if (paused) {
                    continue;
                }

                if (awaitingResume) {
                    if (!GameCanvas.wasKeyPressed(524288)) {
                        continue;
                    }

                    awaitingResume = false;
                    // Music restarts only when soundLevel is above 0 and no sound object exists.
                    // Without the menu the map track is chosen by GameResources.reversed,
                    // otherwise bk.mid. Every branch skips the rest of the frame.
                    if (GameCanvas.soundLevel <= 0 || GameCanvas.sound != null) {
                        continue;
                    }

                    if (menu == null) {
                        if (GameResources.reversed) {
                            GameCanvas.playMusic("fight.mid");
                        } else {
                            GameCanvas.playMusic("city.mid");
                        }

                        GameCanvas.sound.resume();
                        continue;
                    }

                    GameCanvas.playMusic("bk.mid");
                    GameCanvas.sound.resume();
                    continue;
                }

                // A save request takes over the frame. started keeps the dialog's result, and only
                // a true result commits the slot.
                if (saveRequested && sceneId != 32) {
                    saving = true;
                    ResourceFields info = save.info;
                    this.started = SaveManager.process(this.midlet, canvas, save.title, info.getName(), info.getValue(), info.getKind(), info.getLabel(), info.getLevel());
                    if (this.started) {
                        //存档编号补零为两位
                        StringBuffer buffer = new StringBuffer();
                        String slotName;
                        // type is zero-based: type 0 gives the name 01, type 8 gives 09 and type 9
                        // gives 10.
                        if (save.type < 9) {
                            buffer.append(0);
                            buffer.append(String.valueOf(save.type + 1));
                            slotName = buffer.toString();
                        } else {
                            buffer.append(String.valueOf(save.type + 1));
                            slotName = buffer.toString();
                        }

                        // After a successful commit the save object is applied; a refused dialog
                        // cancels it instead.
                        SaveManager.commit(slotName, 0);
                        save.apply();
                    } else {
                        save.cancel();
                    }
                } else {
                    switch (sceneId) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            if (menu != null) {
                                menu.update();
                            }
                            break;
                        case 15:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 27:
                        case 31:
                        case 32:
                        case 33:
                            if (scene != null) {
                                scene.updateScene();
                            }
                            break;
                        default:
                            break;
                    }
                }

                // serviceRepaints blocks until the queued paint has run, so the timing below
                // includes painting.
                GameLoop.canvas.repaint();
                GameLoop.canvas.serviceRepaints();
                int elapsed;
                if ((elapsed = (int) (System.currentTimeMillis() - frameStart)) < 30) {
                    try {
                        Thread.sleep(30 - elapsed);
                    } catch (InterruptedException e) {
                    }
                }
            }

            // After the loop, menu and scene are released before the MIDlet is destroyed and its
            // static instance is cleared.
            if (menu != null) {
                menu.releaseImages();
                menu = null;
            }

            if (scene != null) {
                scene.reset();
                scene = null;
            }

            MainMidlet.instance.destroyApp(true);
            MainMidlet.instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when saving onto a slot that already has a level and a time; that slot is
     * then left unchanged. Every other path returns false. Keys 0 and 1 move through slots 1 to 3
     * and wrap, so key 0 on slot 1 gives slot 3.
     */
    public static boolean handleKey(int key) {
        switch (key) {
            case 0:
                if (slot > 1) {
                    --slot;
                } else {
                    slot = 3;
                }
                break;
            case 1:
                if (slot < 3) {
                    ++slot;
                } else {
                    slot = 1;
                }
                break;
            case 4:
            case 30:
                int index = slot - 1;
                // slotSaveMode selects saving. Otherwise confirm loads the slot, but only if the
                // slot has both a count and a time.
                if (slotSaveMode) {
                    if (GameResources.slotLevels[index] > 0 && GameResources.slotTimes[index] > 0L) {
                        return true;
                    }

                    // Hero and map state are written under the one-based slot. The map id, name,
                    // time and formatted time then go into the zero-based slot tables, which
                    // saveSlots persists.
                    GameCanvas2.hero.save(slot);
                    GameCanvas2.gameMap.saveState(slot);
                    GameResources.slotLevels[index] = GameCanvas2.gameMap.mapId;
                    GameResources.slotTitles[index] = GameCanvas2.gameMap.name;
                    GameResources.slotTimes[index] = System.currentTimeMillis();
                    GameResources.slotLabels[index] = GameUtil.formatTime(GameResources.slotTimes[index]);
                    GameResources.saveSlots();
                } else if (GameResources.slotLevels[index] > 0 && GameResources.slotTimes[index] > 0L) {
                    // Loading sets loadMode 2, enters the loading scene 22 and closes the slot
                    // panel by clearing pendingEffect.
                    loadMode = 2;
                    setScene(22);
                    if (menu != null) {
                        menu.unloadImages();
                    }

                    pendingEffect = null;
                }
                break;
            case 31:
                // Cancel closes the slot panel and resets the selection to slot 1.
                pendingEffect = null;
                slot = 1;
                break;
            default:
                break;
        }

        return false;
    }

    public static void handleSoundLevelKey(int key) {
        // levelNames is built on first use and dropped again on confirm or cancel. Its five
        // entries bound level to 0 to 4.
        if (levelNames == null) {
            levelNames = new String[]{"\u5173", "\u5c0f", "\u4e2d", "\u5927", "\u5f3a"};
        }

        switch (key) {
            // Keys 2 and 3 clamp level and return before the reset at the end, so the panel stays
            // open.
            case 2:
                --level;
                if (level <= 0) {
                    level = 0;
                }
                return;
            case 3:
                ++level;
                if (level >= levelNames.length) {
                    level = levelNames.length - 1;
                }
                return;
            case 4:
            case 30:
                // Confirm stores the level and stops music. A level above 0 restarts bk.mid when
                // the menu exists, and the map track when the scene exists.
                GameCanvas.soundLevel = level;
                GameCanvas.stopMusic();
                if (level > 0) {
                    if (menu != null) {
                        GameCanvas.playMusic("bk.mid");
                        GameCanvas.sound.resume();
                    }

                    if (scene != null) {
                        if (GameResources.reversed) {
                            GameCanvas.playMusic("fight.mid");
                        } else {
                            GameCanvas.playMusic("city.mid");
                        }

                        GameCanvas.sound.resume();
                    }
                }
                break;
            // Cancel leaves soundLevel unchanged and only reaches the reset below.
            case 31:
                break;
            default:
                return;
        }

        // Confirm and cancel close the panel and set level back to 0, so the panel opens at 0 next
        // time, whatever soundLevel is.
        mapEffect = null;
        levelNames = null;
        level = 0;
    }

    /**
     * Moves the list selection within 0 to helpPageCount. Confirm or cancel clears the list and resets
     * the selection.
     */
    public static void scrollHelp(int key) {
        switch (key) {
            case 0:
                --GameResources.helpPageIndex;
                // The index is clamped to 0 to helpPageCount inclusive. With a count of 3,
                // stepping up from 3 gives 4, which is set back to 3.
                if (GameResources.helpPageIndex <= 0) {
                    GameResources.helpPageIndex = 0;
                }

                return;
            case 1:
                ++GameResources.helpPageIndex;
                if (GameResources.helpPageIndex >= GameResources.helpPageCount + 1) {
                    GameResources.helpPageIndex = GameResources.helpPageCount;
                }

                return;
            case 4:
            case 30:
            case 31:
                // All three close keys also drop the loaded help pages.
                panelEffect = null;
                GameResources.helpPages = null;
                GameResources.helpPageIndex = 0;
                break;
            default:
                break;
        }
    }
}
