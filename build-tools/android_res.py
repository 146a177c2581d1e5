#!/usr/bin/env python3
"""Android resource step of the Maven build (run by exec-maven-plugin at generate-sources).

For each AAR that maven-dependency-plugin copied to target/aars: unpack its classes.jar (and
libs/*.jar) into target/classes, so that they are on the compile and test class paths, and
rewrite its res/ for Debian's aapt 1. Then one aapt run makes R for the app and every library
package and the resource APK, and test_config.properties tells Robolectric where they are.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

target = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else "target")
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def rewrite_values(text):
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"\s*<macro\s[^>]*>.*?</macro>", "", text, flags=re.S)
    text = re.sub(r"<attr\s+name=\"android:lStar\"\s*/>", "", text)

    def styleable(m):
        return re.sub(r"<attr\s+((?:format=\"[^\"]*\"\s+)?name=\"android:[^\"]+\")(\s+format=\"[^\"]*\")?\s*/>",
                      lambda a: '<attr ' + re.sub(r'format="[^"]*"\s*', "", a.group(1)) + "/>", m.group(0))
    text = re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)
    text = text.replace('<dimen name="m3_fab_corner_size">30%</dimen>',
                        '<item type="fraction" name="m3_fab_corner_size">30%</item>')
    return text


def rewrite_any(text, macros):
    for name, value in macros.items():
        text = text.replace("@macro/" + name, value)
    text = text.replace('"@id/', '"@+id/').replace(">@id/", ">@+id/")
    return text.replace("@dimen/m3_fab_corner_size", "@fraction/m3_fab_corner_size")


def unpack_aar(aar, out_res):
    packages = []
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for jar in [n for n in names if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]:
            tmp = os.path.join(target, "aar-tmp.jar")
            with open(tmp, "wb") as f:
                f.write(z.read(jar))
            with zipfile.ZipFile(tmp) as cj:
                for n in cj.namelist():
                    if n.endswith(".class"):
                        cj.extract(n, os.path.join(target, "classes"))
            os.remove(tmp)
        if "AndroidManifest.xml" in names:
            m = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode("utf-8"))
            if m:
                packages.append(m.group(1))
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        macros = {}
        for n in res:
            if n.startswith("res/values") and n.endswith(".xml"):
                for k, v in re.findall(r"<macro\s+name=\"([^\"]+)\"\s*>(.*?)</macro>", z.read(n).decode("utf-8"), re.S):
                    macros[k] = v.strip()
        for n in res:
            folder = n.split("/")[1]
            v = re.search(r"-v(\d+)(?:-|$)", folder)
            if v and int(v.group(1)) >= 30:
                continue
            dest = os.path.join(out_res, n)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            data = z.read(n)
            if n.endswith(".xml"):
                text = data.decode("utf-8")
                if folder.startswith("values"):
                    text = rewrite_values(text)
                data = rewrite_any(text, macros).encode("utf-8")
            with open(dest, "wb") as f:
                f.write(data)
    return packages


def main():
    aars = sorted(glob.glob(os.path.join(target, "aars", "*.aar")))
    res_dirs, packages = [], []
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        out = os.path.join(target, "aar-res", name)
        stamp = os.path.join(out, ".done")
        if not os.path.exists(stamp):
            shutil.rmtree(out, ignore_errors=True)
            os.makedirs(out)
            pk = unpack_aar(aar, out)
            with open(stamp, "w") as f:
                f.write("\n".join(pk))
        with open(stamp) as f:
            packages += [p for p in f.read().split("\n") if p]
        if os.path.isdir(os.path.join(out, "res")):
            res_dirs.append(os.path.join(out, "res"))
    gen = os.path.join(target, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    apk = os.path.join(target, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "-M", os.path.join(root, "src/main/AndroidManifest.xml"),
           "-S", os.path.join(root, "src/main/res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-I", FRAMEWORK, "-J", gen, "-F", apk]
    extra = sorted(set(p for p in packages if p != "com.lanviza.xbreader"))
    if extra:
        cmd += ["--extra-packages", ":".join(extra)]
    subprocess.run(cmd, check=True)
    # android:lStar is newer than framework-res, so it left the styleables; androidx code still
    # reads ColorStateListItem_android_lStar, which then points at the app attribute lStar.
    for r in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
        with open(r, encoding="utf-8") as f:
            text = f.read()
        if "ColorStateListItem_lStar" in text and "ColorStateListItem_android_lStar" not in text:
            text = re.sub(r"(public static int ColorStateListItem_lStar = (\d+);)",
                          r"\1 public static int ColorStateListItem_android_lStar = \2;", text)
            with open(r, "w", encoding="utf-8") as f:
                f.write(text)
    conf = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_merged_manifest=%s\n" % os.path.join(root, "src/main/AndroidManifest.xml"))
        f.write("android_merged_assets=%s\n" % os.path.join(root, "src/main/assets"))
        f.write("android_custom_package=com.lanviza.xbreader\n")


main()
