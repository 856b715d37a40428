package net.ralsania.cdisc.core.exec;

import java.lang.System.Logger.Level;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.databuffer.DataBufferFactory;
import net.ralsania.datatable.impl.databuffer.IDataBufferNumeric;
import net.ralsania.datatable.values.IDataValue;

/*
  RELREC lookup for resolving cross-domain column references during rule evaluation.

  RELREC links records between different domains. When a rule references a
  column from a related domain, this class precomputes the mapping so that
  cell values can be fetched by looking up the linked row in the related domain.

  Two target formats are supported:
  - Named columns: standard column names (e.g., "RESULT", "OBRESN")
  - Wildcard columns: ** prefixed names (e.g., "**OBRESN") where ** is replaced
    with the related domain's prefix
  The lookup is non-strict: unmapped rows return null.
*/
public class RelrecLookup implements JoinLookup {

  private static final System.Logger LOGGER = System.getLogger(RelrecLookup.class.getName());

  private record ColumnIndices(
      int relId, int rdomain, int studyid,
      int usubjid, int idvar, int idvarval) {}

  @Getter
  private final String datasetName;

  private final IDataTable relrecTable;
  private final DatasetResolver resolver;
  private final int relIdColIdx;
  private final int rdomainColIdx;
  private final int studyidColIdx;
  private final int usubjidColIdx;
  private final int idvarColIdx;
  private final int idvarvalColIdx;

  /**
   * Maps each primary row to a row in its target table, or -1 when that primary row has no link.
   */
  private volatile IDataBufferNumeric joinMap;
  // Maps primary row -> target table ordinal (index into targetTables list); -1 = no target
  private volatile IDataBufferNumeric targetOrdinals;
  // Ordered list of related/target tables
  private volatile List<IDataTable> targetTables;
  // Per-target column index cache: targetOrdinal -> {columnName -> columnIndex}
  private final ConcurrentHashMap<Short, ConcurrentHashMap<String, Integer>> targetColCacheByOrdinal = new ConcurrentHashMap<>();
  // Tracks which primary table instance the join map was built for
  private volatile IDataTable joinMapTable;

  private RelrecLookup(String datasetName, IDataTable relrecTable,
      DatasetResolver resolver, ColumnIndices cols) {
    this.datasetName = datasetName;
    this.relrecTable = relrecTable;
    this.resolver = resolver;
    this.relIdColIdx = cols.relId();
    this.rdomainColIdx = cols.rdomain();
    this.studyidColIdx = cols.studyid();
    this.usubjidColIdx = cols.usubjid();
    this.idvarColIdx = cols.idvar();
    this.idvarvalColIdx = cols.idvarval();
  }

  /*
    Builds a RELREC lookup.
    Returns null if the RELREC table is missing or lacks required columns.
    The resolver is used to resolve related domain tables by domain name.
  */
  public static RelrecLookup build(IDataTable relrecTable,
                                    String wildcard, DatasetResolver resolver) {
    if (relrecTable == null) {
      return null;
    }

    var meta = relrecTable.getMetaData();
    int relIdCol = meta.getColumnIndex("RELID");
    int rdomainCol = meta.getColumnIndex("RDOMAIN");
    int studyidCol = meta.getColumnIndex("STUDYID");
    int usubjidCol = meta.getColumnIndex("USUBJID");
    int idvarCol = meta.getColumnIndex("IDVAR");
    int idvarvalCol = meta.getColumnIndex("IDVARVAL");

    // STUDYID is optional. Its index may be -1, and an empty string then takes its place in the
    // match keys.
    if (relIdCol < 0 || rdomainCol < 0 || usubjidCol < 0
        || idvarCol < 0 || idvarvalCol < 0) {
      LOGGER.log(Level.DEBUG, "RELREC table missing required columns");
      return null;
    }

    return new RelrecLookup("RELREC", relrecTable, resolver,
        new ColumnIndices(relIdCol, rdomainCol, studyidCol, usubjidCol, idvarCol, idvarvalCol));
  }

