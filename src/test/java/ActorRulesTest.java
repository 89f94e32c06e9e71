/*
 * Unit tests of Actor rules that run without the emulator: firing shots from a shared spawn list
 * under a delay, turning the heading and clamping speed, and following linked path nodes read from
 * a byte stream. Each test sets the static state it reads itself, such as Actor.spawnTypes,
 * GameLoop.now or Pickup.items.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ActorRulesTest {
    @Test
    public void aShotLeavesOnlyWhileShotsAreLeftAndTheDelayHasPassed() {
        Actor tank = new Actor();
        tank.posX = tank.posY = 50;
        // One spawn type with two free entities; the assertions below expect the shot to be the
        // second one, sprites[1].
        Actor.spawnTypes = new SpriteList[]{new SpriteList(new Entity[]{new Entity(), new Entity()})};
        tank.spawnCount = 2;
        tank.spawnDelay = 300;
        GameLoop.now = 1000;
        // At time 1000, with two shots left and a delay of 300, the first call succeeds and a
        // second call at the same time fails.
        assertTrue(tank.spawnChild(2));
        Entity shot = Actor.spawnTypes[0].sprites[1];
        assertTrue(shot.alive && shot.isRunning());
        assertSame(tank, shot.holder);
        // The shot is expected at x 53, three to the right of the tank at 50.
        assertEquals(53, shot.posX);
        assertFalse(tank.spawnChild(2));
        // 1301 is 301 after the first shot, just past the 300 delay, so the second shot leaves and
        // the count reaches 0; at 5000 none leaves because no shots remain.
        GameLoop.now = 1301;
        assertTrue(tank.spawnChild(2));
        assertEquals(0, tank.spawnCount);
        GameLoop.now = 5000;
        assertFalse(tank.spawnChild(2));
    }

    @Test
    public void theHeadingTurnsOneStepAndTheSpeedIsClamped() {
        Actor tank = new Actor();
        tank.maxSpeed = 3;
        tank.move(-1, 0);
        // -1 from heading 0 gives 7 and +3 from 7 gives 2, so the index wraps round as if modulo
        // 8.
        assertEquals(7, tank.dirIndex);
        tank.move(0, 5);
        // A speed of 5 is clamped to maxSpeed 3, and later -10 to -3.
        assertEquals(3, tank.speed);
        assertEquals(-3, tank.velX);
        assertEquals(-3, tank.velY);
        tank.move(+3, 0);
        assertEquals(2, tank.dirIndex);
        tank.move(0, -10);
        assertEquals(-3, tank.speed);
        assertEquals(-3, tank.velX);
        assertEquals(0, tank.velY);
        tank.setVelocity(0, 10);
        // setVelocity clamps too: a requested velY of 10 becomes 3.
        assertEquals(3, tank.velY);
    }

    @Test
    public void aNodeCloserThanOneStepIsReachedAndTheNextLinkTaken() throws IOException {
        // Two nodes that link to each other: node 0 at (0, 0) links to 1, and node 1 at (2, 0)
        // links to 0.
        Pickup.items = new Pickup[]{node(0, 0, 1), node(2, 0, 0)};
        Actor tank = new Actor();
        tank.maxSpeed = 4;
        tank.activate();
        tank.setHeading(2, 4);
        // Node 1 is 2 units away, less than one step at maxSpeed 4, so one update reaches it and
        // takes its link to node 0.
        tank.currentNode = Pickup.items[1];
        tank.setMoveTimer(tank.currentNode, 2, 4);
        tank.update();
        assertSame(Pickup.items[0], tank.currentNode);
        assertEquals(2, tank.posX);
    }

    /**
     * Writes x, y, then 1, link and 0 as shorts, in the order readNode reads them.
     */
    static Pickup node(int x, int y, int link) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(1);
        out.writeShort(link);
        out.writeShort(0);
        Pickup node = new Pickup();
        node.readNode(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return node;
    }
}
