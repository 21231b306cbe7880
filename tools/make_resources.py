#!/usr/bin/env python3
"""Writes the placeholder resources under src/main/resources.

Containers (read by Backdrop):
  pack ("/1", "/3", "/5", "/7"): int count, then per entry int length + bytes (big-endian).
  text bank ("/6"): int count, then count strings as DataOutputStream.writeUTF writes them.
Payloads:
  "/1" entry t: string table t: int count + count writeUTF strings (Game.loadStringTable).
        Each entry shows only its table and id, e.g. "1:23".
  "/3" entry 0: BitmapFont (flag byte 1 = no offsets, glyph size, little-endian int count
        (DataReader), per char a big-endian u16 code, then the 1-bit glyphs, LSB first).
  "/3" entry 1 and "/5" entry id: a blank Sprite (layout in Sprite.java).
  "/5" entry 0: the map's tiles (Game.initBuffer takes sprite Game.tileId, 0): frame t is tile t,
        a flat opaque 24x24 square that fills its cell of the tile buffer (Game.drawMapRegion).
  "/7": the map pack of map 0 (Game.loadMapData): entry 0 = little-endian s16 cols, s16 rows
        (StringUtil.readShort), then one tile id per cell; entry 1 = 2-bit palettes, 4 cells a
        byte; entry 2 = one byte per cell, 1 = blocked; entry 3 = empty.
  "/oo": int version, then three flag bytes 0 (no optional strings).
  "sangame.net": the game id as decimal text.
Standard library only. Run from the repository root: python3 tools/make_resources.py
"""
import os
import struct

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def pack(entries):
    out = struct.pack('>i', len(entries))
    for e in entries:
        out += struct.pack('>i', len(e)) + e
    return out


def string_table(strings):
    return struct.pack('>i', len(strings)) + b''.join(utf(s) for s in strings)


# ---- "/1": string tables 0..4. Sizes cover the highest id the callers use: table 0 and 1
# ids up to 1363 (one-argument lookups), table 2 the loading tips 1..73, table 4 id 7.
TABLE_SIZES = [1400, 1400, 74, 16, 16]


def tables():
    return pack([string_table(['%d:%d' % (t, i) for i in range(n)]) for t, n in enumerate(TABLE_SIZES)])