  // Synchronized, so a rebuild for another primary table never runs between the reads of the join
  // map, target ordinals and target tables below.
  @Override
  public synchronized String lookup(IDataTable primaryTable, long row,
                        String columnName) {
    if (columnName == null) return null;
    ensureJoinMap(primaryTable);
    if (joinMap == null || targetTables == null || targetTables.isEmpty()) {
      return null;
    }
    // The buffers are indexed by int. buildJoinMap already fails on primary tables whose row
    // count exceeds the int range.
    int r = (int) row;
    if (r < 0 || r >= joinMap.size()) return null;
    long targetRow = joinMap.getValueAsLong(r);
    if (targetRow < 0) return null;
    // Resolve which target table this row maps to
    int ordinal = (int) targetOrdinals.getValueAsLong(r);
    if (ordinal < 0 || ordinal >= targetTables.size()) return null;
    IDataTable thisTarget = targetTables.get(ordinal);
    // Resolve ** prefix to the target's domain prefix
    String resolvedCol = columnName;
    // "**" is replaced by the prefix that OperationExecutor.domainPrefix gives for this row's
    // target table. The same "**X" can name a different column for each target.
    if (columnName.startsWith("**")) {
      String suffix = columnName.substring(2);
      String prefix = OperationExecutor.domainPrefix(thisTarget);
      resolvedCol = prefix + suffix;
    }
    // Per-target column cache: separate map per ordinal
    var cache = targetColCacheByOrdinal.computeIfAbsent((short) ordinal, s -> new ConcurrentHashMap<>());
    // A -1 for an absent column is cached too, so repeated lookups skip the metadata search.
    int colIdx = cache.computeIfAbsent(resolvedCol, col -> thisTarget.getMetaData().getColumnIndex(col));
    if (colIdx < 0) return null;
    IDataValue dv = thisTarget.getColumn(colIdx).getDataValue(targetRow);
    return dv.isMissingOrInvalid() ? null : dv.getValueAsString();
  }

  private void ensureJoinMap(IDataTable primaryTable) {
    // The map is rebuilt whenever a different primary table instance is passed, compared by identity
    // and not by content.
    if (joinMap != null && joinMapTable == primaryTable) return;
    buildJoinMap(primaryTable);
  }

