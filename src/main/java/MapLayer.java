/**
 * The view on the map: where it stands on screen (x, y, viewWidth, viewHeight) and which part
 * of the map it shows (mapX, mapY), kept inside the map.
 */
public final class MapLayer {
    public int x;
    public int y;
    public int viewWidth;
    public int viewHeight;
    public short mapX;
    public short mapY;
    public boolean visible = true;
    /**
     * Places the view is still to move to, as x, y pairs; update takes them one a frame.
     */
    public int[] pending = new int[0];
    private final int mapWidth;
    private final int mapHeight;

    MapLayer(int mapWidth, int mapHeight) {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
    }

    public final void resize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    public final void place(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void restore(int mapX, int mapY) {
        this.mapX = (short) GameApp.clamp(mapX, 0, Math.max(0, mapWidth - viewWidth));
        this.mapY = (short) GameApp.clamp(mapY, 0, Math.max(0, mapHeight - viewHeight));
    }

    /**
     * Centres the view on the point now.
     */
    public final void snap(int x, int y) {
        restore(x - (viewWidth >> 1), y - (viewHeight >> 1));
    }

    /**
     * Moves the view a quarter of the way to centring the point.
     */
    public final void follow(int x, int y) {
        restore(mapX + ease(x - (viewWidth >> 1) - mapX), mapY + ease(y - (viewHeight >> 1) - mapY));
    }

    private static int ease(int distance) {
        return distance / 4 != 0 ? distance / 4 : distance;
    }

    public final void update() {
        restore(pending[0], pending[1]);
        int[] rest = new int[pending.length - 2];
        System.arraycopy(pending, 2, rest, 0, rest.length);
        pending = rest;
    }
}
