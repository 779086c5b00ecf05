/*
 * Decides before each Spring MVC handler runs whether the current user may call it, answering 403
 * with AUTHORIZATION_FAILED when not. Static assets, login and session paths and exempted URIs
 * pass first, and a GET passes unless its handler method carries Authorizer. Otherwise the user's
 * FAD list from IAuthorizationManager is tested, in order, against an exact pattern entry in the
 * read or write properties, then the Authorizer actions, then the longest configured prefix
 * pattern. afterPropertiesSet must run first, since it loads the property tables and the two
 * prefix maps that preHandle reads.
 */
package com.nokia.ws.common.authorization.manager;

import com.nokia.ws.common.sso.interfaces.Authorizer;
import com.nokia.ws.common.sso.interfaces.IAuthorizationInterceptor;
import com.nokia.ws.common.sso.interfaces.IAuthorizationManager;
import com.nokia.ws.common.sso.interfaces.ISSOUtil;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.UrlPathHelper;

/**
 * Authorization interceptor class which uses the Authorizer annotation and
 * FAD mapping properties to decide whether the REST API is allowed for the request
 */

@Component
public class WSAuthorizationInterceptor implements IAuthorizationInterceptor, InitializingBean{
	  private static final Logger logger = LoggerFactory.getLogger(WSAuthorizationInterceptor.class);
	  private static final String AUTHORIZATION_FAILED = "AUTHORIZATION_FAILED";
	  
	  /**
	   * Exact-match table for GET requests: keys are handler patterns and values are
	   * comma-separated FADs, any one of which grants access. Keys starting with P_ also feed
	   * urlPatternsToFadForRead.
	   */
	  private Properties restrictedReadProperties = new Properties();
			  
	  /**
	   * Same layout as the read table, used for every non-GET method. Its P_ keys feed
	   * urlPatternsToFadForWrite.
	   */
	  private Properties restrictedWriteProperties = new Properties();
	  
	  /**
	   * Keys are request URIs. Value y exempts the URI outright, while value u exempts it only
	   * when no handler pattern matched and the unmapped bypass is on.
	   */
	  private Properties authorizationExemptedProperties = new Properties();
	  /**
	   * These are start-up values only: afterPropertiesSet overwrites both flags from differently
	   * named environment variables, and an unset variable parses as false.
	   */
	  private boolean byPassAuthorizationForMissedMapping = Boolean.parseBoolean(System.getenv("ws.sso.byPassAuthorizationForMissedMapping"));
	  private boolean byPassAuthorizationForUnMappedURL = Boolean.parseBoolean(System.getenv("ws.sso.byPassAuthorizationForUnMappedURL"));
	  
	 @Autowired
	 IAuthorizationManager authorizationManager;
	  
	 /**
	  * Optional. When it is absent, every request is checked as the SYSTEM_LOCAL user.
	  */
	 @Autowired(required = false)
	 ISSOUtil ssoUtil;

