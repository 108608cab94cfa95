/*
 * Supports two credential forms for requests: a user with a password encrypted under the server's
 * certificate, or a pass-through token. A caller fetches the certificate first, encrypts the
 * password with its PEM, then sets user, ciphertext and certificate guid as headers. No state is
 * kept between calls.
 */
package com.lanvalix.miapp.datareplication.clientapi.messages;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;
import javax.security.cert.CertificateException;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a server's encryption certificate, encrypts passwords with it and puts credentials on
 * requests.
 */
public class EncryptedCredentialService {

	/**
	 * Path of the certificate document under the server URL: {"guid": "...", "pem": "..."}.
	 */
	private static final String CERTIFICATE_PATH = "encryption-certificate";

	private static final String HEADER_USER = "X-Auth-User";
	private static final String HEADER_PASSWORD = "X-Auth-Password";
	/**
	 * The certificate header carries the guid of the certificate whose key encrypted the password
	 * header.
	 */
	private static final String HEADER_CERTIFICATE = "X-Auth-Certificate";
	private static final String HEADER_TOKEN = "X-Auth-Token";

	public EncryptionCertificate fetchCertificateFromServer(URI server) throws IOException, JSONException {
		HttpResponse response = new DefaultHttpClient().execute(new HttpGet(server.resolve(CERTIFICATE_PATH)));
		// The body is read before the status check, so the entity is consumed either way; a
		// missing entity becomes empty text.
		String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new IOException("Fetching the encryption certificate failed: " + response.getStatusLine());
		}
		JSONObject document = new JSONObject(body);
		// getString throws JSONException when guid or pem is missing.
		return new EncryptionCertificate(document.getString("guid"), document.getString("pem"));
	}

	/**
	 * Encrypts the password with the RSA public key of the certificate and returns it as Base64.
	 */
	public String encryptPassword(String password, String pem) throws CertificateException, InvalidKeyException {
		PublicKey key;
		try {
			key = CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII))).getPublicKey();
		} catch (java.security.cert.CertificateException ex) {
			// The checked certificate exception is rethrown as the javax.security.cert type this
			// method declares, keeping only its message.
			throw new CertificateException(ex.getMessage());
		}
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// NO_WRAP keeps the Base64 on one line so it fits a single header value; with PKCS#1
			// padding the password can be at most the key size less 11 bytes.
			return Base64.encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (InvalidKeyException ex) {
			throw ex;
		} catch (GeneralSecurityException ex) {
			// Other failures, such as a missing algorithm or a password too long for the key, are
			// reported as InvalidKeyException.
			throw new InvalidKeyException(ex);
		}
	}

	public void addEncryptedCredentialsToRequest(HttpRequest request, String user, String encryptedPassword, String certificateGuid) {
		request.setHeader(HEADER_USER, user);
		request.setHeader(HEADER_PASSWORD, encryptedPassword);
		request.setHeader(HEADER_CERTIFICATE, certificateGuid);
	}

	/**
	 * setHeader replaces any token header already on the request.
	 */
	public void addEncryptedCredentialsToRequest(HttpRequest request, String memToken) {
		request.setHeader(HEADER_TOKEN, memToken);
	}

	public String readCertificateGuidFromRequest(HttpRequest request) {
		Header header = request.getFirstHeader(HEADER_CERTIFICATE);
		return header == null ? null : header.getValue();
	}
}
