/*
 * String keys for the options maps passed to agent and registration calls: authentication type and
 * credentials, base URL, query and registree.
 */
package com.lanvalix.miapp.datareplication.clientapi;

/**
 * Class to supply optional properties to a cache registration
 * 
 *
 */
public class RegistrationOptions {

    public static final String AuthType = "auth";
    public static final String AuthMEMToken = "memToken";
    public static final String AuthUser = "user";
    public static final String AuthPassword = "password";

    public static final String BaseUrl = "baseUrl";

    public static final String Query = "query";
    public static final String Registree = "registree";

}
