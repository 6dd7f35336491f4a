# Builds the game's data files from the plain-text sources in data/:
#   src/main/resources/menu.pak, scripts.pak, s.pak and world.pak. A .pak is a u16 entry count,
#   the s32 length of each entry, then the entries; world.pak entries are read by WorldMap.
# Run from the repo root:  python3 tools/make_paks.py   (Python 3, standard library only)
#
# Sources: data/text/*.txt (UTF-8 texts, one entry each) and data/level0.txt .. level5.txt.
# Level grids: one character per 16x16 tile, one line per row, all lines the same length.
#   Tiles:  .  empty          #  ground (solid)      B  brick (solid)
#           =  platform (solid from above only)      -  bar (stand on it, hang under it)
#           ^  spikes (hurt; lower half of the cell, put them on a floor)
#   Actors: the cell is empty; the feet point is the bottom centre of the cell.
#           P  player                 X  exit (param = next level | 0x30, level 5 -> 15)
#           c  coin                   0..9  hint trigger, param = that hint line
#           a  patroller A, param 0x1F    b  patroller B, param 0x0F
#           t  thrower                e  enemy
#           (a, t, e face left; A, T, E are the same facing right; b always faces left)
#           h  hiding spot (pickup A) k  pickup B
#           o  container owner floating here + falling container that bursts into coins
#           S  solid block 32x32, covers this cell and the one to its right
import colorsys, os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')


def png(w, h, rows):
    """rows: one RGB byte string per row (or one row used for all)."""
    if isinstance(rows, bytes):
        rows = [rows] * h
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b''.join(b'\0' + r for r in rows), 9)) + chunk(b'IEND', b''))


colour_count = 0
def flat(w, h):
    """A blank placeholder image in the next colour of a wheel, so things can be told apart."""
    global colour_count
    r, g, b = colorsys.hsv_to_rgb(colour_count * 0.618 % 1, 0.65, 0.95 - 0.3 * (colour_count % 2))
    colour_count += 1
    return png(w, h, bytes([int(r * 255), int(g * 255), int(b * 255)]) * w)


def text(name):
    with open(os.path.join(ROOT, 'data', 'text', name + '.txt'), encoding='utf-8') as f:
        return f.read().replace('\r\n', '\n').rstrip('\n')


def lines(name, count):
    t = text(name)
    assert len(t.split('\n')) == count, name + ' needs exactly %d lines' % count
    return t


def pak(name, entries):
    entries = [e.encode('utf-8') if isinstance(e, str) else e for e in entries]
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(struct.pack('>H', len(entries)) + b''.join(struct.pack('>i', len(e)) for e in entries))
        f.write(b''.join(entries))


# ---- templates ------------------------------------------------------------------------------
def A(n, first=None, last=None):
    """An anim of n frames: frame 1 (strike) from first to last, frame 0 elsewhere."""
    return [1 if first is not None and first <= i <= last else 0 for i in range(n)]


