package com.lanvalix.miapp.datareplication.clientapi.internal.services;

import com.lanvalix.miapp.datareplication.clientapi.RegistrationOptions;
import com.lanvalix.miapp.datareplication.clientapi.enums.AuthType;
import com.lanvalix.miapp.datareplication.clientapi.internal.dal.MetaDataDb;
import com.lanvalix.miapp.datareplication.clientapi.internal.interfaces.IRequestAuthenticator;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.AmbientAuthContext;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Cache;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.ServerEncryptionCertificate;
import com.lanvalix.miapp.datareplication.clientapi.messages.EncryptedCredentialService;
import com.lanvalix.miapp.datareplication.clientapi.messages.EncryptionCertificate;

import java.io.IOException;
import java.net.URI;
import java.security.InvalidKeyException;
import java.util.Map;

import javax.security.cert.CertificateException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

/**
 * Utility class used during request customization for setting the MEA authentication headers.  The credentials are
 * encrypted with the server's encryption certificate before being added to the request.
 */
public class RequestMEAAuthenticator implements IRequestAuthenticator {
	
	private static final String SERVER_URL_RELATIVE_TO_RESOURCE = "..";
	private final MetaDataDb db;
	private final EncryptedCredentialService credentialService;
	
	public RequestMEAAuthenticator(MetaDataDb db, EncryptedCredentialService credentialService) {
		this.db = db;
		this.credentialService = credentialService;		
	}
	
	@Override
	public boolean canHandle(Cache cache) {
		return AuthType.MiCo == cache.getAuthType();
	}

	@Override
	public Cache storeCredentials(Cache cache, Map<String, Object> credentials) {
		
		String userName = (String) credentials.get(RegistrationOptions.AuthUser);
		cache.setAuthUser(userName);

	    String password = (String) credentials.get(RegistrationOptions.AuthPassword);
		if (password != null) {
			boolean passwordEncrypted = false;

			URI serverUri = cache.getAbsoluteUri().resolve(SERVER_URL_RELATIVE_TO_RESOURCE);
			
			ServerEncryptionCertificate serverEncryptionCert = db.getServerEncryptionCertificateDAL().readForServer(toDbServerValue(serverUri));
			if (serverEncryptionCert != null) {
				try {
					String encryptedPass = credentialService.encryptPassword(password, serverEncryptionCert.getPem());
					cache.setAuthEncryptedPass(encryptedPass);
					cache.setAuthPass(null);
					passwordEncrypted = true;
				} catch (InvalidKeyException ex) {
					// the key was not valid -- delete it.
					db.getServerEncryptionCertificateDAL().delete(serverEncryptionCert);
				} catch (CertificateException ex) {
					// the key was not valid -- delete it.
					db.getServerEncryptionCertificateDAL().delete(serverEncryptionCert);
				}
			}
			
			// if we weren't able to encrypt the password, store the user provided password
			if (!passwordEncrypted) {
				cache.setAuthEncryptedPass(null);
				cache.setAuthPass(password);
			}

		}
		
		return cache;
	}

	/**
	 * Adds the encrypted MEA credentials to the request, fetching the server encryption certificate and encrypting
	 * the stored password first when needed.
	 */
	@Override
	public void authenticate(HttpUriRequest httpRequest, Cache cache, AmbientAuthContext context) throws JSONException, IOException, CertificateException, InvalidKeyException  {

		URI uri = cache.getAbsoluteUri().resolve(SERVER_URL_RELATIVE_TO_RESOURCE);
		
		String dbUri = toDbServerValue(uri);
		ServerEncryptionCertificate serverEncryptionCert = db.getServerEncryptionCertificateDAL().readForServer(dbUri);
		if (serverEncryptionCert == null) {
			EncryptionCertificate cert = credentialService.fetchCertificateFromServer(uri);
			serverEncryptionCert = new ServerEncryptionCertificate();
			serverEncryptionCert.setServer(dbUri);
			serverEncryptionCert.setGuid(cert.getGuid());
			serverEncryptionCert.setPem(cert.getPem());
			db.getServerEncryptionCertificateDAL().create(serverEncryptionCert);
		}
		
		if (cache.getAuthEncryptedPass() == null) {
			if (cache.getAuthPass() == null) {
				cache.setAuthPass("");
			}

			// encrypt the stored password with the server certificate
			try {
				String encryptedPass = credentialService.encryptPassword(cache.getAuthPass(), serverEncryptionCert.getPem());
				cache.setAuthEncryptedPass(encryptedPass);
				cache.setAuthPass(null);
				db.getCacheDAL().update(cache);
			} catch (InvalidKeyException ex) {
				// the key was not valid -- delete it.
				db.getServerEncryptionCertificateDAL().delete(serverEncryptionCert);
				throw ex;
			} catch (CertificateException ex) {
				// the key was not valid -- delete it.
				db.getServerEncryptionCertificateDAL().delete(serverEncryptionCert);
				throw ex;
			}
		}
		
		// add the encrypted credentials to the http request
		credentialService.addEncryptedCredentialsToRequest(httpRequest, cache.getAuthUser(), cache.getAuthEncryptedPass(), serverEncryptionCert.getGuid());
	}

	// resets the server encryption certificate if the failed request used it
	@Override
	public void handleErrorAuthMethod(HttpRequest httpRequest, HttpResponse httpResponse, Cache cache) {

		URI uri = cache.getAbsoluteUri().resolve(SERVER_URL_RELATIVE_TO_RESOURCE);
		
		ServerEncryptionCertificate serverEncryptionCert = db.getServerEncryptionCertificateDAL().readForServer(toDbServerValue(uri));
		if (serverEncryptionCert != null) {
			String requestCertGuid = credentialService.readCertificateGuidFromRequest(httpRequest);
			if (serverEncryptionCert.getGuid().equals(requestCertGuid)) {
				// we are using this key & it failed -- delete it.
				db.getServerEncryptionCertificateDAL().delete(serverEncryptionCert);
				
				if (cache.getAuthEncryptedPass() != null) {
					cache.setAuthEncryptedPass(null);
					db.getCacheDAL().update(cache);
				}
			}
		}
	}
	
	private String toDbServerValue(URI uri) {
		String uriString = uri.toString();
		return (uriString.length() > 0 && uriString.charAt(uriString.length() - 1) != '/') ? uriString + "/" : uriString;		
	}
}
