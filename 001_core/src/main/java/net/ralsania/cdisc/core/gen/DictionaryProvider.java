/*
 * Groups MedDRA and WHODrug dictionary lookups, with one accessor for each.
 */
package net.ralsania.cdisc.core.gen;

public interface DictionaryProvider {
    MedDRAProvider getMedDRA();

    WHODrugProvider getWHODrug();
}
