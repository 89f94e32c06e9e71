import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Entity is used as a discrete game entity, that can
 * be for example drawn and animated.
 */

public class Entity {
    /**
     * Facing constants double as frame indices; UP and LEFT share 0, DOWN and RIGHT share 1.
     */
    public static byte FACE_LEFT = 0, FACE_RIGHT = 1, FACE_UP = 0, FACE_DOWN = 1, FACE_BOTTOM = 2, FACE_TOP = 3;
    public int forcedFrame = -1; // Makes the sprite stay in this frame
    public int posX, posY; // Current drawing position
    public int frameWidth, frameHeight; // Frame width and height
    public int boxLeft, boxTop, boxRight, boxBottom; // Bounding box
    public int originX, originY; // Paint offset
    protected int velX, velY; // Current velocity
    protected int dirIndex, speed, pendingDir; // Heading, speed and heading to turn to
    public int maxSpeed = 2;
    public int animSpeed = 0; // Animation speed read from level data
    public int animStep = 0; // Animation step read from level data
    public int lifeFrames = -1, lifeCounter = 0; // By default entity lives forever
    public boolean alive; // For rendering
    public boolean mirrored; // For rendering
    public Object holder;
    private int drawFrame;
    private int frameType;
    private Image frames[];
    protected short startX, startY; // postiton to return to 
    public int loopCount = 1;
    public byte endAction; // Perform this when animation loop reaches end
    private int animLength = 1; // Frame length of frames parameter
    private int animFrame; // Frame pointed
    private int loopsDone; // Done loops counter
    private boolean animPlaying; // True while an animation loop is playing
    public boolean reversed; // For rendering
    public int speedPercent = 100;
    public byte health = 1; // Health read from level data, 0 when used up
    private int moveDelay; // For movement

    public static int clipRight, clipBottom;
    protected boolean running = false;
    /* Tile flags the map ORs in; reset whenever the entity is started. */
    public int hitFlags;
    /**
     * Parallel vectors: the sheet name at an index in cacheKeys belongs to the template Entity at
     * the same index in cacheValues.
     */
    private static Vector cacheKeys = new Vector(10);
    private static Vector cacheValues = new Vector(10);

    /**
     * Constructor for creating a new entity
     */
    public Entity() {
        /* Nothing */
    }

    /**
     * Constructor for cloning a new entity
     */
    public Entity(Entity E) 
		{
        // Movement
        health = E.health;
        // Copies movement, drawing and life settings. The frame images are shared, not duplicated,
        // and animation progress, start position, holder and running state are not copied.
        posX = E.posX;
        posY = E.posY;
        velX = E.velX;
        velY = E.velY;
        speed = E.speed;
        dirIndex = E.dirIndex;
        maxSpeed = E.maxSpeed;
        // Drawing
        frameWidth = E.frameWidth;
        frameHeight = E.frameHeight;
        animLength = E.animLength;
        frames = E.frames;
        boxLeft = E.boxLeft;
        boxTop = E.boxTop;
        boxRight = E.boxRight;
        boxBottom = E.boxBottom;
        originX = E.originX;
        originY = E.originY;
        speedPercent = E.speedPercent;
        mirrored = E.mirrored;
        alive = E.alive;
        frameType = E.frameType;
        // Life
        lifeFrames = E.lifeFrames;
        loopCount = E.loopCount;
        endAction = E.endAction;
    }

