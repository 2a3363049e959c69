#!/usr/bin/env python3
"""Pinned AAR/JAR closure of the app's androidx dependencies, read from the POMs on Maven Central.

Rules: highest requested version per group:artifact, "[x]" / "[x,x]" read as x; compose-bom entries and each
POM's own <dependencyManagement> (androidx publishes its version alignment there) as constraints, also for
the -android / -jvm modules of a constrained KMP root;
compile+runtime edges only, POM exclusions honoured per path; KMP roots (a -> a-android / a-jvm) replaced by
their platform module.
Usage: tools/closure.py            prints the <dependency> block
       tools/closure.py --write    rewrites the block between the closure markers in pom.xml (then: mvn clean)
"""
import os, re, sys, urllib.error, urllib.request, xml.etree.ElementTree as ET

BOM = ('androidx.compose', 'compose-bom', '2024.12.01')
MAIN = ['org.jetbrains.kotlin:kotlin-stdlib:2.0.21',
        'androidx.compose.ui:ui', 'androidx.compose.foundation:foundation', 'androidx.compose.material3:material3',
        'androidx.compose.material:material-icons-extended', 'androidx.activity:activity-compose:1.9.3',
        'androidx.lifecycle:lifecycle-viewmodel-compose:2.8.7', 'androidx.core:core-ktx:1.15.0',
        'androidx.room:room-runtime:2.6.1', 'androidx.room:room-ktx:2.6.1', 'androidx.work:work-runtime-ktx:2.9.1',
        'org.jetbrains.kotlinx:kotlinx-coroutines-android:1.8.1']
TEST = ['androidx.compose.ui:ui-test-junit4', 'androidx.work:work-testing:2.9.1',
        'org.jetbrains.kotlinx:kotlinx-coroutines-test:1.8.1', 'junit:junit:4.13.2', 'androidx.test:core:1.7.0',
        # what Robolectric 4.18.1 asks for (its own androidx.test edges are excluded in the pom)
        'androidx.test:monitor:1.8.0', 'androidx.test.espresso:espresso-idling-resource:3.7.0']
REPO = 'https://repo1.maven.org/maven2'
LOCAL = os.path.expanduser('~/.m2/repository')
_cache = {}

def pom(g, a, v):
    if (g, a, v) not in _cache:
        rel = f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"
        p = os.path.join(LOCAL, rel)
        try:
            data = open(p, 'rb').read() if os.path.exists(p) else urllib.request.urlopen(f'{REPO}/{rel}').read()
        except urllib.error.HTTPError:  # e.g. a version named only by an older module's constraints
            data = b'<project><packaging>missing</packaging></project>'
        root = ET.fromstring(re.sub(rb'''\sxmlns=["'][^"']+["']''', b'', data, count=1))
        props = {'project.version': v, 'project.groupId': g, 'version': v}
        par = root.find('parent')
        managed = {}
        if par is not None:
            pp = pom(par.findtext('groupId'), par.findtext('artifactId'), par.findtext('version'))
            props = {**pp['props'], **props}
            managed.update(pp['managed'])
        for e in root.findall('properties/*'):
            props[e.tag] = (e.text or '').strip()
        sub = lambda s: re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), (s or '').strip())
        for d in root.findall('dependencyManagement/dependencies/dependency'):
            ga, mv = (sub(d.findtext('groupId')), sub(d.findtext('artifactId'))), exact(sub(d.findtext('version')))
            managed[ga] = max(managed.get(ga, mv), mv, key=key)
        deps = []
        for d in root.findall('dependencies/dependency'):
            dg, da = sub(d.findtext('groupId')), sub(d.findtext('artifactId'))
            if sub(d.findtext('scope')) in ('test', 'provided', 'system') or sub(d.findtext('optional')) == 'true':
                continue
            ex = frozenset((sub(e.findtext('groupId')), sub(e.findtext('artifactId'))) for e in d.findall('exclusions/exclusion'))
            deps.append((dg, da, exact(sub(d.findtext('version')) or managed.get((dg, da))), ex))
        _cache[(g, a, v)] = {'props': props, 'managed': managed, 'deps': deps,
                             'packaging': sub(root.findtext('packaging')) or 'jar'}
    return _cache[(g, a, v)]

