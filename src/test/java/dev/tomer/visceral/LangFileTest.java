/*
 * Checks that every translation key the main sources name by a string literal has an entry in the
 * English language file. Each .java file under src/main/java is read with its comments blanked,
 * and the literals that match KEY are collected. Matches whose line text before them matches
 * NOT_A_KEY are dropped, and the rest are looked up in en_us.json on the test classpath. Both
 * source paths are relative, so the test must run with the project root as its working directory.
 */
package dev.tomer.visceral;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class LangFileTest {
    /** A translation key of the mod's own, named by a literal that is not a prefix joined to more. */
    private static final Pattern KEY = Pattern.compile("\"((?:visceral|key|itemGroup|(?:item|block|entity|effect|death\\.attack)\\.visceral)"
            + "\\.[A-Za-z0-9_.]*[A-Za-z0-9_])\"(?!\\s*\\+)");
    /** Literals that are no keys: a system property's name, and the prefix a settings choice names its values by. */
    private static final Pattern NOT_A_KEY = Pattern.compile("(getProperty\\(|choice\\([^()]*,)\\s*$");

    /** The source with its comments blanked, so a key a comment only mentions is not counted. */
    private static String code(String source) {
        StringBuilder out = new StringBuilder(source.length());
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            // A quote opens a literal. The scan skips two characters after each backslash, so an
            // escaped quote does not end it, and the whole literal is copied, so a "//" inside a
            // string is not taken for a comment.
            if (c == '"' || c == '\'') {
                int end = i + 1;
                while (source.charAt(end) != c) end += source.charAt(end) == '\\' ? 2 : 1;
                out.append(source, i, end + 1);
                i = end;
            } else if (source.startsWith("//", i)) {
                // Sets i to just before the newline, so the loop's i++ lands on it and the newline
                // is kept. This keeps the line structure the test relies on when it cuts out the
                // text before a match.
                i = source.indexOf('\n', i) - 1;
            } else if (source.startsWith("/*", i)) {
                i = source.indexOf("*/", i) + 1;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    @Test
    void everyTranslationKeyTheCodeNamesByALiteralHasAnEnglishEntry() throws Exception {
        JsonObject lang;
        try (InputStream in = LangFileTest.class.getResourceAsStream("/assets/visceral/lang/en_us.json")) {
            assertNotNull(in, "assets/visceral/lang/en_us.json");
            lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        Set<String> missing = new TreeSet<>();
        int named = 0;
        List<Path> sources;
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            sources = files.filter(p -> p.toString().endsWith(".java")).toList();
        }
        for (Path file : sources) {
            String code = code(Files.readString(file));
            Matcher m = KEY.matcher(code);
            while (m.find()) {
                // Takes the text from the start of the match's line up to the literal. On the
                // first line lastIndexOf gives -1, so the start is 0. For example,
                // System.getProperty("visceral.x") leaves a prefix ending in "getProperty(", which
                // NOT_A_KEY matches, so that literal is skipped.
                String before = code.substring(code.lastIndexOf('\n', m.start()) + 1, m.start());
                if (NOT_A_KEY.matcher(before).find()) continue;
                // Counts every occurrence, repeats included. The TreeSet below keeps each missing
                // key and file pair once, in sorted order.
                named++;
                if (!lang.has(m.group(1))) missing.add(m.group(1) + " (" + file.getFileName() + ")");
            }
        }
        // A floor on the number of keys found, so a pattern that stops matching fails the test
        // instead of passing with nothing missing.
        assertTrue(named > 300, "keys found: " + named);
        assertTrue(missing.isEmpty(), "no English for " + missing);
    }
}