    /**
     * Function for reading entity attributes from game data in the
     * current position of the stream
     */
    public void readAttributes(DataInputStream D) throws IOException {
        // First read the sheetname
        copyFromCache(D.readUTF());
        // Read the number of properties that follow
        int n = D.readShort();
        // Each property is a tag byte and then its value. A tag not handled here reads no value,
        // so the stream stays aligned only if every tag present is listed.
        for (n--; n >= 0; n--) 
				{
            switch (D.readByte()) 
						{
                case 0:
                    // lifetime in ticks
                    lifeFrames = D.readShort();
                    break;
                case 1:
                    // start position
                    startX = D.readShort();
                    break;
                case 2:
                    // start position
                    startY = D.readShort();
                    break;
                case 3:
                    animSpeed = D.readByte();
                    break;
                case 4:
                    animStep = D.readByte();
                    break;
                case 5:
                    setActive(D.readBoolean());
                    break;
                case 8:
                    maxSpeed = D.readByte();
                    break;
                case 9:
                    // Stored as a byte, so a value of 1 means 100 percent.
                    speedPercent = D.readByte() * 100;
                    break;
            }
        }
    }

    /**
     * Function is used to read frame data from game data
     */
    public void readFrames(DataInputStream D) throws IOException 
		{
        // First set the size of animation
        animLength = D.readShort();
        // Then read the type of sheet
        frameType = D.readByte();
        // Only two-direction sheets carry the mirrored flag; in paint it switches facing to follow
        // vertical velocity.
        if (frameType == 2) 
				{
            mirrored = D.readBoolean();
        }

        // Then read width, height, and boundingbox positions
        frameWidth = D.readShort();
        frameHeight = D.readShort();
        boxLeft = D.readByte();
        boxTop = D.readByte();
        // The bounding box is symmetric: the right and bottom extents copy left and top.
        boxRight = boxLeft;
        boxBottom = boxTop;
        int n = frameType;
        if (frameType == 2 || frameType == 4) 
		{
            // Two frames for one drawn sprite
            n = 1;
        } else if (frameType >= 8) {
            // Eight direction sheet, directions 5 to 7 are mirrored from 1 to 3
            n -= 3;
        }

        // Now alloc array and get the frames into it.
        frames = new Image[frameType];
        if (frameType >= 8) {
            n = 5;
        }
        for (int i = 0; i < n; i++) 
		{
            // Each image is a vertical strip of animLength frames, one byte per pixel.
            byte bits[] = new byte[frameWidth * frameHeight * animLength];
            D.readFully(bits);
            frames[i] = com.siemens.mp.ui.Image.createRGBImage(bits, frameWidth, frameHeight * animLength, 5);
            // Heading i and its mirror 8-i share the same pixel data; the mirror gets its own
            // image before it is flipped.
            if (i == 1) 
						{
                frames[7] = com.siemens.mp.ui.Image.createRGBImage(bits, frameWidth, frameHeight * animLength, 5);
                com.siemens.mp.ui.Image.mirrorImageHorizontally(frames[7]);
            } else if (i == 2) {
                frames[6] = com.siemens.mp.ui.Image.createRGBImage(bits, frameWidth, frameHeight * animLength, 5);
                com.siemens.mp.ui.Image.mirrorImageHorizontally(frames[6]);
            } else if (i == 3) {
                frames[5] = com.siemens.mp.ui.Image.createRGBImage(bits, frameWidth, frameHeight * animLength, 5);
                com.siemens.mp.ui.Image.mirrorImageHorizontally(frames[5]);
            }
        }

        // Now read any frames beyond the eight directions
        if (frameType > 8) 
				{
            for (int i = 8; i < frameType; i++) 
						{
                byte bits[] = new byte[frameWidth * frameHeight * animLength];
                D.readFully(bits);
                frames[i] = com.siemens.mp.ui.Image.createRGBImage(bits, frameWidth, frameHeight * animLength, 5);
            }
        }
        // Default originX is half sprite
        originX = frameWidth >> 1;
        originY = frameHeight >> 1;
    }

    /**
     * Turns on the rendering and starts the updating procedure
     */
    public void activate() 
		{
        hitFlags = 0;
        running = true;
    }

    /**
     * Turns on rendering and starts an animation
     */
    public void startAnimation(int anim) 
	{
        hitFlags = 0;
        running = true;
    }

    /**
     * Stop any rendering or updating
     */
    public void stop() 
	{
        running = false;
    }

