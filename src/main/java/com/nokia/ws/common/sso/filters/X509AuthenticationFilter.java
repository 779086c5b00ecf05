/*
 * Filter placed before bearer-token authentication that looks for a TLS client certificate chain
 * in the request attributes, checking the jakarta attribute name first and then the javax one.
 * When a certificate is found, it installs a new security context holding a
 * UsernamePasswordAuthenticationToken with fixed ROLE_USER and MTLS_AUTH authorities for the user
 * named in a request header. It also stores isCertAuthRequest and userId in the session. Every
 * request first gets isCertAuthRequest set to false, so the flag describes only the current
 * request, and the chain always continues.
 */
package com.nokia.ws.common.sso.filters;

import com.nokia.ws.common.sso.handlers.X509UserDetailService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.filter.GenericFilterBean;

import sun.security.x509.X509CertImpl;

public class X509AuthenticationFilter extends GenericFilterBean {
	private static final Logger logger = LoggerFactory.getLogger(X509AuthenticationFilter.class);
	private static final String CERT_AUTH_USER_HEADER = "Cert-Auth-User";
	private static final String DEFAULT_CERT_AUTH_USER = "admin";
	/**
	 * Each filter instance creates its own user-detail service here instead of having one
	 * injected.
	 */
	X509UserDetailService userDetailService = new X509UserDetailService();

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		X509Certificate[] certChain = (X509Certificate[]) servletRequest
				.getAttribute("jakarta.servlet.request.X509Certificate");
		// The older javax attribute name is tried only when the jakarta one is missing or empty.
		if (certChain == null || certChain.length == 0) {
			certChain = (X509Certificate[]) servletRequest.getAttribute("javax.servlet.request.X509Certificate");
		}
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		logger.trace("X509AuthenticationFilter dofilter {} {}", request.getRequestURI(), certChain);
		// The no-argument getSession() creates a session if there is none, so every request
		// through this filter ends up with a session.
		request.getSession().setAttribute("isCertAuthRequest", false);
		// Only the first certificate, which is the client's own, is checked; a null chain skips
		// certificate handling altogether.
		if (certChain != null && isx509Authentication(certChain[0])) {
			logger.trace("X509AuthenticationFilter certChain {} {}", certChain[0]);
			logger.trace("Its Certificate based Authentication");
			manageUserSessionForx509(servletRequest);
		} else {
			logger.trace("Its not the Certificate based Authentication");
		}
		filterChain.doFilter(servletRequest, servletResponse);
	}

	private boolean isx509Authentication(X509Certificate creds) {
		try {
			if (logger.isTraceEnabled() && creds != null) {
				logger.trace("creds.getClass() is {} and class {}", creds, creds.getClass());
			}
			// Because the parameter is declared as X509Certificate, this test fails only for null,
			// so any non-null certificate returns true.
			if (!(creds instanceof X509CertImpl) && !(creds instanceof X509Certificate)) {
				return false;
			} else {
				logger.trace("Authentication happening via Certificatess: {} user:  {}", creds,
						creds.getIssuerX500Principal());
				return true;
			}

		} catch (Exception ex) {
			if (logger.isDebugEnabled()) {
				logger.debug("Execption in processing X509 Authentication ", ex);
			}
			// Any exception raised while checking or logging the certificate makes the request
			// count as not certificate-based.
			return false;
		}
	}

	private void manageUserSessionForx509(ServletRequest req) {
		HttpServletRequest request = (HttpServletRequest) req;
		logger.trace("Setting isCertAuthRequest, userId, NadString, SessionToken");
		String userId = request.getHeader(CERT_AUTH_USER_HEADER) != null
				? request.getHeader(CERT_AUTH_USER_HEADER)
				: DEFAULT_CERT_AUTH_USER;
		logger.trace("userId = {}", userId);
		// A new empty context is filled and installed with setContext, instead of changing
		// whichever context the thread already holds.
		SecurityContext securityContext = SecurityContextHolder.createEmptyContext();
		UserDetails userDetails = userDetailService.loadUserByUsername(userId);
		List<GrantedAuthority> authorities = new ArrayList<>();
		authorities.add(new SimpleGrantedAuthority("ROLE_USER"));
		authorities.add(new SimpleGrantedAuthority("MTLS_AUTH"));
		// The three-argument constructor marks the token as authenticated; the credentials are an
		// empty string, and the authorities are the two fixed ones rather than any taken from
		// userDetails.
		Authentication authentication = new UsernamePasswordAuthenticationToken(userDetails, "", authorities);
		securityContext.setAuthentication(authentication);
		request.getSession();
		SecurityContextHolder.setContext(securityContext);
		// This overwrites the false stored earlier in doFilter, so the flag is true only after the
		// context has been installed.
		request.getSession().setAttribute("isCertAuthRequest", true);
		request.getSession().setAttribute("userId", userId);
	}

}
