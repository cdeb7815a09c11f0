/*
 * Builds a map from "type/name" keys to hex ids by scanning the class bodies of R.java. It then
 * deletes any previous output tree and copies res/ into it file by file. During the copy it
 * records which resources res/ defines and which ids layout or other XML files name as "@+id/...".
 * Finally it writes the two generated XML files from those sets. Clearing the output must come
 * before copying, because Files.copy without REPLACE_EXISTING throws if the target exists.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build step: java tools/PinResourceIds.java R.java res target/res
 * copies res/ to target/res and adds values/public.xml, pinning each resource that res/ defines
 * to its id in the committed R.java (aapt 1 refuses a public entry that is not defined), and
 * values/pinned_ids.xml, defining each pinned id that res/ only names as "@+id/...".
 */
public class PinResourceIds {
    public static void main(String[] args) throws IOException {
        String r = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        Path res = Paths.get(args[1]);
        Path out = Paths.get(args[2]);
        Map<String, String> ids = new LinkedHashMap<>();
        // The lazy body stops at the first newline followed by whitespace and a closing brace. For
        // example, class string containing "app_name = 0x7F040000;" yields the key
        // "string/app_name" mapped to "0x7f040000".
        Matcher cls = Pattern.compile("public static final class (\\w+)\\s*\\{(.*?)\\n\\s*\\}", Pattern.DOTALL).matcher(r);
        while (cls.find()) {
            Matcher f = Pattern.compile("public static final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)\\s*;").matcher(cls.group(2));
            while (f.find()) {
                ids.put(cls.group(1) + "/" + f.group(1), f.group(2).toLowerCase());
            }
        }

        if (Files.exists(out)) {
            try (Stream<Path> old = Files.walk(out)) {
                // Reverse order visits children before their parent directories, so each directory
                // is empty when it is deleted; failed deletes are ignored.
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        TreeSet<String> defined = new TreeSet<>();
        TreeSet<String> plusIds = new TreeSet<>();
        // Dots in names become underscores to match R field names, so style "Theme.App" is
        // recorded as style/Theme_App. Every *array tag collapses to "array".
        Pattern value = Pattern.compile("<(string|color|dimen|bool|integer|style|attr|string-array|integer-array|array|plurals|drawable)\\s[^>]*?name=\"([\\w.]+)\"");
        // The two alternatives cover either attribute order: groups 1 and 2 match when type
        // precedes name, and groups 3 and 4 otherwise.
        Pattern item = Pattern.compile("<item\\s[^>]*?type=\"(\\w+)\"[^>]*?name=\"(\\w+)\"|<item\\s[^>]*?name=\"(\\w+)\"[^>]*?type=\"(\\w+)\"");
        Pattern plusId = Pattern.compile("@\\+id/(\\w+)");
        try (Stream<Path> files = Files.walk(res)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path target = out.resolve(res.relativize(p).toString());
                Files.createDirectories(target.getParent());
                Files.copy(p, target);
                // The qualifier suffix is dropped, so "drawable-hdpi" and "values-en" become
                // "drawable" and "values".
                String dir = p.getParent().getFileName().toString().split("-")[0];
                String name = p.getFileName().toString();
                if (dir.equals("values")) {
                    String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
                    Matcher m = value.matcher(text);
                    while (m.find()) {
                        String type = m.group(1).endsWith("array") ? "array" : m.group(1);
                        defined.add(type + "/" + m.group(2).replace('.', '_'));
                    }
                    m = item.matcher(text);
                    while (m.find()) {
                        defined.add(m.group(1) != null ? m.group(1) + "/" + m.group(2) : m.group(4) + "/" + m.group(3));
                    }
                } else {
                    // The name is cut at its first dot, so "icon.9.png" in drawable-hdpi gives
                    // drawable/icon.
                    defined.add(dir + "/" + name.substring(0, name.indexOf('.')));
                    if (name.endsWith(".xml")) {
                        Matcher m = plusId.matcher(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
                        while (m.find()) {
                            plusIds.add(m.group(1));
                        }
                    }
                }
            }
        }

        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder idItems = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : plusIds) {
            // Only ids that R.java pins and no values file defines get an item, which avoids
            // defining an id twice. Adding the id to defined makes the next loop emit a public
            // entry for it.
            if (ids.containsKey("id/" + id) && !defined.contains("id/" + id)) {
                idItems.append("    <item type=\"id\" name=\"").append(id).append("\" />\n");
                defined.add("id/" + id);
            }
        }
        // The TreeSet keeps the output sorted. Defined resources that have no id in R.java get no
        // public entry.
        for (String entry : defined) {
            String pinned = ids.get(entry);
            if (pinned != null) {
                String[] typeName = entry.split("/");
                pub.append("    <public type=\"").append(typeName[0]).append("\" name=\"").append(typeName[1])
                        .append("\" id=\"").append(pinned).append("\" />\n");
            }
        }
        Files.createDirectories(out.resolve("values"));
        Files.write(out.resolve("values/public.xml"), (pub + "</resources>\n").getBytes(StandardCharsets.UTF_8));
        Files.write(out.resolve("values/pinned_ids.xml"), (idItems + "</resources>\n").getBytes(StandardCharsets.UTF_8));
    }
}
