import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by exec-maven-plugin in generate-sources (Java 11+ single-file launch: java AndroidResources.java ...).
 *  1. unpacks every AAR dependency into target/aar/NAME/ and patches its res/ so that Android 10's aapt 1 accepts it;
 *  2. extracts the AARs' classes.jar (+ libs/*.jar) into target/classes (test-only AARs into target/test-classes),
 *     because Maven puts no AAR on a class path;
 *  3. runs aapt package: app res first, then each AAR's res as an overlay, --extra-packages for every library
 *     whose R.txt is not empty, producing target/generated-sources/r/**\/R.java and target/resources.ap_.
 * Arguments are key=value: target, mainAars, testAars (files with path-separator lists from dependency:build-classpath),
 * manifest, res, assets, aapt, framework, and customPackage (the R class's package when it differs from the manifest's).
 */
public class AndroidResources {
    static Map<String, String> a = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String s : args) { int i = s.indexOf('='); a.put(s.substring(0, i), s.substring(i + 1)); }
        Path target = Paths.get(a.get("target"));
        if (!Files.exists(Paths.get(a.get("framework"))))
            throw new IllegalStateException(a.get("framework") + " is missing: apt-get install -y aapt android-framework-res");
        List<Path> mainAars = readList(a.get("mainAars"));
        List<Path> testAars = readList(a.get("testAars"));
        testAars.removeAll(mainAars);
        Path aarRoot = target.resolve("aar");
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");

        List<Path> resDirs = new ArrayList<>();
        List<String> extraPackages = new ArrayList<>();
        for (Path aar : mainAars) {
            Path dir = unpack(aar, aarRoot, classes);
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
            Path rtxt = dir.resolve("R.txt");
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) extraPackages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
        }
        for (Path aar : testAars) unpack(aar, aarRoot, testClasses);

        Path manifest = Paths.get(a.get("manifest")), res = Paths.get(a.get("res")), assets = Paths.get(a.get("assets"));
        Path gen = target.resolve("generated-sources/r"), apk = target.resolve("resources.ap_");
        List<String> cmd = new ArrayList<>(List.of(a.getOrDefault("aapt", "aapt"), "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", a.get("framework"), "-J", gen.toString(), "-F", apk.toString()));
        if (Files.isDirectory(res)) { cmd.add("-S"); cmd.add(res.toString()); }
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        if (a.containsKey("customPackage")) { cmd.add("--custom-package"); cmd.add(a.get("customPackage")); }
        if (!extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extraPackages)); }

        // Up to date? Then keep R.java untouched so that javac does not recompile everything.
        Path stamp = target.resolve("aar/aapt-command.txt");
        String cmdText = String.join(" ", cmd);
        long newest = Stream.of(manifest, res, assets).filter(Files::exists).mapToLong(AndroidResources::newestIn).max().orElse(0);
        for (Path p : mainAars) newest = Math.max(newest, Files.getLastModifiedTime(p).toMillis());
        if (Files.exists(apk) && Files.exists(gen) && Files.exists(stamp)
                && Files.readString(stamp).equals(cmdText) && Files.getLastModifiedTime(apk).toMillis() >= newest) {
            System.out.println("[android] resources up to date: " + apk);
            return;
        }
        Files.createDirectories(gen);
        System.out.println("[android] " + cmdText);
        Process p;
        try {
            p = new ProcessBuilder(cmd).inheritIO().start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot run " + cmd.get(0) + ": apt-get install -y aapt android-framework-res", e);
        }
        int rc = p.waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed with exit code " + rc);
        Files.createDirectories(stamp.getParent());
        Files.writeString(stamp, cmdText);
    }

    static List<Path> readList(String file) throws IOException {
        if (file == null || !Files.exists(Paths.get(file))) return new ArrayList<>();
        String s = Files.readString(Paths.get(file)).trim();
        if (s.isEmpty()) return new ArrayList<>();
        return Arrays.stream(s.split(Pattern.quote(File.pathSeparator))).map(Paths::get).collect(Collectors.toCollection(ArrayList::new));
    }

    static long newestIn(Path p) {
        try (Stream<Path> s = Files.walk(p)) {
            return s.mapToLong(f -> f.toFile().lastModified()).max().orElse(0);
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** Unzips aar into aarRoot/NAME (once), patches its res/, and extracts its jars into classesDir. */
    static Path unpack(Path aar, Path aarRoot, Path classesDir) throws IOException {
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = aarRoot.resolve(name);
        Path done = dir.resolve(".unpacked");   // holds one class file name, to notice a cleaned target/classes
        if (Files.exists(done) && Files.getLastModifiedTime(done).compareTo(Files.getLastModifiedTime(aar)) >= 0) {
            String sample = Files.readString(done);
            if (sample.isEmpty() || Files.exists(classesDir.resolve(sample))) return dir;
        }
        deleteTree(dir);
        unzip(aar, dir);
        Path res = dir.resolve("res");
        if (Files.isDirectory(res)) patchRes(res);
        Files.createDirectories(classesDir);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs")))
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(f -> f.toString().endsWith(".jar")).sorted().forEach(jars::add); }
        String sample = "";
        for (Path jar : jars) { String s = unzip(jar, classesDir); if (sample.isEmpty() && s != null) sample = s; }
        Files.writeString(done, sample);
        return dir;
    }

    /** Returns the name of one .class entry, or null. */
    static String unzip(Path zip, Path dest) throws IOException {
        Files.createDirectories(dest);
        String sample = null;
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().equals("META-INF/MANIFEST.MF")) continue;
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) throw new IOException("bad zip entry " + e.getName());
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                if (sample == null && e.getName().endsWith(".class")) sample = e.getName();
            }
        }
        return sample;
    }

    // aapt 1 (Android 10) does not understand some things that aapt2-era AARs contain.
    static final Pattern ID_TAG = Pattern.compile("<id name=\"([^\"]*)\"\\s*/>");                                 // <id name="x"/>
    static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen name=\"([^\"]*)\">\\s*([-0-9.]+%p?)\\s*</dimen>");
    static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("<attr( format=\"[^\"]*\")? name=\"(android:[^\"]*)\"( format=\"[^\"]*\")?");

    static final Pattern API_QUALIFIER = Pattern.compile("-v(\\d+)$");

    static void patchRes(Path res) throws IOException {
        // Resources for API levels above the framework aapt compiles against (Android 10 = 29) may reference
        // android: symbols it does not know (e.g. values-v31 -> @android:color/system_neutral1_1000): drop them.
        int maxApi = Integer.parseInt(a.getOrDefault("maxResApi", "29"));
        try (Stream<Path> s = Files.list(res)) {
            for (Path d : s.collect(Collectors.toList())) {
                Matcher m = API_QUALIFIER.matcher(d.getFileName().toString());
                if (m.find() && Integer.parseInt(m.group(1)) > maxApi) deleteTree(d);
            }
        }
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList()); }
        for (Path f : files) {
            String dirName = f.getParent().getFileName().toString();
            String text = Files.readString(f, StandardCharsets.UTF_8), t = text;
            if (dirName.startsWith("values")) {
                // "<id name=..."/>" is aapt2 shorthand for <item type="id" .../>
                t = ID_TAG.matcher(t).replaceAll("<item type=\"id\" name=\"$1\"/>");
                // <declare-styleable> entries may re-declare a format for android: attributes; aapt 1 calls that a redefinition
                t = ANDROID_ATTR_FORMAT.matcher(t).replaceAll("<attr name=\"$2\"");
                // aapt2 takes a fraction in <dimen>; aapt 1 needs it spelled as an item
                t = FRACTION_DIMEN.matcher(t).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
            } else {
                // aapt2 allows @id/x before the @+id/x that defines it; aapt 1 does not, while @+id/x is accepted anywhere
                t = t.replace("\"@id/", "\"@+id/");
            }
            if (!t.equals(text)) Files.writeString(f, t, StandardCharsets.UTF_8);
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        Matcher m = Pattern.compile("\\bpackage=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IOException("no package in " + manifest);
        return m.group(1);
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
