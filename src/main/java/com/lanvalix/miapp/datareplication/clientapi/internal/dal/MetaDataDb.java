/*
 * Opens the metadata database file, creates version tracking on first use and applies any pending
 * schema migrations. It then builds one DAL object per metadata table, all sharing the single
 * connection. Once construction is done, callers reach that connection and the DALs through
 * getters.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.dal;

import android.database.sqlite.SQLiteDatabase;

import com.lanvalix.miapp.datareplication.clientapi.internal.interfaces.IDbMigration;

public class MetaDataDb
{
    private static final String METADATA_DB_FILE = "metadata.sqlite";

    private SQLiteDatabase connection = null;

    /**
     * Must stay in ascending version order: DatabaseVersionManager takes the last entry as the
     * target version and applies the others in array order.
     */
    private final IDbMigration[] migrations =
    {
        new MetaDataDbMigration1_000(),
        new MetaDataDbMigration1_001(),
        new MetaDataDbMigration1_002(),
        new MetaDataDbMigration1_003(),
        new MetaDataDbMigration1_004()
    };

    private AgentDAL agents;
    private CacheDAL caches;
    private DbTableDAL tables;
    private DBColumnDAL columns;
    private RegistrationDAL registrations;
    private ResponseDAL responses;
    private ServerEncryptionCertificateDAL certificates;

    public MetaDataDb(DBMS dbms, String metadataDBFile)
    {
        // Checked before opening, because opening a missing file creates it and would hide that
        // the database is new.
        boolean dbExists = dbms.exists(metadataDBFile);

        connection = dbms.getSQLiteConnectionForFile(metadataDBFile, false);

        DatabaseVersionManager versionManager = new DatabaseVersionManager(migrations);

        if (!dbExists)
        {
            versionManager.initializeTracking(connection);
        }

        versionManager.migrateIfNeeded(connection);

        agents = new AgentDAL(connection);
        registrations = new RegistrationDAL(connection);
        responses = new ResponseDAL(connection);
        // columns is built before tables, and caches last, because DbTableDAL and CacheDAL receive
        // DALs that are already built.
        columns = new DBColumnDAL(connection);
        tables = new DbTableDAL(connection, columns);
        certificates = new ServerEncryptionCertificateDAL(connection);

        caches = new CacheDAL(connection, registrations, responses, agents, tables);
    }

    public MetaDataDb(DBMS dbms)
    {
        this(dbms, METADATA_DB_FILE);
    }

    public SQLiteDatabase getConnection() {return connection;}

    public AgentDAL getAgentDAL() {return agents;}
    public CacheDAL getCacheDAL() {return caches;}
    public DbTableDAL getDbTableDAL() {return tables;}
    public DBColumnDAL getDbColumnDAL() {return columns;}
    public RegistrationDAL getRegistrationDAL() {return registrations;}
    public ResponseDAL getResponseDAL() {return responses;}

    public ServerEncryptionCertificateDAL getServerEncryptionCertificateDAL() {return certificates;}

    /**
     * Returns the same object as getServerEncryptionCertificateDAL.
     */
    @Deprecated
    public ServerEncryptionCertificateDAL getServerEnrcryptionCertificateDAL() {return certificates;}
}
