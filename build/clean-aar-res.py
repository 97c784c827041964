#!/usr/bin/env python3
"""Copies an AAR's res folder into a form Debian's aapt 1 reads: drops the -v30+ folders, writes <id> as
<item type="id">, inlines <macro> values where they are used, and drops repeated attrs in a declare-styleable,
formats given to android: attrs, forward @id references, and
fraction values written as <dimen>, and android:lStar (API 31), which android-resources.sh
aliases in R to the library's own lStar.
Usage: clean-aar-res.py SRC_RES DEST_RES"""
import os, re, shutil, sys

src, dest = sys.argv[1], sys.argv[2]
macro_re = re.compile(r'<macro name="([^"]+)">(.*?)</macro>', re.S)
macros = {}
for root, _, files in os.walk(src):
    for f in files:
        if f.endswith('.xml') and os.path.basename(root).startswith('values'):
            macros.update(macro_re.findall(open(os.path.join(root, f), encoding='utf-8').read()))


def clean(text):
    text = macro_re.sub('', text)
    text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)).strip(), text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = text.replace('<attr name="android:lStar"/>', '')
    text = text.replace('"@id/', '"@+id/')
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)

    def styleable(m):
        seen, out = set(), []
        for line in m.group(0).split('\n'):
            a = re.search(r'<attr name="([^"]+)"', line)
            if a and a.group(1) in seen and line.strip().endswith('/>'):
                continue
            if a:
                seen.add(a.group(1))
            out.append(line)
        return '\n'.join(out)
    return re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)


for name in os.listdir(src):
    if re.search(r'-v(3\d)($|-)', name):
        continue
    for root, _, files in os.walk(os.path.join(src, name)):
        rel = os.path.relpath(root, src)
        os.makedirs(os.path.join(dest, rel), exist_ok=True)
        for f in files:
            s, d = os.path.join(root, f), os.path.join(dest, rel, f)
            if f.endswith('.xml'):
                open(d, 'w', encoding='utf-8').write(clean(open(s, encoding='utf-8').read()))
            else:
                shutil.copy(s, d)
