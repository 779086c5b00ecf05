/*
 * Adds the autowired authorization interceptor to the Spring MVC interceptor registry, so its
 * checks run before handler methods. The whole configuration is applied only when a WSAuthConfig
 * bean is present in the context.
 */
package com.nokia.ws.common.authorization.config;

import com.nokia.ws.common.authorization.manager.WSAuthorizationInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Authorization configuration that will register the Interceptor
 */

@Configuration
@ConditionalOnBean(WSAuthConfig.class)
public class WSInterceptorRegistry implements WebMvcConfigurer{

	private final static Logger logger = LoggerFactory.getLogger(WSInterceptorRegistry.class);
	
	@Autowired
	WSAuthorizationInterceptor wsAuthorizationInterceptor;
		
	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		logger.info("WSAuthorizationInterceptor registered");
		// Registered without path patterns, so the interceptor applies to every request path the
		// dispatcher handles.
		registry.addInterceptor(wsAuthorizationInterceptor);		
	}
	

}
