/*
 * Keeps a byte grid of 8-pixel tiles that repeats in both directions, draws the visible part into
 * a shared off-screen ring buffer and answers collision queries. tileImage must be set and
 * createBuffer called before construction; readLevel or loadLevel fills the grid, setBounds then
 * sizes the view, and scrollTo must bring the buffer to the origin before paint. Each tile value
 * selects a Layer with collision flags, per-quarter edge bits and a byte script, which the
 * collision checks run to edit tiles, update counters, show or hide regions and call the game.
 * Script edits redraw their cells only while in view.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    private GameLoop game;
    /**
     * Counted by script command 0, ammo by command 1; reset clears both along with the other
     * script results, but leaves ammoWeapon and trigger.
     */
    public int repairs;
    public int ammo;
    /**
     * Stays -1 until script command 9 stores an index.
     */
    public int messageIndex = -1;
    public int flagBits;
    public int phase;
    public int ammoWeapon;
    public boolean modified;
    public boolean triggered;
    /**
     * Sprites whose holder is this Actor run the tile script in checkSprite, with hitFlag set.
     */
    public Actor trigger;
    public int pixelWidth;
    public int pixelHeight;
    /**
     * Row-major tile values, mapWidth per row; each value indexes layers.
     */
    private byte[] tiles;
    private int mapWidth;
    private int mapHeight;
    private Layer[] layers;
    private int cellX;
    private int cellY;
    private final int fillId = 0;
    /**
     * Pixel shift added to every x coordinate before it becomes a column.
     */
    public int offsetX;
    /**
     * Read by script modes 1 and 2: checkSprite sets it for the trigger, and checkSpriteArea
     * clears it before running scripts.
     */
    private boolean hitFlag;
    private int clipLeft;
    private int clipTop;
    private int clipRight;
    private int clipBottom;
    /**
     * One entry per tile value 3 and up; drawTile adds 2 to get the frame in tileImage.
     */
    private int[] frameOffsets;
    public static Image tileImage;
    /**
     * Ring buffer shared by every TileMap.
     */
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private int tilesPerRow;
    private int viewWidth;
    private int viewHeight;
    /**
     * Tile column and row of the top-left visible cell, kept within clipLeft to clipRight and
     * clipTop to clipBottom.
     */
    private int originX;
    private int originY;
    /**
     * Ring offsets: the buffer slot, in tiles, that holds the cell at the origin.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Tiles across and down the view and the buffer, set by setBounds.
     */
    private int viewCols;
    private int viewRows;
    private int defaultTile;
    /**
     * Maps an item index to the tile value whose frame setTile copies.
     */
    private byte[] tileIndexMap;
    private byte blankTile;
    /**
     * Four shorts per region: left, top, width and height in tiles.
     */
    private short[] regionRects;
    private boolean[] regionOn;
    /**
     * Holds each region's cells while it is hidden; script writes into a hidden region land here.
     */
    private byte[][] regionTiles;

    public static void createBuffer(int width, int height) {
        // Width 101 gives 12 whole tiles, one more for the partial tile and one spare: 14 columns,
        // 112 pixels. The spare covers a view that starts mid-tile. setBounds counts viewCols the
        // same way, so the buffer fits the ring.
        int cols = (width >> 3) + 1;
        if(width % 8 > 0) {
            ++cols;
        }

        int rows = (height >> 3) + 1;
        if(height % 8 > 0) {
            ++rows;
        }

        bufferImage = Image.createImage(cols << 3, rows << 3);
        bufferGraphics = bufferImage.getGraphics();
    }

    // Wraps a value into the range [0, size)
    public static int wrap(int value, int size) {
        // Size must be positive. Example: wrap(-3, 10) gives 7 and wrap(23, 10) gives 3.
        while(value < 0) {
            value += size;
        }

        if(value >= size) {
            value %= size;
        }

        return value;
    }

    public TileMap(GameLoop game, int viewWidth, int viewHeight) {
        this.game = game;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // tileImage must already be assigned, since its width gives the frames per row of the
        // sheet.
        this.tilesPerRow = tileImage.getWidth() >> 3;
    }

    /**
     * Takes the top-left view position in pixels and moves the tile origin to it, clamped to the
     * limits from setBounds; returns false and redraws nothing while the origin stays in the same
     * tile. Example: x 37 with offsetX 0 gives originX 4.
     */
    public boolean scrollTo(int x, int y) {
        x += this.offsetX;
        int oldX = this.originX;
        int oldY = this.originY;
        this.originX = x >> 3;
        this.originY = y >> 3;
        if(this.originX < this.clipLeft) {
            this.originX = this.clipLeft;
        }

        if(this.originY < this.clipTop) {
            this.originY = this.clipTop;
        }

        if(this.originX > this.clipRight) {
            this.originX = this.clipRight;
        }

        if(this.originY > this.clipBottom) {
            this.originY = this.clipBottom;
        }

        int dx = this.originX - oldX;
        int dy = this.originY - oldY;
        if(dx == 0 && dy == 0) {
            return false;
        } else {
            int endX = this.originX + this.viewCols;
            int endY = this.originY + this.viewRows;
            int cell;
            // Moves of at most one tile per axis reuse the buffer: a dx of 1 advances scrollX so
            // that the slot of the column that left now holds endX-1, the only column drawn.
            if(Math.abs(dx) < 2 && Math.abs(dy) < 2) {
                // Small scroll: shift the ring buffer and redraw only the exposed edges
                this.scrollX = wrap(this.scrollX + dx, this.viewCols);
                this.scrollY = wrap(this.scrollY + dy, this.viewRows);
                if(dy > 0) {
                    for(cell = this.originX; cell < endX; ++cell) {
                        this.drawTile(cell, endY - 1);
                    }
                }

                if(dy < 0) {
                    for(cell = this.originX; cell < endX; ++cell) {
                        this.drawTile(cell, this.originY);
                    }
                }

                if(dx > 0) {
                    for(cell = this.originY; cell < endY; ++cell) {
                        this.drawTile(endX - 1, cell);
                    }
                }

                if(dx < 0) {
                    for(cell = this.originY; cell < endY; ++cell) {
                        this.drawTile(this.originX, cell);
                    }
                }

                return true;
            } else {
                // Larger jumps, including the first after setBounds, restart the ring at slot 0
                // and redraw all viewCols by viewRows cells.
                this.scrollX = 0;
                this.scrollY = 0;

                for(cell = this.originX; cell < endX; ++cell) {
                    for(int row = this.originY; row < endY; ++row) {
                        this.drawTile(cell, row);
                    }
                }

                return true;
            }
        }
    }

    /**
     * The buffer is a ring of tiles, so the view is drawn as up to four clipped pieces that split
     * at the wrap point.
     */
    public void paint(Graphics g, int x, int y) {
        // After subtracting the origin, x and y are the view's offset inside the origin tile; with
        // the position last passed to scrollTo and no clamping, that is 0 to 7.
        x += this.offsetX - (this.originX << 3);
        y -= this.originY << 3;
        // Width from the origin slot to the buffer's right edge. Example: viewCols 14, scrollX 11
        // and x 3 give 24 - 3 = 21 pixels on the left, and the rest of the view comes from the
        // buffer's start.
        int leftWidth = Math.min(this.viewWidth, (this.viewCols - this.scrollX << 3) - x);
        int topHeight = Math.min(this.viewHeight, (this.viewRows - this.scrollY << 3) - y);
        int rightWidth = this.viewWidth - leftWidth;
        int bottomHeight = this.viewHeight - topHeight;
        // Each piece replaces g's clip, and the clip of the last piece drawn stays set after
        // return.
        if(leftWidth > 0 && topHeight > 0) {
            g.setClip(0, 0, leftWidth, topHeight);
            // Placed so buffer pixel scrollX*8 + x lands at the left of the view.
            g.drawImage(bufferImage, -(x + (this.scrollX << 3)), -(y + (this.scrollY << 3)), Graphics.TOP | Graphics.LEFT);
        }

        if(rightWidth > 0 && topHeight > 0) {
            g.setClip(leftWidth, 0, rightWidth, topHeight);
            // The right piece starts at buffer column 0, which follows the last column in ring
            // order.
            g.drawImage(bufferImage, leftWidth, -(y + (this.scrollY << 3)), Graphics.TOP | Graphics.LEFT);
        }

        if(leftWidth > 0 && bottomHeight > 0) {
            g.setClip(0, topHeight, leftWidth, bottomHeight);
            g.drawImage(bufferImage, -(x + (this.scrollX << 3)), topHeight, Graphics.TOP | Graphics.LEFT);
        }

        if(rightWidth > 0 && bottomHeight > 0) {
            g.setClip(leftWidth, topHeight, rightWidth, bottomHeight);
            g.drawImage(bufferImage, leftWidth, topHeight, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Values 1 and 2 draw frames 0 and 1, value 0 draws frame defaultTile, and values 3 and up
     * draw frameOffsets[value-3]+2. The slot is the cell's distance from the origin plus the ring
     * offset, wrapped: originX 40, scrollX 3, viewCols 14 and col 50 give slot 13, pixel 104.
     */
    private void drawTile(int col, int row) {
        int tile = unsigned(this.tiles[wrap(col, this.mapWidth) + wrap(row, this.mapHeight) * this.mapWidth]);
        int px = wrap(col - this.originX + this.scrollX, this.viewCols) << 3;
        int py = wrap(row - this.originY + this.scrollY, this.viewRows) << 3;
        int frame = tile - 1;
        if(tile == 0) {
            frame = this.defaultTile;
        } else if(tile > 2) {
            frame = this.frameOffsets[tile - 3] + 2;
        }

        bufferGraphics.setClip(px, py, 8, 8);
        // Frame 35 on a sheet 16 frames wide comes from column 3, row 2, so the sheet is shifted
        // by 24 and 16 pixels under the 8 by 8 clip.
        bufferGraphics.drawImage(tileImage, px - (frame % this.tilesPerRow << 3), py - (frame / this.tilesPerRow << 3), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Cells outside the window must not be drawn: their slot would wrap onto a visible cell and
     * overwrite it.
     */
    private void drawTileIfVisible(int col, int row) {
        if(col >= this.originX && col < this.originX + this.viewCols && row >= this.originY && row < this.originY + this.viewRows) {
            this.drawTile(col, row);
        }

    }

    /**
     * Tests the tile under the sprite's position; cells outside the bounds give 0. For in-bounds
     * cells the cell is kept in cellX and cellY for scripts and the layer flags are ORed into
     * hitFlags. Actor holders get bits 2 to 6, others the low two bits: flags 29 gives 7 for an
     * Actor and 1 otherwise. Only the trigger's sprites run the script here.
     */
    public int checkSprite(Entity sprite) {
        int col = sprite.posX + this.offsetX >> 3;
        int row = sprite.posY >> 3;
        if(!this.isInBounds(col, row)) {
            return 0;
        } else {
            this.cellX = wrap(col, this.mapWidth);
            this.cellY = wrap(row, this.mapHeight);
            Layer layer = this.layers[unsigned(this.tiles[this.cellX + this.cellY * this.mapWidth])];
            sprite.hitFlags |= layer.flags;
            if(this.trigger != null && sprite.holder == this.trigger) {
                this.hitFlag = true;
                layer.execute();
                return (layer.flags & 127) >> 2;
            } else {
                return sprite.holder instanceof Actor?(layer.flags & 127) >> 2:layer.flags & 3;
            }
        }
    }

    /**
     * Collects collision bits for every in-bounds tile under the sprite's box, running each tile's
     * script with hitFlag cleared, so only mode 0 and mode 2 commands act. The box is measured in
     * whole tiles and in 4-pixel quarters; a tile with edges adds only the 2-bit groups of the
     * quarters the box covers, and other tiles their full flags. The total is returned and ORed
     * into hitFlags.
     */
    public int checkSpriteArea(Entity sprite) {
        int result = 0;
        this.hitFlag = false;
        int left = sprite.posX + this.offsetX - sprite.boxLeft >> 3;
        int right = sprite.posX + this.offsetX + sprite.boxRight >> 3;
        int top = sprite.posY - sprite.boxTop >> 3;
        int bottom = sprite.posY + sprite.boxBottom >> 3;
        int halfLeft = sprite.posX + this.offsetX - sprite.boxLeft >> 2;
        int halfRight = sprite.posX + this.offsetX + sprite.boxRight >> 2;
        int halfTop = sprite.posY - sprite.boxTop >> 2;
        int halfBottom = sprite.posY + sprite.boxBottom >> 2;

        for(int col = left; col <= right; ++col) {
            for(int row = top; row <= bottom; ++row) {
                if(this.isInBounds(col, row)) {
                    this.cellX = wrap(col, this.mapWidth);
                    this.cellY = wrap(row, this.mapHeight);
                    Layer layer = this.layers[unsigned(this.tiles[this.cellY * this.mapWidth + this.cellX])];
                    // The flags read below come from the layer fetched before the script ran, even
                    // if the script changed this cell.
                    layer.execute();
                    if(layer.edges != 0) {
                        // Each 2-bit group of edges covers one 4x4 quarter of the tile
                        int halfCol = col << 1;
                        int halfRow = row << 1;
                        byte edges = layer.edges;
                        // Groups run top-left, top-right, bottom-left, bottom-right from the low
                        // bits; a quarter counts when its half-tile column and row fall in the
                        // box's half-tile range. Example: edges 12 with the box over only the
                        // tile's right half adds 3 from the top-right group.
                        if(halfRow >= halfTop && halfRow <= halfBottom && halfCol >= halfLeft && halfCol <= halfRight) {
                            result |= edges & 3;
                        }

                        // The arithmetic shift of the signed byte does not matter, since each
                        // group is masked with 3.
                        edges = (byte)(edges >> 2);
                        if(halfRow >= halfTop && halfRow <= halfBottom && halfCol + 1 >= halfLeft && halfCol + 1 <= halfRight) {
                            result |= edges & 3;
                        }

                        edges = (byte)(edges >> 2);
                        if(halfRow + 1 >= halfTop && halfRow + 1 <= halfBottom && halfCol >= halfLeft && halfCol <= halfRight) {
                            result |= edges & 3;
                        }

                        edges = (byte)(edges >> 2);
                        if(halfRow + 1 >= halfTop && halfRow + 1 <= halfBottom && halfCol + 1 >= halfLeft && halfCol + 1 <= halfRight) {
                            result |= edges & 3;
                        }
                    } else {
                        result |= layer.flags;
                    }
                }
            }
        }

        sprite.hitFlags |= result;
        return result;
    }

    public void reset() {
        this.repairs = 0;
        this.ammo = 0;
        this.messageIndex = -1;
        this.flagBits = 0;
        this.phase = 0;
        this.modified = false;
        this.triggered = false;
    }

    /**
     * The given stream supplies only a resource path in modified UTF-8; the level is read from
     * that resource, which is closed afterwards.
     */
    public void loadLevel(DataInputStream in) throws IOException {
        String path = in.readUTF();
        DataInputStream levelIn = new DataInputStream(this.getClass().getResourceAsStream(path));
        this.readLevel(levelIn);
        levelIn.close();
    }

    /**
     * Reads in order: width and height shorts, the tiles, an offset count and a frame count stored
     * minus one, the offset pairs, default flags, then flag, edge and script overrides, the item
     * map and an optional region section.
     */
    public void readLevel(DataInputStream in) throws IOException {
        this.mapWidth = in.readShort();
        this.mapHeight = in.readShort();
        this.tiles = new byte[this.mapWidth * this.mapHeight];
        in.readFully(this.tiles);
        int offsetCount = unsigned(in.readByte());
        int frameCount = unsigned(in.readByte()) + 1;
        // Number of 8 by 8 frames in the sheet, which drawTile uses for tile 0.
        this.defaultTile = tileImage.getWidth() * tileImage.getHeight() >> 6;
        this.frameOffsets = new int[frameCount];

        for(; offsetCount > 0; --offsetCount) {
            // Each pair is a short offset and the tile value it belongs to, 3 or more; offset 10
            // for value 5 stores 7 in slot 2, which drawTile shows as frame 9.
            int offset = in.readShort() - 3;
            this.frameOffsets[unsigned(in.readByte()) - 3] = offset;
        }

        byte defaultFlags = in.readByte();
        // One layer per tile value 0 to frameCount+2; the last value is the scratch tile that
        // setTile places.
        this.layers = new Layer[frameCount + 3];

        for(int i = this.layers.length - 1; i >= 0; --i) {
            this.layers[i] = new Layer() {
                private final TileMap map = TileMap.this;

                // Commands read operands from the following bytes, with 16-bit operands
                // big-endian, and act on cellX and cellY from the latest collision check. When
                // mode 1 or 2 fails its test every later byte is skipped, including any opcode 7,
                // so the rest of the script does nothing.
                void execute() {
                    // Mode 0 runs every command; 1 and 2 run only while hitFlag is set or clear
                    int mode;
                    if(this.script != null) {
                        mode = 0;

                        for(int pc = 0; pc < this.script.length; ++pc) {
                            if(mode == 0 || mode == 1 && this.map.hitFlag || mode == 2 && !this.map.hitFlag) {
                                int row;
                                int found;
                                int region;
                                int col;
                                int base;
                                int arg;
                                switch(this.script[pc]) {
                                    case 0:
                                        // Clears the cell to tile 0 and counts a repair.
                                        this.map.tiles[this.map.cellY * this.map.mapWidth + this.map.cellX] = 0;
                                        ++this.map.repairs;
                                        this.map.drawTileIfVisible(this.map.cellX, this.map.cellY);
                                        break;
                                    case 1:
                                        this.map.tiles[this.map.cellY * this.map.mapWidth + this.map.cellX] = 0;
                                        ++this.map.ammo;
                                        // The operand after opcode 1 becomes ammoWeapon.
                                        this.map.ammoWeapon = this.script[++pc];
                                        this.map.drawTileIfVisible(this.map.cellX, this.map.cellY);
                                        break;
                                    case 2:
                                        this.map.modified = true;
                                        this.map.tiles[this.map.cellX + this.map.cellY * this.map.mapWidth] = this.script[++pc];
                                        this.map.drawTileIfVisible(this.map.cellX, this.map.cellY);
                                        break;
                                    case 3:
                                        this.map.modified = true;
                                        // Column and row are not wrapped, so they must address a
                                        // cell inside the map.
                                        col = (this.script[++pc] & 255) << 8 | (this.script[++pc] & 255) << 0;
                                        row = (this.script[++pc] & 255) << 8 | (this.script[++pc] & 255) << 0;
                                        found = 0;
                                        if(this.map.regionOn != null) {
                                            // A cell inside a hidden region is written into that
                                            // region's saved tiles instead, so it appears when the
                                            // region is shown; the first match from the highest
                                            // index wins.
                                            for(region = this.map.regionOn.length - 1; region >= 0; --region) {
                                                if(!this.map.regionOn[region]) {
                                                    base = region << 2;
                                                    short left = this.map.regionRects[base];
                                                    short top = this.map.regionRects[base + 1];
                                                    short width = this.map.regionRects[base + 2];
                                                    if(left <= col && col < left + width && top <= row && row < top + this.map.regionRects[base + 3]) {
                                                        this.map.regionTiles[region][col - left + (row - top) * width] = this.script[++pc];
                                                        found = 1;
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        if(found == 0) {
                                            this.map.tiles[col + row * this.map.mapWidth] = this.script[++pc];
                                            this.map.drawTileIfVisible(col, row);
                                        }
                                        break;
                                    case 4:
                                        this.map.triggered = true;
                                        break;
                                    case 5:
                                        // Clears modified before handing the 16-bit operand to
                                        // activateEnemy.
                                        arg = (this.script[++pc] & 255) << 8 | (this.script[++pc] & 255) << 0;
                                        this.map.modified = false;
                                        this.map.game.activateEnemy(arg);
                                        break;
                                    // Opcodes 6, 8 and unknown values take no operand.
                                    case 6:
                                    case 8:
                                    default:
                                        break;
                                    case 7:
                                        // Sets the gate for the commands after this one.
                                        mode = this.script[++pc];
                                        break;
                                    case 9:
                                        this.map.messageIndex = this.script[++pc];
                                        break;
                                    case 10:
                                        arg = this.script[++pc];
                                        this.map.setRegion(arg, true);
                                        break;
                                    case 11:
                                        arg = this.script[++pc];
                                        this.map.setRegion(arg, false);
                                }
                            }
                        }
                    }
                }
            };
            this.layers[i].flags = defaultFlags;
        }

        // Values 0 to 2 start with no flags; the override lists below can still set them.
        this.layers[0].flags = 0;
        this.layers[1].flags = 0;
        this.layers[2].flags = 0;
        int remaining = in.readShort();

        int index;
        while(remaining-- > 0) {
            index = unsigned(in.readByte());
            this.layers[index].flags = in.readByte();
        }

        remaining = in.readShort();

        while(remaining-- > 0) {
            index = unsigned(in.readByte());
            this.layers[index].edges = in.readByte();
        }

        remaining = in.readShort();

        while(true) {
            while(remaining-- > 0) {
                // The length byte counts the layer index that follows plus the script bytes, so
                // length 5 gives a 4-byte script.
                byte[] script = new byte[in.readByte() - 1];
                this.layers[unsigned(in.readByte())].script = script;
                in.readFully(script);
            }

            // Indexed by setTile's item index.
            this.tileIndexMap = new byte[in.readShort()];
            in.readFully(this.tileIndexMap);
            // Scratch layer used by setTile: collects the item and restores the previously replaced tile
            this.layers[this.layers.length - 1].flags = 0;
            // Layout rewritten by setTile: byte 1 is the item for opcode 1, bytes 3 to 6 the
            // column and row for opcode 3, and byte 7 the tile it writes back.
            this.layers[this.layers.length - 1].script = new byte[]{1, 0, 3, 0, 0, 0, 0, 0};

            // The region section is optional: an end of stream before or inside it ends loading
            // without error.
            try {
                this.blankTile = in.readByte();
                this.regionOn = new boolean[in.readShort()];
                this.regionRects = new short[this.regionOn.length << 2];
                this.regionTiles = new byte[this.regionOn.length][];

                for(int region = 0; region < this.regionOn.length; ++region) {
                    this.regionRects[region << 2] = in.readShort();
                    this.regionRects[(region << 2) + 1] = in.readShort();
                    this.regionRects[(region << 2) + 2] = in.readShort();
                    this.regionRects[(region << 2) + 3] = in.readShort();
                    // Marked shown first, so setRegion(region, false) saves and blanks the cells
                    // while true leaves them in place.
                    this.regionOn[region] = true;
                    this.regionTiles[region] = new byte[this.regionRects[(region << 2) + 2] * this.regionRects[(region << 2) + 3]];
                    this.setRegion(region, in.readBoolean());
                }
            } catch(EOFException e) {
            }

            return;
        }
    }

    /**
     * Does nothing when the region is already in the requested state. Showing copies the saved
     * cells back row by row; hiding saves them and fills the area with blankTile, redrawing each
     * visible cell. Coordinates are not wrapped. Example: left 4, top 2, width 3 copies saved row
     * 1 to map index 3 times mapWidth plus 4.
     */
    public void setRegion(int region, boolean visible) {
        if(this.regionOn[region] != visible) {
            short left = this.regionRects[region << 2];
            short top = this.regionRects[(region << 2) + 1];
            short width = this.regionRects[(region << 2) + 2];
            short height = this.regionRects[(region << 2) + 3];
            byte[] from;
            int row;
            int col;
            if(visible) {
                from = this.regionTiles[region];
                byte[] to = this.tiles;

                for(row = 0; row < height; ++row) {
                    System.arraycopy(from, row * width, to, (row + top) * this.mapWidth + left, width);

                    for(col = 0; col < width; ++col) {
                        this.drawTileIfVisible(left + col, top + row);
                    }
                }
            } else {
                from = this.tiles;
                byte[] saved = this.regionTiles[region];

                for(row = 0; row < height; ++row) {
                    System.arraycopy(from, (row + top) * this.mapWidth + left, saved, row * width, width);

                    for(col = 0; col < width; ++col) {
                        this.tiles[left + col + (top + row) * this.mapWidth] = this.blankTile;
                        this.drawTileIfVisible(left + col, top + row);
                    }
                }
            }

            this.regionOn[region] = visible;
        }

    }

    /**
     * Walks from the tile under (x1, y1) toward (x2, y2) by the single step from
     * Entity.directionOf, checking as many tiles as the distance along the moving axis, or the
     * shorter distance on diagonals. The end tile is not checked: start column 5, end column 9 and
     * a one-column step check 5 to 8. Returns the first non-zero value, bits 2 to 6 for actors or
     * the low two bits otherwise, else 0.
     */
    public int raycast(int x1, int y1, int x2, int y2, boolean forActor) {
        int col = x1 + this.offsetX >> 3;
        int row = y1 >> 3;
        int endCol = x2 + this.offsetX >> 3;
        int endRow = y2 >> 3;
        int direction = Entity.directionOf(x2 - x1, y2 - y1);
        int stepX = Entity.dxOf(direction);
        int stepY = Entity.dyOf(direction);

        int result = 0;
        int distX = Math.abs(endCol - col);
        int distY = Math.abs(endRow - row);
        int steps;
        if(stepX == 0) {
            steps = distY;
        } else if(stepY == 0) {
            steps = distX;
        } else {
            steps = Math.min(distX, distY);
        }

        while(--steps >= 0) {
            int flags = this.layers[unsigned(this.tiles[wrap(col, this.mapWidth) + wrap(row, this.mapHeight) * this.mapWidth])].flags & 127;
            if(forActor) {
                result = flags >> 2;
            } else {
                result = flags & 3;
            }

            if(result != 0) {
                return result;
            }

            col += stepX;
            row += stepY;
        }

        return 0;
    }

    /**
     * Bounds count whole map repeats: left 0 and right 3 on a 20-wide map give 60 columns and
     * pixelWidth 480. The view size follows createBuffer's rounding, capped at the bounded size,
     * and the clip limits keep the whole view inside: viewCols 14 gives clipRight 46. Must follow
     * readLevel, which sets the map size.
     */
    public void setBounds(int left, int top, int right, int bottom) {
        int width = (right - left) * this.mapWidth;
        int height = (bottom - top) * this.mapHeight;
        this.pixelWidth = width << 3;
        this.pixelHeight = height << 3;
        this.viewCols = (this.viewWidth >> 3) + 1;
        if(this.viewWidth % 8 > 0) {
            ++this.viewCols;
        }

        if(this.viewCols > width) {
            this.viewCols = width;
        }

        this.viewRows = (this.viewHeight >> 3) + 1;
        if(this.viewHeight % 8 > 0) {
            ++this.viewRows;
        }

        if(this.viewRows > height) {
            this.viewRows = height;
        }

        this.clipLeft = left * this.mapWidth;
        this.clipTop = top * this.mapHeight;
        this.clipRight = right * this.mapWidth - this.viewCols;
        this.clipBottom = bottom * this.mapHeight - this.viewRows;
        // Forces a full redraw on the next scroll
        this.originX = -1073741824;
    }

    /**
     * True for cells inside the bounded area, from clipLeft up to clipRight + viewCols exclusive,
     * and likewise for rows.
     */
    private boolean isInBounds(int col, int row) {
        return col >= this.clipLeft && col < this.clipRight + this.viewCols && row >= this.clipTop && row < this.clipBottom + this.viewRows;
    }

    /**
     * Places one item at pixel (x, y) as the scratch tile value, the last layer. The previous
     * item's cell is restored first if it still holds that value; a collected item needs no
     * restore because opcode 1 cleared the cell and opcode 3 wrote the old tile back. The scratch
     * frame is copied from the tile tileIndexMap gives for itemIndex, which must be 3 or more.
     */
    public void setTile(int x, int y, int itemIndex) {
        x += this.offsetX;
        int rawCol = x >> 3;
        int rawRow = y >> 3;
        int col = wrap(rawCol, this.mapWidth);
        int row = wrap(rawRow, this.mapHeight);
        int scratch = this.layers.length - 1;
        byte[] script = this.layers[scratch].script;
        // On the first call these bytes are 0, so cell (0, 0) is checked.
        int prevCol = (script[3] & 255) << 8 | (script[4] & 255) << 0;
        int prevRow = (script[5] & 255) << 8 | (script[6] & 255) << 0;
        if(unsigned(this.tiles[prevCol + prevRow * this.mapWidth]) == scratch) {
            this.tiles[prevCol + prevRow * this.mapWidth] = script[7];
            this.drawTileIfVisible(prevCol, prevRow);
        }

        byte oldTile = this.tiles[col + row * this.mapWidth];
        this.tiles[col + row * this.mapWidth] = (byte)scratch;

        script[1] = (byte)itemIndex;
        script[3] = (byte)(col >>> 8 & 255);
        script[4] = (byte)(col >>> 0 & 255);
        script[5] = (byte)(row >>> 8 & 255);
        script[6] = (byte)(row >>> 0 & 255);
        script[7] = oldTile;
        this.frameOffsets[scratch - 3] = this.frameOffsets[unsigned(this.tileIndexMap[itemIndex]) - 3];
        this.drawTileIfVisible(col, row);
    }

    /**
     * Example: byte -1 gives 255.
     */
    public static int unsigned(byte value) {
        return value < 0?value + 256:value;
    }

    /**
     * flags holds the low two bits for non-actor collisions and bits 2 to 6 for actors; non-zero
     * edges replace flags in checkSpriteArea with four 2-bit quarter groups; script holds the
     * command bytes run by execute.
     */
    private abstract static class Layer {
        byte flags;
        byte edges;
        byte[] script;

        abstract void execute();

        Layer() {
        }
    }
}
