package com.lanvalix.miapp.datareplication.clientapi.messages.enums;

/**
 * The type of a column of a replicated table
 * 
 */
public enum ColumnSchemaType {

    /**
     * Codes are stored in the Columns table, so existing numbers must not change.
     */
    STRING(0),
    DATE(1),
    INTEGER(2),
    BOOLEAN(3),
    FLOAT(4);

    private int code;

    ColumnSchemaType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns null for any unlisted code.
     */
    public static ColumnSchemaType fromCode(int value) {

        switch (value) {
        case 0:
            return STRING;
        case 1:
            return DATE;
        case 2:
            return INTEGER;
        case 3:
            return BOOLEAN;
        case 4:
            return FLOAT;

        default:
            return null;
        }
    }
}
