import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public class Actor extends Entity {
    /* 0 ... follow path node
     * 2 ... wait before attacking
     * 3 ... attacking
     */
    byte state = 0;
    boolean done; // Set while the special action (state 8) ends
    private boolean stopped = false;
    private int attackDir; // Direction of the next attack

    /**
     * Shared by all actors; spawnIndex selects the pool a given actor spawns from.
     */
    public static SpriteList spawnTypes[]; // Sprite pools to spawn from
    public TileMap grid;
    public byte spawnCount = -1; // Amount of children
    public short spawnIndex = 0; // Index into spawnTypes
    private short pathIndex = -1; // Linked node (start of path or perimeter)
    public int spawnDelay = 2000; // Delay between two spawns
    public int sightRange = 80;
    public int attackRange = 50; // Range within which the actor attacks
    public int lastSpawnTick; // When last children spawned
    public int value = 50; // Points, also the aggression of attacks
    public Pickup prevNode, currentNode; // Current destination & route
    public Actor target; // Entity this actor pursuits
    private Random random = new Random(System.currentTimeMillis());
    private static int nextId;
    /**
     * uid advances on every update without a pending turn, so it also serves as the counter for
     * the every-fifth-update check. Actors created one after another start at different phases.
     */
    private int uid; // Unique id, also used to spread the AI updates
    private int turnChance = 70; // Chance in percent to stop when the target is close
    private int moveTicks; // Amount of ticks for one node
    private boolean pauseOnStop; // Stop moving before attacking

    public Actor() {
        uid = nextId++;
    }

    /**
     * Function for reading actor attributes from game data in the
     * current position of the stream
     */
    public void readAttributes(DataInputStream D) throws IOException 
	{
        //First read entity attributes
        super.readAttributes(D);
        // Read the number of properties that follow
        int n = D.readShort();
        for (n--; n >= 0; n--) 
				{
            switch (D.readByte()) 
						{
                case 0:
                    // health
                    health = D.readByte();
                    break;
                case 1:
                    // number of children this actor may spawn
                    spawnCount = D.readByte();
                    break;
                case 4:
                    pathIndex = D.readShort();
                    break;
                case 5:
                    attackRange = D.readShort();
                    break;
                case 6:
                    sightRange = D.readShort();
                    break;
                case 7:
                    value = D.readByte();
                    break;
                case 8:
                    spawnIndex = D.readShort();
                    break;
                case 9:
                    turnChance = D.readByte();
                    break;
                case 12:
                    pauseOnStop = D.readBoolean();
                    break;
                case 13:
                    // A byte value of 5 gives a delay of 500.
                    spawnDelay = D.readByte() * 100;
                    break;
            }
        }
    }

    /**
     * Assign nodes to the actor from an array and sets the
     * heading according to the nodes above.
     */
    public void setNodes(Pickup n[]) 
		{
        // Link to node
        if (n == null || pathIndex < 0) 
				{
            // Just put the actor to its start position
            resetToStart();
        } else 
			{
            currentNode = n[pathIndex];
            // A timer of 1 makes the first moving update reach this node and choose the next one.
            moveTicks = 1;
            posX = currentNode.nodeX;
            posY = currentNode.nodeY;
            setHeading(dirIndex, maxSpeed);
        }
    }

    /**
     * This function quickly checks if a coordinate is within this actors
     * tracking range.
     *
     * @return true if it is in range
     */
    public boolean isNear(int x, int y) 
	{
        // Square range check on each axis; no distance is computed.
        return (Math.abs(x - posX) < sightRange && Math.abs(y - posY) < sightRange);
    }

    /**
     * This function attempts to spawn a child object from this actor
     * object and reports if any object were created.
     *
     * @return true if a spawn was successful
     */
    public boolean spawnChild(int dir) 
	{
        // Check if we have enough delay passed and have enough spawns to perform
        if (spawnCount == 0 || spawnTypes[spawnIndex] == null || (GameLoop.now - lastSpawnTick) <= spawnDelay) 
				{
            // No spawns left or not enough time passed
            return false;
        }
        // Now set child properties and introduce it to the world
        Entity child = spawnTypes[spawnIndex].freeSprite();
        // Could not find suitable spawn child. Return false.
        if (child == null) {
            return false;
        }
        // Place child sprite to center of parent first 
        // set the speed and rotation
        child.posX = posX + Entity.dxOf(dir) * 3;
        // The child starts 3 pixels out along dir and is launched only if it lies strictly inside
        // the pool's bounds.
        child.posY = posY + Entity.dyOf(dir) * 3;
        // Check if a spawned entity is within mapbounds
        if (child.posX > spawnTypes[spawnIndex].minX && child.posX < spawnTypes[spawnIndex].maxX) 
				{
            if (child.posY < spawnTypes[spawnIndex].maxY && child.posY > spawnTypes[spawnIndex].minY) 
						{
                // Spawn child with parents speed added
                if (spawnIndex == 0) 
								{
                    // Children from pool 0 inherit the parent's speed. maxSpeed is raised for the
                    // clamp in setHeading and then restored. Example: child max 4 and parent speed
                    // 2 give a launch speed of 6, with the limit back at 4.
                    int ms = child.maxSpeed;
                    child.maxSpeed += Math.abs(speed);
                    child.setHeading(dir, ms + speed);
                    child.maxSpeed = ms;
                } else {
                    // Spawn shots with their own speed
                    child.setHeading(dir, child.maxSpeed);
                }
                child.setActive(true);
                child.holder = this;
                child.lifeCounter = 0;
                child.startAnimation(1);
                child.playAnimation();
                // Set only on a successful spawn, so spawnDelay counts from the last launch.
                lastSpawnTick = GameLoop.now;
                // A spawnCount of -1 only moves further from 0, so such an actor spawns without
                // limit; only an exact 0 blocks spawning.
                spawnCount--;
                return true;
            }
        }
        // Child would be placed outside the map bounds
        return false;
    }

    /**
     * Function checks if this actor still has health
     */
    public boolean hasHealth() 
	{
        // 0 when its health is used up.
        return health != 0;
    }

    /**
     * This function checks every fifth update for an autonomous move-maneuver and sets the
     * bot accordingly. If necessary shots will be spawned.
     *
     */
    public void update() {
        if (!running) {
            return;
        }
        // Update parent first (frame, movement)
        super.update();
        // First, see if we arrived next node in time
        if (currentNode != null) {
            // Node arrival is timed by ticks, not by position, and the timer runs only while the
            // actor is moving.
            if ((velX != 0 || velY != 0)) 
						{
                // Current position is judged by MoveTicks computed by the node
                if (--moveTicks <= 0) 
								{
                    // We have reached the node
                    prevNode = currentNode;
                    // Choose next node among following
                    currentNode = currentNode.chooseNext(this, prevNode);
                }
            }
        }
        // now the basic AI starts here
        if (!isTurning()) {
            // Reduce calculation power by factor 5 by running the AI operation
            // only every fifth update
            if ((uid++) % 5 == 0) {
                // Now check first if we can wait for other objects
                if (target != null) {
                    // Calculate range to attacker here..
                    int targetDX = target.posX - posX;
                    // Proximity score example: attackRange 50 and a larger axis distance of 10
                    // give 100*40/50+20 = 100, distance 50 gives 20, and the score is negative
                    // beyond range. attackRange must not be 0.
                    int targetDY = target.posY - posY;
                    int tX = Math.abs(targetDX);
                    int tY = Math.abs(targetDY);
                    // Proximity score, higher when the target is closer
                    int rangeScoreU = (100 * (attackRange - Math.max(tX, tY)) / attackRange + 20);

                    if (state == 0) 
										{
                        // Walking state
                        if (currentNode != null) 
												{
                            // Check if the target is in range and visible
                            if (tX < target.attackRange && tY < target.attackRange && grid.raycast(target.posX, target.posY, posX, posY, true) == 0) 
														{
                                // Reached only when the target is within its own attackRange of
                                // this actor and grid.raycast returns 0. Math.abs of nextInt()%100
                                // gives 0..99.
                                if (!stopped) 
																{
                                    // Target in range, try to stop here
                                    if (Math.abs(random.nextInt() % 100) < (turnChance) || rangeScoreU > 90) 
																		{
                                        stopped = true;
                                        // Stop at reverse
                                        if (speed < 0) 
																				{
																						// swap nodes
                                            Pickup n = prevNode;
                                            // When reversing, the nodes are swapped so that
                                            // currentNode stays the node ahead in the direction of
                                            // travel.
                                            prevNode = currentNode;
                                            currentNode = n;
                                        }
                                        setVelocity(0, 0); // Full stop for now
                                    }
                                } else {
                                    // Before changing state check if enemy got further
                                    // or nearer to the attacker
                                    // Previous direction tried
                                    int prevTargetDX = Math.abs(target.posX - (posX - dxOf(dirIndex)));
                                    // Target distance from one step back along the heading; a
                                    // larger value means the last step brought the actor closer.
                                    int prevTargetDY = Math.abs(target.posY - (posY - dyOf(dirIndex)));
                                    // Take accuracy in to account here
                                    if (Math.abs(random.nextInt() % 100) < 50 - (rangeScoreU >> 1)) 
																		{
                                        // The stop ends with a chance of 50 minus half the
                                        // proximity score, so close targets keep the actor stopped
                                        // longer; at a score of 100 or more it never ends here.
                                        stopped = false;
                                        // If the actor got closer, it backs away at negative
                                        // speed, swapping nodes first when it was moving forward.
                                        // Otherwise it drives ahead at maxSpeed.
                                        if (prevTargetDX > tX || prevTargetDY > tY) {
                                            if (speed >= 0) {
                                                // If we just drive ahead, then change node and go
                                                Pickup n = prevNode;
                                                prevNode = currentNode;
                                                currentNode = n;
                                            }
                                            setHeading(dirIndex, -maxSpeed);
                                        } else {
                                            setHeading(dirIndex, maxSpeed);
                                        }
                                        // compute the ticks to the next node
                                        setMoveTimer(currentNode, dirIndex, speed);
                                    }
                                }
                            } else {
                                // Resume moving, outside range
                                if (stopped) 
																{
                                    stopped = false;
                                    setHeading(dirIndex, maxSpeed);
                                    setMoveTimer(currentNode, dirIndex, speed);
                                }
                            }
                        }
                    }
                    // Now check if we can attack the target
                    if (state == 0) 
										{
                        // An attack needs spawnDelay to have elapsed. The chance is half the
                        // aggression plus half the proximity score, plus 20 while stopped; e.g.
                        // 25+30+20 = 75 percent.
                        if ((GameLoop.now - lastSpawnTick) > spawnDelay) 
												{
                            // Chance to attack depends on aggression, proximity and on standing still
                            if (Math.abs(random.nextInt() % 100) < ((value >> 1) + (rangeScoreU >> 1) + (stopped ? 20 : 0))) 
														{
                                // And also to being in launch range with a clear line of sight
                                if (tX < attackRange && tY < attackRange && grid.raycast(posX, posY, target.posX, target.posY, true) == 0) 
																{
                                    // Without pauseOnStop the actor turns to face the target at
                                    // zero speed; with it, the actor stands still and spawns on
                                    // the next attack step.
                                    attackDir = Entity.directionOf(targetDX, targetDY);
                                    if (!pauseOnStop) 
																		{
                                        // Turn to the target first
                                        setMove(attackDir, 0, 0);
                                        state = 2;
                                    } else {
                                        setVelocity(0, 0);
                                        state = 3; // Spawn now
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Resolving attack
                if (state == 2) {
                    // Check if we just waited (state never set to 2 if no should shoot)
                    if (attackDir >= 0) {
                        // Attack steps run on the four updates between AI checks, and only when no
                        // turn is pending: state 2 waits for the turn to finish, then state 3
                        // spawns.
                        state = 3;
                    } else {
                        state = 0;
                    }
                }
                // We must wait one cycle to actually spawn
                if (state == 3) {
                    // attackDir is cleared after one spawn, so a later state 2 falls back to
                    // state 0.
                    spawnChild(attackDir);
                    attackDir = -1;
                    if (currentNode != null) {
                        int n1dir = directionOf(currentNode.nodeX - posX, currentNode.nodeY - posY);
                        // prevNode is read here, so an actor on a path must have passed a node
                        // before it attacks.
                        int n2dir = directionOf(prevNode.nodeX - posX, prevNode.nodeY - posY);
                        int tDir = directionOf(target.posX - posX, target.posY - posY);
                        // Continue towards the node closer to the target's direction
                        int goalDir = n2dir;
                        // The actor continues to the node whose heading index is closer to the
                        // target's; choosing prevNode swaps the pair so that currentNode is the
                        // goal.
                        if (Math.abs(n1dir - tDir) <= Math.abs(n2dir - tDir)) {
                            goalDir = n1dir;
                        } else {
                            Pickup p = prevNode;
                            prevNode = currentNode;
                            currentNode = p;
                        }
                        // Turns at zero speed; after the turn the actor stays stopped if it had
                        // paused, otherwise it moves at maxSpeed.
                        setMove(goalDir, 0, ((stopped) ? 0 : maxSpeed));
                        setMoveTimer(currentNode, goalDir, maxSpeed);
                        state = 2;
                    } else {
                        if (pauseOnStop) {
                            setHeading(dirIndex, ((stopped) ? 0 : maxSpeed));
                        }
                        state = 0;
                    }
                }
            }
        }
    }

    /**
     * For setting the move, this is
     * not used for movement, just to predict when to pick up
     * this must emulate the bahavior of entity.update
     */
    public void setMoveTimer(Pickup p, int goalDir, int moveSpeed) {
        int xvel = dxOf(goalDir);
        if (xvel != 0) {
            // Ticks are the distance along the moving axis divided by the speed, truncated.
            // Example: a node 30 to the right at speed 4 gives 7 ticks. moveSpeed must not be 0.
            moveTicks = Math.abs((p.nodeX - posX) / (moveSpeed * xvel));
        } else {
            moveTicks = Math.abs((p.nodeY - posY) / (moveSpeed * dyOf(goalDir)));
        }
    }
// end class Actor
}
