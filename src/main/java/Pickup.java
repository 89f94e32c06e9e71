import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * A path or pickup position in the level
 */

public class Pickup {
    /**
     * Shared table; every node's links hold indexes into it.
     */
    public static Pickup[] items;
    public int nodeX, nodeY; // x,y position of node
    /**
     * The last choice made at this node, shared by every walker that passes it.
     */
    private Pickup lastNode;
    private short links[]; // indexes to linked nodenames
    public Entity occupant;
    public int distWeight = 20; // Factor to random walk
    public int randWeight = 80; // Factor to ignore distance weight
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * Function is used to read Pickup information from game data
     */
    public void readNode(DataInputStream D) throws IOException {
        nodeX = D.readShort();
        nodeY = D.readShort();
        // place the node link info here
        short l = D.readShort();
        links = new short[l];
        for (short i = 0; i < l; i++) {
            links[i] = D.readShort();
        }

        // Then check all selection flags
        int n = D.readShort();
        for (n--; n >= 0; n--) {
            switch (D.readByte()) {
                case 0:
                    // distance selection weight
                    distWeight = D.readByte();
                    break;
                case 1:
                    // randomness of node selection
                    randWeight = D.readByte();
                    break;
            }
        }
    }

    /**
     * This function chooses a suitable node by the given
     * criterions and applies new movement data to the entity
     *
     * @param actorWalking potential actor to walk on the node, also
     * influences to chosen
     * @param nodeBehind previous node to which a node should not go back
     * in two successive choicen, if possible.
     */
    public Pickup chooseNext(Entity actorWalking, Pickup nodeBehind) {
        // This should just put the mover to this node
        actorWalking.posX = this.nodeX;
        // Snaps the walker onto the node so that truncated move timers do not add up to drift.
        actorWalking.posY = this.nodeY;
        // Now acquire calculation variables
        Pickup retNode = null;
        int rnd;
        // Every score is at least 0, so the first link examined always becomes the candidate. A
        // node with no links returns null.
        int lvl = -1;
        int retDir = 0;
        // Check whether the occupant is within the walker's sight
        boolean targetOccup = false;
        if (occupant != null) {
            // Direction between occupant(player) and actual node
            if (actorWalking instanceof Actor) {
                targetOccup = ((Actor) actorWalking).isNear(occupant.posX, occupant.posY);
            }
        }
        int occupDir = 0; // Direction to stored occupant (player)
        if (targetOccup) {
            occupDir = Entity.directionOf(occupant.posX - nodeX, occupant.posY - nodeY);
        }
        // Now calculate weights based on the node parameters
        for (int i = (links.length - 1); i >= 0; i--) {
            // Retrieve node and it's direction from us
            int dirs = 0;
            Pickup n = items[links[i]];
            int nDir = Entity.directionOf(n.nodeX - nodeX, n.nodeY - nodeY);
            // If we chase the player, then we calculate path weight too
            if (targetOccup) {
                // Angular distance between the two directions
                int dist = Math.abs(occupDir - nDir);
                // Wraps the heading difference to 0..4 steps.
                if (dist > 4) {
                    dist = 8 - dist;
                }
                // Example distWeight 20: the same heading scores 2000 and the opposite heading 0,
                // with each step away costing a quarter.
                dirs = distWeight * (100 - (100 * dist / 4));
            }
            // Going back to the last or previous node gets a lower weight
            if (n == lastNode || n == nodeBehind) 
						{
                // The random part is randWeight times 0..99, halved for the node just left or the
                // node last chosen here.
                rnd = dirs + randWeight * Math.abs(random.nextInt() % 100) / 2;
            } else 
			{
                rnd = dirs + randWeight * Math.abs(random.nextInt() % 100);
            }
            // Only a strictly higher score replaces the candidate, so ties favor the link examined
            // first, the highest index.
            if (rnd > lvl) 
						{
                lvl = rnd;
                retNode = n;
                retDir = nDir;
            }
        }
        // A node with no links stops the walker on it.
        if (retNode == null) {
            actorWalking.setVelocity(0, 0);
            return null;
        }
        // The walker turns to retDir at zero speed and then moves at maxSpeed; an Actor also gets
        // a move timer for its arrival.
        lastNode = retNode; // Make sure not do dumb moves
        // Set move direction and speed to the actor walking
        actorWalking.setMove(retDir, 0, actorWalking.maxSpeed);
				// set the required variables for delay moves
        if (actorWalking instanceof Actor) {
            ((Actor) actorWalking).setMoveTimer(retNode, retDir, actorWalking.maxSpeed);
        }
        return retNode;
    }

}
