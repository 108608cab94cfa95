package com.lanvalix.miapp.datareplication.clientapi.enums;

/**
 * The status of a cache request processed by the data cache framework
 * 
 */
public enum ResponseStatus {

    /**
     * successful create of a new cache
     */
    Create(1000),

    /**
     * successful processing of the all data response which resets and loads all result data as
     * received
     */
    FullUpdate(1001),

    /**
     * successful processing of the incremental data response whereby each item has an operation that
     * is applied to the data in the cache
     */
    IncrementalUpdate(1002),

    /**
     * successful processing which didn't update any cached data
     */
    NotModified(1100),

    /*
     * error codes start a 2000
     */
    /**
     * general failure to process the request originating from the failed validation of the data
     * cache registration or a server side response that is not understood.
     */
    ErrorRequestFailed(2000),

    /**
     * The request resource couldn't be found on the server.
     */
    ErrorNotFound(2001),

    /**
     * the mobile device was likely disconnected from the internet and therefore couldn't complete
     * the request within the internally set timeout period
     */
    ErrorTimeout(2002),

    /**
     * failed request because authentication was required for the requested resource.
     */
    ErrorAuthRequired(2003),

    /**
     * noAuthentication method was sent or the one sent was not understood or allowed.
     */
    ErrorAuthMethod(2004),

    /**
     * authentication was required and the sent credentials were not accepted.
     */
    ErrorAuthFailed(2005),

    /**
     * a bad message was received from the server and could not be understood
     */
    ErrorBadMessage(2006),

    /**
     * general failure when attempting to process a response
     */
    ErrorInternal(2098),

    /**
     * unknown general other failure
     */
    ErrorOther(2099);

    /**
     * Codes are split by range: below 2000 is success, 2000 and above is an error, which IsError
     * relies on.
     */
    private int code;

    ResponseStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * NotModified (1100) gives false and ErrorNotFound (2001) gives true; a new error code below
     * 2000 would be reported as success, and a success code from 2000 up as an error.
     */
    public boolean IsError() {
        return code >= ErrorRequestFailed.code;
    }

    /**
     * Returns null for any unlisted code; each new constant needs its case here or it cannot be
     * mapped back from its code.
     */
    public static ResponseStatus fromCode(int code) {

        switch (code) {
        case 1000:
            return Create;
        case 1001:
            return FullUpdate;
        case 1002:
            return IncrementalUpdate;
        case 1100:
            return NotModified;
        case 2000:
            return ErrorRequestFailed;
        case 2001:
            return ErrorNotFound;
        case 2002:
            return ErrorTimeout;
        case 2003:
            return ErrorAuthRequired;
        case 2004:
            return ErrorAuthMethod;
        case 2005:
            return ErrorAuthFailed;
        case 2006:
            return ErrorBadMessage;
        case 2098:
            return ErrorInternal;
        case 2099:
            return ErrorOther;
        default:
            return null;
        }
    }
}
