#!/usr/bin/env python3
"""Writes target/public-res/values/public.xml: the id that src/main/java/.../R.java gives each
resource that src/main/res holds, so that aapt keeps R.java's ids (R.java is kept by hand).
aapt takes a public id only for an id resource defined in values, so the ids that layouts
declare with @+id are defined there too."""
import os, re

ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
R_JAVA = os.path.join(ROOT, "src/main/java/com/zenvarex/roadqu/R.java")
RES = os.path.join(ROOT, "src/main/res")
OUT = os.path.join(ROOT, "target/public-res/values/public.xml")
VALUE = re.compile(r'<(string|color|dimen|integer|style|string-array|integer-array|array|item)\b[^>]*?\bname="(\w+)"([^>]*)>')
TYPES = {"string-array": "array", "integer-array": "array"}

ids = {}
kind = None
for line in open(R_JAVA, encoding="utf-8"):
    m = re.search(r"static final class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.search(r"static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+)", line)
    if m:
        ids[(kind, m.group(1))] = m.group(2)

present = set()
for folder in os.listdir(RES):
    kind = folder.split("-")[0]
    for name in os.listdir(os.path.join(RES, folder)):
        text = open(os.path.join(RES, folder, name), encoding="utf-8").read() if name.endswith(".xml") else ""
        if kind == "values":
            for tag, res_name, rest in VALUE.findall(text):
                typed = re.search(r'type="(\w+)"', rest)
                if tag != "item" or typed:
                    present.add((typed.group(1) if typed else TYPES.get(tag, tag), res_name))
        else:
            present.add((kind, name.split(".")[0]))
        present.update(("id", i) for i in re.findall(r"@\+id/(\w+)", text))

os.makedirs(os.path.dirname(OUT), exist_ok=True)
with open(OUT, "w", encoding="utf-8") as out:
    out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
    for (kind, name) in sorted(present & set(ids)):
        if kind == "id":
            out.write('    <item type="id" name="%s"/>\n' % name)
        out.write('    <public type="%s" name="%s" id="%s"/>\n' % (kind, name, ids[(kind, name)]))
    out.write("</resources>\n")
