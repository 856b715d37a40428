/*
 * Exercises the manifest against the real rules directory. The test covers finding a package by
 * family, standard and version, listing packages by family, mapping entries to files, writing the
 * manifest and reading it back, and pruning stale package files from a directory.
 */
package net.ralsania.cdisc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reads the shipped manifest from the repository root (see the module's surefire settings). */
class RulePackageManifestTest {

    @Test
    void findsShippedPackagesAndPrunesStaleOnes(@TempDir Path dir) throws IOException {
        // This is a relative path, so the test needs the working directory to be the repository
        // root.
        Path rules = Path.of("rules");
        var manifest = RulePackageManifest.load(rules);

        // The standard name matches whatever its case, and the version matches in dashed or dotted
        // form, since forStandardVersion with 3.4 returns the same entry.
        var entry = manifest.find("sdtm", "SDTMIG", "3-4").orElseThrow();
        assertEquals("rules-sdtmig-3-4.json", entry.file());
        assertEquals(List.of(entry), manifest.forStandardVersion("sdtmig", "3.4"));
        assertEquals(List.of(entry), manifest.forFamily("SDTM"));
        // The shipped manifest has no entry for the ADaM family.
        assertTrue(manifest.forFamily("ADaM").isEmpty());
        var paths = RulePackageManifest.toPaths(rules, manifest.forFamily("SDTM"));
        assertTrue(Files.isRegularFile(paths.getFirst()));

        // Writing the manifest and loading it back must give an equal manifest.
        manifest.writeTo(dir);
        assertEquals(manifest, RulePackageManifest.load(dir));
        Files.copy(paths.getFirst(), dir.resolve(entry.file()));
        Files.writeString(dir.resolve("rules-sdtmig-3-3.json"), "{}");
        Files.writeString(dir.resolve("rules-templates.json"), "{}");
        // Pruning removes only rules-sdtmig-3-3.json; the kept entry, the templates file and the
        // manifest file all survive.
        RulePackageManifest.pruneStalePackages(dir, Set.of(entry.file()));
        assertTrue(Files.exists(dir.resolve(entry.file())));
        assertTrue(Files.exists(dir.resolve("rules-templates.json")));
        assertFalse(Files.exists(dir.resolve("rules-sdtmig-3-3.json")));
        assertTrue(Files.exists(dir.resolve(RulePackageManifest.FILE_NAME)));
    }
}
