package net.ralsania.cdisc.core.exec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import net.ralsania.cdisc.core.RulePackageLoader;
import net.ralsania.cdisc.core.model.CheckCondition;
import net.ralsania.datatable.impl.MemoryDataTable;

/** Builds small tables and conditions for the tests. */
public final class Tables {

    private Tables() {}

    /** A table of string columns; each row is its values separated by commas, "" being missing. */
    public static MemoryDataTable table(String name, String header, String... rows) {
        var columns = Arrays.stream(header.split(",")).map(MemoryDataTable.Column::new).toList();
        return new MemoryDataTable(name, name + " dataset", columns,
                Arrays.stream(rows).map(r -> r.split(",", -1)).toList());
    }

    /** The condition tree that the loader builds from a rule's Check JSON. */
    public static CheckCondition check(String json) {
        try {
            var pkg = RulePackageLoader.loadFromString("{\"rules\": {\"r\": {\"Check\": " + json + "}}}");
            return pkg.getRules().get("r").getCheck();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
