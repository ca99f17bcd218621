package com.torneno.portaldesigner.manager;

/**
 * The kind of change that an affected-portals calculation message carries. The transit marshaller
 * writes the constant's name and reads it back with valueOf, so the names are part of the message
 * format.
 */
public enum AffectedPortalsMessageType {
    upsert,
    delete,
    refreshIndexWithoutPublishing,
    pluginDeleteOrUpdate
}
