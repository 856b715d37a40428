package net.ralsania.cdisc.core;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Manifest describing the published rule packages, stored as {@value #FILE_NAME}
 * beside the package files.
 *
 * @param generatedFrom source this manifest was derived from
 * @param packages      one entry per published package file
 */
public record RulePackageManifest(
        @JsonProperty("generatedFrom") String generatedFrom,
        @JsonProperty("packages") List<Entry> packages) {

    /** One manifest entry: the package file plus its flattened coordinates. */
    public record Entry(
            @JsonProperty("file") String file,
            @JsonProperty("family") String family,
            @JsonProperty("standard") String standard,
            @JsonProperty("version") String version,
            @JsonProperty("ruleCount") int ruleCount) { }

    /** Conventional location of the manifest, relative to the rules directory. */
    public static final String FILE_NAME = "packages.json";

    /**
     * Unknown JSON properties are ignored, so a manifest carrying extra fields still loads.
     */
    private static final ObjectMapper READER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final ObjectMapper WRITER = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT);

    /**
     * Null fields become "" and an empty list, so callers never null-check; List.copyOf also makes
     * packages immutable and throws on null entries.
     */
    public RulePackageManifest {
        generatedFrom = generatedFrom == null ? "" : generatedFrom;
        packages = packages == null ? List.of() : List.copyOf(packages);
    }

    /**
     * Defaults generatedFrom to "rules-src", which is also what an absent manifest file reports.
     */
    public RulePackageManifest(List<Entry> packages) {
        this("rules-src", packages);
    }

    /** Load a manifest from the canonical file; an empty manifest if the file is absent. */
    public static RulePackageManifest load(Path rulesDir) throws IOException {
        Path p = rulesDir.resolve(FILE_NAME);
        // A missing file is not an error; it yields an empty manifest with no entries.
        if (!Files.exists(p)) {
            return new RulePackageManifest(List.of());
        }
        try (InputStream in = Files.newInputStream(p)) {
            return READER.readValue(in, RulePackageManifest.class);
        }
    }

    /** Write the manifest to the canonical file. */
    public void writeTo(Path rulesDir) throws IOException {
        // Adds a trailing newline so the written file ends with one.
        String json = WRITER.writeValueAsString(this) + "\n";
        Files.writeString(rulesDir.resolve(FILE_NAME), json, StandardCharsets.UTF_8);
    }

    /** Find an entry matching family/standard/version (case-insensitive). */
    public Optional<Entry> find(String family, String standard, String version) {
        // If several entries match, the first in list order wins.
        return packages.stream()
                .filter(e -> eqTok(e.family(), family)
                        && eqTok(e.standard(), standard)
                        && eqTok(e.version(), version))
                .findFirst();
    }

    /** Entries whose family matches (case-insensitive), e.g. SDTM, ADaM, SEND. */
    public List<Entry> forFamily(String family) {
        return packages.stream().filter(e -> eqTok(e.family(), family)).toList();
    }

    /**
     * Entries for one standard/version, spanning every family. Matching is by
     * standard/version only.
     */
    public List<Entry> forStandardVersion(String standard, String version) {
        return packages.stream()
                .filter(e -> eqTok(e.standard(), standard) && eqTok(e.version(), version))
                .toList();
    }

    /** Resolve entries to paths under {@code rulesDir}. */
    public static List<Path> toPaths(Path rulesDir, List<Entry> entries) {
        return entries.stream().map(e -> rulesDir.resolve(e.file())).toList();
    }

    /**
     * Delete published {@code rules-*.json} package files directly under {@code dir} that are
     * NOT in {@code keep} and are not one of the known non-package files.
     */
    public static void pruneStalePackages(Path dir, Set<String> keep) throws IOException {
        List<Path> stale;
        // Files.list holds a directory handle, so it is closed before deleting. Collecting first
        // avoids deleting while iterating. Only direct children are listed.
        try (Stream<Path> files = Files.list(dir)) {
            // Package-shaped sidecar files are not packages and must never be deleted here.
            stale = files
                    .filter(p -> {
                        Path fileName = p.getFileName();
                        // getFileName is null for a root path; "" then fails the prefix test.
                        String n = fileName == null ? "" : fileName.toString();
                        return n.startsWith("rules-") && n.endsWith(".json") && !keep.contains(n)
                                && !NON_PACKAGE_FILES.contains(n);
                    })
                    .toList();
        }
        // A failed delete throws and leaves the remaining stale files in place.
        for (Path p : stale) {
            Files.delete(p);
            System.out.println("[prune] removed stale package " + p.getFileName());
        }
    }

    /**
     * Package-shaped files under the rules dir that are deliberately not packages and must never
     * be treated as stale.
     */
    private static final Set<String> NON_PACKAGE_FILES =
            Set.of("rules-templates.json", "rules-placeholders.json");

    /**
     * A null on either side never matches, not even null against null.
     */
    private static boolean eqTok(String a, String b) {
        return a != null && b != null && enc(a).equals(enc(b));
    }

    /** Normalizes a token: lower case, with '.' and ' ' replaced by '-'. */
    public static String enc(String token) {
        // For example, "SDTMIG 3.4" and "sdtmig-3-4" both become "sdtmig-3-4" and so compare
        // equal.
        return token.toLowerCase(Locale.ROOT).replace('.', '-').replace(' ', '-');
    }
}
