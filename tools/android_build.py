#!/usr/bin/env python3
"""Android steps that Maven has no plugin for, run by pom.xml in generate-sources.

1. Stages the sources that have joined the build: every .kt/.java under src/main/java except the
   files listed in tools/excluded-sources.txt, as symlinks under target/main-src.
2. Unzips each AAR that maven-dependency-plugin copied (classes.jar and libs/*.jar) into
   target/classes (main) or target/test-classes (test-only AARs).
3. Compiles src/main/res with every AAR's res in one aapt (v1) pass against Debian's
   framework-res.apk: target/resources.ap_ and the library R classes (target/generated-sources/r).
   The app keeps its checked-in R.java; res/values/public.xml pins aapt to its ids.
4. Writes com/android/tools/test_config.properties for Robolectric.
"""
import os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(base, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def stage_sources():
    src = os.path.join(base, "src/main/java")
    excluded = set()
    listing = os.path.join(base, "tools/excluded-sources.txt")
    for line in open(listing, encoding="utf-8"):
        line = line.split("#", 1)[0].strip()
        if line:
            excluded.add(line)
    out = os.path.join(target, "main-src")
    shutil.rmtree(out, ignore_errors=True)
    # Classes of files that have left the list must not satisfy kotlinc from an earlier compile.
    shutil.rmtree(os.path.join(target, "classes/com/jalnetra"), ignore_errors=True)
    for root, _, files in os.walk(src):
        for name in files:
            path = os.path.join(root, name)
            rel = os.path.relpath(path, src)
            if not name.endswith((".kt", ".java")) or rel in excluded:
                continue
            dest = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            os.symlink(path, dest)


def unzip_classes(jar_bytes, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(jar_bytes)) as jar:
        for info in jar.infolist():
            if info.is_dir() or info.filename.upper() == "META-INF/MANIFEST.MF":
                continue
            path = os.path.join(dest, info.filename)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(jar.read(info))


def aars(folder):
    d = os.path.join(target, "aar", folder)
    return sorted(os.path.join(d, n) for n in os.listdir(d) if n.endswith(".aar")) if os.path.isdir(d) else []


def extract_aars():
    main = aars("main")
    main_names = {os.path.basename(p) for p in main}
    test = [p for p in aars("all") if os.path.basename(p) not in main_names]
    res_dirs, packages = [], []
    for group, dest in ((main, "classes"), (test, "test-classes")):
        for aar in group:
            with zipfile.ZipFile(aar) as z:
                names = z.namelist()
                for n in names:
                    if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                        unzip_classes(z.read(n), os.path.join(target, dest))
                if not any(n.startswith("res/") and not n.endswith("/") for n in names):
                    continue
                pkg = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
                out = os.path.join(target, "aar-res", os.path.basename(aar)[:-4])
                shutil.rmtree(out, ignore_errors=True)
                for n in names:
                    if n.startswith("res/") and not n.endswith("/"):
                        data = z.read(n)
                        if n.endswith(".xml") and n.startswith("res/values"):
                            # aapt v1 reads neither aapt2's <id name=.../> nor android:lStar (API 31)
                            data = re.sub(rb"<id name=", b'<item type="id" name=', data)
                            data = re.sub(rb'<attr name="android:lStar"\s*/>', b"", data)
                        path = os.path.join(out, n)
                        os.makedirs(os.path.dirname(path), exist_ok=True)
                        with open(path, "wb") as f:
                            f.write(data)
                res_dirs.append(os.path.join(out, "res"))
                if pkg != "com.jalnetra.photo" and pkg not in packages:
                    packages.append(pkg)
    return res_dirs, packages


def run_aapt(res_dirs, packages):
    gen = os.path.join(target, "generated-sources/r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(base, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
           "-S", os.path.join(base, "src/main/res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["--extra-packages", ":".join(packages), "-J", gen, "-F", os.path.join(target, "resources.ap_")]
    subprocess.run(cmd, check=True)
    # The checked-in R.java is the app's R.
    os.remove(os.path.join(gen, "com/jalnetra/photo/R.java"))
    for root, _, files in os.walk(gen):
        for name in files:
            path = os.path.join(root, name)
            text = open(path, encoding="utf-8").read()
            # androidx.core reads this field; its attr is dropped above, so it aliases lStar's index.
            text = re.sub(r"(public static (?:final )?int ColorStateListItem_lStar\s*=\s*(\d+);)",
                          r"\1\n        public static final int ColorStateListItem_android_lStar = \2;", text)
            open(path, "w", encoding="utf-8").write(text)


def test_config():
    out = os.path.join(target, "test-classes/com/android/tools")
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(base, "src/main/AndroidManifest.xml"))
        f.write("android_merged_resources=%s\n" % os.path.join(base, "src/main/res"))
        f.write("android_merged_assets=%s\n" % os.path.join(base, "src/main/assets"))
        f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
        f.write("android_custom_package=com.jalnetra.photo\n")


stage_sources()
res_dirs, packages = extract_aars()
run_aapt(res_dirs, packages)
test_config()
