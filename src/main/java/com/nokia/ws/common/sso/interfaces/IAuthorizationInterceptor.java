package com.nokia.ws.common.sso.interfaces;

import org.springframework.web.servlet.HandlerInterceptor;

/**
 * This interface will be implemented by each service for Role Based Access Control.
 * If any service needs to use custom implementation of Authorization Interceptor then implement and expose this interface in the Service
 */
public interface IAuthorizationInterceptor extends HandlerInterceptor {

}
