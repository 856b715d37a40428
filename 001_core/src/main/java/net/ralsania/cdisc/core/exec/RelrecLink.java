package net.ralsania.cdisc.core.exec;

/*
  Lightweight record representing a single RELREC primary-target link.
*/
record RelrecLink(
    String studyId,
    String usubjId,
    String sourceIdvar,
    String sourceIdvarval,
    String targetDomain,
    String targetIdvar,
    String targetIdvarval) {}