	 /**
	  * An Authorizer action equal to this, ignoring case, lets through any user whose FAD list is
	  * non-empty.
	  */
	 public static final String EXEMPTED_API = "EXEMPTED";
	 
	 
	 /**
	  * Returning true lets the handler run. Some false returns, such as on an exception or an
	  * error dispatch, leave the response status untouched.
	  */
	 @Override
	 public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
		    throws Exception {
		     logger.debug("preHandle {}",request.getRequestURI());
	         // This is the pattern Spring matched, such as /api/items/{id}, and is used as the key
	         // for the property tables. It is null when no handler mapping set it.
	         String reqMapping = (String) request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
	         // Semicolon parameters are stripped so exemption lookups use the plain path; for
	         // example, /a;v=1/b becomes /a/b.
	         String uri = UrlPathHelper.defaultInstance.removeSemicolonContent(request.getRequestURI());
	         if (reqMapping == null && byPassAuthorizationForUnMappedURL && "u".equals(authorizationExemptedProperties.getProperty(uri))) {
	        	 logger.trace("byPassAuthorizationForUnMappedURL URLs is true");
	        	 return true;
	         }
	         
	         Method method = null;
	         // Only annotated controller methods yield a Method. Other handlers leave it null,
	         // which skips the annotation checks.
	         if (handler instanceof HandlerMethod) {
	             HandlerMethod targetMethod = (HandlerMethod) handler;
	             method = targetMethod.getMethod();
	         }
	         // Runs before any FAD lookup, so static and login paths never trigger a remote call.
	         if (allowedURLs(uri)) {
	        	 logger.trace("Allowed URLs is true");
	        	 return true;
	         }
	         logger.debug("handler method : {} Req method :{}", method, request.getMethod());
		     boolean isGet = false;
		     // A GET goes further only when its handler method has Authorizer, and isGet then
		     // selects the read tables.
		     if (RequestMethod.GET.toString().equals(request.getMethod())) {
		    	 if (method == null || !method.isAnnotationPresent(Authorizer.class)) {
		    		 logger.trace("Authorization returning true for GET wiht no annotation");
		    		 return true;
		    	 }
		    	 isGet = true;
		     }
		     String userId ;
		     if(ssoUtil == null)
		    	 userId = IAuthorizationManager.SYSTEM_LOCAL;
		     else
		    	 userId = ssoUtil.getUserName();

		     logger.debug("User {}", userId);
		     
		     //Get FAD map for logged in user
		     // check method is allowed for user
		     List<String> fadListForTheUser = authorizationManager.getFADList(userId);
		     logger.debug("Received FADList : {}", fadListForTheUser);
	         // A null or empty FAD list denies the request, even if annotations say EXEMPTED or
	         // the bypass flags are set.
	         if (fadListForTheUser != null && !fadListForTheUser.isEmpty()){
	        	 try {
	        		 // Convert it to Set for avoiding duplicate entries
	        		 HashSet<String> userFads = new HashSet<>(fadListForTheUser);

	        		 // The exact table is tried first and decides on its own: a hit grants or
	        		 // denies without consulting the annotation or prefix patterns.
	        		 Properties exactMappings = isGet ? restrictedReadProperties : restrictedWriteProperties;
	        		 if(exactMappings != null && exactMappings.containsKey(reqMapping)) {
		        		  if (matchFound((String) exactMappings.get(reqMapping), userFads)) {
		        			  logger.trace("Authorization returning true for isGet {} mapped in a properties file. reqMapping is {}", isGet, reqMapping);
		        			  return true;
		        		  }
		        		  else {
		        			  logger.error("File FAD mapping found, logged user's FAD doesn't contain any of them, denying access, URI {} ", uri);
		        			  response.sendError(HttpServletResponse.SC_FORBIDDEN, AUTHORIZATION_FAILED);
		        			  return false;
		        		  }
	        		 }
	        		 //check by method annotation
	        		 if (method != null) {
		        		  if (logger.isDebugEnabled()) {
		        			  logger.debug("Authorization annotation check on method {}", method);
		        		  }
			        	  // Any listed action the user holds, or an EXEMPTED action, grants
			        	  // access. An annotation with no match denies without trying the prefix
			        	  // patterns.
			        	  if (method.isAnnotationPresent(Authorizer.class)) {
			        		  Authorizer auth = method.getAnnotation(Authorizer.class);
			        		  if (logger.isTraceEnabled()) {
			        			  logger.trace("Authorizer.actions() = {}", String.join(", ", auth.actions()));
			        		  }
			        		  for(String action : auth.actions()) {
			        			  if (userFads.contains(action) || EXEMPTED_API.equalsIgnoreCase(action) ) {
			        				  logger.trace("Authorization returning true since annotation is checked at controller {}", action);
			        				  return true;
			        			  }
			        		  }
			        		  logger.error("Annotation FAD mapping found, logged user's FAD doesn't contain any of them, denying access, URI {} ", uri);
			        		  response.sendError(HttpServletResponse.SC_FORBIDDEN, AUTHORIZATION_FAILED);
			        		  return false;
			        	  }
	        		 }

	        		//check properties file
					if (reqMapping == null) {
						return false;
					}

					// Returns the FADs of the longest configured prefix of the pattern, or an
					// empty string when no prefix applies.
					String fadOfBestMatch = getFADsForMatchingURL(reqMapping, isGet);
						if (StringUtils.isNotBlank(fadOfBestMatch)) {
		        		// matches method extracted from the request and user's list of FAD isn't empty
			        	if( matchFound(fadOfBestMatch, userFads)) {
							logger.trace("Authorization returning true since properties checked");
							return true;
						}else {
							logger.error("File FAD mapping found, logged user's FAD doesn't contain any of them, denying access, URI {} ", uri);
		        		  response.sendError(HttpServletResponse.SC_FORBIDDEN, AUTHORIZATION_FAILED);
		        		  return false;
						}
					}
					// an error dispatch keeps the status of the error that it shows
					if (!byPassAuthorizationForMissedMapping && request.getDispatcherType() != DispatcherType.ERROR) {
						response.sendError(HttpServletResponse.SC_FORBIDDEN, AUTHORIZATION_FAILED);
					}
					// With no mapping found at all, the missing-mapping flag alone decides: true
					// lets the call through and false denies it.
					return byPassAuthorizationForMissedMapping;

	        	}catch(Exception e) {
	        		// Any exception denies the request, and no error status is set here.
	        		logger.error("Exception while passing thru Auth Interceptor ", e);
	        		return false;
	        	}
	        	
		     }	         
	         else {
	        	 // Every request reaching this point has passed neither the exemptions nor the GET
	        	 // rule, so it is refused outright.
	        	 logger.warn("Authorization returning false since no FAD assigned to user/session");
	        	 response.sendError(HttpServletResponse.SC_FORBIDDEN, AUTHORIZATION_FAILED);
	         }
	         return false;
	   }
	 	 
