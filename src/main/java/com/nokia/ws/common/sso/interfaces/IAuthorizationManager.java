package com.nokia.ws.common.sso.interfaces;

import java.util.List;

/**
 * Lookups of FADs and NADs by user, application or the local system. Fields
 * here are implicitly public static final.
 */
public interface IAuthorizationManager {
	
	public final String SYSTEM_LOCAL = "System_local"; // The logged in system company group where this sub-system is running
	public List<String> getFADList(String user);
	public boolean isFADSupportedIntheSystem(String fad);
	public boolean isFADAllowedForUser(String user, String fad);
	public List<String> getFADListForSystem();
	/**
	 * Return the list of FADs allowed for an application
	 * @param app
	 * @return
	 */
	public List<String> getFADListForApplication(String app);
	
	/**
	 * Get the list of FADs allowed for an application and user
	 * @param app
	 * @param user
	 * @return
	 */
	public List<String> getFADListForApplicationWithUserContext(String app, String user);
	
	/**
	 * Return the list of NADs allowed for a user
	 * @param user
	 * @return
	 */
	public List<String> getNADList(String user);
	
}
