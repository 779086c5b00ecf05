package com.nokia.ws.common.sso.interfaces;

import com.nokia.ws.common.sso.util.UserDetails;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.jwt.Jwt;

/**
 * Reads identity, tokens and client data from the security context, and validates or refreshes
 * tokens at the provider.
 */
public interface ISSOUtil {
	public String getUserName();

	public Authentication getAuthentication();

	public UserDetails getUserDetails();

	/**
	 * Get Single Sign On ID from Security Context
	 * 
	 * @return ssoId
	 */
	public String getSsoIdFromContext();

	/**
	 * Get REST Token from Security Context
	 * 
	 * @return tokenId
	 */

	public String getRestTokenFromContext();

	/**
	 * Get Client Address from Security Context
	 * 
	 * @return clientAddr
	 */
	public String getClientAddressFromContext();

	/**
	 * Get Authorization Group
	 */
	public String getAuthorizationGroup();

	/**
	 * Check user is authenticated
	 * 
	 * @return boolean true if user is authenticated
	 */
	public boolean isAuthenticated();

	/**
	 * Get Single Sign On user REST based authentication token
	 * 
	 * @return String
	 */
	public String getRestToken(String token);
	
	
	/**
	 * Overload without an explicit token. Which token it starts from is left to the
	 * implementation.
	 */
	public String getRestToken();

	/**
	 * Get Service Account Token
	 */
	public String getSystemToken();

	public String getActiveNspIP();

	/***
	 * Validates the Jwt at the Keycloak Provider
	 *
	 * @param jwt
	 */
	boolean validateAtProvider(Jwt jwt);

	/**
	 * Public API to refresh the access token and get the new access token
	 * @param accessToken
	 * @return new Access Token
	 */
	String getRefreshtoken(String accessToken);

}
