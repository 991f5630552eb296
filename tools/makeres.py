#!/usr/bin/env python3
"""Writes the game's binary resources to src/main/resources/res in the formats that its readers
take: cfg (GameMain.loadGame, Animation.load, BitReader.load, Trigger.read), t (texts), a
(Sprite.load), snd (three MIDI clips), l<scene> (Camera.loadLevel) and the placeholder images
i<n>.png (plain one-colour blocks). Run it from the project's top folder after a change here."""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


def u8(v):
    return struct.pack('>B', v & 0xff)


def s16(v):
    return struct.pack('>h', v)


def png(path, w, h, colours):
    """A w x h PNG made of equal vertical bands, one plain colour each."""
    band = w // len(colours)
    raw = b''
    for y in range(h):
        raw += b'\0' + b''.join(bytes(colours[min(x // band, len(colours) - 1)]) for x in range(w))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
    data += chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')
    open(path, 'wb').write(data)


# ---- images: id -> (width, height, colours) ----
IMAGES = {
    1: (240, 246, [(40, 70, 120)]),                 # title
    2: (64, 16, [(70, 140, 60), (110, 90, 70), (40, 90, 200), (190, 170, 110)]),  # tiles: grass, wall, water, path
    3: (16, 24, [(40, 60, 220)]),                   # leader
    4: (16, 24, [(220, 40, 40)]),                   # enemy
    5: (16, 24, [(40, 180, 60)]),                   # person
    6: (16, 12, [(150, 100, 40)]),                  # chest
    7: (8, 8, [(250, 230, 40)]),                    # cursor
    8: (48, 48, [(160, 160, 160)]),                 # portrait
    9: (16, 24, [(40, 200, 220)]),                  # party member
}
IMAGE_COUNT = 10
COLUMNS = 54            # one visibility column a scene
SCENES = (20, 21)

# ---- sprites: id -> image; each has one frame (the whole image) and the clips below ----
SPRITES = [0, 3, 9, 4, 5, 6, 7, 0, 4, 3]
# clip id -> (hit frame, frame count): 0-3 idle, 4-7 walk, 8 attack, 9 hit (as long as the 11
# ticks that isTurnDone waits), 10 death, 11 victory, 12 using an item or a heal (no hit frame:
# it heals through applyHeal, not hitTarget)
CLIPS = [(-1, 1)] * 8 + [(1, 3), (-1, 14), (-1, 3), (-1, 2), (-1, 3)]

# ---- actor types: sprite, half width and height of their zone, walking speed ----
TYPES = []
for t in range(167):
    if t == 0:
        TYPES.append((9, 6, 12, 0))
    elif t < 4:
        TYPES.append((2, 6, 12, 0))
    elif 52 <= t <= 75 or t in (117, 123, 125):
        TYPES.append((4, 7, 12, 0))
    elif t == 76:
        TYPES.append((0, 8, 16, 0))
    elif t == 77:
        TYPES.append((0, 0, 0, 0))
    elif t == 88:
        TYPES.append((6, 0, 0, 0))
    elif t == 89:
        TYPES.append((5, 8, 10, 0))
    else:
        TYPES.append((3, 7, 12, 1))

# ---- texts ----
TEXTS = {
    0: '新游戏', 1: '继续游戏', 2: '声音:开', 3: '声音:关', 4: '载入中...', 5: '是', 6: '否',
    7: '新任务:',
    14: '物品', 15: '技能', 16: '状态', 17: '任务', 18: '保存', 19: '返回',
    36: '道具+武器+防具+饰品', 37: '生命+内力+攻击+防御', 38: '等级:', 39: '经验:', 40: '金钱:',
    41: '保存完成', 42: '这里不能保存', 43: '空', 44: '自动存档', 45: '存档',
    20: '攻击', 21: '金创药', 22: '回气丹', 23: '铁剑', 24: '布衣', 25: '护身符', 26: '火焰掌',
    27: '横扫千军', 28: '疗伤术', 29: '撕咬', 30: '绝技',
    # battle (8-13, 31-35)
    8: '技能', 9: '物品', 10: '直接胜利', 11: '战斗胜利!', 12: '获得经验 ', 13: '获得金钱 ',
    31: '获得 ', 32: '升到等级 ', 33: '学会 ',
    # script messages and choices (46-99), task names (100-199), script dialog texts (200-255)
    46: '村长把一个包袱交到你手里。', 47: '要帮村长寻找走失的孩子吗?', 48: '好,我去找', 49: '让我想想',
    50: '要听听孩子们的事吗?', 51: '孩子们常去南边的树林里玩,+那里有野兽出没,千万小心。',
    52: '路人:前面的江湖,+只有正版才能走下去。', 53: '路人:正版已激活,前路畅通,请!',
    54: '路人:尚未激活正版,+前面的路还走不得。',
    100: '寻找走失的孩子',
    200: '青石村+清晨+村长匆匆赶来……', 201: '少侠留步!村里的孩子一早+跑出去,到现在还没回来。',
    202: '村长别急,慢慢说。', 203: '多谢少侠!孩子们多半去了+南边的树林。',
    204: '唉……少侠若改了主意,+就来找我。', 205: '孩子们还没有消息吗?',
}
TEXT_COUNT = 256


def cfg():
    vis = [0] * ((IMAGE_COUNT * COLUMNS + 7) // 8)
    for image in range(2, IMAGE_COUNT):
        for scene in SCENES:
            bit = image * COLUMNS + scene
            vis[bit >> 3] |= 1 << (bit & 7)
    data = u8(len(SPRITES)) + u8(IMAGE_COUNT) + u8(COLUMNS) + bytes(vis)
    data += s16(len(TYPES)) + b''.join(u8(a) + u8(b) + u8(c) + u8(d) for a, b, c, d in TYPES)
    sines = [round(math.sin(math.radians(d)) * 256) for d in range(91)]
    data += u8(len(sines)) + b''.join(s16(v) for v in sines)
    # one trigger: the leader's two looks (sprites 1 and 9) draw from one image
    data += u8(1) + u8(2) + u8(1) + u8(9)
    return data


def sprites():
    data = b''
    for image in SPRITES:
        w, h = IMAGES[image][:2] if image else (16, 16)
        # anchored at the feet; the cursor floats above the head of whom it points at
        oy = h + 28 if image == 7 else h
        data += u8(image) + u8(1) + b''.join(s16(v) for v in (0, 0, w, h, w // 2, oy))
        data += u8(len(CLIPS)) + b''.join(u8(n) + u8(hit) + bytes(n) for hit, n in CLIPS)
    return data


def texts():
    data = s16(TEXT_COUNT)
    for i in range(TEXT_COUNT):
        s = TEXTS.get(i, '')
        data += s16(len(s)) + s.encode('utf-16-be')
    return data


def midi(length, notes):
    """A one-track MIDI file of exactly length bytes: the notes, then a text event as padding."""
    track = b''
    for n in notes:
        track += b'\x00' + bytes([0x90, n, 90]) + b'\x60' + bytes([0x80, n, 0])
    end = b'\x00\xff\x2f\x00'
    pad = length - 14 - 8 - len(track) - len(end)
    text = pad - 3 - (2 if pad - 3 > 127 else 1)
    vlq = bytes([0x80 | (text >> 7), text & 0x7f]) if text > 127 else bytes([text])
    track += b'\x00\xff\x01' + vlq + b' ' * text + end
    head = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
    data = head + b'MTrk' + struct.pack('>I', len(track)) + track
    assert len(data) == length, (len(data), length)
    return data


def sounds():
    clips = [midi(6038, [60, 64, 67, 72]), midi(9413, [57, 60, 64, 69]), midi(9392, [62, 65, 69, 74])]
    return s16(len(clips)) + struct.pack('>i', 0) + b''.join(clips)


# ---- levels ----
GRASS, WALL, WATER, PATH = 0, 1, 2, 3
CELL = {GRASS: 0, WALL: 7, WATER: 2, PATH: 0}


def level(w, h, paint, actors):
    tiles = [GRASS] * (w * h)
    for x1, y1, x2, y2, tile in paint:
        for y in range(y1, y2):
            for x in range(x1, x2):
                tiles[y * w + x] = tile
    data = s16(w) + s16(h) + u8(2) + bytes(tiles) + bytes(CELL[t] for t in tiles)
    data += u8(len(actors))
    for a in actors:
        data += u8(a[0]) + b''.join(s16(v) for v in a[1:])
    return data


def actor(type, dir, x, y, area=(0, 0, 0, 0), p=(0, 0, 0), tag=-1):
    """type, dir, x, y, area x1 y1 x2 y2, parameters (kept relative to x, y, x), script id."""
    return (type, dir, x, y) + tuple(area) + tuple(p) + (tag,)


def levels():
    # scene 20: 80 x 30 tiles, walled round, a pond, a path down to the exit to scene 21
    l20 = level(80, 30, [
        (0, 0, 80, 1, WALL), (0, 29, 80, 30, WALL), (0, 0, 1, 30, WALL), (79, 0, 80, 30, WALL),
        (60, 10, 63, 20, WALL), (20, 8, 30, 16, WATER), (64, 1, 67, 29, PATH), (65, 29, 67, 30, PATH),
    ], [
        actor(76, 0, 8, 8, (0, 0, 1280, 480), (9, 0, 0)),
        actor(76, 4, 1056, 476, (0, 0, 0, 0), (0, 21, 0)),
        actor(76, 7, 1056, 440, (0, 0, 0, 0), (3, -1, 0)),
        # the opening script (0) where the leader starts, the village head (tag 10) with his
        # talk trigger (script 1), a chest with an item (0) and one with gold (1)
        actor(77, 0, 1051, 67, (1030, 40, 1070, 90)),
        actor(52, 2, 1080, 67, tag=10),
        actor(77, 1, 1080, 67, (1050, 40, 1110, 95)),
        actor(89, 0, 1100, 180),
        actor(89, 1, 1100, 240),
    ])
    # scene 21: 30 x 30 tiles, the way back at the top
    l21 = level(30, 30, [
        (0, 0, 30, 1, WALL), (0, 29, 30, 30, WALL), (0, 0, 1, 30, WALL), (29, 0, 30, 30, WALL),
        (14, 0, 16, 12, PATH), (14, 0, 16, 1, PATH), (5, 18, 12, 22, WATER),
    ], [
        actor(76, 0, 8, 8, (0, 0, 480, 480), (9, 0, 0)),
        actor(76, 6, 240, 4, (0, 0, 0, 0), (0, 20, 0)),
        actor(76, 5, 240, 48, (0, 0, 0, 0), (3, -1, 0)),
        # a walk-on exit within the scene (exit 10) to the spot of its pair (exit 11)
        actor(76, 10, 40, 440, (0, 0, 0, 0), (0, -1, 0)),
        actor(76, 11, 440, 60, (0, 0, 0, 0), (3, -1, 0)),
        # an enemy (type 11) in its bounds, inside a battle area (exit 8, kind 2) whose pair
        # (exit 9, inert) is the battlefield spot
        actor(11, 5, 360, 300, (330, 270, 400, 340)),
        actor(76, 8, 360, 330, (280, 200, 470, 470), (2, -1, 0)),
        actor(76, 9, 360, 250, (0, 0, 0, 0), (3, -1, 0)),
        # a strong enemy (type 4) that patrols its own battle area (exit 12, spot 13)
        actor(4, 5, 100, 210, (60, 180, 160, 240)),
        actor(76, 12, 100, 200, (20, 130, 200, 270), (2, -1, 0)),
        actor(76, 13, 100, 150, (0, 0, 0, 0), (3, -1, 0)),
        # a traveller whose walk-on trigger (script 2) offers the full version
        actor(53, 2, 150, 70),
        actor(77, 2, 150, 70, (120, 40, 180, 100)),
    ])
    return {20: l20, 21: l21}


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, data in (('cfg', cfg()), ('a', sprites()), ('t', texts()), ('snd', sounds())):
        open(os.path.join(OUT, name), 'wb').write(data)
    for scene, data in levels().items():
        open(os.path.join(OUT, 'l%d' % scene), 'wb').write(data)
    for i, (w, h, colours) in IMAGES.items():
        png(os.path.join(OUT, 'i%d.png' % i), w, h, colours)


main()
