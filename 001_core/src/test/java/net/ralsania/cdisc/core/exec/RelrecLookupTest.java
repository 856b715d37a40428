package net.ralsania.cdisc.core.exec;

import static net.ralsania.cdisc.core.exec.Tables.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class RelrecLookupTest {

    @Test
    void linksAeRowsToLbRowsThroughRelrec() {
        var ae = table("AE", "STUDYID,USUBJID,AESEQ", "ST1,S1,1", "ST1,S1,2", "ST1,S2,1");
        var lb = table("LB", "STUDYID,USUBJID,LBSEQ,LBTESTCD,LBORRES",
                "ST1,S1,1,ALT,40", "ST1,S1,2,AST,95", "ST1,S2,1,ALT,30");
        var relrec = table("RELREC", "STUDYID,RDOMAIN,USUBJID,IDVAR,IDVARVAL,RELID",
                "ST1,AE,S1,AESEQ,1,R1",
                "ST1,LB,S1,LBSEQ,2,R1",
                "ST1,AE,S2,AESEQ,1,R2",
                "ST1,LB,S2,LBSEQ,9,R2");
        var lookup = RelrecLookup.build(relrec, "**", name -> name.equals("LB") ? lb : null);

        assertEquals("RELREC", lookup.getDatasetName());
        assertEquals("95", lookup.lookup(ae, 0, "**ORRES"));
        assertEquals("AST", lookup.lookup(ae, 0, "LBTESTCD"));
        assertNull(lookup.lookup(ae, 1, "**ORRES"));
        assertNull(lookup.lookup(ae, 2, "**ORRES"));
        assertNull(lookup.lookup(ae, 0, "**NOSUCH"));
    }
}
