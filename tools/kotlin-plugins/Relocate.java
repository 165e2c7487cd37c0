/*
 * Copies each entry of the jar named by the first argument into the jar named by the second,
 * renaming references under the FROM prefix to TO. Class files are rewritten through an ASM
 * ClassRemapper driven by the prefix-swapping Remapper, and META-INF files get a text replacement
 * of the dotted prefix.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Copies a Kotlin compiler-plugin jar built for kotlin-compiler-embeddable (IntelliJ classes relocated to
 * org.jetbrains.kotlin.com.intellij) so that it links against the unshaded kotlin-compiler that
 * kotlin-maven-plugin runs (com.intellij). usage: java -cp asm.jar:asm-commons.jar Relocate.java IN.jar OUT.jar
 */
public class Relocate {
    static final String FROM = "org/jetbrains/kotlin/com/intellij/", TO = "com/intellij/";

    public static void main(String[] a) throws IOException {
        Remapper r = new Remapper() {
            @Override public String map(String name) {
                // Example: org/jetbrains/kotlin/com/intellij/psi/PsiElement becomes
                // com/intellij/psi/PsiElement, and names without the prefix pass through
                // unchanged.
                return name.startsWith(FROM) ? TO + name.substring(FROM.length()) : name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(a[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(a[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] b = in.readAllBytes();
                String name = e.getName().replace(FROM.replace('/', '.'), TO.replace('/', '.'));
                if (name.endsWith(".class")) {
                    // Flag 0 computes neither max stack nor frames; the existing ones are carried
                    // over, which suffices because remapping only renames types.
                    ClassWriter w = new ClassWriter(0);
                    new ClassReader(b).accept(new ClassRemapper(w, r), 0);
                    b = w.toByteArray();
                } else if (name.startsWith("META-INF/") && !e.isDirectory()) {
                    // ISO-8859-1 maps each byte to one char and back, so non-ASCII bytes survive
                    // the round trip unchanged.
                    b = new String(b, StandardCharsets.ISO_8859_1).replace(FROM.replace('/', '.'), TO.replace('/', '.'))
                            .getBytes(StandardCharsets.ISO_8859_1);
                }
                // A fresh ZipEntry drops the old size and CRC, which would no longer match the
                // rewritten bytes.
                out.putNextEntry(new ZipEntry(name));
                out.write(b);
                out.closeEntry();
            }
        }
    }
}
