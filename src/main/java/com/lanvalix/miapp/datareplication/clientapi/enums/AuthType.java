package com.lanvalix.miapp.datareplication.clientapi.enums;

/**
 * The type of authentication required for a data cache request
 * 
 * 
 */

public enum AuthType {

    /**
     * Codes are stored in the Caches table, so existing numbers must not change.
     */
    None(0),

    /**
     * authentication protocol specific to working with MEAs using the MEM service on behalf of
     * users
     */
    MiCo(100),

    /**
     * pass through of MEM specific protocol messages that are pre-formatted by the caller of MEA
     * data
     */
    MEMPassThrough(999);

    private int code;

    AuthType(int authType) {
        this.code = authType;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns null for any unlisted code, e.g. 5, so values read back must be null-checked.
     */
    public static AuthType fromCode(int value) {

        switch (value) {
        case 0:
            return None;
        case 100:
            return MiCo;
        case 999:
            return MEMPassThrough;

        default:
            return null;
        }
    }
}