# ---- "/3" entry 0: 8x8 cells with 5x7 glyphs.
GLYPHS = {
    ' ': ['00000'] * 7,
    '!': ['00100', '00100', '00100', '00100', '00100', '00000', '00100'],
    '"': ['01010', '01010', '01010', '00000', '00000', '00000', '00000'],
    '#': ['01010', '01010', '11111', '01010', '11111', '01010', '01010'],
    '$': ['00100', '01111', '10100', '01110', '00101', '11110', '00100'],
    '%': ['11000', '11001', '00010', '00100', '01000', '10011', '00011'],
    '&': ['01100', '10010', '10100', '01000', '10101', '10010', '01101'],
    "'": ['00100', '00100', '01000', '00000', '00000', '00000', '00000'],
    '(': ['00010', '00100', '01000', '01000', '01000', '00100', '00010'],
    ')': ['01000', '00100', '00010', '00010', '00010', '00100', '01000'],
    '*': ['00000', '00100', '10101', '01110', '10101', '00100', '00000'],
    '+': ['00000', '00100', '00100', '11111', '00100', '00100', '00000'],
    ',': ['00000', '00000', '00000', '00000', '01100', '00100', '01000'],
    '-': ['00000', '00000', '00000', '11111', '00000', '00000', '00000'],
    '.': ['00000', '00000', '00000', '00000', '00000', '01100', '01100'],
    '/': ['00000', '00001', '00010', '00100', '01000', '10000', '00000'],
    '0': ['01110', '10001', '10011', '10101', '11001', '10001', '01110'],
    '1': ['00100', '01100', '00100', '00100', '00100', '00100', '01110'],
    '2': ['01110', '10001', '00001', '00010', '00100', '01000', '11111'],
    '3': ['11111', '00010', '00100', '00010', '00001', '10001', '01110'],
    '4': ['00010', '00110', '01010', '10010', '11111', '00010', '00010'],
    '5': ['11111', '10000', '11110', '00001', '00001', '10001', '01110'],
    '6': ['00110', '01000', '10000', '11110', '10001', '10001', '01110'],
    '7': ['11111', '00001', '00010', '00100', '01000', '01000', '01000'],
    '8': ['01110', '10001', '10001', '01110', '10001', '10001', '01110'],
    '9': ['01110', '10001', '10001', '01111', '00001', '00010', '01100'],
    ':': ['00000', '01100', '01100', '00000', '01100', '01100', '00000'],
    ';': ['00000', '01100', '01100', '00000', '01100', '00100', '01000'],
    '<': ['00010', '00100', '01000', '10000', '01000', '00100', '00010'],
    '=': ['00000', '00000', '11111', '00000', '11111', '00000', '00000'],
    '>': ['01000', '00100', '00010', '00001', '00010', '00100', '01000'],
    '?': ['01110', '10001', '00001', '00010', '00100', '00000', '00100'],
    '@': ['01110', '10001', '00001', '01101', '10101', '10101', '01110'],
    'A': ['01110', '10001', '10001', '11111', '10001', '10001', '10001'],
    'B': ['11110', '10001', '10001', '11110', '10001', '10001', '11110'],
    'C': ['01110', '10001', '10000', '10000', '10000', '10001', '01110'],
    'D': ['11100', '10010', '10001', '10001', '10001', '10010', '11100'],
    'E': ['11111', '10000', '10000', '11110', '10000', '10000', '11111'],
    'F': ['11111', '10000', '10000', '11110', '10000', '10000', '10000'],
    'G': ['01110', '10001', '10000', '10111', '10001', '10001', '01111'],
    'H': ['10001', '10001', '10001', '11111', '10001', '10001', '10001'],
    'I': ['01110', '00100', '00100', '00100', '00100', '00100', '01110'],
    'J': ['00111', '00010', '00010', '00010', '00010', '10010', '01100'],
    'K': ['10001', '10010', '10100', '11000', '10100', '10010', '10001'],
    'L': ['10000', '10000', '10000', '10000', '10000', '10000', '11111'],
    'M': ['10001', '11011', '10101', '10101', '10001', '10001', '10001'],
    'N': ['10001', '10001', '11001', '10101', '10011', '10001', '10001'],
    'O': ['01110', '10001', '10001', '10001', '10001', '10001', '01110'],
    'P': ['11110', '10001', '10001', '11110', '10000', '10000', '10000'],
    'Q': ['01110', '10001', '10001', '10001', '10101', '10010', '01101'],
    'R': ['11110', '10001', '10001', '11110', '10100', '10010', '10001'],
    'S': ['01111', '10000', '10000', '01110', '00001', '00001', '11110'],
    'T': ['11111', '00100', '00100', '00100', '00100', '00100', '00100'],
    'U': ['10001', '10001', '10001', '10001', '10001', '10001', '01110'],
    'V': ['10001', '10001', '10001', '10001', '10001', '01010', '00100'],
    'W': ['10001', '10001', '10001', '10101', '10101', '10101', '01010'],
    'X': ['10001', '10001', '01010', '00100', '01010', '10001', '10001'],
    'Y': ['10001', '10001', '10001', '01010', '00100', '00100', '00100'],
    'Z': ['11111', '00001', '00010', '00100', '01000', '10000', '11111'],
    '[': ['01110', '01000', '01000', '01000', '01000', '01000', '01110'],
    '\\': ['00000', '10000', '01000', '00100', '00010', '00001', '00000'],
    ']': ['01110', '00010', '00010', '00010', '00010', '00010', '01110'],
    '^': ['00100', '01010', '10001', '00000', '00000', '00000', '00000'],
    '_': ['00000', '00000', '00000', '00000', '00000', '00000', '11111'],
    '`': ['01000', '00100', '00010', '00000', '00000', '00000', '00000'],
    '{': ['00010', '00100', '00100', '01000', '00100', '00100', '00010'],
    '|': ['00100', '00100', '00100', '00100', '00100', '00100', '00100'],
    '}': ['01000', '00100', '00100', '00010', '00100', '00100', '01000'],
    '~': ['00000', '00000', '01000', '10101', '00010', '00000', '00000'],
}
GLYPH_SIZE = 8


