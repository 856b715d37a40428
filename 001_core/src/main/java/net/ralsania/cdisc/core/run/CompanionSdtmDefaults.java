package net.ralsania.cdisc.core.run;

import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Companion-SDTM defaults for SDTM-map-driven checks under a {@code (standard,
 * version)} catalog row.
 *
 * <p>{@link #resolve} picks an explicit companion when one is given, otherwise
 * a TIG-own SDTM map for TIG/ADaM rows, otherwise the version-aware ADaMIG
 * mapping ({@link #ADAMIG_TO_SDTMIG}), falling back to
 * {@link #DEFAULT_COMPANION_SDTMIG}.
 */
public final class CompanionSdtmDefaults {

    /** The default companion SDTMIG version. */
    public static final String DEFAULT_COMPANION_SDTMIG = "3-4";

    /**
     * Version-aware ADaMIG → SDTMIG companion map.
     * ADaMIG versions without an entry resolve to
     * {@link #DEFAULT_COMPANION_SDTMIG}.
     */
    private static final Map<String, String> ADAMIG_TO_SDTMIG = Map.of(
            "1-0", "3-1-2",
            "1-1", "3-2",
            "1-2", "3-3",
            "1-3", "3-4");

    private CompanionSdtmDefaults() {
        // Static helper; not instantiable.
    }

    /**
     * Resolved companion-SDTMIG result.
     *
     * @param loaderStandard one of {@code "sdtmig"} or {@code "tig"}
     * @param loaderVersion  the library loader's version argument; for TIG
     *                       rows this is {@code "<tig-version>/sdtm"}
     * @param display        the {@code "<std> <ver>"} label
     * @param explicit       {@code true} when the caller supplied an
     *                       explicit companion SDTM version
     * @param defaulted      {@code true} when the resulting companion came
     *                       from the fallback
     *                       ({@link #DEFAULT_COMPANION_SDTMIG})
     */
    public record Companion(
            String loaderStandard,
            String loaderVersion,
            String display,
            boolean explicit,
            boolean defaulted) {}

    /**
     * Resolve the companion-SDTMIG for the given {@code (standard, version)}
     * catalog row, applying the version-aware mapping when an explicit
     * companion is not supplied.
     *
     * @param standard                       the row's standard id
     *                                       (e.g. {@code "tig"}, {@code "adamig"}, {@code "sdtmig"})
     * @param version                        the row's version, dashes or dots accepted
     * @param substandard                    the row's substandard, e.g. {@code "adam"},
     *                                       or {@code null}
     * @param explicitCompanionSdtmVersion   explicit companion version; blank or
     *                                       {@code null} → mapping path
     * @return the resolved companion-SDTMIG pick
     */
    public static Companion resolve(
            String standard,
            String version,
            @Nullable String substandard,
            @Nullable String explicitCompanionSdtmVersion) {
        // An explicit companion overrides every row-based rule, including TIG rows. Blank counts
        // as absent. Dotted input is normalized, so "3.3" yields loader version "3-3".
        if (explicitCompanionSdtmVersion != null && !explicitCompanionSdtmVersion.isBlank()) {
            String v = dashNormalize(explicitCompanionSdtmVersion);
            return new Companion("sdtmig", v, "sdtmig " + v, true, false);
        }

        // Null becomes empty, so the checks below fall through to the default instead of throwing.
        // Locale.ROOT keeps case folding independent of the platform locale; a Turkish locale
        // would lowercase "TIG" to a dotless form and miss "tig".
        String std = standard == null ? "" : standard.toLowerCase(Locale.ROOT);
        String ss = substandard == null ? "" : substandard.toLowerCase(Locale.ROOT);
        // TIG rows with the ADaM substandard use the TIG library's own SDTM map.
        if (std.equals("tig") && ss.equals("adam")) {
            String v = dashNormalize(version);
            // Version "1.0" yields loader version "1-0/sdtm" and display "tig 1-0/sdtm".
            return new Companion("tig", v + "/sdtm", "tig " + v + "/sdtm", false, false);
        }
        if (std.equals("adamig")) {
            // Map keys are dashed, so "1.1" and "1-1" both map to "3-2". An unlisted version such
            // as "1-4" falls through to the default.
            String mapped = ADAMIG_TO_SDTMIG.get(dashNormalize(version));
            if (mapped != null) {
                return new Companion("sdtmig", mapped, "sdtmig " + mapped, false, false);
            }
        }
        // Reached for sdtmig rows, unknown standards, TIG rows without the ADaM substandard, and
        // unmapped ADaMIG versions. Only this path sets defaulted.
        return new Companion(
                "sdtmig",
                DEFAULT_COMPANION_SDTMIG,
                "sdtmig " + DEFAULT_COMPANION_SDTMIG,
                false,
                true);
    }

    /**
     * Converts a dotted version ({@code "3.4"}) to the dashed loader spelling
     * ({@code "3-4"}); {@code null} becomes an empty string.
     */
    public static String dashNormalize(@Nullable String version) {
        // Only dots are replaced; any other separator passes through unchanged.
        return version == null ? "" : version.replace('.', '-');
    }
}
