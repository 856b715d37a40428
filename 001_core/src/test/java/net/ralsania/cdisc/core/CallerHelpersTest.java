/*
 * Checks the static helpers that a library caller uses directly. The tests cover resolving the
 * companion SDTM version, engine limits, arithmetic, rule families, wildcard bounds, the native
 * execution recorder, and rule type names with their finding types. The recorder test relies on
 * the recorder's static enabled state and on the map that disable() returns.
 */
package net.ralsania.cdisc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import net.ralsania.cdisc.core.exec.ArithmeticSemantics;
import net.ralsania.cdisc.core.exec.EngineLimits;
import net.ralsania.cdisc.core.exec.NativeExecutionRecorder;
import net.ralsania.cdisc.core.model.RuleFamily;
import net.ralsania.cdisc.core.model.RuleType;
import net.ralsania.cdisc.core.model.WildcardFilter;
import net.ralsania.cdisc.core.report.FindingRuleTypes;
import net.ralsania.cdisc.core.run.CompanionSdtmDefaults;
import net.ralsania.datatable.report.FindingRuleType;

import org.junit.jupiter.api.Test;

/** The helpers that a library caller uses directly. */
class CallerHelpersTest {

    @Test
    void companionSdtmVersionByRow() {
        // The explicit SDTM version, written with a dot as 3.3, comes back in the companion in
        // dashed form as 3-3.
        assertEquals(new CompanionSdtmDefaults.Companion("sdtmig", "3-3", "sdtmig 3-3", true, false),
                CompanionSdtmDefaults.resolve("tig", "1.0", "adam", "3.3"));
        // Mixed-case names still resolve, and a blank SDTM version does not override the row's own
        // value, which here is 1-0/sdtm.
        assertEquals("1-0/sdtm", CompanionSdtmDefaults.resolve("TIG", "1.0", "ADaM", " ").loaderVersion());
        // With no SDTM version given, adamig 1.1 takes the companion from its own row, 3-2.
        assertEquals("3-2", CompanionSdtmDefaults.resolve("adamig", "1.1", null, null).loaderVersion());
        // A version that matches no row falls back to the shared default and is flagged as
        // defaulted.
        var unmapped = CompanionSdtmDefaults.resolve("adamig", "1-4", null, null);
        assertEquals(CompanionSdtmDefaults.DEFAULT_COMPANION_SDTMIG, unmapped.loaderVersion());
        assertTrue(unmapped.defaulted());
    }

    @Test
    void limitsArithmeticAndFamilies() {
        // Zero means no limit, so it resolves to Integer.MAX_VALUE; a positive limit is kept as
        // given.
        assertEquals(Integer.MAX_VALUE, EngineLimits.resolve(0));
        assertEquals(25, EngineLimits.resolve(25));
        // Division by zero yields NaN rather than throwing.
        assertTrue(Double.isNaN(ArithmeticSemantics.divide(1, 0)));
        // (150 - 120) / 120 = 0.25, reported as 25 percent.
        assertEquals(25.0, ArithmeticSemantics.percentChange(150, 120));
        // NaN against 1 does not count as a difference, yet a gap of 0.001 between 1 and 1.001
        // already does.
        assertFalse(ArithmeticSemantics.differs(Double.NaN, 1));
        assertTrue(ArithmeticSemantics.differs(1, 1.001));
        // SCT-SUPP-AA yields its leading SCT, a purely numeric id yields OTHER, and the file token
        // comes back in lower case.
        assertEquals("SCT", RuleFamily.of("SCT-SUPP-AA"));
        assertEquals("OTHER", RuleFamily.of("123"));
        assertEquals("core", RuleFamily.fileToken("CORE-000001"));
        // The max bound is inclusive: with max 4, the value 4 is accepted and 5 is rejected.
        var filter = new WildcardFilter();
        filter.setMin(2);
        filter.setMax(4);
        assertTrue(filter.accepts(4));
        assertFalse(filter.accepts(5));
    }

    @Test
    void recorderKeepsTheFirstBackendWhileEnabled() {
        // This record comes before enable(), so R0 must be missing from the map returned below.
        NativeExecutionRecorder.record("R0", NativeExecutionRecorder.Backend.NATIVE);
        NativeExecutionRecorder.enable();
        NativeExecutionRecorder.record("R1", NativeExecutionRecorder.Backend.NATIVE);
        // A null rule id is dropped and leaves no entry.
        NativeExecutionRecorder.record(null, NativeExecutionRecorder.Backend.NATIVE);
        // disable() hands back what was recorded while enabled and switches recording off.
        assertEquals(Map.of("R1", NativeExecutionRecorder.Backend.NATIVE), NativeExecutionRecorder.disable());
        assertFalse(NativeExecutionRecorder.isEnabled());
    }

    @Test
    void ruleTypesByJsonNameAndAsFindingTypes() throws IOException {
        // Jackson reads and writes a RuleType by its display name, not by its constant name.
        var mapper = new ObjectMapper();
        assertEquals(RuleType.VARIABLE_METADATA_CHECK_AGAINST_DEFINE,
                mapper.readValue("\"Variable Metadata Check against Define XML\"", RuleType.class));
        assertEquals("\"Record Data\"", mapper.writeValueAsString(RuleType.RECORD_DATA));
        // An unknown name gives null instead of throwing.
        assertNull(RuleType.fromJson("Unknown"));
        // Every core type must map to a finding type with the same constant name, so a new
        // RuleType constant without that counterpart fails here.
        for (RuleType type : RuleType.values()) {
            assertEquals(type.name(), FindingRuleTypes.fromCoreRuleType(type).name());
        }
        assertEquals(FindingRuleType.RECORD_DATA, FindingRuleTypes.fromCoreRuleType(RuleType.RECORD_DATA));
        assertNull(FindingRuleTypes.fromCoreRuleType(null));
    }
}