def font():
    chars = sorted(GLYPHS) + [c.lower() for c in sorted(GLYPHS) if c.isalpha()]
    per = (GLYPH_SIZE * GLYPH_SIZE + 7) // 8
    head = struct.pack('<BBi', 1, GLYPH_SIZE, len(chars))
    codes = b''.join(struct.pack('>H', ord(c)) for c in chars)
    bitmaps = b''
    for c in chars:
        rows = GLYPHS[c.upper()]
        bits = bytearray(per)
        for y, row in enumerate(rows):
            for x, v in enumerate(row):
                if v == '1':
                    p = y * GLYPH_SIZE + x + 1
                    bits[p // 8] |= 1 << (p % 8)
        bitmaps += bytes(bits)
    return head + codes + bitmaps


# ---- Sprites: blank 16x16 image; every frame shows it; animation a plays frames 2a and 2a+1,
# two updates each. Counts cover the highest frame and animation ids the callers use.
SPRITE_SIZES = {10: (256, 40), 25: (300, 8), 48: (64, 128)}
DEFAULT_SIZE = (64, 48)


def sprite(frames, anims):
    palettes, colors = 4, 2
    out = struct.pack('>BB', palettes, colors)
    for p in range(palettes):
        out += struct.pack('>II', 0x00000000, 0xFF808080)
    out += struct.pack('>HHH', 1, 16, 16) + bytes(16 * 16)
    out += struct.pack('>H', frames) + b''.join(struct.pack('>Hhh', 0, 0, 0) for f in range(frames))
    out += struct.pack('>H', anims)
    for a in range(anims):
        out += struct.pack('>HHHHH', 2, (2 * a) % frames, 2, (2 * a + 1) % frames, 2)
    return out


# ---- "/5" entry 0: the tiles. Tile t is one flat opaque colour over its whole 24-pixel cell: the
# floor in one colour, the tiles the map blocks (BLOCKED_TILES) in a second. All four palettes alike.
TILE = 24
TILE_COUNT = 256
BLOCKED_TILES = (1, 2)
FLOOR_COLOR, BLOCKED_COLOR = 0xFF3C6E3C, 0xFF7A5A3A


def tileset():
    palettes, colors = 4, 3
    out = struct.pack('>BB', palettes, colors)
    for p in range(palettes):
        out += struct.pack('>III', 0x00000000, FLOOR_COLOR, BLOCKED_COLOR)
    out += struct.pack('>H', 2)
    for c in (1, 2):
        out += struct.pack('>HH', TILE, TILE) + bytes([c]) * (TILE * TILE)
    out += struct.pack('>H', TILE_COUNT)
    out += b''.join(struct.pack('>Hhh', 1 if t in BLOCKED_TILES else 0, 0, 0) for t in range(TILE_COUNT))
    return out + struct.pack('>H', 0)


def archive():
    return pack([tileset()] + [sprite(*SPRITE_SIZES.get(i, DEFAULT_SIZE)) for i in range(1, 300)])


# ---- "/7": map 0, 20x20, border tiles (1) and one blocked tile (2) at column 10, row 8: the tiles of
# BLOCKED_TILES; the rest is floor (0).
def map_pack():
    cols, rows = 20, 20
    tiles = bytearray(cols * rows)
    blocked = bytearray(cols * rows)
    for r in range(rows):
        for c in range(cols):
            if r in (0, rows - 1) or c in (0, cols - 1):
                tiles[r * cols + c] = 1
                blocked[r * cols + c] = 1
    tiles[8 * cols + 10] = 2
    blocked[8 * cols + 10] = 1
    entry0 = struct.pack('<hh', cols, rows) + bytes(tiles)
    entry1 = bytes((cols * rows + 3) // 4)
    return pack([entry0, entry1, bytes(blocked), b''])


def main():
    os.makedirs(ROOT, exist_ok=True)
    files = {
        'oo': struct.pack('>iBBB', 1, 0, 0, 0),
        '1': tables(),
        '3': pack([font(), sprite(*DEFAULT_SIZE)]),
        '5': archive(),
        '6': string_table(['6:%d' % i for i in range(36)]),
        '7': map_pack(),
        'sangame.net': b'410099\n',
    }
    for name, data in files.items():
        with open(os.path.join(ROOT, name), 'wb') as f:
            f.write(data)
        print('%-12s %7d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