  // Runs under the lock that lookup holds.
  private void buildJoinMap(IDataTable primaryTable) {
    // Throws ArithmeticException if the primary table has more rows than an int can hold.
    int primaryRowCount = Math.toIntExact(primaryTable.getRowCount());
    String primaryDomain = primaryTable.getMetaData().getName();

    // Group RELREC rows by RELID
    Map<String, List<Long>> relidGroups = new LinkedHashMap<>();
    long relrecRowCount = relrecTable.getRowCount();
    for (long rr = 0; rr < relrecRowCount; rr++) {
      String relId = getRelrecString(relIdColIdx, rr);
      if (relId == null) continue;
      relidGroups.computeIfAbsent(relId, k -> new ArrayList<>()).add(rr);
    }

    // For each RELID group, find primary -> target domain link
    List<RelrecLink> links = new ArrayList<>();
    for (var group : relidGroups.values()) {
      // At least two RELREC rows are needed to relate two records.
      if (group.size() < 2) continue;
      Long sourceRr = null;
      Long targetRr = null;
      for (long rr : group) {
        String rdomain = getRelrecString(rdomainColIdx, rr);
        if (rdomain == null) continue;
        // Domain names are compared ignoring case. The last matching row becomes the source, and
        // the first other-domain row becomes the target. Further rows of the same RELID are
        // ignored.
        if (rdomain.equalsIgnoreCase(primaryDomain)) {
          sourceRr = rr;
        } else if (targetRr == null) {
          targetRr = rr;
        }
      }
      if (sourceRr == null || targetRr == null) continue;

      String studyId = studyidColIdx >= 0 ? getRelrecString(studyidColIdx, sourceRr) : "";
      String usubjId = getRelrecString(usubjidColIdx, sourceRr);
      String srcIdvar = getRelrecString(idvarColIdx, sourceRr);
      String srcIdvarval = getRelrecString(idvarvalColIdx, sourceRr);
      String tgtDomain = getRelrecString(rdomainColIdx, targetRr);
      String tgtIdvar = getRelrecString(idvarColIdx, targetRr);
      String tgtIdvarval = getRelrecString(idvarvalColIdx, targetRr);

      if (usubjId == null || srcIdvar == null || srcIdvarval == null
          || tgtDomain == null || tgtIdvar == null || tgtIdvarval == null) {
        continue;
      }

      links.add(new RelrecLink(
          studyId != null ? studyId : "", usubjId,
          srcIdvar, srcIdvarval,
          tgtDomain, tgtIdvar, tgtIdvarval));
    }

    // Recorded before the empty checks, so an empty result also counts as built for this table.
    joinMapTable = primaryTable;

    // With no links, every primary row maps to -1 in both buffers.
    if (links.isEmpty()) {
      targetOrdinals = createEmptyJoinMap(primaryRowCount);
      targetTables = List.of();
      targetColCacheByOrdinal.clear();
      joinMap = createEmptyJoinMap(primaryRowCount);
      return;
    }

    // Build ordered list of resolved target tables from RELREC links
    Map<String, Short> domainOrdinals = new LinkedHashMap<>();
    List<IDataTable> resolvedTargets = new ArrayList<>();
    for (var link : links) {
      // Each target domain is resolved once. Domains the resolver can't find get no ordinal, and
      // their links are skipped below.
      if (!domainOrdinals.containsKey(link.targetDomain())) {
        IDataTable tgt = resolver.resolve(link.targetDomain());
        if (tgt != null) {
          short ord = (short) resolvedTargets.size();
          domainOrdinals.put(link.targetDomain(), ord);
          resolvedTargets.add(tgt);
        }
      }
    }
    targetTables = resolvedTargets;
    targetColCacheByOrdinal.clear(); // Stale from previous build

    if (resolvedTargets.isEmpty()) {
      targetOrdinals = createEmptyJoinMap(primaryRowCount);
      joinMap = createEmptyJoinMap(primaryRowCount);
      return;
    }

    // Build per-row target ordinals
    var ordinals = DataBufferFactory.get().createForRange(-1L, resolvedTargets.size() - 1);
    // The value range is -1 to targetCount-1, and every row starts at -1 (no target).
    ordinals.setExpectedSize(primaryRowCount);
    for (int i = 0; i < primaryRowCount; i++) {
      ordinals.addValue(-1L);
    }
    targetOrdinals = ordinals;

    // Build per-target IDVAR indexes for all unique (ordinal, IDVAR) pairs
    Map<IdvarIndexKey, Map<String, Long>> targetIndexes = new HashMap<>();
    for (var link : links) {
      Short ord = domainOrdinals.get(link.targetDomain());
      if (ord == null) continue;
      IdvarIndexKey key = new IdvarIndexKey(ord, link.targetIdvar());
      // Each (ordinal, IDVAR) index is built only once, however many links share it.
      targetIndexes.computeIfAbsent(key, k -> {
        IDataTable tgt = resolvedTargets.get(k.ordinal());
        return buildIdvarIndex(tgt, k.idvar());
      });
    }

    // Build primary IDVAR indexes for all unique source IDVARs
    Map<String, Map<String, Long>> primaryIndexes = new HashMap<>();
    for (var link : links) {
      primaryIndexes.computeIfAbsent(link.sourceIdvar(),
          k -> buildIdvarIndex(primaryTable, k));
    }

    // Find the max target row count for the join map range
    long maxTargetRows = 0;
    // Sizes the join map's value range to fit any target row. For targets of 120 and 40 rows, the
    // range is -1 to 119.
    for (var t : resolvedTargets) {
      if (t.getRowCount() > maxTargetRows) maxTargetRows = t.getRowCount();
    }
    var map = DataBufferFactory.get().createForRange(-1L, maxTargetRows - 1);
    map.setExpectedSize(primaryRowCount);
    for (int i = 0; i < primaryRowCount; i++) {
      map.addValue(-1L);
    }

    // Process each RELREC link
    for (var link : links) {
      Short ord = domainOrdinals.get(link.targetDomain());
      if (ord == null) continue;
      var primaryIndex = primaryIndexes.get(link.sourceIdvar());
      var targetIndex = targetIndexes.get(new IdvarIndexKey(ord, link.targetIdvar()));
      if (primaryIndex == null || targetIndex == null) continue;

      // Key is STUDYID, USUBJID and IDVARVAL separated by NUL, matching buildIdvarIndex. The
      // separator keeps "A"+"BC" and "AB"+"C" as distinct keys.
      String srcKey = link.studyId() + "\0" + link.usubjId()
          + "\0" + link.sourceIdvarval();
      Long srcRow = primaryIndex.get(srcKey);
      if (srcRow == null) continue;

      String tgtKey = link.studyId() + "\0" + link.usubjId()
          + "\0" + link.targetIdvarval();
      Long tgtRow = targetIndex.get(tgtKey);
      if (tgtRow == null) continue;

      // Row and ordinal are always written together. When several links hit the same primary row,
      // the last one wins.
      map.setLongValue(srcRow.intValue(), tgtRow);
      ordinals.setLongValue(srcRow.intValue(), ord);
    }

    // Assigned last, after targetOrdinals and targetTables are complete.
    joinMap = map;
  }

