// Stand-in data for StandInServer (a test double of the file host, config backend, web search and promote list):
// loads the config, catalog and promote files from the data folder and answers searches over them. Not real data.
package stubs.server;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;

final class Catalog {

    static final class Folder {
        String id, name;
    }

    static final class Entry {
        String id, name, folderId, content, mimeType, modified, thumbnail;
        String artist, title, album, year, bitrate, samplerate, length;
        long size, downloads, time;
        boolean preview;

        boolean isAudio() {
            return "audio/mpeg".equalsIgnoreCase(mimeType);
        }

        String baseName() {
            int dot = name.lastIndexOf('.');
            return dot > 0 ? name.substring(0, dot) : name;
        }
    }

    static final class Promote {
        String name, link, icon;
    }

    final Path dir;
    final Path filesDir;
    final Properties config = new Properties();
    final List<Folder> folders = new ArrayList<>();
    final List<Entry> files = new ArrayList<>();
    final List<Promote> promotes = new ArrayList<>();
    /** The words of all folder and file names, lower-case. */
    final TreeSet<String> words = new TreeSet<>();

    Catalog(Path dir) throws IOException {
        this.dir = dir;
        this.filesDir = dir.resolve("files");
        try (Reader in = Files.newBufferedReader(dir.resolve("config.properties"), StandardCharsets.UTF_8)) {
            config.load(in);
        }
        for (String[] f : records("catalog.txt")) {
            if (f[0].equals("folder") && f.length >= 3) {
                Folder d = new Folder();
                d.id = f[1];
                d.name = f[2];
                folders.add(d);
            } else if (f[0].equals("file") && f.length >= 19) {
                Entry e = new Entry();
                e.id = f[1];
                e.name = f[2];
                e.folderId = f[3];
                e.content = f[4];
                e.size = Long.parseLong(f[5]);
                e.downloads = Long.parseLong(f[6]);
                e.time = Long.parseLong(f[7]);
                e.modified = f[8];
                e.mimeType = f[9];
                e.artist = f[10];
                e.title = f[11];
                e.album = f[12];
                e.year = f[13];
                e.bitrate = f[14];
                e.samplerate = f[15];
                e.length = f[16];
                e.thumbnail = f[17];
                e.preview = f[18].equalsIgnoreCase("yes");
                long real = Files.size(filesDir.resolve(e.content));
                if (real != e.size) {
                    throw new IOException("catalog size of " + e.id + " is " + e.size + " but " + e.content + " has " + real + " bytes");
                }
                files.add(e);
            } else {
                throw new IOException("bad catalog line: " + String.join("|", f));
            }
        }
        for (String[] f : records("promote.txt")) {
            Promote p = new Promote();
            p.name = f[0];
            p.link = f[1];
            p.icon = f[2];
            promotes.add(p);
        }
        for (Folder d : folders) {
            words.addAll(words(d.name));
        }
        for (Entry e : files) {
            words.addAll(words(e.name));
        }
    }

    /** Non-empty, non-comment lines split on '|' (empty trailing fields kept). */
    private List<String[]> records(String name) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                out.add(line.split("\\|", -1));
            }
        }
        return out;
    }

    String conf(String key) {
        return config.getProperty(key, "");
    }

    Folder folder(String id) {
        for (Folder d : folders) {
            if (d.id.equals(id)) {
                return d;
            }
        }
        return null;
    }

    Entry file(String id) {
        for (Entry e : files) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }

    List<Entry> inFolder(String folderId) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : files) {
            if (e.folderId.equals(folderId)) {
                out.add(e);
            }
        }
        return out;
    }

    static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        for (String w : s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!w.isEmpty()) {
                out.add(w);
            }
        }
        return out;
    }

    static List<String> queryWords(String q) {
        List<String> out = new ArrayList<>();
        if (q != null) {
            for (String w : q.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
                if (!w.isEmpty()) {
                    out.add(w);
                }
            }
        }
        return out;
    }

    /** True when the name contains every query word (case-insensitive). */
    static boolean matches(String name, List<String> queryWords) {
        String n = name.toLowerCase(Locale.ROOT);
        for (String w : queryWords) {
            if (!n.contains(w)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Files of the type (the name's extension; null = all) matching the query, sorted by "field,dir"
     * (field downloads..., time, name or size; dir desc unless ",asc"; anything else keeps catalog order).
     */
    List<Entry> search(String type, String query, String sort) {
        List<String> qw = queryWords(query);
        List<Entry> out = new ArrayList<>();
        for (Entry e : files) {
            boolean typeOk = type == null || type.isEmpty()
                    || e.name.toLowerCase(Locale.ROOT).endsWith("." + type.toLowerCase(Locale.ROOT));
            if (typeOk && matches(e.name, qw)) {
                out.add(e);
            }
        }
        if (sort != null && !sort.isEmpty()) {
            String[] s = sort.toLowerCase(Locale.ROOT).split(",");
            Comparator<Entry> c = null;
            if (s[0].startsWith("downloads")) {
                c = Comparator.comparingLong(e -> e.downloads);
            } else if (s[0].equals("time")) {
                c = Comparator.comparingLong(e -> e.time);
            } else if (s[0].equals("name")) {
                c = Comparator.comparing(e -> e.name.toLowerCase(Locale.ROOT));
            } else if (s[0].equals("size")) {
                c = Comparator.comparingLong(e -> e.size);
            }
            if (c != null) {
                out.sort(s.length > 1 && s[1].trim().equals("asc") ? c : c.reversed());
            }
        }
        return out;
    }

    /**
     * The query with each word that is not a catalog word replaced by the first catalog word one edit away,
     * or null when no word was replaced.
     */
    String corrected(String query) {
        List<String> qw = queryWords(query);
        boolean changed = false;
        for (int i = 0; i < qw.size(); i++) {
            String w = qw.get(i);
            if (!words.contains(w)) {
                for (String c : words) {
                    if (levenshtein(w, c) == 1) {
                        qw.set(i, c);
                        changed = true;
                        break;
                    }
                }
            }
        }
        return changed ? String.join(" ", qw) : null;
    }

    static int levenshtein(String a, String b) {
        int[] prev = new int[b.length() + 1];
        int[] cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int sub = prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                cur[j] = Math.min(sub, Math.min(prev[j], cur[j - 1]) + 1);
            }
            int[] t = prev;
            prev = cur;
            cur = t;
        }
        return prev[b.length()];
    }
}
