/*
 * Reads the current user's identity from the Spring Security context and hands it out as a
 * username, a UserDetails, an SSO id, a rest token, a client address or an authorization group.
 * Each accessor starts from getAuthentication and branches on the concrete Authentication type:
 * OAuth2 login, opaque bearer token, JWT, or username/password. Claims are looked up by the names
 * in the constants below. getClientAddressFromContext and getAuthorizationGroup rebuild a full
 * UserDetails on every call instead of keeping one. The system token, active-node lookup,
 * provider-side validation and refresh calls go out through the injected RestClientHelper.
 */
package com.nokia.ws.common.sso.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nokia.ws.common.sso.interfaces.ISSOUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.oauth2.core.oidc.user.OidcUserAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthentication;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean so that restClientHelper is injected; the context readers do not
 * need that field.
 */
@Component
public class SSOUtils implements ISSOUtil{
	
	private static final Logger logger = LoggerFactory.getLogger(SSOUtils.class);
	/**
	 * Used only by getSystemToken, getActiveNspIP, validateAtProvider and getRefreshtoken.
	 */
	@Autowired
	public RestClientHelper restClientHelper;
	
	
	ObjectMapper objectMapper = new ObjectMapper();
	
	/**
	 * Claim names used as keys into token attribute maps; SessionContextHelper reads the same
	 * constants, so renaming one changes both readers.
	 */
	public static final String OidcGroupInfoAttribute = "group_membership";
	public static final String OidcUsernameAttribute = "preferred_username";
	public static final String OidcGivenNameAttribute = "given_name";
	public static final String OidcFamilyNameAttribute = "family_name";
	public static final String OidcEmailAttribute = "email";
	public static final String OidcSsoidAttribute = "sid";
	public static final String OidcClientIpAttribute = "clientAddress";
	public static final String OidcClaimResourceAccess="resource_access";
	

	/**
	 * Picks the username by Authentication type: preferred_username from the OIDC user or from the
	 * token attributes, or getName() for username/password. Any other type leaves the name empty,
	 * which, like a null or empty name, ends in IllegalStateException, so a caller never receives
	 * a blank name.
	 */
	@Override
	public String getUserName() {
		Authentication lAuth = getAuthentication();
		String lName="";

	     if (lAuth instanceof OAuth2AuthenticationToken)
	     {
	             // Requires the OAuth2 login principal to be an OidcUser, as the cast demands.
	             lName = ((OidcUser) lAuth.getPrincipal()).getPreferredUsername();
	     }
	     else if (lAuth instanceof BearerTokenAuthentication)
	     {  
	             lName = ((BearerTokenAuthentication) lAuth).getTokenAttributes().get(OidcUsernameAttribute).toString();
	     }
	     else if (lAuth instanceof JwtAuthenticationToken)
	     {  
	             lName = ((JwtAuthenticationToken) lAuth).getTokenAttributes().get(OidcUsernameAttribute).toString();
	     }
	     else if (lAuth instanceof UsernamePasswordAuthenticationToken)
	     {
	             lName = lAuth.getName();
	     }

	        // We cannot continue without a valid username
	        if (lName == null || (lName != null && lName.isEmpty()))
	        {
	            throw new IllegalStateException("No username exists within the security context.");
	        }
	        else{
	        	logger.debug("Retrieved username={} from the SecurityContext", lName);
				return lName;
	        }
	}

