/*
 * Turns a directory of Android library archives plus the app's manifest and resources into class
 * files, a resource package and a Robolectric config for a plain JVM build. main reads --key=value
 * arguments, writes BuildConfig, and then compares a SHA-256 stamp of its inputs with the saved
 * one; only on a mismatch does it unpack each AAR, merge the manifests, run aapt and compile the
 * generated R classes. The static STRIPPED set is the state the steps share: sanitize fills it
 * while resources are unpacked, and the later R.java alias pass reads it, so unpacking must come
 * first. The stamp is written last, so a run that fails part-way is repeated in full next time.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * The Android half of the build, run by exec-maven-plugin as a single-file Java program
 * (java tools/AarPrep.java --aars=... --out=...), after maven-dependency-plugin copied every
 * AAR of the (flattened) dependency list to target/aars/:
 *  1. classes.jar (and libs/*.jar) of every AAR -> target/classes (so they are on the compile
 *     and test class path); colliding META-INF/*.kotlin_module renamed, META-INF/services merged;
 *  2. res/ of every AAR -> target/aar/NAME/res, with references to framework attributes that the
 *     API-29 framework-res.apk lacks (android:lStar, ...) stripped, for aapt v1;
 *  3. a merged manifest = the app's manifest + the <activity> entries of the libraries;
 *  4. aapt package -> resources.ap_ + R.java for the app and (--extra-packages) every library package,
 *     with non-final ids; the R.java files compiled straight into target/classes;
 *  5. target/test-classes/com/android/tools/test_config.properties for Robolectric.
 * Skips all work when its inputs did not change since the last run.
 */
public class AarPrep {
  static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  static final String TOOLS_NS = "http://schemas.android.com/tools";
  /**
   * Names of android: attributes that sanitize removed, across all AARs; a TreeSet, so the log
   * line and the alias pass see them sorted.
   */
  static final Set<String> STRIPPED = new TreeSet<>();

