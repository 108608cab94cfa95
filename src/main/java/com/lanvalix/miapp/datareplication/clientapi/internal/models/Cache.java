package com.lanvalix.miapp.datareplication.clientapi.internal.models;

import com.lanvalix.miapp.datareplication.clientapi.enums.AuthType;
import com.lanvalix.miapp.datareplication.clientapi.enums.DataType;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One registered cache of an agent, with its registrations, its responses (newest first) and,
 * for a Database cache, its tables.
 */
public class Cache {
	private long id, agentId;
	private Agent agent;
	private String name, url, dataFile;
	private DataType type;
	private AuthType authType;
	private String authUser, authPass, authEncryptedPass;
	private List<Registration> registrations = new ArrayList<Registration>();
	private List<Response> responses = new ArrayList<Response>();
	private List<DbTable> tables = new ArrayList<DbTable>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getAgentId() {
		return agentId;
	}

	public void setAgentId(long agentId) {
		this.agentId = agentId;
	}

	public Agent getAgent() {
		return agent;
	}

	/**
	 * Also takes the agent's id, which is what the Caches row stores.
	 */
	public void setAgent(Agent agent) {
		this.agent = agent;
		if (agent != null) {
			this.agentId = agent.getId();
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDataFile() {
		return dataFile;
	}

	public void setDataFile(String dataFile) {
		this.dataFile = dataFile;
	}

	public DataType getType() {
		return type;
	}

	public void setType(DataType type) {
		this.type = type;
	}

	public AuthType getAuthType() {
		return authType;
	}

	public void setAuthType(AuthType authType) {
		this.authType = authType;
	}

	public String getAuthUser() {
		return authUser;
	}

	public void setAuthUser(String authUser) {
		this.authUser = authUser;
	}

	public String getAuthPass() {
		return authPass;
	}

	public void setAuthPass(String authPass) {
		this.authPass = authPass;
	}

	public String getAuthEncryptedPass() {
		return authEncryptedPass;
	}

	public void setAuthEncryptedPass(String authEncryptedPass) {
		this.authEncryptedPass = authEncryptedPass;
	}

	public List<Registration> getRegistrations() {
		return registrations;
	}

	public List<Response> getResponses() {
		return responses;
	}

	public List<DbTable> getTables() {
		return tables;
	}

	public void setTables(List<DbTable> tables) {
		this.tables = tables;
	}

	/**
	 * The url resolved against the agent's base URL when it has one.
	 */
	public URI getAbsoluteUri() {
		URI uri = URI.create(url);
		if (agent != null && agent.getBaseUrl() != null) {
			uri = URI.create(agent.getBaseUrl()).resolve(uri);
		}
		return uri;
	}

	public Response getLastResponse() {
		return responses.isEmpty() ? null : responses.get(0);
	}

	public Date getLastSyncDate() {
		for (Response response : responses) {
			if (response.getSyncDate() != null) {
				return response.getSyncDate();
			}
		}
		return null;
	}

	/**
	 * Taken from the newest response that is not an error, so that a failed answer does not make
	 * the next request conditional.
	 */
	public Date getLastModifiedDate() {
		for (Response response : responses) {
			if (response.getStatus() != null && !response.getStatus().IsError()) {
				return response.getLastModifiedDate();
			}
		}
		return null;
	}

	/**
	 * The smallest non-zero poll of the registrations in minutes; 0 when none polls.
	 */
	public long poll() {
		long poll = 0;
		for (Registration registration : registrations) {
			if (registration.getPoll() != 0 && (poll == 0 || registration.getPoll() < poll)) {
				poll = registration.getPoll();
			}
		}
		return poll;
	}
}
