/*
 * Runs one level of a tile-based game on its own thread. start() creates a thread whose run()
 * reads the level resource through load(), sets up the player, enemies, weapons and pickups, then
 * advances everything in 80 ms frames until stop() or endLevel clears the thread field. Canvas key
 * events are only stored by queueKey and queueKeyRelease; the frame loop applies at most one press
 * and one release per frame, then updates markers, the player, projectiles and enemies, paints
 * synchronously and checks collisions. The TileMap reports pickups, damage, triggers and messages
 * through fields that applyMapChanges reads and map.reset clears. Actor.spawnTypes and
 * Pickup.items are shared with those classes and cleared when run() exits, which lets a later
 * loop's run() go on.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The gameplay loop - runs the game by calling the update functions of all
 * entities in a synchronous "each frame" manner
 *
 */
public class GameLoop implements Runnable {

    /**
     * Must be assigned before start(), since startLevel, endLevel and every frame call it; its
     * flag 16 changes the starting health and the end score.
     */
    public SoundPlayer sound;

    private MainCanvas screen;
    private TileMap map;
    private Actor player;
    /**
     * Enemies in level-file order; only indices below activeCount are updated, drawn and collided.
     */
    private Actor[] enemies;
    /**
     * One projectile list per weapon index: index 0 holds one entity, every other index three.
     */
    private SpriteList[] sprites;
    /**
     * Pickup nodes, also published as Pickup.items and handed to each activated enemy through
     * setNodes.
     */
    private Pickup[] items;

    /**
     * The bounds of the player position, derived from half the player size
     */
    private int minScrollX, maxScrollX;
    private int minScrollY, maxScrollY;

    /**
     * The scroll zones (gained from the screen size) dictate when we scroll
     * depending on player position
     */
    private int scrollLeftZone, scrollTopZone, scrollRightZone,
            scrollBottomZone;

    /**
     * Set from startLevel until run() calls resume, and between pause and resume; while set, paint
     * draws nothing and the frame loop skips all updates.
     */
    private boolean paused;
    /**
     * Set when a map message opens the popup; while set, key releases are dropped, so the popup
     * cannot be closed until run() clears the flag after its waiting rounds.
     */
    private boolean messageActive;
    /**
     * the camera scroll position in pixels
     */
    private int cameraX, cameraY;
    private int maxCameraX, maxCameraY; // the max cam scroll value
    private int savedX, savedY; // the last player position in pix
    private Image backBuffer = null;
    private Entity marker;
    private int coins;
    private int enemiesLeft;
    private int scrollVelY, scrollVelX; // to interpolate scroll on change
    private int targetX, targetY; // the target scroll pixels we animate into

    /**
     * true for enemies that are off screen but within range of the player,
     * so that a pointer to them is drawn
     */
    private boolean[] pointerShown;

    /**
     * the maximum pointer position on screen
     */
    private int pointerMaxX, pointerMaxY;

    /**
     * Blink counter for the enemy pointers, cycling from -2 to 3 in paint.
     */
    private int frameCounter;
    private int pointerSprite, titleSprite, gaugeSprite, numberSprite;
    /**
     * Ammunition per weapon. The selected weapon's slot goes stale while it is selected, because
     * the live count is player.spawnCount and is only written back by selectWeapon.
     */
    private byte[] ammo;
    /**
     * Reload delay per weapon, copied into player.spawnDelay on selection; the level file stores
     * it in units of 100.
     */
    private short[] reloadDelays;

    /**
     * the current time in millis (updated each frame), cut to a positive int
     */
    public static int now;

    /**
     * Hit marker per weapon, played where that weapon's projectile hits an enemy; its holder names
     * the enemy to recycle once the marker finishes.
     */
    private Entity[] markers;
    /**
     * Enemies below this index are processed. It only grows, so removed enemies inside the range
     * stay and are skipped by their alive checks.
     */
    private int activeCount;
    /**
     * Index of the next enemy not yet considered for activation by startLevel or recycleEnemy.
     */
    private int nextIndex;
    /**
     * Number of enemies currently counted against maxActive.
     */
    private int activeEnemies;
    /**
     * Cap on activeEnemies; header tag 0 overrides it.
     */
    private int maxActive = 5;

    /**
     * the offset of the game view on the screen
     */
    public int viewOffsetX, viewOffsetY;

    /**
     * the size of the visible game area in pixels
     */
    public int screenWidth, screenHeight;

    /**
     * Resource path stored by start and opened by run.
     */
    private String levelPath;

    /**
     * the remaining load progress, counts down from 100 to 0
     */
    private int loadProgress = 100;

    /**
     * Last pressed key; a second press before the next frame replaces it.
     */
    private int queuedKey;
    private int queuedReleaseKey;
    private boolean hasQueuedKey;
    private boolean hasQueuedRelease;

    /**
     * The frame loop runs only while this still refers to its own thread; stop, endLevel and a new
     * start all end it by changing the field.
     */
    private Thread thread;
    /**
     * Either flag makes paint redraw the HUD strip; paint clears both.
     */
    private boolean redrawNeeded, hudDirty;

    /**
     * Strings from the "/msg" resource, indexed by map.messageIndex and hintIndex.
     */
    private String[] messages;

    /**
     * Wrapped lines of the current message, or null when no popup shows; paint draws them and
     * run() holds the frame while they are set.
     */
    private String[] popupLines;
    private Font font;
    private int lineHeight;
    private int popupWidth, popupHeight;

    private final int gridSize = 20;

