#!/usr/bin/env python3
"""Recomputes the left-out list: starts from every first-commit file, compiles, leaves out each
file the compiler names, and repeats until the build compiles; then rewrites the list in pom.xml
and in README.md. Run from the project root: python3 build-tools/left-out.py [-o]"""
import os, re, subprocess, sys

os.chdir(os.path.dirname(os.path.abspath(__file__)) + '/..')
os.makedirs('target', exist_ok=True)
BEGIN, END = '<!-- LEFT-OUT-BEGIN -->', '                                        <!-- LEFT-OUT-END -->'

def write(files):
    p = open('pom.xml').read()
    s, e = p.index(BEGIN) + len(BEGIN), p.index(END)
    body = ''.join('\n                                        <exclude>%s</exclude>' % f for f in sorted(files))
    open('pom.xml', 'w').write(p[:s] + body + '\n' + p[e:])
    r = open('README.md').read()
    s, e = r.index('<!-- left-out -->') + len('<!-- left-out -->'), r.index('<!-- /left-out -->')
    first = set(subprocess.run('git ls-tree -r --name-only $(git rev-list --max-parents=0 HEAD) src/main/java',
                               shell=True, capture_output=True, text=True).stdout.split())
    shown = sorted(f for f in files if 'src/main/java/' + f in first)
    body = '\n\nThe first-commit files in the pom.xml list:\n\n' + ''.join('- `%s`\n' % f for f in shown) + '\n'
    open('README.md', 'w').write(r[:s] + body + r[e:])

# A public Java class never compiles from a file named A.2.java (its content is built into A).
out = {os.path.relpath(os.path.join(d, f), 'src/main/java') for d, _, fs in os.walk('src/main/java')
       for f in fs if f.endswith('.2.java')}
write(out)
for round in range(60):
    subprocess.run('rm -rf target/filtered-src target/classes/com/syvonix target/classes/com/tencent '
                   'target/classes/com/baijiayun target/classes/io/flutter; mvn -B %s compile > target/left-out.log 2>&1'
                   % ' '.join(sys.argv[1:]), shell=True)
    log = open('target/left-out.log').read(); open('target/left-out-%d.log' % round, 'w').write(log)
    errors = '\n'.join(l for l in log.splitlines() if l.startswith(('[ERROR]', 'e: ')))
    bad = set(re.findall(r'target/filtered-src/(\S+?\.(?:kt|java))[:\[]', errors))
    print('round %d: %d more left out' % (round, len(bad)), flush=True)
    if not bad:
        break
    out |= bad
    write(out)
print('BUILD SUCCESS' in log and 'compiles with %d left out' % len(out) or log[-4000:])
