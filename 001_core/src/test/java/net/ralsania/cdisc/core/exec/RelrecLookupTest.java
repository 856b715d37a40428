/*
 * Checks that a lookup built from a RELREC table joins a row of one domain to the related row of
 * another domain through a shared RELID, and reads that row's variables. A name starting with "**"
 * is read with the related domain's name in place of the "**". The loader passed to build supplies
 * each related domain's table by name. The second test runs a lookup from another thread while the
 * join map for that table is still being built, and expects it to wait for the build.
 */
package net.ralsania.cdisc.core.exec;

import static net.ralsania.cdisc.core.exec.Tables.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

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
        // The loader gives LB and null for any other name. AE row 0 (S1, AESEQ 1) carries RELID
        // R1, whose LB record is LBSEQ 2, so it reaches LBORRES 95 and LBTESTCD AST.
        var lookup = RelrecLookup.build(relrec, "**", name -> name.equals("LB") ? lb : null);

        assertEquals("RELREC", lookup.getDatasetName());
        assertEquals("95", lookup.lookup(ae, 0, "**ORRES"));
        assertEquals("AST", lookup.lookup(ae, 0, "LBTESTCD"));
        // AE row 1 (S1, AESEQ 2) has no RELREC record, so every lookup from it is null.
        assertNull(lookup.lookup(ae, 1, "**ORRES"));
        // AE row 2 reaches RELID R2, which points at LBSEQ 9, and no LB row has that value.
        assertNull(lookup.lookup(ae, 2, "**ORRES"));
        assertNull(lookup.lookup(ae, 0, "**NOSUCH"));
    }

    @Test
    void aLookupWhileTheMapIsRebuiltForAnotherTableReadsThatTablesLinks() throws Exception {
        var ae = table("AE", "STUDYID,USUBJID,AESEQ", "ST1,S1,1");
        var cm = table("CM", "STUDYID,USUBJID,CMSEQ", "ST1,S1,1");
        var lb = table("LB", "STUDYID,USUBJID,LBSEQ,VISIT", "ST1,S1,1,W1");
        var ex = table("EX", "STUDYID,USUBJID,EXSEQ,VISIT", "ST1,S1,1,W2");
        var relrec = table("RELREC", "STUDYID,RDOMAIN,USUBJID,IDVAR,IDVARVAL,RELID",
                "ST1,AE,S1,AESEQ,1,R1", "ST1,LB,S1,LBSEQ,1,R1",
                "ST1,CM,S1,CMSEQ,1,R2", "ST1,EX,S1,EXSEQ,1,R2");
        var lookup = new AtomicReference<RelrecLookup>();
        var other = new AtomicReference<CompletableFuture<String>>();
        // While CM's partner EX is being loaded, another thread asks for CM's VISIT. This thread
        // waits only 200 ms for it, so the build goes on even though that lookup has not yet
        // returned.
        lookup.set(RelrecLookup.build(relrec, "**", name -> {
            if (name.equals("EX")) {
                // A second thread asks for CM while this one is still building CM's join map.
                other.set(CompletableFuture.supplyAsync(() -> lookup.get().lookup(cm, 0, "VISIT")));
                try {
                    other.get().get(200, TimeUnit.MILLISECONDS);
                } catch (Exception stillWaiting) {
                    // it waits for this build
                }
            }
            // LB is the partner through R1, and EX is the only other name asked for, through R2.
            return name.equals("LB") ? lb : ex;
        }));

        assertEquals("W1", lookup.get().lookup(ae, 0, "VISIT"));
        assertEquals("W2", lookup.get().lookup(cm, 0, "VISIT"));
        // The waiting thread also gets W2, so it read CM's links from the finished map and not
        // from a half-built one.
        assertEquals("W2", other.get().get(5, TimeUnit.SECONDS));
    }
}