def T(kind, images, rects=None, frames=None, anims=None, life=1):
    w, h = images[0]
    rects = rects or [(3, -(w // 2), -h, w, h)]
    return dict(kind=kind, images=images, rects=rects, life=life, height=h,
                frames=frames or [(0, (1 << len(rects)) - 1)], anims=anims or [[0]])


STRIKE = [(0, 0x1F), (0, 0x3F)]
PLAYER_RECTS = [(3, -6, -30, 12, 30), (3, -5, -1, 10, 1), (3, -6, -30, 12, 30), (3, -6, -30, 12, 30),
                (3, 6, -24, 3, 12), (2, 4, -28, 22, 20)]
PLAYER_ANIMS = ([A(n) for n in (2, 3, 2, 2, 1, 2, 2, 2, 1, 4, 1, 3) + (10,) * 8 + (4, 4, 4, 1)]
                + [A(4, 0, 3), A(2), A(1), A(3), A(5), A(6, 2, 3), A(6, 2, 3), A(8, 3, 5), A(8, 2, 6)])
FOE_RECTS = [(3, -7, -32, 14, 32), (3, -6, -1, 12, 1), (3, -20, -40, 40, 40), (3, 8, 0, 4, 4),
             (3, 6, -28, 18, 20), (3, 6, -28, 18, 20)]
FOE_ANIMS = [A(2), A(6, 2, 3), A(6), A(3), A(10), A(4), A(4), A(3), A(2)]
foe = lambda kind: T(kind, [(14, 32)], FOE_RECTS, STRIKE, FOE_ANIMS, life=2)
PICKUP_RECTS = [(3, -10, -24, 20, 24), (3, -12, -26, 24, 26)]

TEMPLATES = [
    T(0, [(12, 30)], PLAYER_RECTS, STRIKE, PLAYER_ANIMS),                          # 0 player
    T(20, [(16, 16)]),                                                             # 1 hint marker
    T(2, [(8, 10)] * 10, [(3, -4, -10, 8, 10), (3, -8, -14, 16, 14)], life=2),     # 2 coin / digits
    T(20, [(60, 16), (60, 16)]),                                                   # 3 captions
    T(4, [(16, 32)]),                                                              # 4 exit
    T(20, [(40, 20)] * 3 + [(100, 6)], [(3, -70, -14, 100, 6), (3, 46, -20, 18, 18), (3, 62, -4, 1, 1)],
      [(i, 7) for i in range(4)], [[0, 1, 2], [3]]),                               # 5 gauge
    T(20, [(12, 30)], anims=[[0, 0]]),                                             # 6 takedown helper
    T(7, [(16, 16)] * 3, frames=[(i, 1) for i in range(3)],
      anims=[[j % 3 for j in range(3 + i % 3)] for i in range(14)]),               # 7 effects
    foe(8), foe(9), foe(10),                                                       # 8, 9 patrollers, 10 thrower
    T(11, [(6, 6)], anims=[[0, 0, 0]]),                                            # 11 shot
    foe(12),                                                                       # 12 enemy
    T(13, [(20, 24)], PICKUP_RECTS), T(14, [(20, 24)], PICKUP_RECTS),              # 13, 14 pickups
    T(20, [(16, 12), (16, 38)]),                                                   # 15 hint panel
    T(16, [(12, 12)], [(3, -6, -12, 12, 12), (3, -16, -24, 32, 24)]),              # 16 hint trigger
    T(2, [(14, 14)], anims=[[0]] * 5),                                             # 17 falling container
    T(20, [(32, 32)], [(3, -16, -32, 32, 32), (3, -16, -32, 32, 4)]),              # 18 solid block
    T(20, [(16, 16)]),                                                             # 19 container owner
]


def template_blob(first_image):
    """The templates record, and the PNGs of their images (world.pak entries from first_image)."""
    blob, pngs = bytearray([len(TEMPLATES)]), []
    for t in TEMPLATES:
        blob += struct.pack('>bbBhi', t['kind'], 0, t['life'], t['height'], 0)
        blob += bytes([len(t['images'])])
        for w, h in t['images']:
            blob += struct.pack('>H', first_image + len(pngs))
            pngs.append(flat(w, h))
        blob += bytes([len(t['rects'])]) + b''.join(struct.pack('>Bbbbb', *r) for r in t['rects'])
        blob += bytes([len(t['frames'])]) + b''.join(bytes(f) for f in t['frames'])
        blob += bytes([len(t['anims'])]) + b''.join(bytes([len(a)] + a) for a in t['anims'])
    return bytes(blob), pngs


# ---- levels ---------------------------------------------------------------------------------
# tile index: (grid char, kind, x, y, w, h, colour); tile 0 is empty
TILES = [('.', 0, 0, 0, 0, 0, 0x000000), ('#', 1, 0, 0, 16, 16, 0x7a5230), ('B', 1, 0, 0, 16, 16, 0x8c8c96),
         ('=', 2, 0, 0, 16, 8, 0xc8a060), ('-', 4, 0, 0, 16, 6, 0x505050), ('^', 8, 0, 8, 16, 8, 0xe02020)]
TILE_OF = {t[0]: i for i, t in enumerate(TILES)}
# actor char: (group, template, mirror, param)
ACTORS = {'P': (2, 0, 0, 0), 'c': (5, 2, 0, 0), 'h': (5, 13, 0, 0), 'k': (5, 14, 0, 0),
          'a': (1, 8, 2, 0x1F), 'A': (1, 8, 0, 0x1F), 'b': (1, 9, 2, 0x0F),
          't': (1, 10, 2, 0), 'T': (1, 10, 0, 0), 'e': (1, 12, 2, 0), 'E': (1, 12, 0, 0)}


def level_blob(n):
    with open(os.path.join(ROOT, 'data', 'level%d.txt' % n)) as f:
        grid = f.read().split()
    cols, rows = len(grid[0]), len(grid)
    assert all(len(r) == cols for r in grid), 'level%d: rows differ in length' % n
    tiles, actors, coins = bytearray(), [], 0
    for y, row in enumerate(grid):
        for x, ch in enumerate(row):
            tiles.append(TILE_OF.get(ch, 0))
            px, py = x * 16 + 8, y * 16 + 16                 # feet: bottom centre of the cell
            # (group, template, x, y, mirror, state, param, variant, phase, owner)
            if ch in ACTORS:
                g, t, m, p = ACTORS[ch]
                actors.append((g, t, px, py, m, 0, p, 0, coins * 5 % 16 if t == 2 else 0, -1))
                coins += t == 2
            elif ch.isdigit():
                actors.append((5, 16, px, py, 0, 0, int(ch), 0, 0, -1))
            elif ch == 'X':
                actors.append((5, 4, px, py, 0, 0, (n + 1 if n < 5 else 15) | 0x30, 0, 0, -1))
            elif ch == 'S':
                actors.append((0, 18, px + 8, py, 0, 0, 0, 0, 0, -1))
            elif ch == 'o':
                actors.append((5, 19, px, py, 0, 0, 0, 0, 0, -1))
                actors.append((5, 17, px, py + 8, 0, 1, 3, 0, 0, len(actors) - 1))
            else:
                assert ch in TILE_OF, 'level%d: unknown character %r' % (n, ch)
    blob = bytearray([16, 16, len(TILES)]) + b''.join(struct.pack('>Bbbbb', *t[1:6]) for t in TILES)
    blob += struct.pack('>HH', cols, rows) + tiles + struct.pack('>H', len(actors))
    return bytes(blob) + b''.join(struct.pack('>BBhhBbbbbb', *a) for a in actors)


def tile_strip():
    row = b''.join(t[6].to_bytes(3, 'big') * 16 for t in TILES)
    return png(16 * len(TILES), 16, row)


# ---- the four files -------------------------------------------------------------------------
if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    sizes = [(86, 23)] * 25 + [(16, 10), (16, 16), (22, 22), (240, 320), (90, 27), (100, 20), (100, 20),
                               (200, 60), (12, 16)]
    pak('menu.pak', [flat(w, h) for w, h in sizes] + [text('about'), text('status')])
    assert len(text('hints').split('\n')) >= 6
    pak('scripts.pak', [text('intro'), text('ending'), text('hints')])
    pak('s.pak', [lines('offers', 7), '', lines('labels', 44), lines('tip', 1)])
    templates, images = template_blob(8)
    pak('world.pak', [templates] + [level_blob(n) for n in range(6)] + [tile_strip()] + images)
