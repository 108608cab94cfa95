package com.lanvalix.miapp.datareplication.clientapi.enums;

/**
 * The format a cache keeps its data in
 * 
 */
public enum DataType {

    /**
     * Codes are stored in the Caches table, so existing numbers must not change.
     */
    File(0),

    /**
     * a file that is checked to hold valid JSON before it is stored
     */
    Json(1),

    /**
     * a SQLite database filled from the replication messages
     */
    Database(2);

    private int code;

    DataType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns null for any unlisted code.
     */
    public static DataType fromCode(int value) {

        switch (value) {
        case 0:
            return File;
        case 1:
            return Json;
        case 2:
            return Database;

        default:
            return null;
        }
    }
}
