import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest {
    @Test
    public void tankTurnsDrivesFiresSwitchesWeaponPicksUpStopsAtAWallActsAndIsDrawnThroughABackBuffer() throws Exception {
        Phone phone = new Phone();
        phone.newGame();
        Actor tank = phone.player();
        assertEquals(4, tank.health);
        // fire weapon 0: a shot leaves and the count goes down
        phone.play(Phone.FIRE);
        // One shot of weapon 0 was used.
        assertEquals(9, tank.spawnCount);
        assertEquals(0, tank.spawnIndex);
        // # to the next weapon, * back
        phone.play('#');
        assertEquals(1, tank.spawnIndex);
        // Each weapon keeps its own count: weapon 1 has 5, and weapon 0 still has 9 on the way
        // back.
        assertEquals(5, tank.spawnCount);
        phone.play('*');
        assertEquals(0, tank.spawnIndex);
        assertEquals(9, tank.spawnCount);
        // turn right twice and drive over the ammunition and the repair kit
        phone.play(Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, Phone.get(tank, "dirIndex"));
        int x = tank.posX;
        phone.play(Phone.UP);
        Phone.waitFor("the repair kit", () -> tank.health == 5);
        assertTrue(tank.posX > x);
        // The ammunition adds 5 to weapon 0: 9 becomes 14.
        assertEquals(14, tank.spawnCount);
        // turn up towards the wall above: it stops the tank
        phone.play(Phone.LEFT, Phone.LEFT);
        Phone.waitFor("the wall", () -> Phone.get(tank, "speed").equals(0));
        assertTrue(tank.posY >= 8 + 3);
        int y = tank.posY;
        // After 300 ms the tank must still be where it stopped.
        Phone.sleep(300);
        assertEquals(y, tank.posY);
        // 0 held starts the special action, letting go ends it
        phone.hold('0');
        // State 8 holds while '0' is down, and -1 once it is let go.
        Phone.waitFor("the special action", () -> tank.state == 8);
        phone.release('0');
        Phone.waitFor("the end of the special action", () -> tank.state == -1);
        // a phone without double buffering: the scene goes to the back buffer, which then covers
        // the view
        GameLoop game = phone.game();
        Field backBuffer = GameLoop.class.getDeclaredField("backBuffer");
        backBuffer.setAccessible(true);
        // A set back buffer makes paint draw the scene into it, as it does on a phone without
        // double buffering.
        backBuffer.set(game, Image.createImage(phone.canvas.getWidth(), phone.canvas.getHeight()));
        Image screen = Image.createImage(phone.canvas.getWidth(), phone.canvas.getHeight());
        int[] pixel = {0};
        // Painted and read on the event thread, where paint runs. The wait below ends once a
        // nonzero pixel is read.
        Display.getDisplay(phone.midlet).callSerially(() -> {
            game.paint(screen.getGraphics());
            screen.getRGB(pixel, 0, 1, 2, 2, 1, 1);
        });
        Phone.waitFor("the paint", () -> pixel[0] != 0);
        // The pixel at (2, 2) must come from the scene, not stay white.
        assertNotEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
    }
}
