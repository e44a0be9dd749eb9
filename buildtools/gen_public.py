#!/usr/bin/env python3
"""Writes res/values/public.xml and ids.xml from R.java for the resources that res/ holds; run it from the root after adding resources."""
import re, os, glob
src = open('src/main/java/app/caltetor/call/R.java').read()
types = {}
for m in re.finditer(r'static final class (\w+) \{(.*?)\n    \}', src, re.S):
    types[m.group(1)] = re.findall(r'int (\w+) = (\d+);', m.group(2))
present = {t: set() for t in types}
for f in glob.glob('res/*/*'):
    d = os.path.basename(os.path.dirname(f)).split('-')[0]
    if d in ('layout', 'drawable', 'mipmap'):
        present[d].add(os.path.basename(f).split('.')[0])
for f in glob.glob('res/values/*.xml'):
    if f.endswith('public.xml') or f.endswith('ids.xml'): continue
    for t, n in re.findall(r'<(string|color|dimen|style)\s+name="([\w.]+)"', open(f).read()):
        present[t].add(n.replace('.', '_'))
ids = set()
for f in glob.glob('res/layout*/*.xml'):
    ids |= set(re.findall(r'@\+?id/(\w+)', open(f).read()))
present['id'] = ids
out = []
for t, entries in types.items():
    for n, v in entries:
        if n in present[t]:
            name = n
            if t == 'style':
                name = re.sub(r'^(CaltetorTheme|Btn|T)_', r'\1.', n)
            out.append((int(v) + 0x10000, '    <public type="%s" name="%s" id="0x%08x" />' % (t, name, int(v) + 0x10000)))
head = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- R.java ids, each one type higher: aapt keeps type 0x7f01 for attr, and buildtools/shift_types.py moves them back. -->', '<resources>']
open('res/values/public.xml', 'w').write('\n'.join(head + [l for k, l in sorted(out)] + ['</resources>']) + '\n')
unknown = ids - {n for n, v in types['id']}
if unknown: print('ids not in R:', unknown)
open('res/values/ids.xml', 'w').write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + ''.join('    <item type="id" name="%s" />\n' % n for n, v in types['id'] if n in ids) + '</resources>\n')