	 @Override
	 public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
		      ModelAndView modelAndView) throws Exception {

		   }

	 @Override
	 public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
	      throws Exception {
	    // do nothing
	 }
	 
	 /**
	  * Uses case-insensitive suffix and substring tests, so any URI containing "session" or
	  * "/login" anywhere passes, such as /api/sessionstats. Only the y exemption lookup uses the
	  * original case, and a null URI passes.
	  */
	 private boolean allowedURLs(String url) {
		    if (url == null)
		    	return true;
		    String lowercaseURL = url.toLowerCase();
		    logger.trace("checking allowedURLs {}", lowercaseURL);
		    return (lowercaseURL.endsWith(".css") || lowercaseURL.endsWith(".js") || lowercaseURL.endsWith(".png") ||
		      lowercaseURL.endsWith(".gif") || lowercaseURL.endsWith(".json") || 
		      lowercaseURL.endsWith("connections.tar.gz") || lowercaseURL.endsWith(".jpeg") ||
		      lowercaseURL.endsWith(".jpg") || lowercaseURL.endsWith(".svg") ||
		      lowercaseURL.endsWith(".ico") || lowercaseURL.contains("/pages/") || lowercaseURL.contains("/login") 
		      || lowercaseURL.contains("/olh/") || lowercaseURL.contains("session") || "y".equals(authorizationExemptedProperties.getProperty(url)));
	 }
	 
	  /**
	   * Splits the configured value on commas without trimming. For example, "F1,F2" matches a
	   * user holding F2, but "F1, F2" yields " F2" and does not.
	   */
	  private boolean matchFound(String fadsFromProp, HashSet<String> userFads) {
		  	HashSet<String> propertyFileFads = new HashSet<String>(Arrays.asList(fadsFromProp.split(","))); 
		  	for(String propFad : propertyFileFads) {
		  		if(userFads.contains(propFad)) {
		  			logger.trace("Mapping found in ReST:FAD file, returning true");
		  			return true;
		  		}
		  	}
		  	return false;
	  }

	  /**
	   * Walks the map longest key first, so the first key that the pattern starts with is the
	   * longest matching prefix. For example, with keys /api/ and /api/items/, the pattern
	   * /api/items/{id} gets the /api/items/ value.
	   */
	  private String getFADsForMatchingURL(String reqMapping, boolean isGet) {
		  for (Map.Entry<String, String> url : (isGet ? urlPatternsToFadForRead : urlPatternsToFadForWrite).entrySet()) {
			  if (reqMapping.indexOf(url.getKey()) == 0) {
				  logger.trace("Pattern check : matched '{}' for URL '{}'", url.getKey(), reqMapping);
				  return url.getValue();
			  }
		  }
		  return "";
	  }
	  
	  private boolean allowedURLsForRestrictedFADUser(String reqMapping) {
		  if (reqMapping == null)
			  return false;
		  String mappingLowerCase = reqMapping.toLowerCase();
		  
		  return (mappingLowerCase.contains("swagger"));
	  }
	  
	  /**
	   * Ordered by length and then by text, both reversed, so longer prefixes come first. Distinct
	   * keys never compare equal, so none overwrite each other.
	   */
	  private Map<String, String> urlPatternsToFadForWrite = new TreeMap<>(
			  Comparator.comparingInt(String::length).thenComparing(Function.identity()).reversed());

	  private Map<String, String> urlPatternsToFadForRead = new TreeMap<>(
			  Comparator.comparingInt(String::length).thenComparing(Function.identity()).reversed());
	 
	/**
	 * loadAllProperties merges every classpath resource with the given name, and a missing file
	 * gives an empty table.
	 */
	@Override
	public void afterPropertiesSet() {
		try {
			restrictedReadProperties = PropertiesLoaderUtils.loadAllProperties("restrictedRead.properties");
			restrictedWriteProperties = PropertiesLoaderUtils.loadAllProperties("restrictedWrite.properties");
			authorizationExemptedProperties = PropertiesLoaderUtils.loadAllProperties("authorizationExempted.properties");
			byPassAuthorizationForMissedMapping = Boolean
					.parseBoolean(System.getenv("restApi.authorization.behavior.missingFadMapping.allowCommand"));
			byPassAuthorizationForUnMappedURL = Boolean
					.parseBoolean(System.getenv("restApi.authorization.behavior.unMapped.allowCommand"));

			if (restrictedReadProperties != null) {
				for (Object url : restrictedReadProperties.keySet()) {
					String key = url.toString();
					if (key.startsWith("P_")) {
						urlPatternsToFadForRead.put(key.substring(2, key.indexOf('*')),
								restrictedReadProperties.getProperty(key));
					}
				}
			}
			
			if (restrictedWriteProperties != null) {
				for (Object url : restrictedWriteProperties.keySet()) {
					String key = url.toString();
					if (key.startsWith("P_")) {
						urlPatternsToFadForWrite.put(key.substring(2, key.indexOf('*')),
								restrictedWriteProperties.getProperty(key));
					}
				}
			}
		} catch (Exception e) {
			logger.error("error while parsing fad patterns", e);
		}

	}
}
