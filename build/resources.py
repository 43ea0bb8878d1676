#!/usr/bin/env python3
"""The Android part of the Maven build (generate-sources): unpacks the AARs that
target/aar holds, puts their classes beside the app's, links the app's and the
libraries' resources with aapt (the ids of src/main/java/.../R.java pinned through a
generated public.xml), writes the libraries' R classes and Robolectric's
test_config.properties."""
import glob
import os
import re
import subprocess
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
RES = os.path.join(ROOT, 'src/main/res')
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
APP_R = os.path.join(ROOT, 'src/main/java/ca/mirafen/app/pkkiosk/R.java')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
LIBRARY_R_PACKAGE = 'ca.mirafen.app.pkkiosk.libraries'
GEN_SOURCES = os.path.join(TARGET, 'generated-sources/r')


def unzip_classes(jar_data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(jar_data)) as jar:
        for name in jar.namelist():
            if name.endswith('.class'):
                jar.extract(name, dest)


def fix_library_res(res):
    """Rewrites the three things aapt v1 refuses, keeping their meaning."""
    for path in glob.glob(os.path.join(res, '*/*.xml')):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        new = text
        if '/values' in path:
            new = re.sub(r'<id\s+name=', '<item type="id" name=', new).replace('</id>', '</item>')
            new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
            new = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:)', r'<attr \1', new)
        else:
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(new)


def unpack_aars():
    """Returns (package, res dir) of each main AAR."""
    main = {os.path.basename(p) for p in glob.glob(os.path.join(TARGET, 'aar/main/*.aar'))}
    libraries = []
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aar/all/*.aar'))):
        name = os.path.basename(aar)
        dest = os.path.join(TARGET, 'aar/unpacked', name[:-4])
        classes = os.path.join(TARGET, 'classes' if name in main else 'test-classes')
        if not os.path.isdir(dest):
            with zipfile.ZipFile(aar) as z:
                z.extractall(dest)
                for entry in z.namelist():
                    if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                        unzip_classes(z.read(entry), classes)
            if os.path.isdir(os.path.join(dest, 'res')):
                fix_library_res(os.path.join(dest, 'res'))
        if name in main:
            with open(os.path.join(dest, 'AndroidManifest.xml'), encoding='utf-8') as f:
                package = re.search(r'package="([^"]+)"', f.read()).group(1)
            libraries.append((package, os.path.join(dest, 'res')))
    return libraries


def app_resource_names():
    """The (type, name) pairs that src/main/res defines."""
    names = set()
    for path in glob.glob(os.path.join(RES, '*/*')):
        folder = os.path.basename(os.path.dirname(path)).split('-')[0]
        with open(path, 'rb') as f:
            data = f.read()
        if folder == 'values':
            for kind, name in re.findall(rb'<(string|color|dimen|integer|style|bool|array|string-array)\s+name="([^"]+)"', data):
                names.add((kind.decode(), name.decode().replace('.', '_')))
        else:
            names.add((folder, os.path.splitext(os.path.splitext(os.path.basename(path))[0])[0]))
        if folder == 'layout':
            names.update(('id', n.decode()) for n in re.findall(rb'"@\+id/(\w+)"', data))
    return names


def write_public_xml():
    """Pins the ids of R.java for each resource the project has."""
    with open(APP_R, encoding='utf-8') as f:
        source = f.read()
    have = app_resource_names()
    styles = styles_by_field()
    lines = []
    for kind, body in re.findall(r'public static final class (\w+) \{(.*?)\n    \}', source, re.S):
        for field, value in re.findall(r'int (\w+) = (\d+);', body):
            if (kind, field) not in have:
                continue
            name = styles.get(field, field) if kind == 'style' else field
            if kind == 'id':
                lines.append('    <item type="id" name="%s"/>' % name)
            lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, int(value)))
    out = os.path.join(TARGET, 'generated-res/values')
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, 'public.xml'), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n%s\n</resources>\n' % '\n'.join(lines))


def styles_by_field():
    styles = {}
    for path in glob.glob(os.path.join(RES, 'values/*.xml')):
        with open(path, encoding='utf-8') as f:
            for name in re.findall(r'<style\s+name="([^"]+)"', f.read()):
                styles[name.replace('.', '_')] = name
    return styles


def link(libraries):
    gen = os.path.join(TARGET, 'aapt-r')
    os.makedirs(gen, exist_ok=True)
    apk = os.path.join(TARGET, 'resources.ap_')
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', MANIFEST, '-I', FRAMEWORK, '-S', RES, '-S', os.path.join(TARGET, 'generated-res')]
    for _, res in libraries:
        if os.path.isdir(res):
            command += ['-S', res]
    command += ['-J', gen, '-F', apk]
    subprocess.run(command, check=True)
    return apk, os.path.join(gen, 'ca/mirafen/app/pkkiosk/R.java')


def write_library_r(full_r, libraries):
    with open(full_r, encoding='utf-8') as f:
        source = f.read()
    source = source.replace('package ca.mirafen.app.pkkiosk;', 'package %s;' % LIBRARY_R_PACKAGE)
    source = source.replace('public static final class', 'public static class')
    out = os.path.join(GEN_SOURCES, LIBRARY_R_PACKAGE.replace('.', '/'))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, 'R.java'), 'w', encoding='utf-8') as f:
        f.write(source)
    kinds = re.findall(r'public static class (\w+) \{', source)
    for package in sorted({p for p, _ in libraries}):
        folder = os.path.join(GEN_SOURCES, package.replace('.', '/'))
        os.makedirs(folder, exist_ok=True)
        body = ''.join('    public static final class %s extends %s.R.%s {}\n' % (k, LIBRARY_R_PACKAGE, k) for k in kinds)
        with open(os.path.join(folder, 'R.java'), 'w', encoding='utf-8') as f:
            f.write('package %s;\n\npublic final class R {\n%s}\n' % (package, body))


def write_test_config(apk):
    folder = os.path.join(TARGET, 'classes/com/android/tools')
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'test_config.properties'), 'w', encoding='utf-8') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ca.mirafen.app.pkkiosk\n'
                % (MANIFEST, apk))


def main():
    libraries = unpack_aars()
    write_public_xml()
    apk, full_r = link(libraries)
    write_library_r(full_r, libraries)
    write_test_config(apk)


if __name__ == '__main__':
    main()
