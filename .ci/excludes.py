#!/usr/bin/env python3
"""Finds which first-commit sources compile with what is built, and rewrites pom.xml's excludes list.
Run from the checkout: python3 .ci/excludes.py [--dry-run: only print the files that do not compile]."""
import os, re, subprocess, sys, tempfile

ROOT = 'src/main/java'
pom = open('pom.xml').read()
cp = subprocess.run(['mvn', '-q', 'dependency:build-classpath', '-Dmdep.outputFile=/dev/stdout',
                     '-Dmdep.includeScope=compile'], capture_output=True, text=True).stdout
cp = re.sub(r'\x1b\[[0-9;]*m', '', cp).strip()
lombok = [p for p in cp.split(':') if 'lombok' in p]
srcs = sorted(os.path.relpath(os.path.join(d, f), ROOT) for d, _, fs in os.walk(ROOT) for f in fs if f.endswith('.java'))
stubs = [os.path.join(d, f) for d, _, fs in os.walk('stubs') for f in fs if f.endswith('.java')]
out = tempfile.mkdtemp()
os.makedirs(out, exist_ok=True)
excluded = set()
while True:
    files = [os.path.join(ROOT, s) for s in srcs if s not in excluded] + stubs
    r = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '100000', '-implicit:none', '-proc:full', '-d', out,
                        '-cp', cp, '-processorpath', ':'.join(lombok), '-sourcepath', ''] + files,
                       capture_output=True, text=True)
    bad = {os.path.relpath(m, ROOT) for m in re.findall(r'^(\S+\.java):\d+: error', r.stderr, re.M)}
    bad = {b for b in bad if not b.startswith('..')}
    stubbad = {m for m in re.findall(r'^(stubs/\S+\.java):\d+: error', r.stderr, re.M)}
    if stubbad:
        sys.exit('stubs do not compile:\n' + r.stderr[:5000])
    if not bad:
        if r.returncode != 0:
            sys.exit(r.stderr[:5000])
        break
    excluded |= bad
    print(f'{len(excluded)} excluded', file=sys.stderr)
if '--dry-run' in sys.argv:
    print('\n'.join(sorted(excluded)))
    sys.exit(0)
lines = ''.join(f'                        <exclude>{e}</exclude>\n' for e in sorted(excluded))
pom = re.sub(r'(<excludes>\n).*?(\s*</excludes>)', lambda m: m.group(1) + lines.rstrip('\n') + m.group(2), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
print(f'{len(srcs) - len(excluded)} of {len(srcs)} first-commit files build; {len(excluded)} excluded')
