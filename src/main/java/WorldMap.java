import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map of a level: its tiles, its actors in ten groups, the actor templates, and the rules
 * by which actors move against tiles and meet each other. Data: /world.pak, entry 0 the
 * templates, 1 to 6 the levels 0 to 5, 7 the tile images, then the actors' images.
 */
public final class WorldMap {
    public MapLayer[] layers = new MapLayer[0];
    public Actor[][] groups = new Actor[10][0];
    public Actor[] templates;
    public Hitbox[] tileSets;
    public int cols;
    public int rows;
    public int tileWidth;
    public int tileHeight;
    public int mapWidth;
    public int mapHeight;
    private byte[] tiles;
    private Image tileImage;
    private MapLayer loaded;

    /**
     * Loads level and its templates; the result is what showLayer shows.
     */
    public final int loadLayer(int level) {
        GameApp.loadPak("/world.pak");
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameApp.loadBytes(0)));
            templates = new Actor[in.readUnsignedByte()];
            for (int t = 0; t < templates.length; t++) {
                templates[t] = readTemplate(in);
            }
            in = new DataInputStream(new ByteArrayInputStream(GameApp.loadBytes(level + 1)));
            tileWidth = in.readUnsignedByte();
            tileHeight = in.readUnsignedByte();
            Hitbox shapes = new Hitbox();
            int tileCount = in.readUnsignedByte();
            for (int i = 0; i < tileCount; i++) {
                shapes.setPart(i, in.readUnsignedByte(), readRect(in));
            }
            tileSets = new Hitbox[]{shapes};
            cols = in.readUnsignedShort();
            rows = in.readUnsignedShort();
            tiles = new byte[cols * rows];
            in.readFully(tiles);
            mapWidth = cols * tileWidth;
            mapHeight = rows * tileHeight;
            groups = new Actor[10][0];
            Actor[] actors = new Actor[in.readUnsignedShort()];
            int[] owners = new int[actors.length];
            for (int i = 0; i < actors.length; i++) {
                int group = in.readUnsignedByte();
                Actor a = actors[i] = templates[in.readUnsignedByte()].acquire();
                a.setPos(in.readShort() << 8, in.readShort() << 8);
                a.turn(in.readUnsignedByte());
                a.state = in.readByte();
                a.nextState = 0;
                a.param = in.readByte();
                a.variant = in.readByte();
                a.phase = in.readByte();
                owners[i] = in.readByte();
                addActor(group, a);
            }
            for (int i = 0; i < actors.length; i++) {
                if (owners[i] >= 0) {
                    actors[i].owner = actors[owners[i]];
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("/world.pak level " + level + ": " + e);
        }
        tileImage = GameApp.loadImage(7);
        GameApp.finishLoading();
        loaded = new MapLayer(mapWidth, mapHeight);
        return 0;
    }

    private static byte[] readRect(DataInputStream in) throws IOException {
        byte[] rect = new byte[4];
        in.readFully(rect);
        return rect;
    }

    private static Actor readTemplate(DataInputStream in) throws IOException {
        Actor a = new Actor();
        a.kind = in.readByte();
        a.variant = in.readByte();
        a.lifetime = (byte) in.readUnsignedByte();
        a.height = in.readShort();
        a.flags[0] = in.readInt();
        a.sprite = new ImageRow();
        a.frameIds = new byte[in.readUnsignedByte()];
        for (int i = 0; i < a.frameIds.length; i++) {
            a.sprite.add(GameApp.loadImage(in.readUnsignedShort()));
            a.frameIds[i] = (byte) i;
        }
        a.hitbox = new Hitbox();
        int rects = in.readUnsignedByte();
        for (int i = 0; i < rects; i++) {
            a.hitbox.setPart(i, in.readUnsignedByte(), readRect(in));
        }
        a.frames = new byte[in.readUnsignedByte()][2];
        for (int i = 0; i < a.frames.length; i++) {
            in.readFully(a.frames[i]);
        }
        a.anims = new byte[in.readUnsignedByte()][];
        for (int i = 0; i < a.anims.length; i++) {
            a.anims[i] = new byte[in.readUnsignedByte()];
            in.readFully(a.anims[i]);
        }
        return a;
    }

    /**
     * Makes the loaded level's view the one shown.
     */
    public final void showLayer(int layer) {
        layers = new MapLayer[]{loaded};
    }

    /**
     * The views start over: shown, and with no moves pending.
     */
    public final void resetLayers() {
        flushLayers();
        for (int i = 0; i < layers.length; i++) {
            layers[i].visible = true;
        }
    }

    /**
     * Drops the moves the views still had pending.
     */
    public final void flushLayers() {
        for (int i = 0; i < layers.length; i++) {
            layers[i].pending = new int[0];
        }
    }

    public final int tileAt(int col, int row) {
        return col < 0 || row < 0 || col >= cols || row >= rows ? 0 : tiles[row * cols + col] & 0xff;
    }

    /**
     * The tile set holding the shape of the cell's overlay tile; this map has no overlay layer.
     */
    public final int overlayAt(int col, int row) {
        return 0;
    }

    public final boolean hasOverlay(int col, int row) {
        return false;
    }

    /**
     * The tile set holding the shape of the cell's tile: the map's one set.
     */
    public final int baseLayerAt(int col, int row) {
        return 0;
    }

    public final void addActor(int group, Actor a) {
        Actor[] grown = new Actor[groups[group].length + 1];
        System.arraycopy(groups[group], 0, grown, 0, grown.length - 1);
        grown[grown.length - 1] = a;
        a.group = group;
        groups[group] = grown;
    }

    public final void removeActor(int group, Actor a) {
        for (int i = groups[group].length - 1; i >= 0; i--) {
            if (groups[group][i] == a) {
                removeAt(group, i);
                return;
            }
        }
    }

    public final void removeAt(int group, int index) {
        Actor[] rest = new Actor[groups[group].length - 1];
        System.arraycopy(groups[group], 0, rest, 0, index);
        System.arraycopy(groups[group], index + 1, rest, index, rest.length - index);
        groups[group] = rest;
    }

    /**
     * Every actor on the map of the layer, all groups together.
     */
    public final Actor[] actorsOf(int layer) {
        int count = 0;
        for (int g = 0; g < groups.length; g++) {
            count += groups[g].length;
        }
        Actor[] all = new Actor[count];
        count = 0;
        for (int g = 0; g < groups.length; g++) {
            System.arraycopy(groups[g], 0, all, count, groups[g].length);
            count += groups[g].length;
        }
        return all;
    }

    // ---- collision

    /**
     * Rect i of the actor on the map, {x, y, w, h}, turned with the actor's facing; null when
     * the actor has no such rect, the rect does not count in checks with this flag, or the
     * actor's current frame does not use it.
     */
    private static int[] rect(Actor a, int i, boolean flag) {
        Hitbox h = a.hitbox;
        if (h == null || i >= h.count || (h.kinds[i] & (flag ? 2 : 1)) == 0) {
            return null;
        }
        if (a.anims != null && ((a.currentFrame()[1] >> i) & 1) == 0) {
            return null;
        }
        int x = h.rectX(i);
        if (a.facing != 2) {
            x = -x - h.rectWidth(i);
        }
        return new int[]{a.x + x, a.y + h.rectY(i), h.rectWidth(i), h.rectHeight(i)};
    }

    private static boolean overlap(int[] r, int x, int y, int w, int h) {
        return r[0] < x + w && x < r[0] + r[2] && r[1] < y + h && y < r[1] + r[3];
    }

    /**
     * Whether rect r overlaps the shape of a tile whose kind has a bit of mask.
     */
    private boolean hitsTiles(int[] r, int mask) {
        for (int row = Math.max(0, r[1] / tileHeight); row <= (r[1] + r[3] - 1) / tileHeight && row < rows; row++) {
            for (int col = Math.max(0, r[0] / tileWidth); col <= (r[0] + r[2] - 1) / tileWidth && col < cols; col++) {
                int tile = tileAt(col, row);
                if ((tileSets[0].kinds[tile] & mask) != 0 && overlap(r, col * tileWidth + tileSets[0].rectX(tile),
                        row * tileHeight + tileSets[0].rectY(tile), tileSets[0].rectWidth(tile), tileSets[0].rectHeight(tile))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether rect r overlaps a solid tile or a solid actor's first rect.
     */
    private boolean hitsSolid(Actor self, int[] r) {
        if (hitsTiles(r, 1)) {
            return true;
        }
        for (int i = groups[0].length - 1; i >= 0; i--) {
            int[] s = groups[0][i] == self ? null : rect(groups[0][i], 0, false);
            if (s != null && overlap(r, s[0], s[1], s[2], s[3])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Contact bits for a rect about to move down one pixel: 2 on something solid, 64 on
     * something solid from above only, 32 still hanging from a bar, 16 still holding a ledge.
     */
    private int support(Actor a, int[] r, boolean grab) {
        int[] below = {r[0], r[1] + r[3], r[2], 1};
        if (hitsSolid(a, below)) {
            return 2;
        }
        int bottom = r[1] + r[3];
        if (tileTopAt(r[0], r[2], bottom, 6)) {
            return 64;
        }
        for (int i = groups[0].length - 1; i >= 0; i--) {
            int[] s = groups[0][i] == a ? null : rect(groups[0][i], 1, false);
            if (s != null && s[1] == bottom && overlap(below, s[0], s[1], s[2], s[3])) {
                return 64;
            }
        }
        if ((grab || (a.holds & 32) != 0) && tileTopAt(r[0], r[2], r[1], 4)) {
            return 32;
        }
        if (grab || (a.holds & 16) != 0) {
            int col = (a.facing == 2 ? r[0] + r[2] : r[0] - 1) / tileWidth;
            int row = r[1] / tileHeight;
            int tile = tileAt(col, row);
            if ((tileSets[0].kinds[tile] & 1) != 0 && row * tileHeight + tileSets[0].rectY(tile) == r[1]
                    && (tileSets[0].kinds[tileAt(col, row - 1)] & 1) == 0) {
                return 16;
            }
        }
        return 0;
    }

    /**
     * Whether a tile of a kind in mask has the top of its shape at pixel row y under the columns
     * x to x + w.
     */
    private boolean tileTopAt(int x, int w, int y, int mask) {
        for (int col = Math.max(0, x / tileWidth); col <= (x + w - 1) / tileWidth; col++) {
            for (int row = y / tileHeight - 1; row <= y / tileHeight; row++) {
                int tile = tileAt(col, row);
                if ((tileSets[0].kinds[tile] & mask) != 0 && row * tileHeight + tileSets[0].rectY(tile) == y) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves the actor by vx, vy a pixel at a time, stopped by solid tiles and solid actors, by
     * tiles solid from above when it comes down on them, and held by a bar or a ledge it grabs
     * (rule flag 16384) or already holds. A stop zeroes that speed. The result has a bit for each
     * contact: 2 landed on solid, 64 landed on something solid from above, 4 a ceiling, 8 a wall
     * on the left, 128 one on the right, 16 holding a ledge, 32 hanging from a bar, and 256
     * meeting an actor of the group named by category (-1: none).
     */
    public final int stepActor(Actor a, int category, boolean flag) {
        int result = 0;
        boolean grab = (a.flags[0] & 16384) != 0;
        a.setPos(a.px, a.py);
        int[] r = rect(a, 0, flag);
        if (r == null) {
            r = new int[]{a.x, a.y - 1, 1, 1};
        }
        int dx = (a.px + a.vx >> 8) - a.x;
        int dir = dx < 0 ? -1 : 1;
        int moved = 0;
        boolean stopped = false;
        while (moved != dx) {
            r[0] += dir;
            if (hitsSolid(a, r)) {
                r[0] -= dir;
                stopped = true;
                break;
            }
            moved += dir;
        }
        if (stopped) {
            result |= dir < 0 ? 8 : 128;
            a.vx = 0;
            a.setPos(a.x + moved << 8, a.py);
        } else {
            a.setPos(a.px + a.vx, a.py);
        }
        int dy = (a.py + a.vy >> 8) - a.y;
        int contact = 0;
        moved = 0;
        if (a.vy > 0) {
            while ((contact = support(a, r, grab)) == 0 && moved < dy) {
                moved++;
                r[1]++;
            }
        } else if (a.vy < 0) {
            while (moved > dy) {
                if (grab && tileTopAt(r[0], r[2], r[1], 4)) {
                    contact = 32;
                    break;
                }
                r[1]--;
                if (hitsSolid(a, r)) {
                    contact = 4;
                    break;
                }
                moved--;
            }
        }
        if (contact != 0) {
            result |= contact;
            a.vy = 0;
            a.setPos(a.px, a.y + moved << 8);
        } else {
            a.setPos(a.px, a.py + a.vy);
        }
        a.holds = result & 48;
        if (category >= 0) {
            r = rect(a, 0, flag);
            for (int i = groups[category].length - 1; i >= 0 && r != null; i--) {
                int[] o = rect(groups[category][i], 0, flag);
                if (o != null && overlap(r, o[0], o[1], o[2], o[3])) {
                    result |= 256;
                }
            }
        }
        return result;
    }

    /**
     * Whether rect i of the actor overlaps the shape of a tile whose kind has a bit of mask.
     */
    public final boolean collides(Actor a, int rect, int mask, boolean flag) {
        int[] r = rect(a, rect, flag);
        return r != null && hitsTiles(r, mask);
    }

    /**
     * Whether rect i of the actor overlaps rect j of one of the others.
     */
    public final boolean collidesWith(Actor a, int i, Actor[] others, int j, boolean flag) {
        for (int n = others.length - 1; n >= 0; n--) {
            if (others[n] != a && reach(a, i, others[n], j, flag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether rect i of a overlaps rect j of b.
     */
    public static final boolean reach(Actor a, int i, Actor b, int j, boolean flag) {
        int[] r = rect(a, i, flag);
        int[] o = rect(b, j, flag);
        return r != null && o != null && overlap(r, o[0], o[1], o[2], o[3]);
    }

    // ---- painting

    /**
     * Paints the view of layer 0: its tiles when it is visible, then the actors of groups 0 to 9
     * that are not hidden, marking which are on screen.
     */
    public final void paint(Graphics g) {
        if (layers.length == 0) {
            return;
        }
        MapLayer view = layers[0];
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(view.x, view.y, view.viewWidth, view.viewHeight);
        int ox = view.x - view.mapX;
        int oy = view.y - view.mapY;
        if (view.visible) {
            for (int row = view.mapY / tileHeight; row <= (view.mapY + view.viewHeight) / tileHeight; row++) {
                for (int col = view.mapX / tileWidth; col <= (view.mapX + view.viewWidth) / tileWidth; col++) {
                    int tile = tileAt(col, row);
                    if (tile != 0) {
                        g.drawRegion(tileImage, tile * tileWidth, 0, tileWidth, tileHeight, 0, ox + col * tileWidth, oy + row * tileHeight, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        for (int group = 0; group < groups.length; group++) {
            for (int i = 0; i < groups[group].length; i++) {
                Actor a = groups[group][i];
                a.onScreen = a.x > view.mapX - 32 && a.x < view.mapX + view.viewWidth + 32 && a.y > view.mapY && a.y < view.mapY + view.viewHeight + 64;
                a.paint(g, ox, oy);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }
}
