#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml from the resources in src/main/res, so that
aapt gives each resource the id that the given R.java holds. Run it after adding a resource."""
import os, re, glob

root = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
res = os.path.join(root, 'src/main/res')
rjava = open(os.path.join(root, 'src/main/java/com/calbedor/game/R.java'), encoding='utf-8').read()

ids = {}
for m in re.finditer(r'public static final class (\w+) \{(.*?)\n    \}', rjava, re.S):
    if m.group(1) == 'styleable':
        continue
    for n, v in re.findall(r'int (\w+) = (0x[0-9a-fA-F]+|\d+);', m.group(2)):
        ids[(m.group(1), n)] = int(v, 0)

found = set()
view_ids = set()
for d in os.listdir(res):
    kind = d.split('-')[0]
    for f in glob.glob(os.path.join(res, d, '*')):
        name = os.path.basename(f)
        if kind == 'values':
            if name in ('public.xml', 'ids.xml'):
                continue
            text = open(f, encoding='utf-8').read()
            for t, n in re.findall(r'<(string|color|dimen|style|attr|drawable)\s+name="([^"]+)"', text):
                found.add((t, n))
        else:
            found.add((kind, name.split('.')[0]))
            if name.endswith('.xml'):
                text = open(f, encoding='utf-8').read()
                view_ids.update(re.findall(r'@\+?id/(\w+)', text))
for v in view_ids:
    if ('id', v) in ids:
        found.add(('id', v))

key = lambda x: (x[0], x[1].replace('.', '_'))
missing = sorted(x for x in found if key(x) not in ids and x[0] != 'id')
if missing:
    print('not in R.java (give them no public id):', missing)

with open(os.path.join(res, 'values/ids.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for v in sorted(view_ids):
        out.write('    <item type="id" name="%s"/>\n' % v)
    out.write('</resources>\n')
with open(os.path.join(res, 'values/public.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for t, n in sorted(x for x in found if key(x) in ids):
        out.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (t, n, ids[key((t, n))]))
    out.write('</resources>\n')
