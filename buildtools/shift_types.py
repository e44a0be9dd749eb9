#!/usr/bin/env python3
"""Moves the app's resource types down one type id in an APK that aapt linked.

R.java numbers the types from 0x7f01 (color) to 0x7f08 (style), but aapt (v1) always puts its
"attr" type first, at 0x7f01. res/values/public.xml therefore asks aapt for each id one type
higher (0x7f02.. for color), and this step moves every type, and every reference to one, back
down by one, with the empty attr type moved to the end. Usage: shift_types.py IN.ap_ OUT.ap_
"""
import struct, sys, zipfile

PKG = 0x7f


def shift(t, last):
    return last if t == 1 else t - 1


def fix_refs(buf, start, end, last):
    """Res_value references (size 8, type reference or attribute) and bag parents, 4-aligned."""
    for k in range(start, end - 7, 4):
        size, res0, dtype = struct.unpack_from('<HBB', buf, k)
        if size == 8 and res0 == 0 and dtype in (1, 2) and buf[k + 7] == PKG:
            buf[k + 6] = shift(buf[k + 6], last)
        elif size == 16 and buf[k + 2] & 1 and k + 12 <= end and buf[k + 11] == PKG:
            buf[k + 10] = shift(buf[k + 10], last)


def fix_arsc(buf):
    pos = struct.unpack_from('<H', buf, 2)[0]
    while pos < len(buf):
        ctype, hsize, csize = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0200:
            fix_package(buf, pos, hsize, csize)
        pos += csize


def fix_package(buf, pkg, hsize, csize):
    type_strings, last = struct.unpack_from('<II', buf, pkg + 268)
    pool = pkg + type_strings
    count = struct.unpack_from('<I', buf, pool + 8)[0]
    offs = list(struct.unpack_from('<%dI' % count, buf, pool + 28))
    struct.pack_into('<%dI' % count, buf, pool + 28, *(offs[1:] + offs[:1]))
    pos = pkg + hsize
    while pos < pkg + csize:
        ctype, chsize, ccsize = struct.unpack_from('<HHI', buf, pos)
        if ctype in (0x0201, 0x0202):
            buf[pos + 8] = shift(buf[pos + 8], count)
            if ctype == 0x0201:
                fix_refs(buf, pos + chsize, pos + ccsize, count)
        pos += ccsize


def main(src, dst):
    with zipfile.ZipFile(src) as zin, zipfile.ZipFile(dst, 'w') as zout:
        for info in zin.infolist():
            data = bytearray(zin.read(info))
            if info.filename == 'resources.arsc':
                fix_arsc(data)
            elif info.filename.endswith('.xml'):
                fix_refs(data, 0, len(data), 9)
            zout.writestr(info, bytes(data))


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
