/*
 * Stored copy of a server's encryption certificate: the guid to send with encrypted credentials
 * and the PEM text whose public key encrypts passwords.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.models;

/**
 * The encryption certificate stored for one server, keyed by the server URL.
 */
public class ServerEncryptionCertificate {
	private long id;
	/**
	 * guid and pem match the two fields of the certificate document fetched from the server.
	 */
	private String server, guid, pem;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getPem() {
		return pem;
	}

	public void setPem(String pem) {
		this.pem = pem;
	}
}
