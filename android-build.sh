#!/usr/bin/env bash
# The Android part of the Maven build: AIDL to Java, the resource package made by aapt with the
# ids of the committed R.java pinned, Robolectric's test config, and the native library xkml.
# Usage: android-build.sh <target dir> <java home> <local Maven repository>
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$1
jhome=$2
m2=$3
main=$here/src/main
mkdir -p "$out"

# AIDL interfaces
if [ -d "$main/aidl" ]; then
  mkdir -p "$out/generated-sources/aidl"
  find "$main/aidl" -name '*.aidl' | while read -r f; do
    aidl -I"$main/aidl" -o"$out/generated-sources/aidl" "$f"
  done
fi

# Resources: a copy of res/ with values/ids.xml and values/public.xml that give every
# resource the id R.java holds for it (aapt's own R.java is not used)
rm -rf "$out/res" && cp -r "$main/res" "$out/res"
python3 - "$main/java/com/zendano/R.java" "$out/res" <<'PY'
import os, re, sys
rjava, res = sys.argv[1], sys.argv[2]
entries, kind = [], None
for line in open(rjava, encoding="utf-8"):
    m = re.search(r"class (\w+) \{", line)
    if m:
        kind = m.group(1)
    m = re.search(r"int (\w+) = (-?\d+);", line)
    if m and kind != "R":
        entries.append((kind, m.group(1), int(m.group(2))))
present = set()
for d in os.listdir(res):
    t = d.split("-")[0]
    for f in os.listdir(os.path.join(res, d)):
        if t != "values":
            present.add((t, f.split(".")[0]))
            continue
        text = open(os.path.join(res, d, f), encoding="utf-8").read()
        for tag, name in re.findall(r"<(string|style|drawable|color)\s+name=\"([\w.]+)\"", text):
            present.add(("drawable" if tag == "color" else tag, name.replace(".", "_")))
with open(os.path.join(res, "values", "ids.xml"), "w", encoding="utf-8") as f:
    f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
    f.writelines("    <item type=\"id\" name=\"%s\"/>\n" % n for k, n, _ in entries if k == "id")
    f.write("</resources>\n")
with open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8") as f:
    f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
    for k, n, v in entries:
        if k == "id" or (k, n) in present:
            f.write("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n" % (k, n, v & 0xffffffff))
    f.write("</resources>\n")
PY
mkdir -p "$out/assets"
aapt package -f -M "$main/AndroidManifest.xml" -S "$out/res" -A "$out/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$main/AndroidManifest.xml
android_merged_resources=$out/res
android_merged_assets=$out/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.zendano
CFG

# androidx.test:monitor comes as an AAR: its classes.jar goes on the test class path
mkdir -p "$out/aar"
python3 -c 'import sys, zipfile; open(sys.argv[2], "wb").write(zipfile.ZipFile(sys.argv[1]).read("classes.jar"))' \
  "$m2/androidx/test/monitor/1.8.0/monitor-1.8.0.aar" "$out/aar/monitor.jar"

# The native library xkml, for the machine the build runs on
if [ -d "$main/c" ]; then
  mkdir -p "$out/native"
  gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" \
    -o "$out/native/libxkml.so" "$main"/c/*.c
fi
