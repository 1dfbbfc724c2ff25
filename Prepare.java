import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The build's one helper, run by maven-antrun before Kotlin compiles (args: the project's base dir).
 * 1. Copies every entry of each AAR's classes.jar and libs/*.jar (target/aars) into target/classes,
 *    since Maven puts no AAR on a class path.
 * 2. Runs Debian's aapt v1 over src/main/res, src/main/assets and the AARs' resources: it writes the
 *    app's and the libraries' R classes (target/generated-sources/r) and the resource APK that
 *    Robolectric loads (named in com/android/tools/test_config.properties).
 * 3. Copies the Kotlin sources not named in excluded.txt into target/selected-src.
 */
public class Prepare {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path aarRes = target.resolve("aar-res");
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(classes);
        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        List<String> packages = new ArrayList<>();
        List<String> resDirs = new ArrayList<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = aarRes.resolve(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/") && !e.isDirectory()) {
                        Path dest = out.resolve(n);
                        Files.createDirectories(dest.getParent());
                        byte[] bytes = zip.getInputStream(e).readAllBytes();
                        if (n.startsWith("res/values") && n.endsWith(".xml")) bytes = fixValues(bytes);
                        Files.write(dest, bytes);
                    } else if (n.equals("AndroidManifest.xml")) {
                        String m = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        Matcher pk = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                        if (pk.find()) packages.add(pk.group(1));
                    }
                }
            }
            if (Files.isDirectory(out.resolve("res"))) resDirs.add(out.resolve("res").toString());
        }

        deleteTree(rDir);
        Files.createDirectories(rDir);
        Path apk = target.resolve("resources.ap_");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-J", rDir.toString(), "-F", apk.toString(), "-S", base.resolve("src/main/res").toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        }
        for (String r : resDirs) cmd.addAll(List.of("-S", r));
        List<String> extra = packages.stream().distinct().filter(p -> !p.equals("com.mireto.companion"))
                .collect(Collectors.toList());
        if (!extra.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", extra)));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // core's ColorStateListItem_android_lStar (API 31) was dropped for aapt; the code still names it.
        try (Stream<Path> s = Files.walk(rDir)) {
            for (Path r : s.filter(p -> p.getFileName().toString().equals("R.java")).collect(Collectors.toList())) {
                String src = Files.readString(r);
                Matcher m = Pattern.compile("public static final int ColorStateListItem_lStar=(\\d+);").matcher(src);
                if (m.find()) {
                    src = src.replace(m.group(0), m.group(0)
                            + "\n        public static final int ColorStateListItem_android_lStar=" + m.group(1) + ";");
                    Files.writeString(r, src);
                }
            }
        }
        Path config = classes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\nandroid_merged_manifest="
                + base.resolve("src/main/AndroidManifest.xml") + "\nandroid_custom_package=com.mireto.companion\n");

        Path src = base.resolve("src/main/java");
        Path selected = target.resolve("selected-src");
        Set<String> excluded = new HashSet<>();
        Path list = base.resolve("excluded.txt");
        if (Files.exists(list)) {
            for (String line : Files.readAllLines(list)) {
                String t = line.trim();
                if (!t.isEmpty() && !t.startsWith("#")) excluded.add(t);
            }
        }
        deleteTree(selected);
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String rel = base.relativize(p).toString().replace('\\', '/');
                if (excluded.contains(rel)) continue;
                Path dest = selected.resolve(src.relativize(p));
                Files.createDirectories(dest.getParent());
                Files.copy(p, dest);
            }
        }
    }

    /** aapt v1 reads neither the short `<id name=..>` form nor API 31's android:lStar. */
    static byte[] fixValues(byte[] bytes) {
        String s = new String(bytes, StandardCharsets.UTF_8);
        s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        s = s.replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static void unjar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path dest = classes.resolve(e.getName());
            Files.createDirectories(dest.getParent());
            Files.copy(jar, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