	/**
	 * Shared entry point for the other accessors; it throws instead of returning null, and
	 * isAuthenticated relies on that to report false.
	 */
	@Override
	public Authentication getAuthentication() throws IllegalStateException
	{
	        Authentication lAuth = SecurityContextHolder.getContext().getAuthentication();

	        // This should never happen....
	        if (lAuth == null)
	        {
	            throw new IllegalStateException("The Authentication object in the SecurityContext was null.");
	        }
	        logger.debug("Retrieved auth object={} from the SecurityContext.", lAuth );
			return lAuth;
	}

	
	/**
	 * Builds a UserDetails with an empty password. The bearer and JWT branches fill in the
	 * username, sid, email (only when present), client address and the raw token value as the rest
	 * token. The username/password branch returns a bare UserDetails only when the login carries
	 * the MTLS_AUTH authority. Every other case, including username/password without that
	 * authority, returns null.
	 */
	@Override
	public UserDetails getUserDetails() {
		Authentication auth= getAuthentication() ;
		if (auth instanceof BearerTokenAuthentication) {
			OAuth2AccessToken lAccessToken = ((BearerTokenAuthentication) auth).getToken();
			// Copied into a new list, so the UserDetails does not hold the authentication's own
			// collection.
			Collection<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>(((BearerTokenAuthentication) auth).getAuthorities());
			String userName= (String)((BearerTokenAuthentication) auth).getTokenAttributes().get(OidcUsernameAttribute);
	        UserDetails userDetails= new UserDetails(userName, "", authorities);
	        
	        userDetails.setSsoId((String) ((BearerTokenAuthentication) auth).getTokenAttributes().get(OidcSsoidAttribute));
	        
	        userDetails.setClientAddress((String)((BearerTokenAuthentication) auth).getTokenAttributes().get(OidcClientIpAttribute));
	        String email = (String)((BearerTokenAuthentication) auth).getTokenAttributes().get(OidcEmailAttribute );
	        if (email != null) {
				userDetails.setEmailAddress(email);
			}
	        userDetails.setRestToken(lAccessToken.getTokenValue());
	        
	        //For simplicity, the user can only be a part of single group
	        
	        Object groups = ((BearerTokenAuthentication) auth).getTokenAttributes().get(OidcGroupInfoAttribute);
	        // This branch expects the group claim as a list, such as a minidev JSONArray.
	        List groupsArray=(List)groups;
	        // Only the first group is used and every '/' is stripped; for example, a claim of
	        // ["/admins", "/ops"] gives the group "admins".
	        if (groupsArray!=null && !groupsArray.isEmpty()) {
	        	userDetails.setAuthorizationGroup(groupsArray.get(0).toString().replace("/", ""));
	        }
	        else if (!authorities.isEmpty()) {
	        	// When there is no group, the first granted authority serves as the group.
	        	userDetails.setAuthorizationGroup(authorities.iterator().next().getAuthority());
	        }
	        
			return userDetails;
		}
		else if (auth instanceof JwtAuthenticationToken) {
			Jwt lAccessToken = ((JwtAuthenticationToken) auth).getToken();
			// Keeps only OidcUserAuthority entries, so other authorities on the JWT are neither
			// passed to UserDetails nor used as the fallback group.
			Collection<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
			for (GrantedAuthority grantedAuthority : auth.getAuthorities()) {
				if(grantedAuthority instanceof OidcUserAuthority) {
					authorities.add(grantedAuthority);
				}
			}
			String userName= (String)((JwtAuthenticationToken) auth).getTokenAttributes().get(OidcUsernameAttribute);
	        UserDetails userDetails= new UserDetails(userName, "", authorities);
	        
	        userDetails.setSsoId((String) ((JwtAuthenticationToken) auth).getTokenAttributes().get(OidcSsoidAttribute));
	        
	        String email = (String)((JwtAuthenticationToken) auth).getTokenAttributes().get(OidcEmailAttribute );
	        if (email != null) {
				userDetails.setEmailAddress(email);
			}
	        String clientIpAddress = (String) ((JwtAuthenticationToken) auth).getTokenAttributes().get(OidcClientIpAttribute);
	        // When the client address claim is missing or blank, the remote address from the web
	        // request details is used instead; with details of any other type the value stays as
	        // read, possibly null.
	        if (StringUtils.isBlank(clientIpAddress)) {
	        	Object details = ((JwtAuthenticationToken) auth).getDetails();
				if (details instanceof WebAuthenticationDetails) {
	        		clientIpAddress = ((WebAuthenticationDetails)details).getRemoteAddress();
	        	}
	        }
	        userDetails.setClientAddress(clientIpAddress);
	        userDetails.setRestToken(lAccessToken.getTokenValue());
	        
	        //For simplicity, the user can only be a part of single group
	        
	        Object groups = ((JwtAuthenticationToken) auth).getTokenAttributes().get(OidcGroupInfoAttribute);
	        ArrayList groupsArray=null;
	        // Unlike the bearer branch, a group claim of any type other than ArrayList is ignored
	        // here, and the group falls back to the first filtered authority.
	        if (groups instanceof ArrayList) {
				groupsArray=(ArrayList)groups;
			}
	        if (groupsArray!=null && !groupsArray.isEmpty()) {
	        	userDetails.setAuthorizationGroup(groupsArray.get(0).toString().replace("/", ""));
	        }
	        else {
	        	if (!authorities.isEmpty()) {
					userDetails.setAuthorizationGroup(authorities.iterator().next().getAuthority());
				}
	        }
	        
			return userDetails;
		}
		else if (auth instanceof UsernamePasswordAuthenticationToken) {
			// Only username/password logins marked with the MTLS_AUTH authority get details; their
			// authorities collection is passed on as it is, without a copy.
			if(auth.getAuthorities().stream().anyMatch(authority -> "MTLS_AUTH".equals(authority.getAuthority()))) {
			String userName= auth.getName();
			List authorities= (List)auth.getAuthorities();
	        UserDetails userDetails= new UserDetails(userName, "", authorities);
			return userDetails;
			}
		}
		return null;

	}

