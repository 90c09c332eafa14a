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
def walk(top):
    return sorted(os.path.join(d, f) for d, _, fs in os.walk(top) for f in fs if f.endswith('.java'))
# the server stand-in (stubs/server) uses the program's classes, so it comes in with them; the platform stand-ins must compile
SERVER = 'stubs/server'
srcs = [os.path.relpath(p, ROOT) for p in walk(ROOT)] + [os.path.relpath(p, 'stubs') for p in walk(SERVER)]
stubs = [p for p in walk('stubs') if not p.startswith(SERVER + '/')]
def path(s):
    return os.path.join('stubs', s) if s.startswith('server/') else os.path.join(ROOT, s)
out = tempfile.mkdtemp()
os.makedirs(out, exist_ok=True)
excluded = set()
while True:
    files = [path(s) for s in srcs if s not in excluded] + stubs
    r = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '100000', '-implicit:none', '-proc:full', '-d', out,
                        '-cp', cp, '-processorpath', ':'.join(lombok), '-sourcepath', ''] + files,
                       capture_output=True, text=True)
    found = set(re.findall(r'^(\S+\.java):\d+: error', r.stderr, re.M))
    bad = {os.path.relpath(m, ROOT) for m in found if m.startswith(ROOT + '/')}
    bad |= {os.path.relpath(m, 'stubs') for m in found if m.startswith(SERVER + '/')}
    stubbad = {m for m in found if m.startswith('stubs/') and not m.startswith(SERVER + '/')}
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