    /**
     * Checks if this entity overlaps with another entity
     * using it's bounding box.
     *
     * @param e entity to check
     */
    public boolean collidesWith(Entity e) 
	{
        // boxLeft and boxTop extend left and up from the position, boxRight and boxBottom right
        // and down; touching edges count as a hit.
        return (posX + boxRight >= e.posX - e.boxLeft && posX - boxLeft <= e.posX + e.boxRight && posY + boxBottom >= e.posY - e.boxTop && posY - boxTop <= e.posY + e.boxBottom);
    }

    /**
     * Renders the entity
     *
     * @param g Graphics context
     * @param offsetX usually player position related x-offset
     * @param offsetY usually player position related y-offset
     */
    public boolean draw(Graphics g, int offsetX, int offsetY) 
	{
        // Returns true only when a frame was drawn: false when stopped, hidden or off screen.
        if (!running || !alive) 
				{
            return false;
        }
        // Frame direction check
        
        if (forcedFrame >= 0) 
				{
            drawFrame = forcedFrame;
        } else if (frameType == 2) 
				{
            // When the checked axis has zero velocity, drawFrame keeps its previous value, so the
            // sprite keeps facing the way it last moved.
            if (mirrored) {
                if (velY != 0) 
								{
                    if (velY >= 0) {
                        drawFrame = FACE_RIGHT;
                    } else {
                        drawFrame = FACE_LEFT;
                    }
                }
            } else 
			{
                if (velX != 0) 
						{
                    if (velX >= 0) 
							{
                        drawFrame = FACE_RIGHT;
                    } else 
					{
                        drawFrame = FACE_LEFT;
                    }
                }
            }
        } else if (frameType == 4) 
			{
            // Vertical movement wins ties. Frames used: moving down 2, up 0, right 3, left 1.
            if (Math.abs(velY) >= Math.abs(velX)) 
					{
                // Look up or down
                if (velY != 0) 
						{
                    if (velY >= 0) 
							{
                        drawFrame = FACE_BOTTOM;
                    } else {
                        drawFrame = FACE_UP;
                    }
                }
            } else 
				{
                // Look sideways
                if (velX != 0) {
                    if (velX >= 0) {
                        drawFrame = FACE_TOP;
                    } else {
                        drawFrame = FACE_DOWN;
                    }
                }
            }
        } else if (frameType >= 8) 
				{
            // 8-CW user friendly
            drawFrame = dirIndex;
        }
        // Frame of the animation strip to draw
        int p = animFrame;
        // Animation may be drawn in reverse order
        if (reversed) 
				{
            // Reversed play mirrors the strip index, e.g. animLength 4 and animFrame 1 draw strip
            // frame 2.
            p = animLength - animFrame - 1;
        }

        // Calculate frame drawposition
        int currentX = posX + offsetX;
        int currentY = posY + offsetY;
        if (frameType == 1) 
				{
            currentX -= originX;
            currentY -= originY;
        } else if (frameType == 2) 
				{
            if (drawFrame == FACE_LEFT) 
					{
                // Its draw left frame
                currentX -= originX;
                currentY -= originY;
            } else {
                // It's draw right frame
                currentX -= frameWidth - originX;
                currentY -= frameHeight - originY;
            }
        } else if (frameType == 4) 
			{
            // Four directional drawframe placement
            if (drawFrame == FACE_DOWN) 
					{
                currentX -= originX;
                currentY -= originY;
            } else if (drawFrame == FACE_TOP) 
				{
                currentX -= frameWidth - originX;
                currentY -= originY;
            } else if (drawFrame == FACE_UP) 
				{
                currentX -= originX;
                currentY -= originY;
            } else if (drawFrame == FACE_BOTTOM) 
				{
                currentX -= originX;
                currentY -= frameHeight - originY;
            }
        } else if (frameType >= 8) 
				{
            currentX -= originX;
            currentY -= originY;
        }
        // The clip is the frame rectangle cut to 0..clipRight and 0..clipBottom, so only the
        // current strip frame shows.
        int left = Math.max(currentX, 0);
        int right = Math.min(currentX + frameWidth, clipRight);
        int top = Math.max(currentY, 0);
        int bottom = Math.min(currentY + frameHeight, clipBottom);
        if (right > left && bottom > top) 
				{
            int x = g.getClipX();
            int y = g.getClipY();
            g.setClip(left, top, right - left, bottom - top);
            if (animLength == 1) 
						{
                g.drawImage(frames[drawFrame], currentX, currentY, Graphics.TOP | Graphics.LEFT);
            } else {
                // The strip is shifted up by frameHeight per frame so that frame p lands inside
                // the clip.
                g.drawImage(frames[drawFrame], currentX, currentY - frameHeight * p, Graphics.TOP | Graphics.LEFT);
            }
            // Restore original screenclip
            g.setClip(x, y, clipRight, clipBottom);
            return true;
        }
        return false;
    }

