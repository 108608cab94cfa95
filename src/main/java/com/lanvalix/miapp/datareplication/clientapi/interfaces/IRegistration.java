package com.lanvalix.miapp.datareplication.clientapi.interfaces;

/**
 * Interface for a registration object of the MEAData library
 * 
 */
public interface IRegistration {
    public String getRegistree();

    /**
     * Poll interval in minutes as given to IDataAgent.register; 0 means no polling.
     */
    public long getPoll();

}
