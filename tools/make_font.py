#!/usr/bin/env python3
"""Writes src/main/resources/hello/unicode_font.vtmf from Debian's unifont (apt-get install unifont).

Format read by FontRenderer.loadFont: [first code][glyph count][glyph height][second set width],
then per glyph its advance and one byte a row (bit 7 = left column). Printable ASCII only."""
import sys
hexfile = sys.argv[1] if len(sys.argv) > 1 else '/usr/share/unifont/unifont.hex'
glyphs = {}
for line in open(hexfile):
    code, bits = line.strip().split(':')
    if 32 <= int(code, 16) < 127 and len(bits) == 32:
        glyphs[int(code, 16)] = bytes.fromhex(bits)
out = bytearray([32, 95, 16, 7])
for code in range(32, 127):
    rows = glyphs[code]
    ink = [c for c in range(8) if any(r & (0x80 >> c) for r in rows)]
    out.append(max(ink) + 2 if ink else 4)
    out += rows
open('src/main/resources/hello/unicode_font.vtmf', 'wb').write(out)
