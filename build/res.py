# Fetches the libraries below into target/classes, runs Debian's aapt, writes the view bindings of the layouts.
import glob, os, re, shutil, subprocess, zipfile
from xml.etree import ElementTree

# group version artifact[:type] ..., the type aar unless given
LIBS = """androidx.appcompat 1.2.0 appcompat appcompat-resources
androidx.core 1.3.2 core
androidx.activity 1.2.4 activity
androidx.fragment 1.3.6 fragment
androidx.lifecycle 2.3.1 lifecycle-runtime lifecycle-viewmodel lifecycle-livedata-core lifecycle-viewmodel-savedstate
androidx.lifecycle 2.3.1 lifecycle-common:jar
androidx.arch.core 2.1.0 core-runtime core-common:jar
androidx.savedstate 1.1.0 savedstate
androidx.loader 1.0.0 loader
androidx.customview 1.0.0 customview
androidx.drawerlayout 1.0.0 drawerlayout
androidx.vectordrawable 1.1.0 vectordrawable vectordrawable-animated
androidx.versionedparcelable 1.1.0 versionedparcelable
androidx.coordinatorlayout 1.1.0 coordinatorlayout
androidx.cardview 1.0.0 cardview
androidx.recyclerview 1.1.0 recyclerview
androidx.annotation 1.2.0 annotation:jar
androidx.collection 1.1.0 collection:jar
androidx.navigation 2.3.5 navigation-common navigation-runtime navigation-fragment
androidx.databinding 8.1.4 viewbinding
androidx.test 1.8.0 monitor
com.google.android.material 1.2.1 material
com.google.dagger 2.38.1 hilt-android
com.github.bumptech.glide 4.12.0 glide gifdecoder:jar disklrucache:jar
com.google.android.exoplayer 2.14.2 exoplayer-core exoplayer-common exoplayer-extractor
com.intuit.sdp 1.0.6 sdp-android
com.google.android.play 2.1.0 app-update
com.google.android.play 2.0.3 core-common
com.google.android.gms 18.0.2 play-services-tasks
com.google.android.gms 18.1.0 play-services-basement"""
LIBS = [(group, name, version, (kind or "aar")) for group, version, *libs in (line.split() for line in LIBS.splitlines())
        for name, _, kind in (lib.partition(":") for lib in libs)]
T = "target/"
PKG = "evbetra.app.speakerlouder90"
GEN = T + "generated-sources/r/"
BINDINGS = GEN + PKG.replace(".", "/") + "/databinding/"
for stale in ("classes", "kotlin-classes"):
    shutil.rmtree(T + stale, ignore_errors=True)
os.makedirs(BINDINGS, exist_ok=True)
deps = "".join("<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type>"
               "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>"
               "</dependency>" % lib for lib in LIBS)
open(T + "libs.xml", "w").write("<project><modelVersion>4.0.0</modelVersion><groupId>a</groupId><artifactId>a</artifactId>"
                                "<version>1</version><dependencies>%s</dependencies></project>" % deps)
subprocess.run(["mvn", "-q", "-B", "-f", T + "libs.xml", "dependency:copy-dependencies", "-DoutputDirectory=libs"],
               check=True)

res, packages = [], []
for lib in glob.glob(T + "libs/*"):
    d = T + "aar/" + os.path.basename(lib)
    zipfile.ZipFile(lib).extractall(d if lib.endswith(".aar") else T + "classes")
    for jar in glob.glob(d + "/classes.jar") + glob.glob(d + "/libs/*.jar"):
        zipfile.ZipFile(jar).extractall(T + "classes")
    if os.path.isdir(d + "/res"):
        for v in glob.glob(d + "/res/values*/*.xml"):  # aapt2's <id name="x"/>, as aapt v1 reads it
            xml = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', open(v).read())
            open(v, "w").write(xml)
        res += ["-S", d + "/res"]
        packages.append(re.search(r'package="([^"]+)"', open(d + "/AndroidManifest.xml").read()).group(1))
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
                "-S", "src/main/res"] + res + ["-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", GEN, "-F", T + "resources.ap_", "--extra-packages", ":".join(packages)], check=True)

# view bindings, in the shape that view binding generates
camel = lambda s: re.sub(r"_(\w)", lambda m: m.group(1).upper(), s)
kind = lambda e: e.tag if "." in e.tag else "android.widget." + e.tag
for layout in glob.glob("src/main/res/layout/*.xml"):
    name = os.path.basename(layout)[:-4]
    cls = camel("_" + name) + "Binding"
    root = ElementTree.parse(layout).getroot()
    fields = sets = ""
    for e in root.iter():
        id = (e.get("{http://schemas.android.com/apk/res/android}id") or "")[5:]
        if e.tag == "include":
            t = camel("_" + e.get("layout")[8:]) + "Binding"
            view = "%s.bind(root.findViewById(R.id.%s))" % (t, id)
        elif id:
            t = kind(e)
            view = "(%s) %s" % (t, "root" if e is root else "root.findViewById(R.id.%s)" % id)
        else:
            continue
        fields += "  public final %s %s;\n" % (t, camel(id))
        sets += "    %s = %s;\n" % (camel(id), view)
    open(BINDINGS + cls + ".java", "w").write(f"""package {PKG}.databinding;
import android.view.*;
import {PKG}.R;
public final class {cls} implements androidx.viewbinding.ViewBinding {{
{fields}  private final {kind(root)} root;
  private {cls}(View root) {{
{sets}    this.root = ({kind(root)}) root;
  }}
  @Override public {kind(root)} getRoot() {{ return root; }}
  public static {cls} inflate(LayoutInflater inflater) {{ return inflate(inflater, null, false); }}
  public static {cls} inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {{
    View root = inflater.inflate(R.layout.{name}, parent, false);
    if (attach) parent.addView(root);
    return bind(root);
  }}
  public static {cls} bind(View root) {{ return new {cls}(root); }}
}}
""")