	/**
     * Gets the sso token from the current context
     * @return the sso token (possibly null) for the user currently logged in.
     */
	@Override
	public String getSsoIdFromContext() {
		Authentication auth= getAuthentication() ;
		String lssoId=null;
		// The sid claim is converted with toString, so a non-string claim still yields text.
		// Username/password logins get a fixed marker string instead of an id, and other types get
		// null.
		if (auth instanceof BearerTokenAuthentication) {
			
			Object ssoid = ((BearerTokenAuthentication) auth).getTokenAttributes().get(OidcSsoidAttribute);
			if(ssoid!=null) {
				lssoId = ssoid.toString();
			}
		}
		else if (auth instanceof JwtAuthenticationToken) {
			Object ssoid = ((JwtAuthenticationToken) auth).getTokenAttributes().get(OidcSsoidAttribute);
			
			if(ssoid!=null) {
				lssoId = ssoid.toString();
			}
		}
		else if (auth instanceof UsernamePasswordAuthenticationToken) {
			lssoId ="MTLS_BASED_AUTHENTICATION";
		}
		logger.debug("Retrieved SSOID={} from the SecurityContext.", lssoId );
		return lssoId;
	}

	
	/**
     * Gets the rest token from the current context
     * @return the rest token (possibly null) for the user currently logged in.
     */
	@Override
	public String getRestTokenFromContext() {
		Authentication auth= getAuthentication() ;
		String lRestToken=null;
		// Returns the raw token value for bearer and JWT logins, the same fixed marker as
		// getSsoIdFromContext for username/password, and null for any other type.
		if (auth instanceof BearerTokenAuthentication) {
			 lRestToken = ((BearerTokenAuthentication) auth).getToken().getTokenValue();
			
		}
		else if (auth instanceof JwtAuthenticationToken) {
			 lRestToken = ((JwtAuthenticationToken) auth).getToken().getTokenValue();
			
		}
		else if (auth instanceof UsernamePasswordAuthenticationToken) {
			lRestToken ="MTLS_BASED_AUTHENTICATION";
		}
		logger.trace("Authentication obj",auth );
		return lRestToken;
	}

	
	@Override
	public String getClientAddressFromContext() {
		//This information is available in the security context
		UserDetails userDetails = getUserDetails();
		// Null whenever getUserDetails returns null; the MTLS-marked username/password case sets
		// no client address.
		return userDetails == null ? null : userDetails.getClientAddress();
	}

	
	@Override
	public String getAuthorizationGroup() {
		UserDetails userDetails = getUserDetails();
		// The MTLS case sets no group, so only bearer and JWT logins can yield one.
		return userDetails == null ? null : userDetails.getAuthorizationGroup();
	}


	
	@Override
	public boolean isAuthenticated() {
		try {
			// Any exception, including the IllegalStateException thrown for an empty context, is
			// turned into false.
			return getAuthentication().isAuthenticated();
		}
		catch (Exception e) {
			logger.trace("No auth context, User is not authenticated");
			return false;
		}
	}

	/**
	 * The argument is not read; the result is the same as getRestToken().
	 */
	@Override
	public String getRestToken(String aInSsoid) {
		//Assuming no impersonation here for the simplicity
		return getRestTokenFromContext();
	}

	@Override
	public String getRestToken() {
		return getRestTokenFromContext();
	}

	@Override
	public String getSystemToken() {
		// Fetches the system token from a fixed internal endpoint; the result is whatever
		// restClientHelper.invokeHttpGet returns for it.
		String urlToCallForSysToken = "https://mnc-admin:8548/systemmonitor/sysadmin/internal/nsp/systemtoken";
		return restClientHelper.invokeHttpGet(urlToCallForSysToken);
	}

	@Override
	public String getActiveNspIP() {
		String urlToCallForActiveNsp = "https://mnc-admin:8548/systemmonitor/sysadmin/internal/nsp/activensp";
		Map<String, String> nspDataMap = restClientHelper.invokeHttpGetMap(urlToCallForActiveNsp);
		// Reads the activensp entry of the response map; a response without that key yields null.
		return nspDataMap.get("activensp");
	}

	@Override
	public boolean validateAtProvider(Jwt jwt) {
		// Leaves the validity decision for the raw token string to restClientHelper.isTokenValid
		// instead of deciding it here.
		return restClientHelper.isTokenValid(jwt.getTokenValue());
	}

	@Override
	public String getRefreshtoken(String accessToken) {
		return restClientHelper.refreshToken(accessToken);
	}
	

}
