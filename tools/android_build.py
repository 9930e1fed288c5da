#!/usr/bin/env python3
"""Build helper run by pom.xml (generate-sources): what the Android Gradle plugin would do.

- expands the AARs that maven-dependency-plugin copied to target/aars/{main,test}: their
  classes.jar and libs/*.jar go into target/classes (test AARs into target/test-classes);
- compiles each AAR's res/ and src/main/res with Debian's aapt2 and links them against the
  framework-res.apk into target/resources.ap_ (R.txt beside it);
- writes an R class for every library package with the ids of the final link (the app keeps
  its own R.java, whose ids res/values/public.xml fixes);
- writes Robolectric's com/android/tools/test_config.properties;
- writes what the test JVM's settings point at (see pom.xml's argLine): a hosts file that
  resolves the Gemini Live host to this machine, and the Gemini Live stand-in's TLS key
  (keytool, self-signed) with a trust store holding its certificate.

Usage: android_build.py MIN_SDK TARGET_SDK
"""
import os
import re
import subprocess
import sys
import zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
GEMINI_HOST = "generativelanguage.googleapis.com"
STORE_PASSWORD = "weltevia"
APP_PACKAGE = "com.weltevia.companion"

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")


def expand(aar, work, classes_dir):
    """Unzips one AAR into work/<name> and its jars into classes_dir; returns the folder."""
    folder = os.path.join(work, os.path.basename(aar)[:-len(".aar")])
    if not os.path.isdir(folder):
        with zipfile.ZipFile(aar) as z:
            z.extractall(folder)
    jars = [os.path.join(folder, "classes.jar")]
    libs = os.path.join(folder, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if not os.path.isfile(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            for entry in z.namelist():
                # Keep the Kotlin module files (top-level extension functions need them).
                if entry.startswith("META-INF/") and not entry.endswith(".kotlin_module"):
                    continue
                if not entry.endswith("/"):
                    z.extract(entry, classes_dir)
    return folder


def aapt2(*args):
    subprocess.run(["aapt2", *args], check=True)


def compile_res(res_dir, out_zip, always=False):
    if always or not os.path.isfile(out_zip):
        aapt2("compile", "--dir", res_dir, "-o", out_zip)
    return out_zip


def read_symbols(r_txt):
    """R.txt lines ("int type name value", "int[] styleable name { ... }") by (type, name)."""
    symbols = {}
    with open(r_txt) as f:
        for line in f:
            parts = line.strip().split(" ", 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def write_library_r(package, names, final, out_root):
    by_type = {}
    for key in sorted(names):
        if key in final:
            by_type.setdefault(key[0], []).append((key[1],) + final[key])
    lines = ["package %s;" % package, "", "public final class R {"]
    for res_type, entries in sorted(by_type.items()):
        lines.append("  public static final class %s {" % res_type)
        for name, java_type, value in entries:
            lines.append("    public static final %s %s = %s;" % (java_type, name, value))
        lines.append("  }")
    lines.append("}")
    folder = os.path.join(out_root, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as f:
        f.write("\n".join(lines) + "\n")


def main(min_sdk, target_sdk):
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    compiled = os.path.join(TARGET, "res-compiled")
    for d in (classes, test_classes, compiled):
        os.makedirs(d, exist_ok=True)

    libraries = []
    for kind, classes_dir in (("main", classes), ("test", test_classes)):
        aars = os.path.join(TARGET, "aars", kind)
        if os.path.isdir(aars):
            for aar in sorted(os.listdir(aars)):
                folder = expand(os.path.join(aars, aar), os.path.join(TARGET, "aar"), classes_dir)
                if kind == "main":
                    libraries.append(folder)

    # The API-29 framework-res.apk has no "microphone" foreground service type (API 30): aapt2
    # links a copy without it, Robolectric reads the manifest itself.
    with open(os.path.join(ROOT, "src", "main", "AndroidManifest.xml")) as f:
        manifest = re.sub(r'\s*android:foregroundServiceType="[^"]*"', "", f.read())
    link_manifest = os.path.join(TARGET, "AndroidManifest-link.xml")
    with open(link_manifest, "w") as f:
        f.write(manifest)
    link = ["link", "-I", FRAMEWORK_RES, "--manifest", link_manifest,
            "--min-sdk-version", min_sdk, "--target-sdk-version", target_sdk,
            "--auto-add-overlay",
            "--output-text-symbols", os.path.join(TARGET, "R.txt"),
            "-o", os.path.join(TARGET, "resources.ap_")]
    for folder in libraries:
        res = os.path.join(folder, "res")
        if os.path.isdir(res) and os.listdir(res):
            link += ["-R", compile_res(res, os.path.join(compiled, os.path.basename(folder) + ".zip"))]
    link += ["-R", compile_res(os.path.join(ROOT, "src", "main", "res"),
                               os.path.join(compiled, "app.zip"), always=True)]
    aapt2(*link)

    final = read_symbols(os.path.join(TARGET, "R.txt"))
    packages = {}
    for folder in libraries:
        r_txt = os.path.join(folder, "R.txt")
        manifest = os.path.join(folder, "AndroidManifest.xml")
        if not (os.path.isfile(r_txt) and os.path.isfile(manifest)):
            continue
        with open(manifest) as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        if package != APP_PACKAGE:
            packages.setdefault(package, set()).update(read_symbols(r_txt))
    out_root = os.path.join(TARGET, "generated-sources", "android-r")
    for package, names in packages.items():
        write_library_r(package, names, final, out_root)

    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(ROOT, "src", "main", "AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % os.path.join(TARGET, "resources.ap_"))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)

    with open(os.path.join(TARGET, "hosts"), "w") as f:
        f.write("127.0.0.1 %s\n" % GEMINI_HOST)
    key_store = os.path.join(TARGET, "gemini-standin.p12")
    trust_store = os.path.join(TARGET, "gemini-standin-trust.p12")
    if not os.path.isfile(trust_store):
        keytool = ["keytool", "-storetype", "PKCS12", "-storepass", STORE_PASSWORD]
        subprocess.run(keytool + ["-genkeypair", "-keystore", key_store, "-alias", "gemini", "-keyalg", "EC",
                                  "-dname", "CN=" + GEMINI_HOST, "-ext", "SAN=dns:" + GEMINI_HOST,
                                  "-validity", "3650"], check=True, stdout=subprocess.DEVNULL)
        cert = os.path.join(TARGET, "gemini-standin.crt")
        subprocess.run(keytool + ["-exportcert", "-keystore", key_store, "-alias", "gemini", "-file", cert],
                       check=True, stdout=subprocess.DEVNULL)
        subprocess.run(keytool + ["-importcert", "-noprompt", "-keystore", trust_store, "-alias", "gemini",
                                  "-file", cert], check=True, stdout=subprocess.DEVNULL)


if __name__ == "__main__":
    main(*sys.argv[1:3])
