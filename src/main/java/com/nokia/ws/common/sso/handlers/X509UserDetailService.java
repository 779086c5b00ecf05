/*
 * Turns any username handed in by Spring Security into a user with an empty password and the
 * single authority USER, with no lookup, so the code here never raises UsernameNotFoundException.
 */
package com.nokia.ws.common.sso.handlers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class X509UserDetailService implements UserDetailsService {

	private static final Logger logger = LoggerFactory.getLogger(X509UserDetailService.class);

	@Override
	public UserDetails loadUserByUsername(final String username) throws UsernameNotFoundException {
		logger.trace(" X509UserDetailService Login user: {}", username);
		// The name is only carried through: the password and the one-element authority list are
		// the same for every caller.
		return new User(username, "", AuthorityUtils.commaSeparatedStringToAuthorityList("USER"));
	}
}
