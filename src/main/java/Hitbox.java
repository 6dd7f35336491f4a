/**
 * Numbered rects: an actor's collision rects (offsets from its feet point, for an actor facing
 * right), or a tile set's shapes, one per tile (offsets in the tile's cell). kinds[i] holds the
 * kind bits of part i: for an actor's rect, bit 1 makes it count in checks made with flag false
 * and bit 2 in those made with flag true; for a tile, the tile's kind (1 solid, 2 solid from
 * above, 4 bar, 8 hurts).
 */
public final class Hitbox {
    public byte[] kinds = new byte[0];
    public byte[][] data = new byte[0][];
    public int count;

    /**
     * Adds kindBit to part i's kinds and gives it the rect {x, y, w, h}.
     */
    public final void setPart(int i, int kindBit, byte[] rect) {
        if (i >= count) {
            byte[] grownKinds = new byte[i + 1];
            byte[][] grownData = new byte[i + 1][];
            System.arraycopy(kinds, 0, grownKinds, 0, count);
            System.arraycopy(data, 0, grownData, 0, count);
            kinds = grownKinds;
            data = grownData;
            count = i + 1;
        }
        kinds[i] |= kindBit;
        data[i] = rect;
    }

    public final int rectX(int i) {
        return data[i][0];
    }

    public final int rectY(int i) {
        return data[i][1];
    }

    public final int rectWidth(int i) {
        return data[i][2];
    }

    public final int rectHeight(int i) {
        return data[i][3];
    }

    /**
     * Whether the segment from (x1, y1) to (x2, y2) touches the rect (rx, ry, rw, rh).
     */
    public static final boolean intersects(int rx, int ry, int rw, int rh, int x1, int y1, int x2, int y2) {
        int[] p = {x1 - x2, x2 - x1, y1 - y2, y2 - y1};
        int[] q = {x1 - rx, rx + rw - x1, y1 - ry, ry + rh - y1};
        double t0 = 0;
        double t1 = 1;
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) {
                    return false;
                }
            } else {
                double t = (double) q[i] / p[i];
                if (p[i] < 0) {
                    if (t > t1) {
                        return false;
                    }
                    t0 = Math.max(t0, t);
                } else {
                    if (t < t0) {
                        return false;
                    }
                    t1 = Math.min(t1, t);
                }
            }
        }
        return true;
    }
}
