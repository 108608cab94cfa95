package com.lanvalix.miapp.datareplication.clientapi.messages.enums;

/**
 * What a row of a replication message does to its table
 * 
 */
public enum RowCommand {
    UPSERT,
    DELETE
}