def excluded(g, a, ex):
    return any(eg in (g, '*') and ea in (a, '*') for eg, ea in ex)

def exact(v):
    return v and v.strip('[]()').split(',')[0].strip()

def key(v):
    parts = re.split(r'[.\-]', v)
    out = []
    for p in parts:
        m = re.match(r'([a-zA-Z]*)(\d*)', p)
        if p.isdigit():
            out.append((3, int(p)))
        else:
            rank = {'alpha': 0, 'beta': 1, 'rc': 2}.get(m.group(1).lower(), 0)
            out.append((rank - 4, int(m.group(2) or 0)))
    return out + [(2, 0)]

def spec(s, bom):
    g, a, *v = s.split(':')
    return g, a, (v[0] if v else bom[(g, a)])

def platform(g, a, v):
    """The module whose artifact is really used: a KMP root's -android / -jvm module, else itself."""
    for d in pom(g, a, v)['deps']:
        if d[0] == g and d[1] in (a + '-android', a + '-jvm') and d[2] == v:
            return False
    return True

def walk(roots, sel):
    seen, done, todo, req, con = set(), set(), [(g, a, v, frozenset()) for g, a, v in roots], {}, {}
    while todo:
        g, a, v, ex = todo.pop()
        req[(g, a)] = max(req.get((g, a), v), v, key=key)
        v = sel.get((g, a), v)
        if (g, a, ex) in done:
            continue
        seen.add((g, a))
        done.add((g, a, ex))
        for (cg, ca), cv in pom(g, a, v)['managed'].items():
            for ga in ((cg, ca), (cg, ca + '-android'), (cg, ca + '-jvm')):
                con[ga] = max(con.get(ga, cv), cv, key=key)
        todo += [(dg, da, dv, ex | dex) for dg, da, dv, dex in pom(g, a, v)['deps'] if dv and not excluded(dg, da, ex)]
    return seen, req, con

def main():
    bom = pom(*BOM)['managed']
    main_roots, test_roots = [spec(s, bom) for s in MAIN], [spec(s, bom) for s in TEST]
    sel = {}
    while True:
        seen, req, con = walk(main_roots + test_roots, sel)
        new = {ga: max([v, sel.get(ga, v)] + [c[ga] for c in (bom, con) if ga in c], key=key) for ga, v in req.items()}
        if new == sel:
            break
        sel = new
    main_set = walk(main_roots, sel)[0]
    lines = []
    for (g, a) in sorted(seen):
        v = sel[(g, a)]
        info = pom(g, a, v)
        if info['packaging'] == 'pom' or not platform(g, a, v):
            continue
        assert info['packaging'] != 'missing', f'{g}:{a}:{v} not on Maven Central'
        t = 'aar' if info['packaging'] == 'aar' else 'jar'
        scope = '' if (g, a) in main_set else '<scope>test</scope>'
        lines.append(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                     f'<type>{t}</type>{scope}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                     f'</exclusion></exclusions></dependency>')
    block = '\n'.join('    ' + l for l in lines)
    if '--write' in sys.argv:
        path = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'pom.xml')
        text = open(path).read()
        text = re.sub(r'(<!-- closure:begin[^>]*-->).*?(\n\s*<!-- closure:end -->)',
                      lambda m: m.group(1) + '\n' + block + m.group(2), text, flags=re.S)
        open(path, 'w').write(text)
    else:
        print(block)
    print(f'{len(lines)} modules: {sum("<type>aar" in l for l in lines)} aar, '
          f'{sum("<type>jar" in l for l in lines)} jar', file=sys.stderr)

main()
