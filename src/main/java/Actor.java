import javax.microedition.lcdui.Graphics;

/**
 * A thing on the map: its place (x, y, the feet point in pixels, and px, py in 8.8), speed,
 * state, rule flags, collision rects and animation. Animation: anims[a] lists frame indexes,
 * frames[f] is {index into frameIds, mask of the rects active in that frame}, and frameIds gives
 * the image of sprite to draw. Each frame shows for lifetime ticks.
 */
public final class Actor {
    public short x;
    public short y;
    public int px;
    public int py;
    public int vx;
    public int vy;
    public int state;
    public int nextState = -1;
    public int stateTicks;
    public int delay;
    public int kind;
    public int group;
    public int variant;
    public int param;
    public int phase;
    public Actor owner;
    public byte lifetime = 1;
    /**
     * 2 faces right; anything else faces left.
     */
    public int facing = 2;
    /**
     * The Sprite transform it is drawn with: 0 faces right, 2 is mirrored to the left.
     */
    public int mirror;
    public int[] flags = new int[1];
    public byte[] vars = new byte[4];
    public short[] marks = new short[4];
    public boolean onScreen;
    /**
     * Hidden: not painted.
     */
    public boolean flipped;
    public int height;
    public Hitbox hitbox;
    public ImageRow sprite;
    public byte[] frameIds;
    public byte[][] frames;
    public byte[][] anims;
    private int anim;
    private int frame;
    private int ticks;
    /**
     * The holds (ledge 16, bar 32) that the last move ended in.
     */
    int holds;

    /**
     * Transform matrices {a, b, c, d} of the eight Sprite transforms, by transform number.
     */
    private static final byte[] MATRIX = {1, 0, 0, 1, 1, 0, 0, -1, -1, 0, 0, 1, -1, 0, 0, -1, 0, 1, 1, 0, 0, -1, 1, 0, 0, 1, -1, 0, 0, -1, -1, 0};

    /**
     * The transform that draws as t1 followed by t2.
     */
    public static final int combine(int t1, int t2) {
        int a = MATRIX[t2 * 4] * MATRIX[t1 * 4] + MATRIX[t2 * 4 + 1] * MATRIX[t1 * 4 + 2];
        int b = MATRIX[t2 * 4] * MATRIX[t1 * 4 + 1] + MATRIX[t2 * 4 + 1] * MATRIX[t1 * 4 + 3];
        int c = MATRIX[t2 * 4 + 2] * MATRIX[t1 * 4] + MATRIX[t2 * 4 + 3] * MATRIX[t1 * 4 + 2];
        for (int t = 0; t < 8; t++) {
            if (MATRIX[t * 4] == a && MATRIX[t * 4 + 1] == b && MATRIX[t * 4 + 2] == c) {
                return t;
            }
        }
        return 0;
    }

    public final void turn(int transform) {
        mirror = combine(mirror, transform);
        facing = MATRIX[mirror * 4] < 0 ? 0 : 2;
    }

    public final void setPos(int px, int py) {
        this.px = px;
        this.py = py;
        x = (short) (px >> 8);
        y = (short) (py >> 8);
    }

    public final void nudge(int dx, int dy) {
        setPos(px + dx, py + dy);
    }

    /**
     * Moves by vx, vy, through anything.
     */
    public final void applyGravity() {
        setPos(px + vx, py + vy);
    }

    /**
     * Plays animation a from its start, unless it is playing already.
     */
    public final void setAnim(int a) {
        if (a != anim) {
            setAnim(a, 0);
        }
    }

    public final void setAnim(int a, int frame) {
        anim = a;
        this.frame = Math.min(frame, anims[a].length - 1);
        ticks = 0;
    }

    public final void restart() {
        frame = 0;
        ticks = 0;
    }

    /**
     * Stops it where it is, and drops the state it was about to enter.
     */
    public final void cancel() {
        vx = 0;
        vy = 0;
        nextState = -1;
    }

    /**
     * One tick of the animation, which starts again after its last frame.
     */
    public final void animate() {
        if (step()) {
            frame = 0;
        }
    }

    /**
     * One tick of the animation; true once its last frame has had its time. It stays on that
     * frame.
     */
    public final boolean isDone() {
        return step();
    }

    private boolean step() {
        if (++ticks < lifetime) {
            return false;
        }
        ticks = 0;
        if (frame + 1 < anims[anim].length) {
            frame++;
            return false;
        }
        return true;
    }

    final byte[] currentFrame() {
        return frames[anims[anim][frame] & 0xff];
    }

    /**
     * A fresh copy: its own flags, vars and marks; the same art, rects and animations.
     */
    public final Actor acquire() {
        Actor a = new Actor();
        a.setPos(px, py);
        a.vx = vx;
        a.vy = vy;
        a.state = state;
        a.nextState = nextState;
        a.kind = kind;
        a.group = group;
        a.variant = variant;
        a.param = param;
        a.phase = phase;
        a.owner = owner;
        a.lifetime = lifetime;
        a.facing = facing;
        a.mirror = mirror;
        a.flags = new int[]{flags[0]};
        a.height = height;
        a.hitbox = hitbox;
        a.sprite = sprite;
        a.frameIds = frameIds;
        a.frames = frames;
        a.anims = anims;
        a.anim = anim;
        a.frame = frame;
        return a;
    }

    /**
     * Draws the current frame with its feet at (x + dx, y + dy).
     */
    public final void paint(Graphics g, int dx, int dy) {
        if (!flipped) {
            sprite.paintRow(g, frameIds[currentFrame()[0]], x + dx, y + dy, 0, 0, mirror, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
