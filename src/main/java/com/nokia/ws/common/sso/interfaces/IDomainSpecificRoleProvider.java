package com.nokia.ws.common.sso.interfaces;

import java.util.Set;

/**
 * 
 * This interface can be implemented by the services to provide the domain specific roles.
 *
 */
public interface IDomainSpecificRoleProvider {
	
	/**
	 * Roles the implementing service adds, as a set.
	 */
	Set<String> getDomainSpecificRoles();

}
