/*
 * Serves FAD lists for users and for the system, keeping each per-user list fetched through
 * AuthorizationUtil for ten minutes in a cache of at most 1000 entries. A per-user lookup fetches
 * with application ALL on a miss and stores the result. Application-scoped and NAD lookups go
 * straight to the provider without caching. A null user and SYSTEM_LOCAL share one cache entry,
 * and both are sent to the provider as no user.
 */
package com.nokia.ws.common.authorization.manager;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.nokia.ws.common.sso.interfaces.IAuthorizationManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Authorization manager which fetches FAD lists from the user profile service and caches them per user
 */

@Component
public class WSAuthorizationManager implements IAuthorizationManager {

		
	public static final int DEFAULT_TTL_IN_MINS = 10;
	public static final int DEFAULT_MAX_SIZE = 1000;
	
	/**
	 * Entries expire ten minutes after being written, not after last being read, so a profile
	 * change is seen within ten minutes.
	 */
	private Cache<String, List<String>> cache = CacheBuilder.newBuilder()
    	       .maximumSize(DEFAULT_MAX_SIZE)
    	       .expireAfterWrite(DEFAULT_TTL_IN_MINS, TimeUnit.MINUTES)
    	       .build();
		
	@Autowired
	AuthorizationUtil authorizationUtil;

	WSAuthorizationManager() {
	}
	
	private List<String> getFADListFromProvider(String user, String application) {
		return authorizationUtil.fetchFADList(user, application);
	}
	
	@Override
	public List<String> getFADList(String user) {
		// a null user is cached under the system entry
		List<String> fadList = cache.getIfPresent(user == null ? SYSTEM_LOCAL : user);
		String userToSend = user;
		// For example, a miss for SYSTEM_LOCAL posts with no user and application ALL, then caches
		// the result under SYSTEM_LOCAL.
		if(fadList == null && SYSTEM_LOCAL.equals(user)) {
			userToSend = null;
		}
		if(fadList == null) {
			fadList = getFADListFromProvider(userToSend,"ALL");
			if(user == null) 
				user = SYSTEM_LOCAL;
			// An empty list from a failed fetch is cached too, so that user gets no FADs until the
			// entry expires.
			cache.put(user, fadList);
		}
		return fadList;
	}

	@Override
	public boolean isFADSupportedIntheSystem(String FAD) {
		List<String> fadList = cache.getIfPresent(SYSTEM_LOCAL);
		if(fadList == null)
			fadList = getFADList(SYSTEM_LOCAL);
		return fadList.contains(FAD);
	}
	

	@Override
	public boolean isFADAllowedForUser(String user, String fad) {
		List<String> fadList = cache.getIfPresent(user == null ? SYSTEM_LOCAL : user);
		if(fadList == null)
			fadList = getFADList(user);
		return fadList.contains(fad);
	}

	@Override
	public List<String> getFADListForSystem() {
		List<String> fadList = cache.getIfPresent(SYSTEM_LOCAL);
		if(fadList == null)
			fadList = getFADList(SYSTEM_LOCAL);
		return fadList;
	}

	@Override
	public List<String> getFADListForApplication(String application) {
		// Bypasses the cache, so each call makes a remote request.
		return getFADListFromProvider(null,application);
	}

	@Override
	public List<String> getFADListForApplicationWithUserContext(String application, String user) {
		return getFADListFromProvider(user,application);
	}

	@Override
	public List<String> getNADList(String user) {
		return authorizationUtil.fetchACDList(user);
	}

}
