/*
 * Drives a small game's whole user interface on one MIDP canvas. run(), the Runnable entry, shows
 * splash images, loads images, sprites, the string table and the saved game while counting a
 * progress bar down, then builds one main menu. After that, paint and keyPressed branch on
 * screenState: menu screens draw and drive currentMenu plus the two corner status strings, the
 * loading screen polls the GameLoop's progress, and in-game input and drawing are passed to the
 * GameLoop. showResult is the path back from a finished level, and saveGame writes flags, level,
 * score, code and high-score data to one record. The static methods keep a shared image cache
 * addressed by integer index.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MainCanvas extends Canvas implements Runnable {
    /**
     * String table read in run() from the "/sgc" resource; screens pick entries by fixed index,
     * and indices from 31 to the end are the result messages chosen in showResult.
     */
    private String[] texts;
    private GMIDlet midlet;
    private Image splashImage;
    private GameLoop gameScreen;
    public Display display;
    public SoundPlayer sound;
    private MenuItem resetItem,
            continueItem, quitItem,
            retryItem,
            helpItem, aboutItem,
            scoresItem,
            backItem,
            settingsItem,
            difficultyItem,
            optionsItem;
    /**
     * Used both in the record store name "s_" + saveKey and as the prefix of each level resource
     * path, giving "/l0", "/l1" and so on.
     */
    private String saveKey = "l";
    /**
     * Level count; overwritten from the save record, and reaching it in showResult leads to the
     * victory-code screen.
     */
    protected byte maxLevel = 5;
    private byte level;
    private int score;
    private SaveRecords records;
    /**
     * Five-digit number from randomizeCode that the player must type on the victory-code screen; 0
     * at startup means none is stored and a new one is drawn.
     */
    public int code;
    public int lastLevel;
    private Menu mainMenu,
            currentMenu,
            resultMenu;
    private MenuItem inputField;
    private String leftStatus;
    private String rightStatus;
    /**
     * -1 until run() has built the menus, and again after quit; paint then draws only the splash
     * and progress bar.
     */
    private int screenState = -1;
    /**
     * Image-cache index of the band drawn at the top-left of menu screens; its height becomes
     * bottomOffset.
     */
    protected int cdImage = -1;
    /**
     * Set when the top band may have been overwritten (after the splash, on showNotify, on a
     * result); paint then redraws it once and clears the flag.
     */
    private boolean needsRedraw;
    private int lineHeight;
    private int arrowImage = -1;
    /**
     * Counts down from 100 to 0 while run() loads; the splash bar is drawn only for values
     * strictly between 0 and 100, and its fill grows as the value falls.
     */
    private int progressPercent = 100;
    /**
     * Height of the top band image; menu content is translated this far down and sized to fit
     * below it.
     */
    public int bottomOffset;
    private boolean showSplash;
    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
                    largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int bgColor = 0x0;
    private int hintColor = 0xffff00;
    // Screen state constants
    private static final int STATE_MAIN_MENU = 0;
    private static final int STATE_PAUSE_MENU = 1;
    private static final int STATE_OPTIONS = 2;
    private static final int STATE_HELP = 3;
    private static final int STATE_RESULT = 4;
    private static final int STATE_NAME_ENTRY = 5;
    private static final int STATE_HIGH_SCORES = 6;
    private static final int STATE_RESET_CONFIRM = 7;
    private static final int STATE_VICTORY_CODE = 8;
    private static final int STATE_LOADING = 9;
    private static final int STATE_IN_GAME = 10;
    /**
     * Parallel lists: the name at a position in imageNames is the resource whose image sits at the
     * same position in images, so that position is the index used by every static helper.
     */
    private static Vector imageNames = new Vector(30);
    private static Vector images = new Vector(30);

    public MainCanvas(GMIDlet midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        lineHeight = smallFont.getHeight() + 1;
        sound = new SoundPlayer();
        Menu.spacing = 2;
        Menu.padding = 4;
    }

    /**
     * Builds the code digit by digit: the loop adds the tens through ten-thousands digits and the
     * last line adds the units. With draws 3, 7, 0, 2 and then 5 the code is 30 + 700 + 0 + 20000
     * + 5 = 20735. Math.abs of a remainder by 10 always lies in 0..9, so the code stays within
     * 0..99999.
     */
    private void randomizeCode() {
        Random random = new Random(System.currentTimeMillis());
        code = 0;
        int digit = 10;
        for (int idx = 1; idx < 5; idx++) {
            code = code + digit * Math.abs(random.nextInt() % 10);
            digit *= 10;
        }
        code = code + Math.abs(random.nextInt() % 10);
        lastLevel = 0;
    }

    public void paint(Graphics graphics) {
        // Resets any translation and clip left from an earlier paint, because every branch below
        // positions itself with relative translate calls.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, getWidth(), getHeight());
        if (screenState == STATE_IN_GAME) {
            gameScreen.paint(graphics);
            return;
        } else if (screenState != -1) {
            // The top band is drawn only when needsRedraw is set; ordinary menu repaints cover
            // only the area below it.
            if (needsRedraw) {
                drawImage(graphics, cdImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                needsRedraw = false;
            }
            // Moves the origin below the top band; the fill covers the remaining height, and the
            // extra 10 px x offset gives the menus, built getWidth() - 20 wide, a 10 px margin on
            // each side.
            graphics.translate(-graphics.getTranslateX(), bottomOffset - graphics.getTranslateY());
            graphics.setColor(bgColor);
            if (screenState != STATE_LOADING || showSplash) {
                graphics.fillRect(0, 0, getWidth(), getHeight() - bottomOffset);
                graphics.translate(10 - graphics.getTranslateX(), 0);
            }
            if (screenState == STATE_LOADING) {
                graphics.setColor(0xffffff);
                graphics.setFont(largeFont);
                int loadProgress = gameScreen.getLoadProgress();
                // A progress value below -1 from the game loop means loading has finished; the
                // next paint goes straight to gameScreen.paint, and this frame shows a full bar.
                if (loadProgress < -1) {
                    screenState = STATE_IN_GAME;
                    loadProgress = 0;
                }
                // Centres the label and bar in the area below the band. On a 176 px wide screen
                // loadX is 156, so the bar frame starts at x 37 and is 82 px wide; with a progress
                // of 40 the fill is 78 * 60 / 100 = 46 px.
                int loadY = ((getHeight() - bottomOffset) >> 1) - 30;
                int loadX = getWidth() - 20;
                graphics.drawString(texts[10], loadX >> 1, loadY, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(0xffffff);
                graphics.drawRoundRect((loadX >> 2) - 2, loadY + 30, (loadX >> 1) + 4, 11, 4, 4);
                graphics.setColor(0x999999);
                graphics.fillRoundRect((loadX >> 2), loadY + 32, (loadX >> 1) * (100 - loadProgress) / 100, 7, 4, 4);
            } else if (currentMenu != null) {
                currentMenu.paint(graphics);
                if (leftStatus != null || rightStatus != null) {
                    // The status strings occupy the last lineHeight rows of the screen, left one
                    // at the left edge and right one right-aligned.
                    graphics.translate(-graphics.getTranslateX(), getHeight() - graphics.getTranslateY() - lineHeight);
                    graphics.setFont(smallFont);
                    graphics.setColor(hintColor);
                    if (leftStatus != null) {
                        graphics.drawString(leftStatus, 1, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    if (rightStatus != null) {
                        graphics.drawString(rightStatus, getWidth() - 1, 0, Graphics.TOP | Graphics.RIGHT);
                    }
                }
                graphics.translate((getWidth() >> 1) - graphics.getTranslateX(),
                        getHeight() - graphics.getTranslateY() - lineHeight - 2);
                // The arrow image holds two frames stacked vertically, row 0 for up and row 1 for
                // down, drawn centred on the screen just above the status line; a negative index
                // means the image did not load and no arrows are drawn.
                if (arrowImage >= 0) {
                    int arrowOffset = getImageWidth(arrowImage) >> 1;
                    if (currentMenu.canScrollUp()) {
                        drawSprite(graphics, arrowImage, -arrowOffset, 0, 1, 2, 0, 0);
                    }
                    if (currentMenu.canScrollDown()) {
                        drawSprite(graphics, arrowImage, -arrowOffset, (getImageHeight(arrowImage) >> 1) + 1, 1, 2, 0, 1);
                    }
                }
            }
        } else {
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setClip(0, 0, getWidth(), getHeight());
            // Before the menus exist this branch draws the splash image centred 7 px above the
            // middle and the outline of the progress bar; needsRedraw is set so the first menu
            // screen repaints the top band over the splash.
            if (showSplash) {
                graphics.setColor(bgColor);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                if (splashImage != null) {
                    graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2 - 7, Graphics.HCENTER | Graphics.VCENTER);
                }
                needsRedraw = true;
                if (progressPercent > 0 && progressPercent < 100) {
                    int barWidth = getWidth();
                    graphics.setColor(0xffffff);
                    graphics.drawRoundRect((barWidth >> 2) - 2, getHeight() - 14, (barWidth >> 1) + 3, 10, 4, 4);
                }
            }
            // The bar fill is drawn even when showSplash is false. At a progress of 70 on a 176 px
            // screen it is 88 * 30 / 100 = 26 px wide.
            if (progressPercent > 0 && progressPercent < 100) {
                int barWidth = getWidth();
                graphics.setColor(0x999999);
                graphics.fillRoundRect(barWidth >> 2, getHeight() - 12,
                        (barWidth >> 1) * (100 - progressPercent) / 100, 6, 4, 4);
            }
        }
    }

    /**
     * Called when the canvas becomes visible again: marks the top band for redraw, lets a running
     * game continue and turns the light on through the sound player.
     */
    public void showNotify() {
        needsRedraw = true;
        if (screenState == STATE_IN_GAME) {
            gameScreen.resume();
        }
        sound.lightOn();
    }

    public void hideNotify() {
        if (screenState == STATE_IN_GAME) {
            gameScreen.pause();
        }
    }

    /**
     * Fills a text screen from a resource holding a short item count followed by that many UTF
     * strings. screenState is set before the items are read, and any exception is swallowed, so a
     * failed read leaves whatever was already set in place.
     */
    private void loadMenuFromResource(String resourceName) {
        try {
            DataInputStream inStream = new DataInputStream(getClass().getResourceAsStream("/" + resourceName));
            screenState = STATE_HELP;
            currentMenu = new Menu(getWidth() - 20, getHeight() - bottomOffset - lineHeight, 1);
            currentMenu.indent = 20;
            currentMenu.textStyle = 1;
            for (int idx = inStream.readShort(); idx-- > 0; ) {
                currentMenu.addItem(2, inStream.readUTF());
            }
            inStream.close();
            rightStatus = texts[20];
            leftStatus = null;
            repaint();
            // Yields after the repaint request so the paint can run before this key handler
            // returns.
            Thread.yield();
        } catch (Exception ex) {
        }
    }

    public void saveGame() {
        // header: flags, level, max level, then score as a 16-bit and the five-digit code as a
        // 24-bit value
        byte[] saveData = new byte[8 + SaveRecords.dataSize()];
        // The save layout is fixed: eight header bytes and then the high-score data written by
        // records starting at offset 8; run() reads back the same offsets.
        saveData[0] = sound.flags;
        saveData[1] = level;
        saveData[2] = maxLevel;
        saveData[3] = (byte) ((score >>> 8) & 0xff);
        saveData[4] = (byte) ((score >>> 0) & 0xff);
        saveData[5] = (byte) ((code >>> 16) & 0xff);
        saveData[6] = (byte) ((code >>> 8) & 0xff);
        saveData[7] = (byte) ((code >>> 0) & 0xff);
        records.write(saveData, 8);
        RecordStore recordStore = null;
        try {
            // The store is created if missing. The first record added to a store gets id 1, which
            // is why later saves overwrite record 1.
            recordStore = RecordStore.openRecordStore("s_" + saveKey, true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(saveData, 0, saveData.length);
            } else {
                recordStore.setRecord(1, saveData, 0, saveData.length);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
            // A failed save is dropped; only closing the store is attempted.
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException ex2) {
            }
        }
        sound.lightOff();
    }

    /**
     * Called with the outcome of a level. points is what this level earned, while score holds the
     * banked total of earlier won levels, so total is what the result shows.
     */
    public void showResult(boolean isWin, int points, int maxScore, int kills, int secondsSpent, String extra) {
        needsRedraw = true;
        // Splits the score range into one step per result message from texts[31] on. With 4
        // messages and a maxScore of 400 the step is 100, and 250 points passes the thresholds 100
        // and 200, giving texts[33].
        int step = maxScore / (texts.length - 31);
        int messageIndex = 31;
        for (int threshold = step; messageIndex < texts.length && points >= threshold; threshold += step, messageIndex++) {
        }
        if (messageIndex >= texts.length) {
            messageIndex = texts.length - 1;
        }
        // A loss shows the combined total but does not add it to score, so a retry starts again
        // from the banked value.
        int total = points + score;
        if (isWin) {
            score = total;
        }
        resultMenu = new Menu(getWidth() - 20, getHeight() - bottomOffset - lineHeight, 1);
        resultMenu.addItem(1, texts[11] + " " + level);
        resultMenu.addItem(1, isWin ? texts[12] : texts[13]);
        if (extra != null) {
            resultMenu.addItem(2, extra);
            resultMenu.addItem(1, " ");
        }
        resultMenu.addItem(1, texts[messageIndex]);
        resultMenu.addItem(1, texts[14] + ": " + total);
        resultMenu.addItem(1, texts[21] + ": " + kills);
        // Formats the time as minutes:seconds, padding seconds to two digits: 125 seconds gives
        // "2:05".
        int seconds = secondsSpent % 60;
        resultMenu.addItem(1, texts[22] + ": " + secondsSpent / 60 + ":" + (seconds < 10 ? "0" : "") + seconds);
        if (isWin) {
            level++;
        }
        // Winning the last level would move level up to maxLevel; it is held at maxLevel - 1 and
        // the victory-code screen is built instead. inputField keeps the empty item that later
        // shows texts[30] after a wrong code.
        if (level == maxLevel) {
            level = (byte) (maxLevel - 1);
            screenState = STATE_VICTORY_CODE;
            currentMenu = new Menu(getWidth() - 20, getHeight() - bottomOffset - lineHeight, 3);
            currentMenu.mode = 2;
            currentMenu.addItem(1, texts[29]);
            currentMenu.addItem(3, null);
            inputField = currentMenu.addItem(1, null);
            currentMenu.reset();
            leftStatus = texts[0];
            rightStatus = texts[2];
        } else {
            if (!isWin) {
                // After a loss the player may enter a name for the high-score table; a null menu
                // sends them straight to the result screen with the retry prompt.
                currentMenu = records.newEntryMenu(total);
                if (currentMenu != null) {
                    screenState = STATE_NAME_ENTRY;
                    leftStatus = texts[0];
                    rightStatus = null;
                } else {
                    screenState = STATE_RESULT;
                    currentMenu = resultMenu;
                    rightStatus = texts[2];
                    leftStatus = texts[5];
                }
            } else {
                screenState = STATE_RESULT;
                currentMenu = resultMenu;
                rightStatus = texts[2];
                leftStatus = texts[6];
            }
            if (isWin) {
                sound.playMelody(1);
            } else {
                sound.playMelody(2);
            }
        }
        // Dropping the game loop here makes the back key on the result screen return to the main
        // menu instead of the pause menu.
        gameScreen = null;
        repaint();
    }

    public void run() {
        // Loading order matters: the string table must exist before any menu is built, the top
        // band height before the tile buffer and menus are sized, and records before their size
        // fields are set.
        showSplash = true;
        repaint();
        Thread.yield();
        try {
            DataInputStream imageStream = new DataInputStream(getClass().getResourceAsStream("/sp"));
            short imgW = imageStream.readShort();
            short imgH = imageStream.readShort();
            byte[] imgData = new byte[imgH * imgW];
            imageStream.readFully(imgData);
            imageStream.close();
            // Each raw image resource is a width short, a height short and then width * height
            // bytes, one per pixel; a failure leaves the splash blank.
            splashImage = com.siemens.mp.ui.Image.createRGBImage(imgData, imgW, imgH, 5);
        } catch (IOException ex) {
        }
        repaint();
        Thread.yield();
        texts = GMIDlet.readStrings(getClass().getResourceAsStream("/sgc"));
        Image logoImage = null;
        try {
            DataInputStream imageStream = new DataInputStream(getClass().getResourceAsStream("/sp2"));
            short imgW = imageStream.readShort();
            short imgH = imageStream.readShort();
            byte[] imgData = new byte[imgH * imgW];
            imageStream.readFully(imgData);
            imageStream.close();
            logoImage = com.siemens.mp.ui.Image.createRGBImage(imgData, imgW, imgH, 5);
        } catch (Exception ex) {
        }
        // If the second image exists, the first stays up for 2 seconds before being replaced.
        if (logoImage != null) {
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException ex) {
            }
            splashImage = logoImage;
            logoImage = null;
            showSplash = true;
            repaint();
            Thread.yield();
        }
        long splashStart = System.currentTimeMillis();
        // Marks the earliest moment the splash may end, 3 seconds from here; the remaining time is
        // slept near the end of run().
        splashStart += 3000;
        sound.lightOn();
        cdImage = loadImage(getClass(), "/cd");
        bottomOffset = getImageHeight(cdImage);
        int rightOffset = getImageWidth(loadImage(getClass(), "/cr"));
        arrowImage = loadImage(getClass(), "/ar");
        progressPercent = 70;
        repaint();
        Thread.yield();
        TileMap.createBuffer(getWidth() - rightOffset, getHeight());
        TileMap.tileImage = getImage(loadImage(getClass(), "/t0"));
        progressPercent = 50;
        repaint();
        Thread.yield();
        // A GameLoop is created and dropped at once during loading, before the sprites are read.
        gameScreen = new GameLoop(this);
        gameScreen = null;
        loadImage(getClass(), "/no");
        progressPercent = 40;
        repaint();
        Thread.yield();
        DataInputStream spriteStream = new DataInputStream(getClass().getResourceAsStream("/spr"));
        try {
            int spriteCount = spriteStream.readShort();
            Entity.initCache(spriteCount);
            // The sprites share 20 progress points: with 5 sprites each takes 4, moving the bar
            // from 40 to 20. With more than 20 sprites the step is 0 and the bar stays at 40 until
            // the next fixed value.
            int progressStep = 20 / spriteCount;
            for (int idx = 0; idx < spriteCount; idx++) {
                Entity.loadSprite(spriteStream);
                progressPercent = progressPercent - progressStep;
                repaint();
                Thread.yield();
            }
            spriteStream.close();
        } catch (IOException ex) {
        }
        progressPercent = 10;
        sound.menuX = getWidth() - 20;
        sound.menuY = getHeight() - bottomOffset - lineHeight;
        RecordStore recordStore = null;
        try {
            // Opens without creating, so a first run with no store ends in the catch below and
            // starts with an empty high-score table.
            recordStore = RecordStore.openRecordStore("s_" + saveKey, false);
            byte[] saveData = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            if (saveData != null) {
                sound.flags = saveData[0];
                level = saveData[1];
                maxLevel = saveData[2];
                // Rebuilds the big-endian score and code written by saveGame; the masks stop
                // the sign of each byte from spreading into the int.
                score = ((saveData[3] & 0xff) << 8) | ((saveData[4] & 0xff) << 0);
                code = ((saveData[5] & 0xff) << 16) | ((saveData[6] & 0xff) << 8) | ((saveData[7] & 0xff) << 0);
                records = new SaveRecords(saveData, 8);
            }
        } catch (RecordStoreException ex) {
            records = new SaveRecords(null, 0);
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException ex2) {
            }
        }
        records.width = getWidth() - 20;
        records.height = getHeight() - bottomOffset - lineHeight;
        // A code of 0 means no game was saved, so a fresh one is drawn; otherwise lastLevel starts
        // at the restored level.
        if (code == 0) {
            randomizeCode();
        } else {
            lastLevel = level;
        }
        progressPercent = 6;
        repaint();
        Thread.yield();
        // Main and pause menus are one Menu; setScreen shows or hides items to switch between
        // them.
        mainMenu = new Menu(getWidth() - 20, getHeight() - bottomOffset - lineHeight, 0);
        continueItem = mainMenu.addItem(0, texts[6]);
        retryItem = mainMenu.addItem(0, texts[5]);
        resetItem = mainMenu.addItem(0, texts[4]);
        scoresItem = mainMenu.addItem(0, texts[9]);
        optionsItem = mainMenu.addItem(1, texts[15]);
        difficultyItem = mainMenu.addChoice(0, new String[]{texts[17], texts[18]});
        // Flag 16 set means easy, shown as choice 0; otherwise the toggle starts on choice 1.
        if (!sound.isFlagSet(16)) {
            difficultyItem.setSelected(1);
        }
        settingsItem = mainMenu.addItem(0, texts[3]);
        helpItem = mainMenu.addItem(0, texts[7]);
        aboutItem = mainMenu.addItem(0, texts[8]);
        quitItem = mainMenu.addItem(0, texts[1]);
        backItem = mainMenu.addItem(0, texts[19]);
        sound.run();
        progressPercent = 3;
        repaint();
        Thread.yield();
        progressPercent = 0;
        repaint();
        Thread.yield();
        // Sleeps only for whatever is left of the 3 seconds; if loading took longer, the menu
        // appears at once.
        splashStart = splashStart - System.currentTimeMillis();
        if (splashStart > 0) {
            try {
                Thread.sleep(splashStart);
            } catch (InterruptedException ex) {
            }
        }
        // Clearing splashImage is what lets keyPressed start accepting keys.
        splashImage = null;
        setScreen(0);
        repaint();
        Thread.yield();
    }

    /**
     * 0 builds the main menu and 1 the pause menu. Settings, help and difficulty are not all
     * toggled here: settings and help are left visible in both, and Continue appears only on the
     * main menu once some level has been passed.
     */
    private void setScreen(int menuState) {
        boolean isMain = menuState == 0;
        continueItem.setVisible(isMain && level > 0);
        retryItem.setVisible(!isMain);
        resetItem.setVisible(isMain);
        scoresItem.setVisible(isMain);
        optionsItem.setVisible(isMain);
        difficultyItem.setVisible(isMain);
        aboutItem.setVisible(isMain);
        quitItem.setVisible(isMain);
        backItem.setVisible(!isMain);
        if (!isMain) {
            rightStatus = texts[20];
        } else {
            rightStatus = null;
        }
        leftStatus = texts[27];
        currentMenu = mainMenu;
        mainMenu.reset();
        screenState = menuState;
    }

    public void keyPressed(int keyCode) {
        if (splashImage != null) {
            return;
        }
        if (screenState == STATE_IN_GAME) {
            // The -1 key pauses the game and opens the pause menu, then sleeps in 10 ms steps
            // until the game loop's progress value changes from what it was right after the pause,
            // before repainting.
            if (keyCode == -1) {
                gameScreen.pause();
                needsRedraw = true;
                setScreen(1);
                int lastProgress = gameScreen.getLoadProgress();
                while (lastProgress == gameScreen.getLoadProgress()) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException ex) {
                    }
                }
                repaint();
                return;
            }
            gameScreen.queueKey(keyCode);
        } else {
            // The -4 key leaves any of these secondary screens, going back to the pause menu while
            // a game exists and to the main menu otherwise.
            if (keyCode == -4 && (screenState == STATE_HELP || screenState == STATE_OPTIONS || screenState == STATE_HIGH_SCORES || screenState == STATE_RESULT || screenState == STATE_RESET_CONFIRM || screenState == STATE_VICTORY_CODE)) {
                setScreen(gameScreen == null ? 0 : 1);
            } else {
                switch (screenState) {
                    case STATE_MAIN_MENU:
                    case STATE_PAUSE_MENU:
                        if (keyCode != -4) {
                            handleButton(mainMenu.handleKey(keyCode, mapKey(keyCode)));
                            // handleButton may have moved to another screen, so the status hint is
                            // updated only if still on a menu: choice items and action items get
                            // different hints, and other items none.
                            if (screenState == STATE_MAIN_MENU || screenState == STATE_PAUSE_MENU) {
                                if (mainMenu.isChoiceSelected()) {
                                    leftStatus = texts[28];
                                } else if (mainMenu.isActionSelected()) {
                                    leftStatus = texts[27];
                                } else {
                                    leftStatus = null;
                                }
                            }
                        } else if (gameScreen != null) {
                            currentMenu = null;
                            screenState = STATE_IN_GAME;
                            gameScreen.resume();
                        }
                        break;
                    case STATE_OPTIONS:
                        sound.onToggle(currentMenu.handleKey(keyCode, mapKey(keyCode)));
                        break;
                    case STATE_HELP:
                    case STATE_HIGH_SCORES:
                        currentMenu.handleKey(keyCode, mapKey(keyCode));
                        break;
                    // Unlike the menus, result, name-entry and code screens pass the platform game
                    // action instead of mapKey, so number keys keep their default meaning there.
                    case STATE_RESULT:
                        if (keyCode == -1 && leftStatus != null) {
                            // Compared by reference: leftStatus is only ever assigned the texts[5]
                            // object itself, so this tells the retry prompt from Continue.
                            if (leftStatus == texts[5]) {
                                // Both buttons start the level stored in level: after a win it was
                                // already raised, so Continue loads the next one, while Retry
                                // after a loss loads the same one.
                                handleButton(retryItem);
                            } else {
                                handleButton(continueItem);
                            }
                            leftStatus = null;
                            rightStatus = null;
                        } else {
                            currentMenu.handleKey(keyCode, getGameAction(keyCode));
                        }
                        break;
                    case STATE_NAME_ENTRY:
                        if (keyCode == -1) {
                            records.addEntry(currentMenu.getInput());
                            currentMenu = resultMenu;
                            rightStatus = texts[2];
                            screenState = STATE_RESULT;
                            // Reaching maxLevel here happens only after a correct victory code;
                            // the run is then over, so progress is cleared and no retry is
                            // offered.
                            if (level < maxLevel) {
                                leftStatus = texts[5];
                            } else {
                                leftStatus = null;
                                level = 0;
                                score = 0;
                            }
                        } else {
                            currentMenu.handleKey(keyCode, getGameAction(keyCode));
                        }
                        break;
                    case STATE_RESET_CONFIRM:
                        if (keyCode == -1) {
                            handleButton(resetItem);
                            leftStatus = null;
                            rightStatus = null;
                        }
                        break;
                    case STATE_VICTORY_CODE:
                        if (keyCode == -1) {
                            boolean codeValid = false;
                            try {
                                // Requires exactly five characters, so a code below 10000 needs
                                // its leading zeros: for code 735 the input "00735" is accepted
                                // while "735" is not. Non-numeric input counts as wrong.
                                codeValid = currentMenu.getInput().length() == 5 && Integer.parseInt(currentMenu.getInput()) == code;
                            } catch (NumberFormatException ex) {
                            }
                            if (codeValid) {
                                currentMenu = records.newEntryMenu(score);
                                if (currentMenu != null) {
                                    screenState = STATE_NAME_ENTRY;
                                    leftStatus = texts[0];
                                    rightStatus = null;
                                    // Raising level to maxLevel signals the name-entry handler
                                    // above that the final level was cleared.
                                    level++;
                                } else {
                                    screenState = STATE_RESULT;
                                    currentMenu = resultMenu;
                                    rightStatus = texts[2];
                                    leftStatus = null;
                                    level = 0;
                                    score = 0;
                                }
                                sound.playMelody(1);
                            } else {
                                currentMenu.setInput((String) null);
                                inputField.text = texts[30];
                                sound.playTone(3);
                            }
                        } else {
                            // Any other key clears the wrong-code message before editing the
                            // input.
                            inputField.text = null;
                            currentMenu.handleKey(keyCode, getGameAction(keyCode));
                        }
                        break;
                }
            }
            repaint();
            // Forces the pending paint to finish before the key event returns.
            serviceRepaints();
        }
    }

    public void keyReleased(int keyCode) {
        if (screenState == STATE_IN_GAME) {
            gameScreen.queueKeyRelease(keyCode);
        }
    }

    public void handleButton(MenuItem menuItem) {
        if (menuItem == null) {
            return;
        }
        // Reset, Continue and Retry all stop a running game and load the level given by level;
        // they differ only in that Reset first clears progress and draws a new code.
        if (menuItem == resetItem || menuItem == continueItem || menuItem == retryItem) {
            if (gameScreen != null) {
                gameScreen.stop();
                gameScreen = null;
            }
            // With progress present, the first Reset opens a confirmation screen; the -1 key there
            // calls this method again while screenState is STATE_RESET_CONFIRM, which falls
            // through to clear level and score.
            if (menuItem == resetItem && (level > 0 || score > 0)) {
                if (screenState != STATE_RESET_CONFIRM) {
                    screenState = STATE_RESET_CONFIRM;
                    currentMenu = new Menu(getWidth() - 20, getHeight() - bottomOffset - lineHeight, 1);
                    currentMenu.addItem(2, texts[26]);
                    leftStatus = texts[24];
                    rightStatus = texts[23];
                    repaint();
                    return;
                }
                level = 0;
                score = 0;
            }
            if (menuItem == resetItem) {
                randomizeCode();
            }
            gameScreen = new GameLoop(this);
            currentMenu = null;
            // STATE_LOADING makes paint poll gameScreen.getLoadProgress until the game reports it
            // is ready. The path is "/" + saveKey + level, so level 2 loads "/l2".
            screenState = STATE_LOADING;
            showSplash = true;
            gameScreen.sound = sound;
            StringBuffer loadPath = new StringBuffer("/");
            loadPath.append(saveKey);
            loadPath.append(level);
            gameScreen.start(loadPath.toString());
            repaint();
        } else if (menuItem == aboutItem) {
            loadMenuFromResource("ab");
        } else if (menuItem == helpItem) {
            loadMenuFromResource("he");
        } else if (menuItem == scoresItem) {
            screenState = STATE_HIGH_SCORES;
            currentMenu = records.buildTable();
            rightStatus = texts[20];
            leftStatus = null;
        } else if (menuItem == quitItem) {
            midlet.quit();
            screenState = -1;
            repaint();
        } else if (menuItem == backItem) {
            // The Back item is only visible on the pause menu, which exists only while a game is
            // running.
            gameScreen.stop();
            gameScreen = null;
            setScreen(0);
            repaint();
        } else if (menuItem == difficultyItem) {
            // Choice 0 sets flag 16 and choice 1 clears it, matching how run() set the initial
            // choice.
            sound.setFlag(16, difficultyItem.getSelected() == 0);
        } else if (menuItem == settingsItem) {
            screenState = STATE_OPTIONS;
            currentMenu = sound.buildMenu();
            rightStatus = texts[20];
            leftStatus = texts[28];
        }
    }

    /**
     * Both soft keys (-1, -4), -11 and key 5 act as FIRE; keys 2, 4, 6 and 8 as UP, LEFT, RIGHT and
     * DOWN; anything else goes through the platform game action.
     */
    public int mapKey(int keyCode) {
        switch (keyCode) {
            case -4:
            case -1:
            case -11:
            case KEY_NUM5:
                return FIRE;
            case KEY_NUM2:
                return UP;
            case KEY_NUM4:
                return LEFT;
            case KEY_NUM6:
                return RIGHT;
            case KEY_NUM8:
                return DOWN;
            default:
                return getGameAction(keyCode);
        }
    }

    public static int getImageWidth(int index) {
        return ((Image) images.elementAt(index)).getWidth();
    }

    public static int getImageHeight(int index) {
        return ((Image) images.elementAt(index)).getHeight();
    }

    public static Image getImage(int index) {
        return (Image) images.elementAt(index);
    }

    /**
     * Returns the cached index when the resource was already loaded, so repeated calls with the
     * same name share one image. An exception while reading leaves the name unregistered.
     */
    public static int loadImage(Class cls, String resourceName) {
        int index = imageNames.indexOf(resourceName);
        if (index < 0) {
            try {
                DataInputStream imageStream = new DataInputStream(cls.getResourceAsStream(resourceName));
                short imgW = imageStream.readShort();
                short imgH = imageStream.readShort();
                byte[] imgData = new byte[imgH * imgW];
                imageStream.readFully(imgData);
                imageStream.close();
                index = images.size();
                images.addElement(com.siemens.mp.ui.Image.createRGBImage(imgData, imgW, imgH, 5));
                imageNames.addElement(resourceName);
            } catch (Exception ex) {
            }
        }
        return index;
    }

    public static void drawImage(Graphics graphics, int imageIndex, int x, int y, int anchor) {
        graphics.drawImage((Image) images.elementAt(imageIndex), x, y, anchor);
    }

    public static void drawSprite(Graphics graphics, int imageIndex, int x, int y,
                                  int numColumns, int numRows, int col, int row) {
        // Draws one frame of a sheet with numColumns by numRows equal frames. The clip is set to
        // the frame's rectangle, replacing the caller's clip, and the whole sheet is drawn shifted
        // so the chosen frame lands at x, y; the old clip is restored afterwards. With a 20 px
        // high two-row sheet, row 1 is drawn with the sheet at y - 10.
        Image spriteImage = (Image) images.elementAt(imageIndex);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        int frameW = spriteImage.getWidth() / numColumns;
        int frameH = spriteImage.getHeight() / numRows;
        graphics.setClip(x, y, frameW, frameH);
        graphics.drawImage(spriteImage, x - col * frameW, y - row * frameH, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws right-aligned with x as the right edge, filling digitCount slots from right to left.
     * Positive values show their low digits and then blank frames; with a zero value and
     * showLeadingZero false, only the slot where digitCount has dropped to 1 shows 0. For a
     * two-digit field, 7 draws "7" then a blank, and 0 draws "0" then a blank.
     */
    public static void drawNumber(Graphics graphics, int imageIndex, int value, int digitCount,
                                  int x, int y, int spacing, boolean showLeadingZero) {
        // the digit strip holds 0-9 followed by a blank frame
        int digitW = getImageWidth(imageIndex) / 11;
        x -= digitW;
        int digitValue;
        while (digitCount-- > 0) {
            if (value > 0) {
                digitValue = value % 10;
            } else {
                digitValue = (value == 0 && (showLeadingZero || digitCount == 1)) ? 0 : 10;
            }
            drawSprite(graphics, imageIndex, x, y, 11, 1, digitValue, 0);
            x -= (digitW + spacing);
            value /= 10;
        }
    }
}
