#!/usr/bin/env python3
"""Android part of the Maven build (run from the project root by exec-maven-plugin).

Unzips the AARs that copy-dependencies put in target/aars, puts their classes into
target/classes, merges the app's resources with theirs through Debian's aapt (writing R and the
.ap_ that Robolectric loads), writes an R class for each library package, and builds the
eradio-lib stand-in from stubs/native into target/native.
"""
import glob
import os
import re
import subprocess
import zipfile

ROOT = os.getcwd()
TARGET = os.path.join(ROOT, "target")
AARS = os.path.join(TARGET, "aars")
EXPLODED = os.path.join(TARGET, "aar")
CLASSES = os.path.join(TARGET, "classes")
GEN = os.path.join(TARGET, "generated-sources", "r")
GEN_RES = os.path.join(TARGET, "generated-res")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
APP_RES = os.path.join(ROOT, "src", "main", "res")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.jsmedia.android.eradio.privera"


def explode(aar):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(EXPLODED, name)
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        fix_values(os.path.join(out, "res"))
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(CLASSES, [n for n in z.namelist() if not n.startswith("META-INF/")])
    return out


def fix_values(res):
    """Rewrites the two forms in AAR values files that aapt v1 refuses."""
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        fixed = re.sub(r'<attr format="[a-z|]+" (name="android:[A-Za-z]+")\s*/>', r'<attr \1/>', fixed)
        if fixed != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(fixed)


def write_ids(res_dirs):
    """Declares every @+id of the layouts, so layouts may name an id before it is created."""
    ids = set()
    for res in res_dirs:
        for path in glob.glob(os.path.join(res, "*", "*.xml")):
            with open(path, encoding="utf-8") as f:
                ids.update(re.findall(r'"@\+id/([A-Za-z0-9_.]+)"', f.read()))
    os.makedirs(os.path.join(GEN_RES, "values"), exist_ok=True)
    with open(os.path.join(GEN_RES, "values", "ids.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n")
        for name in sorted(ids):
            f.write('  <item type="id" name="%s"/>\n' % name)
        f.write("</resources>\n")


def app_names():
    """type -> names declared in the app's generated R."""
    names, kind = {}, None
    with open(os.path.join(GEN, *APP_PACKAGE.split("."), "R.java"), encoding="utf-8") as f:
        for line in f:
            m = re.match(r"\s*public static final class (\w+)", line)
            if m:
                kind = m.group(1)
                names[kind] = set()
                continue
            m = re.match(r"\s*public static final int(\[\])? (\w+)", line)
            if m and kind:
                names[kind].add(m.group(2))
    return names


def write_library_r(lib, names):
    manifest = open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8").read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    r_txt = os.path.join(lib, "R.txt")
    if package == APP_PACKAGE or not os.path.exists(r_txt):
        return
    types = {}
    for line in open(r_txt, encoding="utf-8"):
        parts = line.split()
        if len(parts) < 3 or parts[2] not in names.get(parts[1], ()):
            continue
        types.setdefault(parts[1], set()).add((parts[0], parts[2]))
    out = os.path.join(GEN, *package.split("."))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "R.java"), "w", encoding="utf-8") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for kind in sorted(types):
            f.write("  public static final class %s {\n" % kind)
            for java_type, name in sorted(types[kind]):
                f.write("    public static final %s %s = %s.R.%s.%s;\n"
                        % (java_type, name, APP_PACKAGE, kind, name))
            f.write("  }\n")
        f.write("}\n")


def build_native():
    out = os.path.join(TARGET, "native")
    os.makedirs(out, exist_ok=True)
    java_home = os.environ["JAVA_HOME"]
    subprocess.run(["gcc", "-shared", "-fPIC", "-O2",
                    "-I", os.path.join(java_home, "include"),
                    "-I", os.path.join(java_home, "include", "linux"),
                    "-o", os.path.join(out, "liberadio-lib.so"),
                    os.path.join(ROOT, "stubs", "native", "eradio-lib.c")], check=True)


def main():
    os.makedirs(CLASSES, exist_ok=True)
    os.makedirs(GEN, exist_ok=True)
    libs = [explode(aar) for aar in sorted(glob.glob(os.path.join(AARS, "*.aar")))]
    lib_res = [os.path.join(lib, "res") for lib in libs if os.path.isdir(os.path.join(lib, "res"))]
    write_ids(lib_res)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", MANIFEST, "-I", FRAMEWORK, "-J", GEN,
               "-F", os.path.join(CLASSES, "app.ap_"), "-S", APP_RES, "-S", GEN_RES]
    for res in lib_res:
        command += ["-S", res]
    subprocess.run(command, check=True)
    names = app_names()
    for lib in libs:
        write_library_r(lib, names)
    config = os.path.join(CLASSES, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(CLASSES, "app.ap_"))
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_custom_package=%s\n" % APP_PACKAGE)
    build_native()


if __name__ == "__main__":
    main()
