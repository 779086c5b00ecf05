/*
 * Extends Spring Security's User with SSO fields that are filled through setters after
 * construction, while the username, password and authorities go to the parent constructor. Fields
 * whose setter has not run stay null.
 */
package com.nokia.ws.common.sso.util;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * The user of the security context with the SSO data read from the token
 */
public class UserDetails extends User {

	/**
	 * User is Serializable, so this subclass pins its own serial version.
	 */
	private static final long serialVersionUID = 1L;

	private String ssoId;
	private String clientAddress;
	private String emailAddress;
	private String restToken;
	private String authorizationGroup;

	public UserDetails(String username, String password, Collection<? extends GrantedAuthority> authorities) {
		super(username, password, authorities);
	}

	public void setSsoId(String ssoId) {
		this.ssoId = ssoId;
	}

	public String getClientAddress() {
		return clientAddress;
	}

	public void setClientAddress(String clientAddress) {
		this.clientAddress = clientAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setRestToken(String restToken) {
		this.restToken = restToken;
	}

	public String getAuthorizationGroup() {
		return authorizationGroup;
	}

	public void setAuthorizationGroup(String authorizationGroup) {
		this.authorizationGroup = authorizationGroup;
	}
}
