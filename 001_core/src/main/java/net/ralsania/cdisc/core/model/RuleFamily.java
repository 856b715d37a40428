package net.ralsania.cdisc.core.model;

import java.util.Locale;

/**
 * Derives the rule-family prefix of a rule ID, e.g. {@code CORE} for {@code CORE-000001} or {@code SCT} for
 * {@code SCT-SUPP-AA}.
 */
public final class RuleFamily {

    private RuleFamily() {}

    /**
     * The rule-family prefix of a rule ID: the leading run of letters ({@code CORE}, {@code SCT} for
     * {@code SCT-SUPP-AA}, ...). Returns {@code "OTHER"} for IDs that don't start with a letter.
     */
    public static String of(String coreId) {
        int i = 0;
        // Character.isLetter also accepts non-ASCII letters. Digits and hyphens stop the scan, so
        // "SCT-SUPP-AA" gives "SCT".
        while (i < coreId.length() && Character.isLetter(coreId.charAt(i))) {
            i++;
        }
        // An empty ID or one starting with a digit, e.g. "123", gives "OTHER".
        return i == 0 ? "OTHER" : coreId.substring(0, i);
    }

    /** Lowercased family prefix for file-name tokens: {@code core}, {@code sct}, ... */
    public static String fileToken(String coreId) {
        // Locale.ROOT keeps the token the same under any default locale, such as Turkish.
        return of(coreId).toLowerCase(Locale.ROOT);
    }
}