    /**
     * Update the animation and possible movement in entity coordinates
     */
    public void update() 
		{
        if (!running) 
				{
            return;
        }
        // Check first if the animation ends for this up-cycle
        if (animPlaying) 
				{
            // With loopCount 0 or less the animation loops forever.
            if (++animFrame >= animLength) 
					{
                // reset animation and count played loops
                if (++loopsDone >= loopCount && loopCount > 0) 
							{
                    // Go beyond the end -> reset to last frame
                    animFrame = animLength - 1;
                    // endAction bits: 1 freezes on frame 0, 2 hides, 4 stops, 8 toggles reversed
                    // play, 16 clears forcedFrame. Several bits may be combined.
                    animPlaying = false;
                    // See what we do after the whole animation is done
                    if ((endAction & 0x1) > 0) 
								{
                        // Go freeze at the first frame
                        animFrame = 0;
                    }
                    if ((endAction & 0x2) > 0) 
								{
                        // Set this effect invisible
                        setActive(false);
                    }
                    if ((endAction & 0x4) > 0) {
                        // Set hide
                        stop();
                    }
                    if ((endAction & 0x8) > 0) {
                        // Reverse the animation (each time)
                        reversed = !reversed;
                    }
                    // Stop frame override
                    if ((endAction & 0x10) > 0) {
                        forcedFrame = -1;
                    }
                } else {
                    // Just reset animationloop
                    animFrame = 0;
                }
            }
        }
        // Turn one step per update towards the pending direction
        if (pendingDir != dirIndex) 
		{
            if (pendingDir >= 0) 
				{
                // Turn step by step
                int difference = pendingDir - dirIndex;
                // Flipping the sign takes the short way round the 8 headings. Example dirIndex 1
                // to pending 7: the difference 6 becomes -6, so it turns CCW through 0.
                if (Math.abs(difference) > 4) 
						{
                    difference = -difference;
                }
                if (difference > 0) 
						{
                    // Turn CW
                    dirIndex = (dirIndex + 1) % 8;
                } else 
				{
                    // Turn CCW
                    dirIndex = (dirIndex + 7) % 8;
                }
                // Velocity follows each intermediate heading at the current speed; with the speed
                // 0 set by setMove, the entity turns on the spot.
                velX = speed * dxOf(dirIndex);
                velY = speed * dyOf(dirIndex);
                if (pendingDir == dirIndex) 
						{
                    // -1 marks the turn as done; the next update takes the else branch below.
                    pendingDir = -1;
                }
            } else {
                // Set rotation
                pendingDir = dirIndex;
                // Once a turn ends, the value setMove stored as delay is applied as the new speed,
                // clamped to maxSpeed.
                setHeading(dirIndex, moveDelay);
            }
        }
        posX += velX;
        posY += velY;

        // Check if we have to hide the entity
        if (lifeFrames > 0) 
				{
            // Post-increment: with lifeFrames 3 the entity is hidden and stopped on its fifth
            // update. A lifeFrames of 0 or less never expires.
            if (lifeCounter++ > lifeFrames) 
					{
                setActive(false);
                stop();
            }
        }
    }

