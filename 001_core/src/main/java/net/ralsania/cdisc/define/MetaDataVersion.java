package net.ralsania.cdisc.define;

/**
 * A parsed Define-XML MetaDataVersion, as a Define-XML provider hands it in. Nothing here reads its
 * members.
 */
public class MetaDataVersion {
}
