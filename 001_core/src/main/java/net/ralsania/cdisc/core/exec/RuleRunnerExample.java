package net.ralsania.cdisc.core.exec;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.ralsania.cdisc.core.RulePackageLoader;
import net.ralsania.cdisc.core.model.Rule;
import net.ralsania.cdisc.core.model.RulePackage;
import net.ralsania.datatable.IDataTable;

/**
 * Demonstrates how to use {@link RuleRunner} with a {@link RulePackage} and {@link IDataTable}s.
 */
public final class RuleRunnerExample {

	private static final String RULES_SDTMIG_3_4_PATH = "rules/rules-sdtmig-3-4.json";

	/**
	 * Holds only static examples, so it is never instantiated.
	 */
	private RuleRunnerExample() {
	}

	/**
	 * Run a single rule against a single dataset, inspect the result.
	 *
	 * @param aeTable the AE domain table
	 *
	 * @throws IOException if the rule file cannot be read
	 */
	public static void singleTableExample(IDataTable aeTable) throws IOException {
		// 1. Load a rule package (JSON format)
		RulePackage pkg = RulePackageLoader.loadCombined(Path.of(RULES_SDTMIG_3_4_PATH));

		// 2. Take the first rule of the package
		Rule rule = Objects.requireNonNull(pkg.getRules(), "rule package has no rules").values().iterator().next();

		// 3. Execute the rule — one line
		RuleExecutionResult result = Objects.requireNonNull(RuleRunner.execute(rule, aeTable),
				"single-table execute returned no result");

		// 4. Inspect the result
		System.out.println("Rule:       " + result.getRuleId());
		System.out.println("Message:    " + result.getMessage());
		System.out.println("Total rows: " + result.getTotalRows());
		System.out.println("Violations: " + result.getViolationCount());

		// 5. Iterate over violations
		for (Violation v : result.getViolations()) {
			System.out.printf("  Row %d: %s%n", v.getRowNumber(), v.getValues());
		}
	}

	/**
	 * Run all rules from a package that match the given domain against a single table.
	 *
	 * @param table      the dataset table to validate
	 * @param domainName the domain being validated, e.g. {@code "AE"}
	 *
	 * @throws IOException if the rule file cannot be read
	 */
	public static void allRulesSingleTable(IDataTable table, String domainName) throws IOException {
		RulePackage pkg = RulePackageLoader.loadCombined(Path.of(RULES_SDTMIG_3_4_PATH));

		// A null rule map fails fast with NullPointerException; an empty map just prints nothing.
		for (Map.Entry<String, Rule> entry : Objects.requireNonNull(pkg.getRules(), "rule package has no rules")
				.entrySet()) {
			Rule rule = entry.getValue();

			// Only run rules that have CHECK logic AND match the domain
			if (rule.getCheck() == null || !ScopeMatcher.matchesDomain(rule, domainName)) {
				// Rules without CHECK logic, or scoped to another domain, are skipped before
				// reaching the runner.
				continue;
			}

			// Requiring a non-null result turns an unexpected null into a labelled
			// NullPointerException.
			RuleExecutionResult result = Objects.requireNonNull(RuleRunner.execute(rule, table),
					"single-table execute returned no result");

			// Rules with no violations print nothing, so silence means every applicable rule
			// passed.
			if (result.hasViolations()) {
				System.out.printf("[%s] %d violation(s): %s%n", result.getRuleId(), result.getViolationCount(),
						result.getMessage());
			}
		}
	}

	/**
	 * Run every rule of a package against the AE table, with other datasets available by name.
	 *
	 * @throws IOException if the rule file cannot be read
	 */
	public static void multipleTablesExample(IDataTable aeTable, IDataTable dmTable, IDataTable vsTable)
			throws IOException {
		// Keys are the dataset names rules refer to. A name not put here resolves to null through
		// Map.get.
		Map<String, IDataTable> datasets = new HashMap<>();
		datasets.put("AE", aeTable);
		datasets.put("DM", dmTable);
		datasets.put("VS", vsTable);

		// The resolver looks up datasets by name
		DatasetResolver resolver = datasets::get;

		RulePackage pkg = RulePackageLoader.loadCombined(Path.of(RULES_SDTMIG_3_4_PATH));

		// Unlike the domain-filtered loop, every rule with CHECK logic runs here, always with the
		// AE table as the primary dataset.
		for (Rule rule : Objects.requireNonNull(pkg.getRules(), "rule package has no rules").values()) {
			if (rule.getCheck() == null) {
				continue;
			}
			// Use the overload that accepts a DatasetResolver
			RuleExecutionResult result = RuleRunner.execute(rule, aeTable, resolver);
			if (result.hasViolations()) {
				System.out.printf("[%s] %d violation(s): %s%n", result.getRuleId(), result.getViolationCount(),
						result.getMessage());
				for (Violation v : result.getViolations()) {
					System.out.printf("  Row %d: %s%n", v.getRowNumber(), v.getValues());
				}
			}
		}
	}
}
