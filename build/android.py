#!/usr/bin/env python3
"""Android build steps that Maven has no plug-in for, done with Debian's aapt (v1).

  android.py lib   unpack the AARs (classes onto target/classes), make them readable to aapt v1,
                   and write the R classes the library compiles against.
  android.py app   build the host app the tests and the example run in (example/ plus this library
                   plus the AARs): merged manifest, resources apk, R classes, Robolectric's test_config.
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
LSTAR = "0x01010647"  # android:lStar, which framework-res (API 29) lacks
ANDROID = "http://schemas.android.com/apk/res/android"
A = "{%s}" % ANDROID


def unpack():
    """Each AAR once: its classes onto the class path, its res rewritten for aapt v1."""
    libs = []
    for aar in sorted(glob.glob(os.path.join(T, "aars", "*.aar"))):
        out = os.path.join(T, "aar", os.path.basename(aar)[:-4])
        if not os.path.isdir(out):
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            for jar in glob.glob(os.path.join(out, "classes.jar")) + glob.glob(os.path.join(out, "libs", "*.jar")):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(os.path.join(T, "classes"))
            if os.path.isdir(os.path.join(out, "res")):
                fix_res(os.path.join(out, "res"))
        libs.append(out)
    return libs


def fix_res(res):
    for d in os.listdir(res):
        m = re.search(r"-v(\d+)$", d)
        if m and int(m.group(1)) > 29:
            shutil.rmtree(os.path.join(res, d))
    files = glob.glob(os.path.join(res, "*", "*.xml"))
    macros = {}
    for path in files:
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding="utf-8").read()))
    for path in files:
        text = open(path, encoding="utf-8").read()
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        text = re.sub(r'@macro/([A-Za-z0-9_]+)', lambda m: macros[m.group(1)], text)
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<id name="([^"]+)">[^<]*</id>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
        text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text)
        text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
        text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", text)
        open(path, "w", encoding="utf-8").write(text)


def res_dirs(libs):
    return [os.path.join(l, "res") for l in libs if os.path.isdir(os.path.join(l, "res"))]


def package_of(manifest):
    return re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)


def ids_file(dirs, out):
    """aapt v1 wants every @id/x it meets declared; aapt2 did not."""
    used, declared = set(), set()
    for d in dirs:
        for path in glob.glob(os.path.join(d, "*", "*.xml")):
            text = open(path, encoding="utf-8").read()
            used.update(re.findall(r'"@id/([A-Za-z0-9_.]+)"', text))
            declared.update(re.findall(r'<item type="id" name="([^"]+)"', text))
    os.makedirs(os.path.join(out, "values"), exist_ok=True)
    items = "".join('<item type="id" name="%s"/>' % i for i in sorted(used - declared))
    open(os.path.join(out, "values", "ids.xml"), "w").write("<resources>%s</resources>\n" % items)
    return out


def aapt(manifest, dirs, java_out, packages, apk=None):
    shutil.rmtree(java_out, ignore_errors=True)
    os.makedirs(java_out)
    cmd = ["aapt", "package", "-f", "-m", "-J", java_out, "-M", manifest, "-I", FRAMEWORK,
           "--auto-add-overlay", "--non-constant-id", "--extra-packages", ":".join(packages)]
    for d in dirs:
        cmd += ["-S", d]
    if apk:
        cmd += ["-F", apk]
    subprocess.run(cmd, check=True)
    styleables = set()
    for r in glob.glob(os.path.join(T, "aar", "*", "R.txt")):
        styleables.update(re.findall(r"int styleable (\w+)_android_lStar ", open(r).read()))
    for path in glob.glob(os.path.join(java_out, "**", "R.java"), recursive=True):
        text = open(path, encoding="utf-8").read()
        for s in styleables:
            text = lstar(text, s)
        open(path, "w", encoding="utf-8").write(text)


def lstar(text, styleable):
    """Puts android:lStar back into a styleable that lost it for aapt, at its place by id."""
    m = re.search(r"(public static final int\[\] %s = \{)([^}]*)\}" % styleable, text)
    if not m:
        return text
    ids = [i.strip() for i in m.group(2).split(",")]
    k = sum(1 for i in ids if int(i, 16) < int(LSTAR, 16))
    ids.insert(k, LSTAR)
    text = text[:m.start()] + m.group(1) + ", ".join(ids) + "}" + text[m.end():]
    text = re.sub(r"(public static int %s_\w+ = )(\d+);" % styleable,
                  lambda f: f.group(1) + str(int(f.group(2)) + (int(f.group(2)) >= k)) + ";", text)
    return text.replace("public static int %s_" % styleable,
                        "public static int %s_android_lStar = %d;\n        public static int %s_" % (styleable, k, styleable), 1)


def lib():
    libs = unpack()
    packages = [package_of(os.path.join(l, "AndroidManifest.xml")) for l in libs if needs_r(l)]
    dirs = [os.path.join(ROOT, "src", "main", "res")] + res_dirs(libs)
    dirs.append(ids_file(dirs, os.path.join(T, "aapt-ids")))
    aapt(os.path.join(ROOT, "src", "main", "AndroidManifest.xml"), dirs,
         os.path.join(T, "generated-sources", "r"), ["com.google.android.material"])


def app():
    """The example app as Gradle would build it: its manifest merged with ours and the AARs'."""
    libs = unpack()
    out = os.path.join(T, "app")
    os.makedirs(os.path.join(out, "assets"), exist_ok=True)
    manifest = merge_manifest(os.path.join(ROOT, "example", "AndroidManifest.xml"),
                              [os.path.join(ROOT, "src", "main", "AndroidManifest.xml")] +
                              [os.path.join(l, "AndroidManifest.xml") for l in libs], out)
    package = package_of(manifest)
    packages = ["com.brisaria"] + [package_of(os.path.join(l, "AndroidManifest.xml")) for l in libs if needs_r(l)]
    dirs = [os.path.join(ROOT, "example", "res"), os.path.join(ROOT, "src", "main", "res")] + res_dirs(libs)
    dirs.append(ids_file(dirs, os.path.join(T, "aapt-ids-app")))
    apk = os.path.join(out, "resources.ap_")
    aapt(manifest, dirs, os.path.join(T, "generated-test-sources", "r"), packages, apk)
    config = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, os.path.join(out, "assets"), apk, package))


