import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/** Copies the classes of each AAR in a folder (classes.jar and libs/*.jar) into a classes folder. */
public class UnpackAar {
    public static void main(String[] args) throws IOException {
        File[] aars = new File(args[0]).listFiles((d, n) -> n.endsWith(".aar"));
        // listFiles gives null when the first argument is not a readable folder; then nothing is
        // copied.
        if (aars == null) return;
        for (File aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), Paths.get(args[1]));
                    }
                }
            }
        }
    }

    static void unjar(InputStream in, Path out) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path p = out.resolve(e.getName()).normalize();
                // Skips any entry whose normalized path does not start with the output folder.
                if (!p.startsWith(out)) continue;
                Files.createDirectories(p.getParent());
                Files.copy(jar, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
