/*
 * Rebuilds the current Authentication so that it carries extra role authorities, then stores it
 * back in the calling thread's security context. The one static method takes the existing
 * authorities and appends the requested roles. For bearer and JWT logins it also turns each group
 * claim entry into an authority. It then wraps the merged list in a new token of the same kind:
 * OAuth2 login, opaque bearer or JWT.
 */
package com.nokia.ws.common.sso.util;

import com.nimbusds.jose.shaded.gson.JsonArray;
import com.nimbusds.jose.shaded.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.DefaultOAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthentication;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

public class SessionContextHelper {
	
	public static final String SESSION_ATTRIBUTE_UACCONTEXT="uacContext";

	
	/*
	 * Merge the domain specific roles from the passed argument with the existing roles 
	 * in the current authentication object and set the authentication in the current security context
	 */
	public static void mergeDomainSpecificRolesWith2SecurityContext(Set<String> rolesToAdd) {
        // Existing authorities come first, then the requested roles, then any group claim entries.
        // The list keeps duplicates, so a role already held appears twice. Example: existing [A],
        // rolesToAdd {"B"} and groups ["/grp"] give [A, B, grp].
        ArrayList<GrantedAuthority> newAuthorities = new ArrayList<>();
        
		SecurityContext lContext = SecurityContextHolder.getContext();
		Authentication lAuth = null;
		if (lContext != null)
		{
		    lAuth = lContext.getAuthentication();
		}
		// An absent or unauthenticated login is left untouched, and so is any Authentication type
		// other than the three handled below.
		if (lAuth != null && lAuth.isAuthenticated())
		{
	        Collection<? extends GrantedAuthority> existingAuthorities = lAuth.getAuthorities();
	       
	        newAuthorities.addAll(existingAuthorities);

	        // A null set adds no roles, but the token is still rebuilt, so group claims are still
	        // merged.
	        if (rolesToAdd!=null) {
	        	rolesToAdd.stream().map(SimpleGrantedAuthority::new).forEach(newAuthorities::add);
			}
	        
	        if (lAuth instanceof OAuth2AuthenticationToken)
		     {
		             OidcUser principal = (OidcUser) lAuth.getPrincipal();
		             // Keeps the same OidcUser principal and client registration id and copies the
		             // request details, so only the authorities change.
		             OAuth2AuthenticationToken newAuth = new OAuth2AuthenticationToken(principal, newAuthorities,
		            		 ((OAuth2AuthenticationToken) lAuth).getAuthorizedClientRegistrationId());
		             newAuth.setDetails(lAuth.getDetails());
		             lContext.setAuthentication(newAuth);
		             SecurityContextHolder.setContext(lContext);
		     }
		     else if (lAuth instanceof BearerTokenAuthentication)
		     {  
		    	 // The group claim is read as a gson JsonArray or as a list, such as the minidev
		    	 // JSONArray that SSOUtils reads.
		    	 BearerTokenAuthentication lAuthToken = (BearerTokenAuthentication)lAuth;
		    	JsonArray groupsArray=null;
		    	Object groups = lAuthToken.getTokenAttributes().get(SSOUtils.OidcGroupInfoAttribute);
		    	String ssoId =(String)lAuthToken.getTokenAttributes().get(SSOUtils.OidcSsoidAttribute);
		    	String user =(String)lAuthToken.getTokenAttributes().get(SSOUtils.OidcUsernameAttribute);
				// A gson JsonArray is read first; any other List is walked entry by entry, and
				// each entry must be a String, as the cast requires.
				if (groups instanceof JsonArray) {
					groupsArray = (JsonArray) groups;				
				}
				//Find other roles &assign.
				if (groupsArray != null) {
					for (JsonElement grp : groupsArray) {
						//Here we need to add both systemRole/DomainRole
						newAuthorities.add(new SimpleGrantedAuthority(grp.getAsString().replace("/", "")));
					}
				} else if (groups instanceof List) {
					for (Object grp : (List<?>) groups) {
						newAuthorities.add(new SimpleGrantedAuthority(((String) grp).replace("/", "")));
					}
				}
				
				//rebuild the access token from the current one
				OAuth2AccessToken accessToken = ((OAuth2AccessToken)(lAuth.getCredentials()));
				// A fresh access token is built from the old token's type, value, issue time and
				// expiry time.
				accessToken = new OAuth2AccessToken(accessToken.getTokenType(), accessToken.getTokenValue(),
						accessToken.getIssuedAt(), accessToken.getExpiresAt());

				String clientAddress = (String)lAuthToken.getTokenAttributes().get(SSOUtils.OidcClientIpAttribute);

				// Copies all token attributes so the new principal exposes the same claims, with
				// sid and clientAddress put back using the values read above.
				Map<String, Object> newAttributes = new HashMap<>();
				newAttributes.putAll(lAuthToken.getTokenAttributes() );
				newAttributes.put(SSOUtils.OidcSsoidAttribute, ssoId);
				newAttributes.put(SSOUtils.OidcClientIpAttribute, clientAddress);
				// The principal is named after preferred_username and holds the merged
				// authorities, as does the outer authentication.
				OAuth2AuthenticatedPrincipal newPrincipal = new DefaultOAuth2AuthenticatedPrincipal(user,newAttributes,newAuthorities);
				BearerTokenAuthentication newAuth = new BearerTokenAuthentication(newPrincipal, accessToken, newAuthorities);

				lContext.setAuthentication(newAuth);
		        SecurityContextHolder.setContext(lContext);
		}//end of bearer
		     else if (lAuth instanceof JwtAuthenticationToken)
		     {  
		    	JsonArray groupsArray=null;
		    	JwtAuthenticationToken jwtAuth = (JwtAuthenticationToken)lAuth;
		    	Object groups = jwtAuth.getTokenAttributes().get(SSOUtils.OidcGroupInfoAttribute);
		    	String user =(String)(jwtAuth.getTokenAttributes().get(SSOUtils.OidcUsernameAttribute));
				if (groups != null) {
					// Here the group claim is read only as a gson JsonArray or an ArrayList of
					// strings; other types add no groups.
					if (groups instanceof JsonArray) {
						groupsArray = (JsonArray) groups;
						//Find other roles &assign.
						for (JsonElement grp : groupsArray) {
							newAuthorities.add(new SimpleGrantedAuthority(grp.getAsString().replace("/", "")));
						}
					}else if (groups instanceof ArrayList) {
						ArrayList<String> groupArray = (ArrayList<String>)groups;
						for (String grp : groupArray) {
							newAuthorities.add(new SimpleGrantedAuthority(grp.replace("/", "")));
						}
					}
				}
				Jwt accessToken = jwtAuth.getToken();
				// Reuses the same Jwt, names the token after preferred_username and copies the
				// request details across.
				JwtAuthenticationToken newAuth = new JwtAuthenticationToken(accessToken, newAuthorities, user);
				newAuth.setDetails(jwtAuth.getDetails());
				lContext.setAuthentication(newAuth);
		        SecurityContextHolder.setContext(lContext);
		     }

		}
	}

}