    /**
     * Start the animation (loop and frame cycle)
     */
    public void playAnimation() 
	{
        // Single-frame sheets never enter the playing state.
        if (animLength > 1) 
				{
            animPlaying = true;
            loopsDone = 0;
            animFrame = 0;
        }
    }

    /**
     * Re-set an animation that does not start immediately
     * back to the beginning for immediate start.
     * Note: This function disables animation.
     * if you want to show and animate, then call playAnimation()
     */
    public void resetAnimation() 
	{
        animPlaying = false;
        animFrame = 0;
    }

    /**
     * Returns true or false depending on wether this entity is currently
     * within an animation-loop cycle.
     */
    public boolean isAnimating() 
	{
        return animPlaying;
    }

    /**
     * Sets the entitys current position to it's predefined startX/startY
     */
    public void resetToStart() 
	{
        posX = startX;
        posY = startY;
        // Also recomputes velocity along the current heading at full speed.
        setHeading(dirIndex, maxSpeed);
    }

    /**
     * Sets the visibility status of the entity
     */
    public void setActive(boolean isVisible) 
	{
        this.alive = isVisible;
    }

    /**
     * This turns and accelerates the entity by a given amount
     */
    public void move(int dir, int spd) 
	{
        // This is default for proportional turn per speed
        setHeading(dirIndex + dir, speed + spd);
    }

    /**
     * Sets the heading for this actor while turning
     */
    public void setHeading(int dir, int spd) 
	{
        // Constrain velocity
        if (spd > maxSpeed) {
            // Speed is clamped to -maxSpeed..maxSpeed, and a negative speed moves backwards along
            // the heading. dir is wrapped into 0..7 for values from -8 up.
            spd = maxSpeed;
        }
        if (spd < -maxSpeed) {
            spd = -maxSpeed;
        }

        // Constrain direction
        // If dir is not 8-dir ... constrain
        dirIndex = (dir + 8) % 8;
        // set directional force
        pendingDir = dirIndex;
        // pendingDir now equals dirIndex, so any turn in progress is cancelled.
        speed = spd;
        velX = speed * dxOf(dirIndex);
        velY = speed * dyOf(dirIndex);
    }

    /**
     * Sets the velocity for this entity, this is to be
     * used with discrete physics movement, e.g. gravity
     */
    public void setVelocity(int vx, int vy) 
	{
        // If Rotation is 0,0 then speed and heading geos 0
        // Set force
        velX = vx;
        velY = vy;
        // A zero velocity keeps the previous heading; only speed is cleared.
        if (vx == 0 && vy == 0) 
				{
            speed = 0;
            return;
        } else 
			{
            // Discretize velocity into direction index
            dirIndex = directionOf(vx, vy);
            pendingDir = dirIndex;
            // Speed is the larger component, e.g. (4,-1) gives heading 2 and speed 4.
            speed = Math.max(Math.abs(velX), Math.abs(velY));
            if (speed > maxSpeed || speed < -maxSpeed) 
					{
                // Constrain by setting speed then velocity
                if (speed > maxSpeed) 
						{
                    speed = maxSpeed;
                } else {
                    speed = -maxSpeed;
                }
                velX = speed * dxOf(dirIndex);
                velY = speed * dyOf(dirIndex);
            }
        }
    }

