package com.nokia.ws.common.sso.interfaces;

import java.util.List;

/**
 * Lookups of FADs and NADs by authorization group, application, user or the local system. Fields
 * here are implicitly public static final.
 */
public interface IAuthorizationManager {
	
	public final String SYSTEM_LOCAL = "System_local"; // The logged in system company group where this sub-system is running
	public List<String> getFADList(String authorizationGroup);
	public boolean isFADSupportedIntheSystem(String fad);
	public boolean isFADAllowedForUser(String fad, String apiName);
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
	 * Return the list of NADs allowed for an application
	 * @param app
	 * @return
	 */
	public List<String> getNADList(String app);
	
}
