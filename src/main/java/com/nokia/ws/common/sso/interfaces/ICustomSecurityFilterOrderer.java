package com.nokia.ws.common.sso.interfaces;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;

/**
 * An implementation receives the HttpSecurity builder, and the filter order is whatever it sets
 * there.
 */
public interface ICustomSecurityFilterOrderer {
	
	/**
	 * Implement this interface in your Java based configuration to customize Spring Security Filter Order.
	 * NOTE: By default, Spring Security will determine the filter order. This can be changed either via interface or 
	 * configuration class as needed.
	 * @param http
	 */
	public void setupFilterOrder(HttpSecurity http);

}