    /**
     * if >= 0, the index of a message shown at the end of a successful level
     */
    private int hintIndex = -1;
    /**
     * Score ceiling passed to showResult: player health times value, each enemy's value and two
     * thirds of timeLimit, raised by half at the end when flag 16 is clear.
     */
    private int maxScore;
    /**
     * Level start in the same masked millisecond clock as now; resume pushes it forward by each
     * paused span.
     */
    private int startTime;
    /**
     * Value of now when pause was called, or 0 when no pause is pending.
     */
    private int pauseStart;
    private boolean helpVisible;
    /**
     * Time bonus at zero elapsed seconds; header tag 2 sets it in thousands.
     */
    private int timeLimit = 2000;
    /**
     * Bonus lost per elapsed second; header tag 3 derives it from timeLimit.
     */
    private int bonusPerSecond = 20;
    /**
     * Set by a press or release while the player is in state 8; the frame loop then closes that
     * state's animation cycle.
     */
    private boolean needsRefresh;

    /**
     * Loads the four HUD images and fixes the view and popup sizes from the canvas size at this
     * moment; the view is the canvas minus a strip on the right as wide as the title image.
     */
    public GameLoop(MainCanvas screen) {
        this.screen = screen;
        numberSprite = MainCanvas.loadImage(getClass(), "/no");
        titleSprite = MainCanvas.loadImage(getClass(), "/cr");
        gaugeSprite = MainCanvas.loadImage(getClass(), "/gu");
        pointerSprite = MainCanvas.loadImage(getClass(), "/ra");

        this.screenWidth = screen.getWidth();
        this.screenHeight = screen.getHeight();

        // reserve room for the HUD at the right side
        screenWidth -= MainCanvas.getImageWidth(titleSprite);

        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        final int margin = 2;
        lineHeight = font.getHeight() + margin;
        int numLines = 4;
        int height = (numLines * lineHeight) + margin + 6;
        while (screenHeight - height >= 0 && numLines++ < 3) {
            height += lineHeight;
        }
        // Worked example: with a font height of 12, lineHeight is 14, height is 4 * 14 + 2 + 6 =
        // 64 and popupHeight becomes 50.
        popupHeight = (height - lineHeight);
        popupWidth = (screenWidth - 10);

        // Without platform double buffering, paint draws the view into this image and copies it to
        // the screen in one call.
        if (!screen.isDoubleBuffered()) {
            backBuffer = Image.createImage(screenWidth, screenHeight);
        }
    }

    /**
     * Reads the level stream in a fixed order: tagged header, tile map, actor records with the
     * player first, the shared marker, weapon records, pickups. Each stage lowers loadProgress and
     * repaints so a loading screen can show progress; read errors propagate to run(), which
     * ignores them.
     */
    public void load(DataInputStream dis) throws IOException {
        int tempInt;

        // Header: a count, then that many tag bytes, each known tag followed by one value byte; an
        // unknown tag reads no value.
        for (short c = dis.readShort(); --c >= 0;) {
            tempInt = dis.readByte();
            switch (tempInt) {
                case 0:
                    maxActive = dis.readByte(); // the max active enemies
                    break;
                case 1:
                    hintIndex = dis.readByte();
                    break;
                case 2:
                    timeLimit = dis.readByte() * 1000;
                    break;
                case 3:
                    // Uses the current timeLimit, so tag 2 must come earlier to count: limit byte
                    // 20 gives 20000, then byte 50 gives 20000 / 500 = 40 per second. A zero byte
                    // throws ArithmeticException.
                    bonusPerSecond = timeLimit / (dis.readByte() * 10);
                    break;
            }
        }
        loadProgress -= 10;
        screen.repaint();

        // set the pixel sizes (values of constants) that we have computed at
        // construction
        Entity.clipRight = screenWidth;
        Entity.clipBottom = screenHeight;

        // The pointer image width bounds both axes, so the arrow stays inside the view.
        tempInt = MainCanvas.getImageWidth(pointerSprite);
        pointerMaxX = screenWidth - tempInt;
        pointerMaxY = screenHeight - tempInt;

        // create the tile map, consumes 20 points of loading progress
        this.map = new TileMap(this, screenWidth, screenHeight);
        map.loadLevel(dis);
        map.setBounds(0, 0, 1, 1);
        loadProgress -= 20;
        screen.repaint();

        // consumes 40 points of loading progress
        short enemyCount = dis.readShort();
        // The record count includes the player, so there is one enemy fewer; progressStep splits
        // the 40 points over all records, e.g. 5 records take 8 each.
        enemiesLeft = enemyCount - 1;
        enemies = new Actor[enemyCount - 1];
        pointerShown = new boolean[enemyCount - 1];
        int progressStep = 40 / enemyCount;
        player = new Actor();
        player.readAttributes(dis);
        player.setActive(true);
        player.forcedFrame = 0;
        loadProgress -= progressStep;
        screen.repaint();
        // The map gets the player as its trigger actor; map.triggered is read every frame to end
        // the level.
        map.trigger = player;
        maxScore += player.health * player.value;

        for (short i = 0; i < enemyCount - 1; i++) {
            Actor enemy = new Actor();
            enemy.readAttributes(dis);
            // Only enemies with both a positive attack range and a positive sight range get the
            // player as target.
            if (enemy.attackRange > 0 && enemy.sightRange > 0) {
                enemy.target = player;
            }
            enemy.grid = map;
            enemy.forcedFrame = 0;
            maxScore += enemy.value;
            enemies[i] = enemy;
            loadProgress -= progressStep;
            screen.repaint();
        }

        // The player's position is clamped so half his frame never leaves the map: a 16-pixel
        // frame on a 320-pixel map keeps posX within 8..312.
        minScrollX = player.frameWidth >> 1;
        maxScrollX = map.pixelWidth - minScrollX;
        minScrollY = player.frameHeight >> 1;
        maxScrollY = map.pixelHeight - minScrollY;

        // Shared marker for hits on the player and damage from tiles; the per-weapon markers get
        // the same endAction 6.
        marker = new Entity();
        marker.readAttributes(dis);
        marker.endAction = 6;

        short segmentCount = dis.readShort();
        ammo = new byte[segmentCount];
        reloadDelays = new short[segmentCount];
        sprites = new SpriteList[segmentCount];
        markers = new Entity[segmentCount];

        // consumes 10 points of loading progress
        for (int i = 0; i < segmentCount; i++) {
            Entity template = null;
            Entity[] list;
            // Weapon 0 gets one projectile entity, every other weapon three.
            if (i == 0) {
                list = new Entity[1];
            } else {
                list = new Entity[3];
            }
            Entity prototype = new Entity();
            prototype.readAttributes(dis);
            // Weapon tags: 0 names a cached marker, 1 sets ammunition, 2 the reload delay in
            // hundreds, 3 the projectile health, which resolveContact uses as damage.
            for (short e = dis.readShort(); --e >= 0;) {
                switch (dis.readByte()) {
                    case 0:
                        markers[i] = new Entity();
                        markers[i].copyFromCache(dis.readUTF());
                        markers[i].endAction = 6;
                        break;
                    case 1:
                        ammo[i] = dis.readByte();
                        break;
                    case 2:
                        reloadDelays[i] = (short) (dis.readByte() * 100);
                        break;
                    case 3:
                        prototype.health = dis.readByte();
                        break;

                }
            }
            // A segment without a tag 0 gets a copy of the shared marker.
            if (markers[i] == null) {
                markers[i] = new Entity(marker);
            }
            // The copies are made after the tag loop, so a tag 3 health reaches every entry of the
            // list.
            list[0] = prototype;
            // Copy the prototype to all entries except
            // the base entry (at index 0)
            for (int a = list.length - 1; a > 0; a--) {
                list[a] = new Entity(prototype);
            }
            SpriteList wspr = new SpriteList(list);
            // Projectiles are bounded by the map's pixel size.
            wspr.maxX = map.pixelWidth;
            wspr.maxY = map.pixelHeight;
            wspr.tileMap = map;
            sprites[i] = wspr;
        }
        // share the sprite lists with all actors
        Actor.spawnTypes = sprites;
        // ammo must be filled before this, since the player's ammunition is taken from his
        // current weapon.
        player.spawnCount = ammo[player.spawnIndex];
        // selectWeapon first writes the player's ammunition back into the table, so the value just
        // set is kept for weapon 0 when it is selected.
        selectWeapon(0);
        loadProgress -= 10;
        screen.repaint();

        // Pickup records; each gets the player as its occupant.
        short pickupCount = dis.readShort();
        items = new Pickup[pickupCount];
        Pickup.items = items;
        for (int i = 0; i < pickupCount; i++) {
            Pickup item = new Pickup();
            item.readNode(dis);
            item.occupant = player;
            items[i] = item;
        }
        loadProgress -= 10;
        screen.repaint();

        // With both borders 0, the left and right zones meet at the view centre: a 176-pixel view
        // gives 88 and 88, so the camera keeps the player plus look-ahead centred until it reaches
        // a map edge.
        final int borderH = 0;
        final int borderV = 0;
        scrollLeftZone = (100 - borderH) * screenWidth / 200;
        scrollRightZone = screenWidth - scrollLeftZone;
        scrollTopZone = (100 - borderV) * screenHeight / 200;
        scrollBottomZone = screenHeight - scrollTopZone;
        maxCameraX = map.pixelWidth - screenWidth;
        maxCameraY = map.pixelHeight - screenHeight;
        messages = GMIDlet.readStrings(getClass().getResourceAsStream("/msg"));
        // The default limit 2000 adds 1333.
        maxScore += (2 * timeLimit) / 3;
        // Loading ends at 0; run() keeps lowering it by one per frame, so it is negative during
        // play.
        loadProgress = 0;
    }