  public static void main(String[] args) throws Exception {
    Map<String, String> o = new HashMap<>();
    // Each argument must look like --key=value: substring(2, i) drops the two dashes, so
    // "--out=target" gives key "out" and value "target"; a later duplicate key overwrites an
    // earlier one.
    for (String a : args) { int i = a.indexOf('='); o.put(a.substring(2, i), a.substring(i + 1)); }
    Path aars = Paths.get(o.get("aars")), out = Paths.get(o.get("out"));
    Path appManifest = Paths.get(o.get("manifest")), appRes = Paths.get(o.get("res"));
    String pkg = o.get("package"), aapt = o.getOrDefault("aapt", "aapt"), framework = o.get("framework");
    Path classes = out.resolve("classes"), aarDir = out.resolve("aar"), gen = out.resolve("generated-sources/r");
    Path apk = out.resolve("resources.ap_"), merged = out.resolve("merged/AndroidManifest.xml");
    Path testConfig = out.resolve("test-classes/com/android/tools/test_config.properties");
    long t0 = System.currentTimeMillis();

    List<Path> aarFiles;
    // Sorting makes the unpack order stable, which decides which AAR's file wins a name clash in
    // classes, the order of -S directories and the order in which the signature hashes the files.
    try (Stream<Path> s = Files.list(aars)) { aarFiles = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }

    // Runs before the up-to-date check, so a changed api-base-url takes effect even when no AAR
    // changed; buildConfig itself skips unchanged output.
    buildConfig(out, pkg, o.get("api-base-url"), classes);

    // ---- up-to-date check
    String stamp = signature(aarFiles, appManifest, appRes, Paths.get(o.getOrDefault("self", appManifest.toString())));
    Path stampFile = out.resolve("aar/.stamp");
    // A matching stamp is not enough: the resource package, the Robolectric config and the app's
    // R.class must also still exist, so deleting any of them forces a full rerun.
    if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp) && Files.exists(apk) && Files.exists(testConfig)
        && Files.exists(classes.resolve(pkg.replace('.', '/') + "/R.class"))) {
      System.out.println("[AarPrep] up to date (" + aarFiles.size() + " AARs)");
      return;
    }

    // Read before unpacking because sanitize needs it; throws early if aapt or the framework
    // package cannot be read.
    Set<String> fwAttrs = frameworkAttrs(aapt, framework);
    Files.createDirectories(classes); Files.createDirectories(aarDir);
    List<Path> resDirs = new ArrayList<>();
    List<String> packages = new ArrayList<>();
    List<Document> libManifests = new ArrayList<>();
    Map<String, String> kotlinModules = new HashMap<>();
    Map<String, ByteArrayOutputStream> services = new TreeMap<>();
    // One-element array so that sanitize can increment the shared count through its parameter.
    int[] stripped = {0};
    for (Path aar : aarFiles) {
      String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
      Path dir = aarDir.resolve(name);
      // Clears the previous extraction so resources dropped from a newer AAR do not linger.
      deleteTree(dir);
      try (ZipFile z = new ZipFile(aar.toFile())) {
        ZipEntry me = z.getEntry("AndroidManifest.xml");
        Document m = parse(z.getInputStream(me));
        String libPkg = m.getDocumentElement().getAttribute("package");
        if (libPkg.isEmpty()) throw new IllegalStateException("no package in manifest of " + aar);
        libManifests.add(m);
        boolean hasRes = false;
        for (ZipEntry e : Collections.list(z.entries())) {
          String n = e.getName();
          if (e.isDirectory()) continue;
          if (n.startsWith("res/")) {
            hasRes = true;
            Path f = dir.resolve(n); Files.createDirectories(f.getParent());
            byte[] b = z.getInputStream(e).readAllBytes();
            // Every resource XML is decoded as UTF-8; only res/values* files get the <id> rewrite
            // and whole-element stripping, while layouts, drawables and the like lose only
            // android:X attributes.
            if (n.endsWith(".xml")) b = sanitize(new String(b, StandardCharsets.UTF_8), fwAttrs, n.startsWith("res/values"), stripped).getBytes(StandardCharsets.UTF_8);
            Files.write(f, b);
          } else if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
            // All jars of all AARs land in one classes directory, so a later AAR overwrites
            // same-named class files; unjar treats only services and kotlin_module entries
            // specially, and the AAR name serves as owner for renaming.
            unjar(z.getInputStream(e), classes, name, kotlinModules, services);
          }
        }
        // Only AARs that contain res/ entries get a -S directory, so aapt is never given a path
        // that does not exist.
        if (hasRes) { resDirs.add(dir.resolve("res")); }
        // The app's own package is left out because aapt already generates its R from the
        // manifest; the contains check lists each library package once in --extra-packages.
        if (!libPkg.equals(pkg) && !packages.contains(libPkg)) packages.add(libPkg);
      }
    }
    // Service files are written only here, after every jar has appended to them; unjar never
    // writes them itself.
    for (Map.Entry<String, ByteArrayOutputStream> s : services.entrySet()) {
      Path f = classes.resolve(s.getKey()); Files.createDirectories(f.getParent()); Files.write(f, s.getValue().toByteArray());
    }
    System.out.println("[AarPrep] unpacked " + aarFiles.size() + " AARs (" + resDirs.size() + " with res/, "
        + stripped[0] + " references to attributes missing from " + framework + " stripped)");

    // ---- merged manifest: app manifest + library <activity> elements
    Document app = parse(Files.newInputStream(appManifest));
    Element application = (Element) app.getElementsByTagName("application").item(0);
    Set<String> have = new HashSet<>();
    NodeList own = application.getElementsByTagName("activity");
    // The app's activities are recorded under absolute class names so that the same activity
    // declared in a library manifest is recognised as a duplicate.
    for (int i = 0; i < own.getLength(); i++) have.add(abs(pkg, ((Element) own.item(i)).getAttributeNS(ANDROID_NS, "name")));
    for (Document m : libManifests) {
      String lp = m.getDocumentElement().getAttribute("package");
      NodeList acts = m.getElementsByTagName("activity");
      for (int i = 0; i < acts.getLength(); i++) {
        // importNode makes a deep copy owned by the app document, which appendChild requires;
        // copies that turn out to be duplicates are simply discarded.
        Element a = (Element) app.importNode(acts.item(i), true);
        String n = abs(lp, a.getAttributeNS(ANDROID_NS, "name"));
        // Set.add returns false for a name already present, so the first declaration wins: the
        // app's own, then the earliest AAR in sorted order.
        if (!have.add(n)) continue;
        // The name is written back in absolute form because a relative name such as ".ui.Foo"
        // would otherwise resolve against the app package; in library com.lib it becomes
        // com.lib.ui.Foo.
        a.setAttributeNS(ANDROID_NS, "android:name", n);
        stripTools(a);
        application.appendChild(a);
      }
    }
    // Blank text nodes are removed before indented output so that the transformer's indentation is
    // not piled on top of the old whitespace.
    trimWhitespace(app.getDocumentElement());
    Files.createDirectories(merged.getParent());
    var tf = TransformerFactory.newInstance().newTransformer();
    tf.setOutputProperty(OutputKeys.INDENT, "yes");
    try (OutputStream os = Files.newOutputStream(merged)) { tf.transform(new DOMSource(app), new StreamResult(os)); }
    // The placeholder is replaced in the serialized text, so it is covered in attributes and text
    // of app and library entries alike.
    Files.writeString(merged, Files.readString(merged).replace("${applicationId}", pkg));

    // ---- aapt
    deleteTree(gen); Files.createDirectories(gen);
    // -m with -J writes one R.java per package into gen; --non-constant-id makes the ids "public
    // static int" without final, which is the exact form the alias regex below looks for;
    // --auto-add-overlay lets later -S directories add resources absent from earlier ones.
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--non-constant-id", "--auto-add-overlay",
        "-M", merged.toString(), "-I", framework, "-J", gen.toString(), "-F", apk.toString()));
    // The app's res is added before the library directories; aapt gives the leftmost -S directory
    // precedence, so app resources override library ones.
    if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
    for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
    Path assets = appManifest.getParent().resolve("assets");
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    cmd.add("--extra-packages"); cmd.add(String.join(":", packages));
    run(cmd);

    // ---- compile R.java
    List<File> rFiles;
    try (Stream<Path> s = Files.walk(gen)) { rFiles = s.filter(p -> p.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toList()); }
    // Library code still reads R.styleable.Foo_android_X for the stripped attributes: alias it to Foo_X
    // (the library's own attribute of the same name, e.g. androidx.core's lStar) so that no NoSuchFieldError occurs.
    int aliases = 0;
    for (File f : rFiles) {
      String src = Files.readString(f.toPath());
      StringBuilder extra = new StringBuilder();
      for (String x : STRIPPED) {
        // Matches styleable index fields of stripped attributes; with x = lStar, "public static
        // int ColorStateListItem_lStar = 2;" yields the alias ColorStateListItem_android_lStar =
        // 2.
        Matcher mm = Pattern.compile("public static int (\\w+)_" + x + " = (\\d+);").matcher(src);
        while (mm.find()) {
          // A prefix ending in "_android" means the field already is an android_ variant; skipping
          // it avoids creating Foo_android_android_X.
          if (mm.group(1).endsWith("_android")) continue;
          String alias = mm.group(1) + "_android_" + x;
          // The space-delimited contains check keeps an alias from being added when a field of
          // that name already exists, which would not compile.
          if (!src.contains(" " + alias + " ")) { extra.append("        public static int ").append(alias).append(" = ").append(mm.group(2)).append(";\n"); aliases++; }
        }
      }
      if (extra.length() > 0) {
        int i = src.indexOf("public static final class styleable {");
        // j points just past the opening brace of the styleable class, so the aliases become its
        // first members.
        int j = src.indexOf('{', i) + 1;
        Files.writeString(f.toPath(), src.substring(0, j) + "\n" + extra + src.substring(j));
      }
    }
    if (!STRIPPED.isEmpty()) System.out.println("[AarPrep] stripped framework attributes " + STRIPPED + "; " + aliases + " R.styleable aliases added");
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
      // Compiled in-process straight into classes next to the unpacked library classes;
      // -implicit:none keeps javac from writing classes for other sources it resolves, and
      // -proc:none turns off annotation processing.
      boolean ok = javac.getTask(null, fm, null, List.of("-d", classes.toString(), "-nowarn", "-proc:none", "-implicit:none", "--release", "17", "-encoding", "UTF-8"),
          null, fm.getJavaFileObjectsFromFiles(rFiles)).call();
      if (!ok) throw new IllegalStateException("javac failed on R.java");
    }

    // ---- Robolectric's build-system API
    Files.createDirectories(testConfig.getParent());
    // Absolute paths, so Robolectric finds the files whatever its working directory.
    Files.writeString(testConfig, "# written by tools/AarPrep.java\n"
        + "android_merged_manifest=" + merged.toAbsolutePath() + "\n"
        + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
        + "android_custom_package=" + pkg + "\n");
    // Written only after every step above succeeded.
    Files.writeString(stampFile, stamp);
    System.out.println("[AarPrep] aapt: R for " + (packages.size() + 1) + " packages (" + rFiles.size() + " R.java), "
        + apk.getFileName() + " " + Files.size(apk) / 1024 + " KiB; done in " + (System.currentTimeMillis() - t0) + " ms");
  }

  /** BuildConfig of the app package: API_BASE_URL, the one setting for the backend address (a Maven property). */
  static void buildConfig(Path out, String pkg, String apiBaseUrl, Path classes) throws Exception {
    Path dir = out.resolve("generated-sources/buildconfig/" + pkg.replace('.', '/'));
    Files.createDirectories(dir); Files.createDirectories(classes);
    Path f = dir.resolve("BuildConfig.java");
    // Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled;
    // a"b becomes a\"b inside the literal.
    String src = "package " + pkg + ";\n\npublic final class BuildConfig {\n"
        + "  public static final boolean DEBUG = true;\n"
        + "  public static final String APPLICATION_ID = \"" + pkg + "\";\n"
        + "  public static final String API_BASE_URL = \"" + apiBaseUrl.replace("\\", "\\\\").replace("\"", "\\\"") + "\";\n}\n";
    // Skips writing and compiling when the source text is unchanged and the class file still
    // exists, so file timestamps stay put.
    if (Files.exists(f) && Files.readString(f).equals(src) && Files.exists(classes.resolve(pkg.replace('.', '/') + "/BuildConfig.class"))) return;
    Files.writeString(f, src);
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
      if (!javac.getTask(null, fm, null, List.of("-d", classes.toString(), "-nowarn", "-proc:none", "--release", "17"),
          null, fm.getJavaFileObjects(f.toFile())).call()) throw new IllegalStateException("javac failed on BuildConfig.java");
    }
  }

  /** References to android:X attributes that the (API 29) framework-res.apk does not define break aapt v1: drop them. */
  static String sanitize(String xml, Set<String> fw, boolean values, int[] count) {
    // aapt2-only syntax: <id name="x"/> (aapt v1 wants <item name="x" type="id"/>)
    if (values) xml = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
    Matcher m;
    StringBuilder sb;
    // Self-closing forms run before the forms with a body; otherwise the body pattern's [^>]*?>
    // could also match "/>" of a dropped element and stretch on to a later closing tag. DOTALL
    // lets a body span lines, and the reluctant .*? stops at the first closing tag.
    Pattern[] pats = values
        ? new Pattern[] {
            Pattern.compile("<attr\\s+name=\"android:(\\w+)\"[^>]*?/>"),
            Pattern.compile("<attr\\s+name=\"android:(\\w+)\"[^>]*?>.*?</attr>", Pattern.DOTALL),
            Pattern.compile("<item\\s+name=\"android:(\\w+)\"[^>]*?/>"),
            Pattern.compile("<item\\s+name=\"android:(\\w+)\"[^>]*?>.*?</item>", Pattern.DOTALL)}
        : new Pattern[] {Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"")};
    for (Pattern p : pats) {
      m = p.matcher(xml); sb = new StringBuilder();
      while (m.find()) {
        // An attribute is kept when the framework defines it; each dropped match is counted and
        // its name recorded for the alias pass.
        boolean drop = !fw.contains(m.group(1));
        if (drop) { count[0]++; STRIPPED.add(m.group(1)); }
        // quoteReplacement is needed because the kept text may contain $ or \, which
        // appendReplacement would otherwise interpret.
        m.appendReplacement(sb, Matcher.quoteReplacement(drop ? "" : m.group()));
      }
      m.appendTail(sb); xml = sb.toString();
    }
    return xml;
  }

  static Set<String> frameworkAttrs(String aapt, String framework) throws Exception {
    // Output is read to the end before waitFor, so a full pipe cannot stall aapt.
    Process p = new ProcessBuilder(aapt, "dump", "resources", framework).redirectErrorStream(true).start();
    Set<String> s = new HashSet<>();
    Pattern pat = Pattern.compile("android:attr/(\\w+)");
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
      for (String l; (l = r.readLine()) != null; ) { Matcher m = pat.matcher(l); if (m.find()) s.add(m.group(1)); }
    }
    // Fewer than 1000 names is taken to mean that the dump did not really list the framework's
    // attributes.
    if (p.waitFor() != 0 || s.size() < 1000) throw new IllegalStateException("cannot read attributes of " + framework);
    return s;
  }

  static void unjar(InputStream in, Path classes, String owner, Map<String, String> kotlinModules,
                    Map<String, ByteArrayOutputStream> services) throws IOException {
    ZipInputStream z = new ZipInputStream(in);
    for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
      String n = e.getName();
      if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
      byte[] b = z.readAllBytes();
      // Service files from different jars are concatenated, with a newline after each part so that
      // the last line of one jar does not run into the first line of the next.
      if (n.startsWith("META-INF/services/")) {
        services.computeIfAbsent(n, k -> new ByteArrayOutputStream()).write(b);
        services.get(n).write('\n');
        continue;
      }
      if (n.startsWith("META-INF/") && n.endsWith(".kotlin_module")) {
        String prev = kotlinModules.putIfAbsent(n, owner);
        // Only a clash with another AAR renames, adding the owner before the suffix, e.g.
        // META-INF/x.kotlin_module becomes META-INF/x__lib-1.0.kotlin_module; jars of the same AAR
        // overwrite each other.
        if (prev != null && !prev.equals(owner)) n = n.replace(".kotlin_module", "__" + owner + ".kotlin_module");
      }
      Path f = classes.resolve(n);
      Files.createDirectories(f.getParent());
      Files.write(f, b);
    }
  }

  /**
   * ".Main" in com.app gives com.app.Main, "Main" gives com.app.Main too, and "x.y.Main" is kept
   * as it is.
   */
  static String abs(String pkg, String n) { return n.startsWith(".") ? pkg + n : (n.contains(".") ? n : pkg + "." + n); }

  static void stripTools(Element e) {
    NamedNodeMap at = e.getAttributes();
    // Iterates backwards because removing from the live attribute map shifts the later indices.
    for (int i = at.getLength() - 1; i >= 0; i--) if (TOOLS_NS.equals(at.item(i).getNamespaceURI())) e.removeAttributeNode((Attr) at.item(i));
    NodeList c = e.getChildNodes();
    for (int i = 0; i < c.getLength(); i++) if (c.item(i) instanceof Element) stripTools((Element) c.item(i));
  }

  static void trimWhitespace(Node n) {
    NodeList c = n.getChildNodes();
    // Backwards for the same reason: the child list is live and shrinks as blank text nodes are
    // removed.
    for (int i = c.getLength() - 1; i >= 0; i--) {
      Node k = c.item(i);
      if (k.getNodeType() == Node.TEXT_NODE && k.getTextContent().isBlank()) n.removeChild(k); else trimWhitespace(k);
    }
  }

  static Document parse(InputStream in) throws Exception {
    // Namespace awareness is required for getAttributeNS and for the tools namespace check;
    // try(in) closes the stream even when parsing fails.
    var f = DocumentBuilderFactory.newInstance(); f.setNamespaceAware(true);
    try (in) { return f.newDocumentBuilder().parse(in); }
  }

  static void run(List<String> cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // All output is read before waitFor so the process cannot block on a full pipe; on failure it
    // is printed and the command in the message is cut to 300 characters.
    String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    if (rc != 0) {
      System.err.println(output);
      String line = String.join(" ", cmd);
      throw new IllegalStateException("aapt failed (" + rc + "): " + line.substring(0, Math.min(300, line.length())) + " ...");
    }
    // Successful output is shown only when the aarprep.verbose system property is true.
    if (!output.isBlank() && Boolean.getBoolean("aarprep.verbose")) System.out.println(output);
  }

  static String signature(List<Path> aars, Path manifest, Path res, Path self) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    List<Path> inputs = new ArrayList<>(aars);
    inputs.add(manifest); inputs.add(self);
    for (Path dir : List.of(res, manifest.getParent().resolve("assets")))
      if (Files.isDirectory(dir)) try (Stream<Path> s = Files.walk(dir)) { s.filter(Files::isRegularFile).sorted().forEach(inputs::add); }
    // Each input contributes its path, size and modification time rather than its content, so
    // touching, adding or removing a file changes the digest; the walks are sorted to keep the
    // order stable.
    for (Path p : inputs) md.update((p + "|" + Files.size(p) + "|" + Files.getLastModifiedTime(p).toMillis() + "\n").getBytes(StandardCharsets.UTF_8));
    return HexFormat.of().formatHex(md.digest());
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    // Reverse order deletes children before their parent directories, since Files.delete fails on
    // a directory that is not empty.
    try (Stream<Path> s = Files.walk(p)) { for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q); }
  }
}
