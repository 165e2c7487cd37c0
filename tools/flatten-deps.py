#!/usr/bin/env python3
"""Flatten a set of Android (AAR/JAR) Maven coordinates into a pinned, exclusion-free list.

Why: Gradle-published POMs (e.g. material) list AAR dependencies without <type>aar</type>,
so plain Maven resolution asks for a non-existent .jar and fails; and Maven's nearest-wins
picks older versions than Gradle's highest-wins. This tool collects the whole graph with
`dependency:tree -Dverbose` (collection only: POMs, no binaries), keeps the HIGHEST version of
every groupId:artifactId, reads each POM's <packaging> to decide aar/jar, iterates to a
fixed point, and prints <dependency> XML (with a *:* exclusion) to paste into the pom.

usage: [EXCLUDE=g:a,g:*] [SCOPE=compile] flatten-deps.py g:a:v [g:a:v ...]
"""
import os, re, shutil, subprocess, sys, tempfile, xml.etree.ElementTree as ET

EXCLUDE = [x for x in os.environ.get('EXCLUDE', '').split(',') if x]   # e.g. androidx.databinding:*
M2 = os.path.expanduser('~/.m2/repository')
DEP_PLUGIN = 'org.apache.maven.plugins:maven-dependency-plugin:3.6.1'
NODE = re.compile(r'([A-Za-z0-9_.\-]+):([A-Za-z0-9_.\-]+):(jar|aar|bundle|pom):(?:([A-Za-z0-9_.\-]+):)?([A-Za-z0-9_.\-]+):(compile|runtime|provided|test|system)')

def vkey(v):
    parts = re.split(r'[.\-]', v)
    out = []
    for p in parts:
        if p.isdigit(): out.append((2, int(p), ''))
        else:
            q = {'alpha': 0, 'beta': 1, 'rc': 2}.get(re.sub(r'\d+', '', p.lower()), 0)
            out.append((1, q, p))
    return out + [(1.5, 0, '')]   # a release sorts after its qualifiers

def pom_path(g, a, v):
    return os.path.join(M2, g.replace('.', '/'), a, v, f'{a}-{v}.pom')

def packaging(g, a, v):
    try:
        root = ET.parse(pom_path(g, a, v)).getroot()
        ns = {'m': 'http://maven.apache.org/POM/4.0.0'}
        p = root.find('m:packaging', ns)
        p = (p.text.strip() if p is not None else 'jar')
        return 'aar' if p == 'aar' else 'jar'
    except FileNotFoundError:
        return 'jar'

def dep_xml(g, a, v, t, scope):
    typ = f'<type>{t}</type>' if t == 'aar' else ''
    return (f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
            f'{typ}<scope>{scope}</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')

def tree(coords):
    d = tempfile.mkdtemp(prefix='flat')
    deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type></dependency>'
                   for (g, a), (v, t) in coords.items())
    open(f'{d}/pom.xml', 'w').write(f'<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
        f'<groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>{deps}</dependencies></project>')
    subprocess.run(['mvn', '-q', '-B', '-Dstyle.color=never', '-f', f'{d}/pom.xml', f'{DEP_PLUGIN}:tree', '-Dverbose', f'-DoutputFile={d}/tree.txt'], check=True, stdout=sys.stderr)
    try:
        return open(f'{d}/tree.txt').read()
    finally:
        shutil.rmtree(d, ignore_errors=True)

def main(args):
    coords = {}
    for c in args:
        g, a, v = c.split(':')[:3]
        coords[(g, a)] = (v, 'aar' if len(c.split(':')) < 4 else c.split(':')[3])
    # first pass: types unknown; 'aar' for seeds is fine (collection does not need binaries)
    while True:
        found = {}
        for m in NODE.finditer(tree(coords)):
            g, a, t, cl, v, s = m.groups()
            if (g, a) == ('x', 'x') or any(re.fullmatch(x.replace('*', '.*'), f'{g}:{a}') for x in EXCLUDE): continue
            if (g, a) not in found or vkey(v) > vkey(found[(g, a)]): found[(g, a)] = v
        new = {ga: (v, packaging(*ga, v)) for ga, v in found.items()}
        if all(ga in coords and coords[ga][0] == v for ga, (v, t) in new.items()) and len(new) == len(coords):
            coords = new; break
        coords = new
    scope = os.environ.get('SCOPE', 'compile')
    for (g, a), (v, t) in sorted(coords.items()):
        print(dep_xml(g, a, v, t, scope))

if __name__ == '__main__':
    main(sys.argv[1:])
