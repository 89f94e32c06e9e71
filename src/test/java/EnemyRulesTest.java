/*
 * Runs a level in the emulator and places shots of two weapons straight onto two enemies, then
 * checks that the destroyed one leaves, brings in the waiting third and drops ammunition, while
 * the hit one comes back with health left.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EnemyRulesTest {
    @Test
    public void aDestroyedEnemyDropsAmmoAndBringsInTheNextAHitOneWithHealthComesBack() {
        Phone phone = new Phone();
        phone.newGame();
        // The left soft key pauses play, so both shots are set up while paused; the right soft key
        // resumes and the hits are then taken.
        phone.press(Phone.LEFT_SOFT);
        GameLoop game = phone.game();
        Actor[] enemies = (Actor[]) Phone.get(game, "enemies");
        SpriteList[] weapons = (SpriteList[]) Phone.get(game, "sprites");
        // Two enemies are active at the start and the third waits.
        assertEquals(2, Phone.get(game, "activeCount"));
        assertFalse(enemies[2].isRunning());
        // a shell of weapon 1 (damage 2) on enemy 0, a shot of weapon 0 (damage 1) on enemy 1
        shoot(weapons[1], enemies[0], phone.player());
        shoot(weapons[0], enemies[1], phone.player());
        phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("enemy 0 to go", () -> Phone.get(game, "enemiesLeft").equals(3));
        assertFalse(enemies[0].isRunning());
        assertTrue(enemies[2].isRunning());
        assertEquals(3, Phone.get(game, "activeCount"));
        Phone.waitFor("enemy 1 back", () -> enemies[1].alive);
        assertEquals(1, enemies[1].health);
        assertEquals(3, Phone.get(game, "enemiesLeft"));
        // enemy 0 left ammunition of its weapon where it stood
        TileMap map = (TileMap) Phone.get(game, "map");
        byte[] tiles = (byte[]) Phone.get(map, "tiles");
        // The last layer index marks a dropped item here, so exactly one such tile means one drop.
        int scratch = ((Object[]) Phone.get(map, "layers")).length - 1;
        assertEquals(1, count(tiles, scratch));
    }

    /**
     * Takes a free sprite of the weapon, credits it to the tank as holder and puts it on the
     * enemy's position before activating it.
     */
    static void shoot(SpriteList weapon, Actor enemy, Actor tank) {
        Entity shot = weapon.freeSprite();
        shot.holder = tank;
        shot.posX = enemy.posX;
        shot.posY = enemy.posY;
        shot.setActive(true);
        shot.activate();
    }

    /**
     * Counts the cells that hold the given tile id.
     */
    static int count(byte[] tiles, int id) {
        int n = 0;
        for (byte tile : tiles) {
            n += tile == id ? 1 : 0;
        }
        return n;
    }
}
