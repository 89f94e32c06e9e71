/*
 * Holds a fixed array of entities and paints or updates only those marked alive, walking the array
 * from the last index down. update deactivates and stops any live sprite that leaves the open
 * rectangle between the min and max fields, or whose tile in the optional tileMap gives a non-zero
 * collision value. freeSprite hands out the highest-index dead entry for reuse, or null when all
 * are alive.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteList {
    public Entity[] sprites;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public TileMap tileMap;

    public SpriteList(Entity[] sprites) {
        // The bounds are exclusive, so with the default minimum of 0 a sprite at x or y 0 is
        // stopped.
        this.maxX = Integer.MAX_VALUE;
        this.maxY = Integer.MAX_VALUE;
        this.sprites = sprites;
    }

    public Entity freeSprite() {
        for(int i = this.sprites.length - 1; i >= 0; --i) {
            Entity sprite = this.sprites[i];
            if(!sprite.alive) {
                return sprite;
            }
        }

        return null;
    }

    public Entity[] getSprites() {
        return this.sprites;
    }

    public void paint(Graphics g, int x, int y) {
        for(int i = this.sprites.length - 1; i >= 0; --i) {
            if(this.sprites[i].alive) {
                this.sprites[i].draw(g, x, y);
            }
        }

    }

    public void update() {
        for(int i = this.sprites.length - 1; i >= 0; --i) {
            Entity sprite = this.sprites[i];
            if(sprite.alive) {
                if(sprite.posX > this.minX && sprite.posX < this.maxX && sprite.posY > this.minY && sprite.posY < this.maxY) {
                    if(this.tileMap == null || this.tileMap.checkSprite(sprite) == 0) {
                        sprite.update();
                        continue;
                    }

                    sprite.setActive(false);
                    sprite.stop();
                    continue;
                }

                sprite.setActive(false);
                sprite.stop();
            }
        }

    }
}
