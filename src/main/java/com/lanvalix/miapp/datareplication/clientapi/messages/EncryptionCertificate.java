package com.lanvalix.miapp.datareplication.clientapi.messages;

/**
 * A server's encryption certificate: its guid and the PEM text of the X.509 certificate.
 */
public class EncryptionCertificate {
	private String guid, pem;

	public EncryptionCertificate(String guid, String pem) {
		this.guid = guid;
		this.pem = pem;
	}

	public String getGuid() {
		return guid;
	}

	public String getPem() {
		return pem;
	}
}