  private record IdvarIndexKey(short ordinal, String idvar) {}

  private static Map<String, Long> buildIdvarIndex(IDataTable table, String idvarColName) {
    var meta = table.getMetaData();
    int studyidIdx = meta.getColumnIndex("STUDYID");
    int usubjidIdx = meta.getColumnIndex("USUBJID");
    int idvarIdx = meta.getColumnIndex(idvarColName);
    Map<String, Long> index = new LinkedHashMap<>();
    // Without the IDVAR or USUBJID column, the index is empty and no link on it finds a row.
    if (idvarIdx < 0 || usubjidIdx < 0) return index;
    long rowCount = table.getRowCount();
    for (long r = 0; r < rowCount; r++) {
      String studyId = studyidIdx >= 0
          ? getStringValue(table, studyidIdx, r) : "";
      String usubjId = getStringValue(table, usubjidIdx, r);
      String idvarVal = getStringValue(table, idvarIdx, r);
      if (usubjId == null || idvarVal == null) continue;
      String key = (studyId != null ? studyId : "")
          + "\0" + usubjId + "\0" + idvarVal;
      // When several rows share a key, only the first one is kept.
      index.putIfAbsent(key, r);
      // A link without a STUDYID matches on USUBJID and IDVARVAL alone.
      index.putIfAbsent("\0" + usubjId + "\0" + idvarVal, r);
    }
    return index;
  }

  private static IDataBufferNumeric createEmptyJoinMap(int size) {
    // The range -1 to 0 is enough, because the buffer only ever holds the -1 fill.
    var map = DataBufferFactory.get().createForRange(-1L, 0L);
    map.setExpectedSize(size);
    for (int i = 0; i < size; i++) {
      map.addValue(-1L);
    }
    return map;
  }

  private static String getStringValue(IDataTable table, int colIdx, long row) {
    IDataValue dv = table.getColumn(colIdx).getDataValue(row);
    return dv.isMissingOrInvalid() ? null : dv.getValueAsString();
  }

  private String getRelrecString(int colIdx, long row) {
    IDataValue dv = relrecTable.getColumn(colIdx).getDataValue(row);
    return dv.isMissingOrInvalid() ? null : dv.getValueAsString();
  }
}