    public void startLevel() {
        // Unless flag 16 is set, health is halved rounding up: 5 becomes 3, 1 stays 1.
        if (!sound.isFlagSet(16)) {
            // Decrease the player health
            player.health = (byte) ((player.health + 1) / 2);
        }
        hudDirty = true;

        // Activate the player and the first living enemies
        player.activate();
        // Stops after maxActive activations, leaving nextIndex one past the last one: with
        // maxActive 5 and enemy 2 not alive, indices 0..5 are covered and activeCount is 6.
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].alive) {
                enemies[i].activate();
                nextIndex = i + 1;
                activeEnemies++;
                if (activeEnemies == maxActive) {
                    break;
                }
            }
        }
        activeCount = nextIndex;
        player.resetToStart();
        player.setHeading(player.dirIndex, 0);
        // Every enemy in the active range gets the pickup nodes, including ones that were skipped.
        for (int i = activeCount - 1; i >= 0; i--) {
            enemies[i].setNodes(items);
        }
        // Look-ahead target: 16 pixels in the facing direction, approached 4 pixels per frame in
        // run().
        targetX = Entity.dxOf(player.dirIndex) * 16;
        targetY = Entity.dyOf(player.dirIndex) * 16;
        // The game starts held; run() calls resume(), which here clears the flag and lets frames
        // run.
        paused = true;
    }

    /**
     * Clearing thread makes run() leave the loop at its next thread check. Scores remaining
     * health, a multiplier depending on flag 16 and a time bonus, then hands the result to the
     * screen.
     */
    private void endLevel() {
        thread = null;
        int playerCoins = 0;
        if (player.health > 0) {
            // Each remaining health point is worth player.value; a player without health adds
            // nothing.
            playerCoins = player.value * player.health;
        }
        if (!sound.isFlagSet(16)) {
            // Example with flag 16 clear: coins 100, value 10, health 3 give playerCoins 30, coins
            // 130, then 195 after the half bonus, and maxScore grows by half as well. With the
            // flag set only half the player part is added: 115.
            coins += playerCoins;
            coins += coins / 2;
            maxScore += maxScore / 2;
        } else {
            coins += playerCoins / 2;
        }
        // Elapsed seconds since startTime, with paused spans removed by resume.
        int secondsSpent = (now - startTime) / 1000;
        if (player.hasHealth()) {
            // The default limit 2000 at 20 per second leaves 1000 after 50 seconds and nothing
            // after 100.
            int bonus = timeLimit - (bonusPerSecond * secondsSpent);
            if (bonus > 0) {
                coins += bonus;
            }
        }
        // Kills are enemies removed for good; the hint message is passed only when the player
        // still has health.
        screen.showResult(player.hasHealth(), coins, maxScore,
                enemies.length - enemiesLeft, secondsSpent,
                player.hasHealth() && hintIndex >= 0 ? messages[hintIndex]
                        : null);
    }

    /**
     * Moves startTime forward by the length of the pause so paused time is not scored; pauseStart
     * 0 means nothing to shift, as on the first call from run().
     */
    protected void resume() {
        hudDirty = true;
        paused = false;
        if (pauseStart > 0) {
            startTime += now - pauseStart;
            pauseStart = 0;
        }
    }

    /**
     * Records the pause moment in now's clock and stops the player; player is null before load and
     * after run() ends.
     */
    protected void pause() {
        paused = true;
        pauseStart = now;
        if (player != null) {
            player.setVelocity(0, 0);
        }
    }

    /**
     * Runs on the caller's thread and only stores the key; handleKey applies it inside the frame
     * loop, between updates. Presses are dropped while paused, while a message is active or while
     * a popup shows.
     */
    public void queueKey(int key) {
        if (paused || messageActive || popupLines != null) {
            return;
        }
        queuedKey = key;
        hasQueuedKey = true;
    }

    /**
     * Applies a queued press on the loop's thread. When the player has no health or the shared
     * marker is playing, only the state-8 flag and the scroll target can change.
     */
    private void handleKey(int keyCode) {
        if (player.state == 8) {
            needsRefresh = true;
        }
        if (player.hasHealth() && !marker.isAnimating()) {
            // # and -4 step forward through weapons with ammunition, * steps back, either one
            // wrapping round once.
            if (keyCode == Canvas.KEY_POUND
                    || keyCode == Canvas.KEY_STAR
                    || keyCode == -4) {
                moveSelection(keyCode != Canvas.KEY_STAR, true);
            } else if (keyCode == Canvas.KEY_NUM0) {
                if (player.state != 8) {
                    player.state = 8;
                    player.resetAnimation();
                    player.setVelocity(0, 0);
                }
            } else if (keyCode == Canvas.KEY_NUM1) {
                // Help shows only once a message has set screen.lastLevel.
                if (screen.lastLevel > 0) {
                    helpVisible = true;
                }
            } else {
                // Other keys map to game actions; DOWN passes y -1 and UP passes y +1 to move.
                keyCode = screen.mapKey(keyCode);
                switch (keyCode) {
                    case Canvas.LEFT:
                        player.move(-1, 0);
                        break;
                    case Canvas.DOWN:
                        player.move(0, -1);
                        break;
                    case Canvas.RIGHT:
                        player.move(+1, 0);
                        break;
                    case Canvas.UP:
                        player.move(0, +1);
                        break;
                    case Canvas.FIRE:
                        // A shot goes in the facing direction; only weapons other than 0 play
                        // melody 5.
                        if (player.spawnChild(player.dirIndex)) {
                            redrawNeeded = true;
                            if (player.spawnIndex > 0) {
                                sound.playMelody(5);
                            }
                        }
                        // When a shot empties the weapon, a lower-index weapon with ammunition is
                        // tried first, then a higher one, neither wrapping; if both fail the empty
                        // weapon stays selected.
                        if (player.spawnCount == 0) {
                            moveSelection(false, false);
                            if (player.spawnCount == 0) {
                                moveSelection(true, false);
                            }
                        }
                        break;
                }
            }
        }
        // keyCode holds the mapped action here only when the mapping branch ran; a turn moves the
        // scroll look-ahead 16 pixels ahead of the new facing.
        if (keyCode == Canvas.LEFT || keyCode == Canvas.RIGHT
                || keyCode == Canvas.DOWN || keyCode == Canvas.UP) {
            targetX = Entity.dxOf(player.dirIndex) * 16;
            targetY = Entity.dyOf(player.dirIndex) * 16;
        }
    }

    /**
     * A release while the popup shows closes it and is consumed; otherwise it is stored for
     * handleKeyRelease. While messageActive is still set the release is dropped, so the popup
     * stays up for the first waiting rounds in run().
     */
    protected void queueKeyRelease(int keyCode) {
        if (paused || messageActive) {
            return;
        }
        if (popupLines != null) {
            popupLines = null;
            return;
        }
        queuedReleaseKey = keyCode;
        hasQueuedRelease = true;
    }

    private void handleKeyRelease(int keyCode) {
        // Same flag as in handleKey, so either a press or a release in state 8 closes the cycle.
        if (player.state == 8) {
            needsRefresh = true;
        }
        switch (keyCode) {
            // releasing the number key 1 hides the help display
            case Canvas.KEY_NUM1:
                helpVisible = false;
                break;
        }
    }

    /**
     * draws the HUD and the visible part of the level
     */
    protected void paint(Graphics g) {
        // Nothing is drawn while paused, which also covers the time from startLevel to resume.
        if (paused) {
            return;
        }
        // Undoes any translation so the HUD is drawn in absolute screen coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screen.getWidth(), screen.getHeight());

        Graphics mg = g;

        // The HUD strip right of the view is redrawn only on change: ammunition at y 7 and health
        // at y 23, both two-digit, then the gauge frame matching spawnIndex out of one frame per
        // weapon.
        if (redrawNeeded || hudDirty) {
            MainCanvas.drawImage(mg, titleSprite, screenWidth, 0, Graphics.TOP
                    | Graphics.LEFT);
            redrawNeeded = false;
            MainCanvas.drawNumber(mg, numberSprite, player.spawnCount, 2,
                    screenWidth + 10, 7, 0, false);
            MainCanvas.drawNumber(mg, numberSprite, player.health, 2,
                    screenWidth + 10, 23, 0, false);
            MainCanvas.drawSprite(mg, gaugeSprite, screenWidth + 2, 38, 1,
                    sprites.length, 0, player.spawnIndex);
        }
        hudDirty = false;
        // Moves the origin to the view offset; with a back buffer, drawing goes into the image
        // instead.
        g.translate(viewOffsetX - g.getTranslateX(), viewOffsetY - g.getTranslateY());
        if (backBuffer != null) {
            g = backBuffer.getGraphics();
        }

        // Start the drawing process...
        g.setGrayScale(255);
        // Drawing order is white fill, map, projectiles, enemies, player, markers, pointers, popup
        // and help, each later layer on top.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        map.paint(g, cameraX, cameraY);
        g.setClip(viewOffsetX, viewOffsetY, screenWidth, screenHeight);

        // Draw the sprites
        for (int i = sprites.length - 1; i >= 0; i--) {
            // World positions become view positions by offsetting with the negated camera
            // position.
            sprites[i].paint(g, -cameraX, -cameraY);
        }
        for (int i = activeCount - 1; i >= 0; i--) {
            // A false result from draw counts as off screen; the flag is recomputed on each paint
            // for each index below activeCount.
            Entity actor = enemies[i];
            // draw the enemy; if it is off screen but within range of the
            // player, flag it so that a pointer to it is shown
            if (actor != null && actor.alive
                    && !actor.draw(g, -cameraX, -cameraY)
                    && Math.abs(actor.posX - player.posX) < player.sightRange
                    && Math.abs(actor.posY - player.posY) < player.sightRange) {

                pointerShown[i] = true;
            } else {
                pointerShown[i] = false;
            }
        }
        player.draw(g, -cameraX, -cameraY);
        if (marker.alive) {
            marker.draw(g, -cameraX, -cameraY);
        }

        for (int i = markers.length - 1; i >= 0; i--) {
            if (markers[i].alive) {
                markers[i].draw(g, -cameraX, -cameraY);
            }
        }
        // frameCounter runs -2, -1, 0, 1, 2, 3 and back to -2, so pointers show on the three
        // paints entered at 1, 2 and 3 and hide on the other three: 240 ms on and 240 ms off at
        // one paint per 80 ms frame.
        if (frameCounter++ > 0) {
            if (frameCounter > 3) {
                frameCounter = -2;
            }
            // Draw blinking pointers to the flagged enemies
            for (int i = activeCount - 1; i >= 0; i--) {
                if (pointerShown[i]) { // render the arrow sprite onto the screen
                    Entity actor = enemies[i];
                    // Each coordinate is clamped into 0..pointerMax, pinning the arrow to the view
                    // edge, and the frame is one of 8 chosen by the direction from the pointer
                    // area's centre to that point.
                    int drawPointX = actor.posX - cameraX;
                    if (drawPointX < 0) {
                        drawPointX = 0;
                    }
                    if (drawPointX > pointerMaxX) {
                        drawPointX = pointerMaxX;
                    }

                    int drawPointY = actor.posY - cameraY;
                    if (drawPointY < 0) {
                        drawPointY = 0;
                    }
                    if (drawPointY > pointerMaxY) {
                        drawPointY = pointerMaxY;
                    }
                    // Find the correct frame for the pointer
                    MainCanvas.drawSprite(g, pointerSprite, drawPointX,
                            drawPointY, 1, 8, 0,
                            Entity.directionOf(drawPointX - (pointerMaxX >> 1),
                            drawPointY - (pointerMaxY >> 1)));

                }
            }
        }
        if (popupLines != null) {
            // The popup is centred; its filled border area is one pixel larger than the text area
            // on each side, and lines are spaced by lineHeight.
            int x = (screenWidth - popupWidth) >> 1;
            int y = (screenHeight - popupHeight) >> 1;
            g.setClip(x - 1, y - 1, popupWidth + 2, popupHeight + 2);
            g.setColor(0xE84209);
            g.fillRect(x - 1, y - 1, popupWidth + 2, popupHeight + 2);

            g.setColor(0xFFFFFF);
            g.drawRect(x - 1, y - 1, popupWidth + 1, popupHeight + 1);
            g.setFont(font);
            for (int i = 0; i < popupLines.length; i++) {
                g.drawString(popupLines[i], x + 1, y + 1, Graphics.TOP
                        | Graphics.LEFT);
                y += lineHeight;
            }
        }
        if (helpVisible) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xE84209);
            // A box at the top centre shows screen.code, passing screen.lastLevel where the HUD
            // calls pass their digit count.
            int width = (MainCanvas.getImageWidth(numberSprite) * 5) / 11 + 8;
            int x = (screenWidth - width - 4) / 2;
            g.fillRect(x, 0, width + 4,
                    MainCanvas.getImageHeight(numberSprite) + 4);
            MainCanvas.drawNumber(g, numberSprite, screen.code, screen.lastLevel,
                    x + 2 + width, 2, 2, true);
        }
        // The finished image goes through the translated screen graphics, so it lands at the view
        // offset.
        if (g != mg) {
            mg.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Update thread run()
     */
    public void run() {
        // Runs the whole level: wait for an older loop's cleanup, load, start, loop frames, then
        // release the shared data.
        try {
            screen.serviceRepaints();
            // Wait until a previous game loop has released its level data
            while (Pickup.items != null) {
                Thread.sleep(200);
            }
            // A failed or short read is swallowed, and startLevel runs with whatever was loaded.
            try {
                DataInputStream dis = new DataInputStream(
                        getClass().getResourceAsStream(levelPath));
                load(dis);
                dis.close();
            } catch (Exception e) {
            }
            startLevel();
            // Also clears the paused flag set by startLevel.
            resume();
            screen.repaint();
            // Same non-negative 31-bit clock as now.
            startTime = (int) (System.currentTimeMillis() & 0x7fffffff);
            // The frame loop, one update every 80 ms
            Thread currentThread = Thread.currentThread();
            while (thread == currentThread) {
                long t = System.currentTimeMillis();
                // Masking keeps now non-negative, so pauseStart can use 0 for no pending pause.
                now = (int) (t & 0x7fffffff);
                loadProgress--;
                // Queued input is applied before any update, so it affects this frame.
                if (hasQueuedKey) {
                    handleKey(queuedKey);
                    hasQueuedKey = false;
                }
                if (hasQueuedRelease) {
                    handleKeyRelease(queuedReleaseKey);
                    hasQueuedRelease = false;
                }

                int timeoutCount = 0;
                // Wait while a message is shown and the game is not paused; after a few rounds a
                // key release may close it, and pausing drops it
                while (popupLines != null && !paused) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ie) {
                    }
                    // timeoutCount passes 2 in the fourth 200 ms round, so a release can close the
                    // popup after about 800 ms.
                    if (timeoutCount++ > 2) {
                        messageActive = false;
                    }
                }
                // Whether the popup was closed or the game paused, message state is cleared here.
                popupLines = null;
                messageActive = false;
                if (!paused) {
                    // Advance the markers and recycle their enemies when done
                    for (int i = markers.length - 1; i >= 0; i--) {
                        Entity me = markers[i];
                        if (me.alive) {
                            me.update();
                            // A marker that finished this update and holds an enemy hands it to
                            // recycleEnemy, so the enemy stays out until its hit animation ends.
                            if (!me.alive && me.holder != null) {
                                recycleEnemy((Actor) me.holder);
                                me.holder = null;
                            }
                        }
                    }
                    if (player.alive) {
                        // In state -1 the walk animation follows velocity: reset when standing,
                        // started when moving and not playing.
                        if (player.state == -1) {
                            if (player.velX == 0 && player.velY == 0) {
                                player.resetAnimation();
                            } else if (!player.isAnimating()) {
                                player.playAnimation();
                            }
                        }
                        // Update the player
                        savedX = player.posX;
                        savedY = player.posY;
                        player.update();
                        // Check the player against the map: a damaging tile
                        // hurts him, a blocking tile moves him back
                        map.reset();
                        int cc = map.checkSpriteArea(player);
                        // Damage is checked before blocking: the player loses one health, is
                        // deactivated and the shared marker plays at his position; the
                        // !player.alive branch at the end of the frame waits for it.
                        if ((cc & 2) > 0) {
                            sound.vibrate(100);
                            player.setVelocity(0, 0);
                            player.health--;
                            player.setActive(false);
                            marker.setActive(true);
                            marker.playAnimation();
                            marker.posX = player.posX;
                            marker.posY = player.posY;
                            marker.activate();
                            sound.playMelody(3);
                        } else if ((cc & 1) > 0) {
                            // A blocking tile puts the player back where he was before update.
                            player.posX = savedX;
                            player.posY = savedY;
                            player.setVelocity(0, 0);
                        }
                        applyMapChanges();
                        // endLevel only clears thread, so this frame goes on until the thread
                        // check before drawing.
                        if (map.triggered) {
                            endLevel();
                        }
                        // make sure we disable the triggering after a frame
                        map.reset();

                        // Check player bounds
                        if (player.posX < minScrollX) {
                            player.posX = minScrollX;
                            player.setVelocity(0, 0);
                        }
                        if (player.posX > maxScrollX) {
                            player.posX = maxScrollX;
                            player.setVelocity(0, 0);
                        }
                        if (player.posY < minScrollY) {
                            player.posY = minScrollY;
                            player.setVelocity(0, 0);
                        }
                        if (player.posY > maxScrollY) {
                            player.posY = maxScrollY;
                            player.setVelocity(0, 0);
                        }
                        // instead of sudden scrolls, let the map "slide"
                        // into the next to-be-shown position
                        int v = targetX - scrollVelX;
                        if (v != 0) {
                            if (v > 0) {
                                scrollVelX += 4;
                            } else {
                                scrollVelX -= 4;
                            }
                        }

                        // Scroll the map horizontally when the player leaves
                        // the scroll zone
                        int playerScreenPosX = player.posX
                                - (cameraX - scrollVelX);
                        // Example: 176-pixel view with zones at 88, posX 300, scrollVelX 16 and
                        // cameraX 200 give a screen position of 116, so cameraX grows by 28 to
                        // 228, which puts posX + scrollVelX at the centre.
                        if (playerScreenPosX < scrollLeftZone) {
                            cameraX -= scrollLeftZone - playerScreenPosX;
                            if (cameraX < 0) {
                                cameraX = 0;
                            }
                        }
                        if (playerScreenPosX > scrollRightZone) {
                            cameraX += playerScreenPosX - scrollRightZone;
                            if (cameraX > maxCameraX) {
                                cameraX = maxCameraX;
                            }
                        }
                        // the same as above, this animates upwards / downwards
                        // scrolling
                        v = targetY - scrollVelY;
                        if (v != 0) {
                            if (v > 0) {
                                scrollVelY += 4;
                            } else {
                                scrollVelY -= 4;
                            }
                        }
                        // Same rule vertically, clamped to 0..maxCameraY.
                        int playerScreenPosY = player.posY
                                - (cameraY - scrollVelY);
                        if (playerScreenPosY < scrollTopZone) {
                            cameraY -= scrollTopZone - playerScreenPosY;
                            if (cameraY < 0) {
                                cameraY = 0;
                            }
                        }
                        if (playerScreenPosY > scrollBottomZone) {
                            cameraY += playerScreenPosY - scrollBottomZone;
                            if (cameraY > maxCameraY) {
                                cameraY = maxCameraY;
                            }
                        }
                    }
                    // Update all sprite lists
                    for (int i = sprites.length - 1; i >= 0; i--) {
                        // Each list updates between two resets, so map effects caused by its
                        // projectiles are applied once and then cleared.
                        map.reset();
                        sprites[i].update();
                        applyMapChanges();
                        map.reset();
                    }
                    // Update the active enemies
                    for (int i = activeCount - 1; i >= 0; i--) {
                        Actor actor = enemies[i];
                        if (actor.alive) {
                            // Update the actor and check if proper animation
                            // is set
                            if (!actor.isAnimating() && (actor.velX != 0 || actor.velY != 0)) {
                                actor.playAnimation();
                            } else {
                                actor.resetAnimation();
                            }
                            actor.update();
                        }
                    }
                    // Stops before drawing once stop() or endLevel has cleared thread.
                    if (thread != currentThread) {
                        break;
                    }
                    // Scroll the map and repaint synchronously
                    map.scrollTo(cameraX, cameraY);
                    screen.repaint();
                    screen.serviceRepaints();
                    // Check collision of the player with the active enemies
                    if (player.alive) {
                        for (int i = activeCount - 1; i >= 0; i--) {
                            Actor actor = enemies[i];
                            if (actor.alive && actor.collidesWith(player)) {
                                player.posX = savedX;
                                player.posY = savedY;
                                player.setVelocity(0, 0);
                                coins += actor.value;
                                player.health--;
                                player.setActive(false);
                                sound.vibrate(100);
                                actor.health--;
                                actor.setActive(false);
                                recycleEnemy(actor);
                                marker.setActive(true);
                                marker.playAnimation();
                                marker.posX = player.posX;
                                marker.posY = player.posY;
                                marker.activate();
                                sound.playMelody(3);
                            }
                        }
                    }
                    // Check sprite-player and sprite-actor collisions
                    for (int i = sprites.length - 1; i >= 0; i--) {
                        resolveContact(sprites[i].getSprites(), player, markers[i]);
                    }
                    // Every living active enemy is checked against every weapon's projectiles.
                    for (int i = activeCount - 1; i >= 0; i--) {
                        if (enemies[i] != null && enemies[i].alive) {
                            for (int s = sprites.length - 1; s >= 0; s--) {
                                resolveContact(sprites[s].getSprites(), enemies[i], markers[s]);
                            }
                        }
                    }
                    // The player stays inactive while the shared marker plays; when it stops, the
                    // level ends if he has no health, otherwise he returns to the pre-update spot
                    // and is reactivated.
                    if (!player.alive) {
                        marker.update();
                        if (!marker.isAnimating()) {
                            if (!player.hasHealth()) {
                                player.setActive(false);
                                endLevel();
                            } else {
                                player.posX = savedX;
                                player.posY = savedY;
                                player.setActive(true);
                                redrawNeeded = true;
                            }
                        }
                    } else if (player.state == 8 && !player.isAnimating()) {
                        if (needsRefresh) {
                            player.done = true;
                            player.playAnimation();
                            needsRefresh = false;
                        }
                        if (!player.done) {
                            if (player.currentFrame() == 0) {
                                player.forcedFrame = 1;
                                player.playAnimation();
                            }
                        } else {
                            player.forcedFrame = 0;
                            player.done = false;
                            player.resetAnimation();
                            player.state = -1;
                        }
                    }
                }
                sound.reset();
                // t becomes the time left in the 80 ms frame: a frame that took 30 ms waits 50 ms,
                // one that took 90 ms does not wait.
                t += 80 - System.currentTimeMillis();
                // only wait if there is time left in this frame
                if (t > 0) {
                    // Object.wait must be called while holding this object's lock.
                    synchronized (this) {
                        wait(t);
                    }
                }
            }
        } catch (InterruptedException ignored) {
        }
        // Dereference the rest
        player = null;
        // Clearing the shared statics below releases a newer loop waiting in run().
        enemies = null;
        sprites = null;
        items = null;
        Actor.spawnTypes = null;
        Pickup.items = null;
    }

    /**
     * Applies what the map recorded during the last check or update; callers clear it with
     * map.reset afterwards so nothing is applied twice.
     */
    private void applyMapChanges() {
        if (map.ammo > 0) {
            // map.ammoWeapon names the weapon whose ammunition changes; the player's own count is
            // kept apart and changed as well when it is the current weapon.
            ammo[map.ammoWeapon] += map.ammo;
            if (map.ammoWeapon == player.spawnIndex) {
                player.spawnCount += map.ammo;
                redrawNeeded = true;
            }
            // Out of ammunition, the current weapon is selected again, which saves the player's
            // count back into the table.
            if (player.spawnCount == 0) {
                selectWeapon(map.ammoWeapon);
                redrawNeeded = true;
            }
            sound.playTone(0);
        }
        // Repairs add health with no cap here.
        if (map.repairs > 0) {
            player.health += map.repairs;
            redrawNeeded = true;
            sound.playTone(1);
        }
        // flagBits is added directly to coins.
        if (map.flagBits > 0) {
            coins += map.flagBits;
            sound.playTone(2);
        }
        if (map.messageIndex >= 0) {
            String message = messages[map.messageIndex];
            // Messages below screen.maxLevel also reveal one digit of screen.code and set
            // lastLevel to the index plus one, which enables the key-1 help display.
            if (map.messageIndex < screen.maxLevel) {
                int num = screen.code;
                // Takes the decimal digit of screen.code at place messageIndex; e.g. code 4721 with
                // message 2 gives 7.
                for (int i = map.messageIndex; i > 0; i--) {
                    num = num / 10;
                }
                message += ": " + (num % 10);
                screen.lastLevel = map.messageIndex + 1;
            }
            // The text is wrapped to popupWidth; run() then holds the frame while the popup shows.
            popupLines = Menu.wrap(message, popupWidth, font);
            messageActive = true;
            player.setVelocity(0, 0);
        }
    }

    /**
     * Revives a hit enemy that still has health; otherwise removes it and activates
     * the next waiting enemy
     */
    private void recycleEnemy(Actor actor) {
        // A hit enemy with health left just comes back; otherwise it is removed for good and its
        // spot is filled.
        if (actor.hasHealth()) {
            actor.setActive(true);
        } else {
            // Removal for good: the enemy stops and the count drops; the last removal places no
            // tile and activates no replacement.
            actor.stop();
            enemiesLeft--;
            if (enemiesLeft != 0) {
                // The removed enemy's spawnIndex is written as a tile at its position.
                map.setTile(actor.posX, actor.posY, actor.spawnIndex);
                activeEnemies--;
                if (activeEnemies < maxActive) {
                    // Scans forward from nextIndex; entries passed over are not revisited by later
                    // scans, and activeCount widens to include the enemy activated.
                    while (nextIndex < enemies.length) {
                        Actor next = enemies[nextIndex];
                        nextIndex++;
                        if (next.alive && next.hasHealth()) {
                            next.activate();
                            next.setNodes(items);
                            activeEnemies++;
                            if (activeCount < nextIndex) {
                                activeCount = nextIndex;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks one projectile list against one actor and applies the hit effects at most once per
     * call; sprite is the weapon's marker played at the hit, replaced by the shared marker when
     * the player is hit. Returns whether any projectile hit.
     */
    private boolean resolveContact(Entity[] entities, Actor actor,
            Entity sprite) {
        if (!actor.alive) {
            return false;
        }
        boolean hit = false;

        for (int s = entities.length - 1; s >= 0; s--) {
            Entity detail = entities[s];
            // No projectile hits its own holder; player projectiles hit enemies and any other
            // projectile hits the player, and those with hitFlags bit 0x80 pass the player unless
            // his state is -1.
            if (detail.alive && detail.holder != actor
                    && (detail.holder == player || actor == player)
                    && (actor != player || player.state == -1
                    || (detail.hitFlags & 0x80) == 0)
                    && detail.collidesWith(actor)) {
                // Take whatever happens once per actor
                if (!hit) {
                    hit = true;
                    actor.setActive(false);
                    // Decrease the health
                    if (actor.hasHealth()) {
                        // Damage is the projectile's health, floored at 0: health 3 hit for 5 ends
                        // at 0.
                        actor.health -= detail.health;
                        if (actor.health < 0) {
                            actor.health = 0;
                        }
                    }
                    if (actor == player) {
                        sprite = marker;
                        sound.playMelody(3);
                        sound.vibrate(100);
                    } else {
                        coins += actor.value;
                        sound.playMelody(4);
                        // With a marker, the enemy is recycled when that marker finishes in run();
                        // without one, right away.
                        if (sprite != null) {
                            sprite.holder = actor;
                        } else {
                            recycleEnemy(actor);
                        }
                    }
                    if (sprite != null) {
                        sprite.setActive(true);
                        sprite.playAnimation();
                        sprite.posX = actor.posX;
                        sprite.posY = actor.posY;
                        sprite.activate();
                    }
                }
                // Every overlapping projectile is spent, even after the first hit.
                detail.setActive(false);
                detail.stop();
            }
        }
        return hit;
    }

    /**
     * Selects the next weapon in the given direction whose table ammunition is not 0; rotate
     * allows one wrap. With 4 weapons and weapon 1 selected, forward without rotate checks 2 and 3
     * and stops; with rotate it goes on through 0, 1, 2 and 3 and stops on reaching 4 again.
     */
    private void moveSelection(boolean forward, boolean rotate) {
        int weapon = player.spawnIndex;
        if (forward) {
            while (true) {
                if (++weapon >= sprites.length) {
                    if (!rotate) {
                        break;
                    }
                }
                if (weapon == sprites.length) {
                    weapon = 0;
                    rotate = false;
                }
                // The table value is used, so for the selected weapon this is the count saved at
                // its last selection.
                if (ammo[weapon] != 0) {
                    selectWeapon(weapon);
                    redrawNeeded = true;
                    break;
                }
            }
        } else {
            while (true) {
                if (--weapon < 0) {
                    if (!rotate) {
                        break;
                    }
                }
                if (weapon == -1) {
                    weapon = sprites.length - 1;
                    rotate = false;
                }
                if (ammo[weapon] != 0) {
                    selectWeapon(weapon);
                    redrawNeeded = true;
                    break;
                }
            }
        }
    }

    private void selectWeapon(int weapon) {
        // Saves the player's count for the old weapon before switching, so each weapon keeps its
        // own ammunition.
        ammo[player.spawnIndex] = player.spawnCount;
        player.spawnIndex = (short) weapon;
        player.spawnCount = ammo[weapon];
        // The reload delay comes from the weapon's table entry read at load time.
        player.spawnDelay = reloadDelays[weapon];
        // Dates the last shot 2000 ms back, so a time check against it does not hold up the next
        // shot.
        player.lastSpawnTick = now - 2000;
    }

    /**
     * Brings enemy index into play out of order, skipping enemies with no health or already
     * running, and widens activeCount so the frame loop and paint include it.
     */
    public void activateEnemy(int index) {
        Actor actor = enemies[index];
        if (actor.hasHealth() && !actor.isRunning()) {
            actor.setActive(true);
            actor.activate();
            actor.setNodes(items);
            activeEnemies++;
            if (activeCount <= index) {
                activeCount = index + 1;
            }
        }
    }

    /**
     * 100 before loading, 0 once loaded, negative during play.
     */
    public int getLoadProgress() {
        return loadProgress;
    }

    /**
     * Only clears the field; the loop notices at its next thread check, and run() then clears the
     * shared data.
     */
    public void stop() {
        thread = null;
    }

    /**
     * Each call starts a new thread; the reassignment fails the thread check of any older loop,
     * and the new run() waits in its first step until that loop has cleared Pickup.items.
     */
    public void start(String resName) {
        levelPath = resName;
        thread = new Thread(this);
        thread.start();
    }
}