def merge_manifest(main, others, out):
    """Permissions and application entries of the others join main's; entries of one name merge."""
    ET.register_namespace("android", ANDROID)
    ET.register_namespace("tools", "http://schemas.android.com/tools")
    root = ET.parse(main).getroot()
    application = root.find("application")
    entries = {e.get(A + "name"): e for e in application}
    permissions = {e.get(A + "name") for e in root if e.tag in ("uses-permission", "permission")}
    for path in others:
        other = ET.parse(path).getroot()
        for e in other:
            if e.tag in ("uses-permission", "permission") and e.get(A + "name") not in permissions:
                permissions.add(e.get(A + "name"))
                root.insert(0, e)
        for e in other.findall("application/*"):
            name = e.get(A + "name")
            if name.startswith("."):
                name = other.get("package") + name
                e.set(A + "name", name)
            if name not in entries:
                entries[name] = e
                application.append(e)
            else:
                known = {m.get(A + "name") for m in entries[name].findall("meta-data")}
                entries[name].extend(m for m in e.findall("meta-data") if m.get(A + "name") not in known)
    path = os.path.join(out, "AndroidManifest.xml")
    text = ET.tostring(root, encoding="unicode").replace("${applicationId}", root.get("package"))
    open(path, "w", encoding="utf-8").write(text)
    return path


def needs_r(lib):
    r = os.path.join(lib, "R.txt")
    return os.path.isfile(r) and os.path.getsize(r) > 0


if __name__ == "__main__":
    {"lib": lib, "app": app}[sys.argv[1]]()
