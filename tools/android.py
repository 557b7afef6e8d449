#!/usr/bin/env python3
"""Android build steps that Maven has no plug-in for.

  android.py aars
      Maven puts no AAR on a class path, and Gradle-published POMs name AAR-only artifacts
      without a type. Until the project's dependency graph resolves, this converts each AAR in
      the local repository into a jar beside it (classes.jar + libs/*.jar, with the AAR's res/,
      AndroidManifest.xml and R.txt kept under android-aar/) and rewrites its POM to a plain jar.

  android.py resources BUILD_DIR CLASSPATH
      Runs aapt over the app's res/ and every library's res/ in one table: writes R for the app
      and every library package, the resources APK, and the test_config.properties through
      which Robolectric finds them.
"""
import os, re, shutil, subprocess, sys, tempfile, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
REPO = os.path.expanduser("~/.m2/repository")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
AAR_DIR = "android-aar/"


def aar_to_jar(aar, jar):
    seen = set()
    tmp = jar + ".tmp"
    with zipfile.ZipFile(aar) as src, zipfile.ZipFile(tmp, "w", zipfile.ZIP_DEFLATED) as out:
        def add(name, data):
            if name not in seen and not name.endswith("/"):
                seen.add(name)
                out.writestr(name, data)
        inner = ["classes.jar"] + [n for n in src.namelist() if n.startswith("libs/") and n.endswith(".jar")]
        for name in inner:
            if name in src.namelist():
                with zipfile.ZipFile(src.open(name)) as classes:
                    for entry in classes.namelist():
                        add(entry, classes.read(entry))
        for name in src.namelist():
            if name.startswith("res/") or name in ("AndroidManifest.xml", "R.txt"):
                add(AAR_DIR + name, src.read(name))
    os.replace(tmp, jar)


def rewrite_poms():
    changed = 0
    for folder, _, names in os.walk(REPO):
        for name in names:
            if not name.endswith(".pom"):
                continue
            path = os.path.join(folder, name)
            with open(path, encoding="utf-8", errors="replace") as f:
                text = f.read()
            if "aar</" not in text:
                continue
            if "<packaging>aar</packaging>" in text:
                aar = path[:-4] + ".aar"
                if os.path.exists(aar) and not os.path.exists(path[:-4] + ".jar"):
                    aar_to_jar(aar, path[:-4] + ".jar")
            new = text.replace("<packaging>aar</packaging>", "<packaging>jar</packaging>")
            new = re.sub(r"\s*<type>aar</type>", "", new)
            if new != text:
                with open(path, "w", encoding="utf-8") as f:
                    f.write(new)
                changed += 1
    return changed


MISSING = re.compile(r"([\w.\-]+):([\w.\-]+):jar:([\w.\-]+)")


def fetch_aars(coords):
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        f"</exclusion></exclusions></dependency>" for g, a, v in coords)
    pom = ("<project><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId><artifactId>aars"
           f"</artifactId><version>1</version><dependencies>{deps}</dependencies></project>")
    with tempfile.TemporaryDirectory() as tmp:
        with open(os.path.join(tmp, "pom.xml"), "w") as f:
            f.write(pom)
        subprocess.run(["mvn", "-B", "-q", "-f", os.path.join(tmp, "pom.xml"),
                        "dependency:resolve"], cwd=tmp)
    for g, a, v in coords:
        base = os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}")
        if os.path.exists(base + ".aar"):
            aar_to_jar(base + ".aar", base + ".jar")


def aars():
    for _ in range(40):
        rewrite_poms()
        run = subprocess.run(["mvn", "-B", "dependency:resolve", "dependency:resolve-plugins"],
                             cwd=ROOT, capture_output=True, text=True)
        if run.returncode == 0:
            print("dependency graph resolves")
            return
        missing = set()
        for line in run.stdout.splitlines():
            if "could not be resolved" in line or "Could not find" in line or "Failure to find" in line:
                missing.update(m for m in MISSING.findall(line) if m[0] != "com.calnetia")
        if not missing and rewrite_poms():
            continue  # the POMs this run fetched named AAR types
        if not missing:
            sys.stdout.write(run.stdout[-5000:])
            sys.exit("dependency resolution failed")
        print("converting", len(missing), "AARs")
        fetch_aars(sorted(missing))
    sys.exit("dependency graph did not resolve")


def resources(build, classpath):
    res_root = os.path.join(build, "aar-res")
    shutil.rmtree(res_root, ignore_errors=True)
    res_dirs, packages = [os.path.join(ROOT, "src/main/res")], []
    for jar in classpath.split(os.pathsep):
        if not jar.endswith(".jar") or not os.path.isfile(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            names = z.namelist()
            if AAR_DIR + "AndroidManifest.xml" not in names:
                continue
            package = re.search(r'package="([^"]+)"', z.read(AAR_DIR + "AndroidManifest.xml").decode()).group(1)
            if package not in packages:
                packages.append(package)
            files = [n for n in names if n.startswith(AAR_DIR + "res/") and not n.endswith("/")]
            if not files:
                continue
            target = os.path.join(res_root, os.path.basename(jar)[:-4])
            for name in files:
                data = z.read(name)
                if name.endswith(".xml") and "/values" in name:
                    text = data.decode("utf-8")
                    # aapt v1 rejects <id name="x"/>; Debian's framework-res (API 29) lacks android:lStar.
                    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
                    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
                    text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", text)
                    data = text.encode("utf-8")
                path = os.path.join(target, name[len(AAR_DIR):])
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as f:
                    f.write(data)
            res_dirs.append(os.path.join(target, "res"))
    out = os.path.join(build, "android-resources")
    gen = os.path.join(build, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(os.path.join(out, "com/android/tools"), exist_ok=True)
    apk = os.path.join(out, "resources.apk")
    manifest = os.path.join(ROOT, "src/main/AndroidManifest.xml")
    assets = os.path.join(ROOT, "src/main/assets")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK,
           "-J", gen, "-F", apk, "-A", assets]
    for d in res_dirs:
        cmd += ["-S", d]
    if packages:
        cmd += ["--extra-packages", ":".join(packages)]
    subprocess.run(cmd, check=True)
    with open(os.path.join(out, "com/android/tools/test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
                f"android_merged_assets={assets}\nandroid_custom_package=com.calnetia\n")


if __name__ == "__main__":
    if sys.argv[1] == "aars":
        aars()
    else:
        resources(sys.argv[2], sys.argv[3])