    /**
     * Returns a heading index given from a two components
     * of a vector.
     */
    static public int directionOf(int x, int y) 
		{
        // Returns -1 for a zero vector. Otherwise 0 is up (negative y), and indices run clockwise
        // to 7, up-left.
        if (x == 0 && y == 0) 
				{
            return -1;
        }
        // Stepped hit
        int xc = Math.abs(x);
        int yc = Math.abs(y);
        // Check if X is dominant
        if (xc < (yc >> 1)) 
				{
            x = 0;
        }
        // Check if y dominant
        if (yc < (xc >> 1)) 
				{
            y = 0;
        }
        if (x == 0) 
				{
            // Check if only y component is given
            if (y < 0) 
					{
                return 0;
            } else 
				{
                return 4;
            }
        } else if (x > 0) 
			{
            // If Y component 0 ... only X
            if (y < 0) 
					{
                return 1;
            } else if (y == 0) 
				{
                return 2;
            } else 
				{
                return 3;
            }
        } else if (y > 0) 
			{
            // X must be negative from here
            return 5;
        } else if (y == 0) 
			{
            return 6;
        } else 
			{
            return 7;
        }
    }

    /**
     * This lookup table returns the x component of a vector with
     * values precalculated. Returns only three possibile values 0,1, or -1
     */
    static public int dxOf(int dirIndex) 
		{
        // Any index outside 0..7, including -1, falls to the default: dxOf gives -1 and dyOf gives
        // 1.
        switch (dirIndex) 
				{
            case 1:
            case 2:
            case 3:
                return 1;
            case 0:
            case 4:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * This lookup table return y component of a vector with
     * values precalculated. Returns only three possibile values 0,1, or -1
     */
    static public int dyOf(int dirIndex) 
		{
        switch (dirIndex) 
				{
            case 0:
            case 1:
            case 7:
                return -1;
            case 6:
            case 2:
                return 0;
            default:
                return 1;
        }
    }

    /**
     * Sets this entity to take a new position at a certain delay
     *
     * @param dir the new heading to set (rotation) in [0..7]
     * @param spd the speed to take after turn
     * @param delay the delay(ticks) after which the rotation should be set
     */
    public void setMove(int dir, int spd, int delay) 
	{
        // Set directional force which is taken to account later
        moveDelay = delay;
        // During the turn, speed is spd. delay is kept in moveDelay and becomes the speed once the
        // heading is reached.
        speed = spd;
        // No pending turn if the heading is already set
        if (dir != dirIndex) 
		{
            pendingDir = dir;
        } else {
            pendingDir = -1;
        }
    }

    /**
     * Returns true if the entity will turn after all movements are carried out.
     */
    public boolean isTurning() 
	{
        // Also true while pendingDir is -1 after a completed turn, until the next update applies
        // moveDelay.
        return (pendingDir != dirIndex);
    }

    /**
     * Returns the currently drawn animation frame
     */
    public int currentFrame() 
	{
        return animFrame;
    }

    /**
     * Returns entity status
     */
    public boolean isRunning() 
	{
        return running;
    }

    /**
     * Remove all entity sheets from cache
     */
    public static void initCache(int size) 
	{
        // Replaces both vectors, which drops all cached sheets.
        cacheKeys = new Vector(size);
        cacheValues = new Vector(size);
    }

    /**
     * Load specific entity sheet to cache
     */
    public static void loadSprite(DataInputStream D) throws IOException 
		{
        String s = D.readUTF();
        Entity e = new Entity();
        // The template holds only sheet data; copyFromCache looks it up by name.
        e.readFrames(D);
        cacheValues.addElement(e);
        cacheKeys.addElement(s);
    }

    /**
     * Copies values from cached sheet to this entity
     */
    public void copyFromCache(String sheet) 
		{
        // The sheet must have been loaded by loadSprite; an unknown name gives index -1 and
        // elementAt throws.
        int sx = cacheKeys.indexOf(sheet);
        Entity e = (Entity) cacheValues.elementAt(sx);
        animLength = e.animLength;
        frameType = e.frameType;
        mirrored = e.mirrored;
        frameWidth = e.frameWidth;
        frameHeight = e.frameHeight;
        boxLeft = e.boxLeft;
        boxTop = e.boxTop;
        boxRight = e.boxRight;
        boxBottom = e.boxBottom;
        originX = e.originX;
        originY = e.originY;
        // Frames are shared with the cached template, not copied.
        frames = e.frames;
    }
// End Class
}
