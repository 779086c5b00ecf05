/*
 * Checks ISSOUtil and the token helpers against the running test application and the identity
 * provider. Identity fields are read through /t/identity inside a real request, and direct calls
 * are made after the test sets the security context itself. Further tests cover token validation
 * and refresh, and the system token and active node.
 */
package com.nokia.ws.common.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nokia.ws.common.sso.interfaces.ISSOUtil;
import com.nokia.ws.common.sso.util.RestClientHelper;
import com.nokia.ws.common.sso.util.WSJwtDecoder;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/** Identity from the context, token checks at the provider and system calls */
class SSOUtilsTest extends HostTest {

	@Autowired
	ISSOUtil ssoUtil;

	@Autowired
	RestClientHelper restClientHelper;

	@Autowired
	WSJwtDecoder jwtDecoder;

	@Test
	void identityIsReadFromTheRequestsAuthentication() throws Exception {
		String alice = token("alice");
		// The endpoint runs inside the request, so the getters read the login the token filter
		// built.
		Map<String, Object> identity = body(call("GET", "/t/identity", alice));
		assertEquals("alice", identity.get("userName"));
		assertEquals("alice", identity.get("userDetails"));
		assertEquals(claims(alice).get("sid"), identity.get("ssoId"));
		// All three token getters hand back the raw bearer token, whatever argument getRestToken
		// gets.
		assertEquals(List.of(alice, alice, alice), identity.get("restTokens"));
		// The test connects from loopback, so that is the recorded client address.
		assertEquals("127.0.0.1", identity.get("clientAddress"));
		assertEquals("operators", identity.get("group"));
		assertEquals(true, identity.get("authenticated"));
		assertEquals("alice", identity.get("authentication"));
	}

	@Test
	void loginsWithoutUserDetailsOrWithAListGroupClaim() {
		try {
			// A plain username and password login carries no library UserDetails, so both getters
			// give null instead of throwing.
			SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("bob", "", List.of()));
			assertNull(ssoUtil.getClientAddressFromContext());
			assertNull(ssoUtil.getAuthorizationGroup());
			SecurityContextHolder.getContext().setAuthentication(bearer(List.of("/ops")));
			// The list claim "/ops" yields "ops", without its leading slash.
			assertEquals("ops", ssoUtil.getAuthorizationGroup());
		} finally {
			// Clearing keeps this login out of later tests that run on the same thread.
			SecurityContextHolder.clearContext();
		}
	}

	@Test
	void tokensAreCheckedAndRefreshedAtTheProvider() throws Exception {
		String alice = token("alice");
		assertTrue(ssoUtil.validateAtProvider(jwtDecoder.decode(alice)));
		// Appending a character breaks the signature part, so the token is reported invalid.
		assertFalse(restClientHelper.isTokenValid(alice + "x"));
		String refreshed = ssoUtil.getRefreshtoken(alice);
		// The refreshed token keeps the session id of the one it replaces.
		assertEquals(claims(alice).get("sid"), jwtDecoder.decode(refreshed).getClaimAsString("sid"));
		// An invalid token comes back unchanged instead of raising.
		assertEquals(alice + "x", ssoUtil.getRefreshtoken(alice + "x"));
		assertTrue(restClientHelper.validateAtKCProvider(alice));
		// A negative expires_in gets a token that is already expired, and an empty string is
		// refused as well.
		assertFalse(restClientHelper.validateAtKCProvider(token("alice", "&expires_in=-1")));
		assertFalse(restClientHelper.validateAtKCProvider(""));
	}

	@Test
	void systemTokenAndActiveNodeComeFromTheSystemMonitor() throws Exception {
		assertEquals("sysadmin", claims(ssoUtil.getSystemToken()).get("preferred_username"));
		// The expected address is whatever the name mnc-admin resolves to where the test runs.
		assertEquals(InetAddress.getByName("mnc-admin").getHostAddress(), ssoUtil.getActiveNspIP());
	}
}
