/*
 * Servlet filter that runs after bearer-token authentication. On each request it asks an optional
 * role provider for extra role names, hands them to SessionContextHelper to merge into the current
 * security context, and then passes the request on. When the provider is absent or throws, the
 * merge helper is still called, with null roles. The init and destroy methods do nothing, because
 * the filter holds no configuration or resources.
 */
package com.nokia.ws.common.sso.filters;

import com.nokia.ws.common.sso.interfaces.IDomainSpecificRoleProvider;
import com.nokia.ws.common.sso.util.SessionContextHelper;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomainSpecificContextUpdaterFilter implements Filter{
    private static final Logger logger = LoggerFactory.getLogger(DomainSpecificContextUpdaterFilter.class);

    /**
     * This is null when the application defines no provider bean, and doFilter then skips the
     * lookup.
     */
    IDomainSpecificRoleProvider roleProvider;

    public DomainSpecificContextUpdaterFilter (IDomainSpecificRoleProvider roleProvider) {
        this.roleProvider = roleProvider;
    }

    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        Set<String> domainSpecificRoles = null;
        logger.debug("DomainSpecificContextUpdaterFilter:doFilterInternal got called to update sec context {}",
                request.getSession().getAttribute("SPRING_SECURITY_CONTEXT"));
        if (request.getSession().getAttribute("SPRING_SECURITY_CONTEXT") != null){
            if (roleProvider != null) {
                logger.debug("roleProvider not null, perform updates to security context");
                domainSpecificRoles = roleProvider.getDomainSpecificRoles();
                logger.debug("Adding following roles into security context {}", domainSpecificRoles);
            }
            SessionContextHelper.mergeDomainSpecificRolesWith2SecurityContext(domainSpecificRoles);
        }
        filterChain.doFilter(request, response);
    }


    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * Merges the domain specific roles from the role provider into the security context
     * and continues the filter chain.
     * @param servletRequest
     * @param servletResponse
     * @param filterChain
     * @throws IOException
     * @throws ServletException
     */
        public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        Set<String> domainSpecificRoles = null;
        // The cast assumes an HTTP request, and the URI is used only in the log messages.
        String url = ((HttpServletRequest)servletRequest).getRequestURI();
        // The no-argument getSession() creates a session if the request has none, so this log line
        // can start a session even when debug output is off.
        logger.debug("DomainSpecificContextUpdaterFilter:doFilter got called to update sec context {} for url {}",
                ((HttpServletRequest)servletRequest).getSession().getAttribute("SPRING_SECURITY_CONTEXT"), url);

        if (roleProvider != null) {
            logger.debug("roleProvider not null, perform updates to security context");
            // Provider failures are only logged at debug level, so the request is never rejected
            // here, and domainSpecificRoles stays null.
            try {
                domainSpecificRoles = roleProvider.getDomainSpecificRoles();
            }
            catch (Exception e) {
                // Best effort, continue without the domain specific roles
                logger.debug("Exception in getDomainSpecificRoles {}, continue without that, url is {}"
                        ,e.getMessage(),url);
            }
            logger.debug("Adding following roles into security context {}", domainSpecificRoles);
        }
        // The helper is called on every pass, whether or not a provider exists or returned roles.
        SessionContextHelper.mergeDomainSpecificRolesWith2SecurityContext(domainSpecificRoles);
        // The chain always continues, whatever happened with the roles above.
        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
    }
}
