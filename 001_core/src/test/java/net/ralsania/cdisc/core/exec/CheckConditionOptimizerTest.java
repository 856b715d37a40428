/*
 * Checks that partial evaluation against a dataset folds leaves that need no row data, such as
 * column existence or the dataset name, into TRUE or FALSE constants. The tree around those
 * constants is then simplified.
 */
package net.ralsania.cdisc.core.exec;

import static net.ralsania.cdisc.core.exec.Tables.check;
import static net.ralsania.cdisc.core.exec.Tables.table;
import static org.junit.jupiter.api.Assertions.assertEquals;

import net.ralsania.cdisc.core.model.CheckCondition;
import net.ralsania.cdisc.core.model.CheckConditionConstant;

import org.junit.jupiter.api.Test;

class CheckConditionOptimizerTest {

    /**
     * The context holds one AE table with USUBJID and AESEV, so AEOUT is not a column of it.
     */
    private static final EvaluationContext CTX = EvaluationContext.builder()
            .table(table("AE", "USUBJID,AESEV", "S1,MILD"))
            .build();

    /**
     * Parses the JSON into a condition and folds it against CTX.
     */
    private static CheckCondition fold(String json) {
        return CheckConditionOptimizer.partialEvaluateDataset(check(json), CTX);
    }

    @Test
    void absentColumnFoldsToFalseAndNotExistsToTrue() {
        // Operators on the absent AEOUT fold to FALSE, except not_exists, which folds to TRUE;
        // exists on the present AESEV folds to TRUE.
        assertEquals(CheckConditionConstant.FALSE, fold("{\"name\": \"AEOUT\", \"operator\": \"equal_to\", \"value\": \"Y\"}"));
        assertEquals(CheckConditionConstant.FALSE, fold("{\"name\": \"AEOUT\", \"operator\": \"exists\"}"));
        assertEquals(CheckConditionConstant.TRUE, fold("{\"name\": \"AEOUT\", \"operator\": \"not_exists\"}"));
        assertEquals(CheckConditionConstant.TRUE, fold("{\"name\": \"AESEV\", \"operator\": \"exists\"}"));
    }

    @Test
    void datasetNameFoldsAndLeavesTheRowLeaf() {
        var rowLeaf = "{\"name\": \"AESEV\", \"operator\": \"equal_to\", \"value\": \"MILD\"}";
        // dataset_name equal to AE is TRUE and drops out of all, leaving only the row leaf;
        // against DM it is FALSE, and the whole all folds to FALSE.
        assertEquals(check(rowLeaf), fold("{\"all\": [{\"name\": \"dataset_name\", \"operator\": \"equal_to\", \"value\": \"AE\"}, "
                + rowLeaf + "]}"));
        assertEquals(CheckConditionConstant.FALSE, fold("{\"all\": [{\"name\": \"dataset_name\", \"operator\": \"equal_to\", \"value\": \"DM\"}, "
                + rowLeaf + "]}"));
    }
}
