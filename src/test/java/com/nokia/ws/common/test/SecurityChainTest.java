/*
 * Sends requests through the library's security filter chain on the test application. It covers
 * bearer logins and how they fail, paths that skip authentication, response headers, session
 * cookies and logout, and the certificate login with its optional user header. It also covers the
 * domain role provider's roles merged with token groups, the host's filter orderer hook and the
 * session-info endpoint. Two tests set SecurityContextHolder directly and clear it in finally, so
 * other tests on that thread see no login.
 */
package com.nokia.ws.common.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.shaded.gson.JsonArray;
import com.nokia.ws.common.sso.util.SessionContextHelper;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

/** The filter chain, the certificate login, the domain roles and the session info */
class SecurityChainTest extends HostTest {

	/**
	 * TestApplication maps no such path, so its answers come from the scanned library code.
	 */
	static final String SESSION_INFO = "/internal/sso-shared-common/v1/session-info";

	@Test
	void tokenLoginNeedsAValidUnexpiredToken() throws Exception {
		String alice = token("alice");
		assertEquals(200, call("GET", "/t/hello", alice).statusCode());
		assertEquals(401, call("GET", "/t/hello", null).statusCode());
		String bob = token("bob");
		// Puts bob's signature after alice's header and payload: every part is well formed, so
		// only the signature check can reject it.
		String wrongSignature = alice.substring(0, alice.lastIndexOf('.')) + bob.substring(bob.lastIndexOf('.'));
		assertEquals(401, call("GET", "/t/hello", wrongSignature).statusCode());
		// The provider issues this token already 120 seconds past its expiry.
		assertEquals(401, call("GET", "/t/hello", token("alice", "&expires_in=-120")).statusCode());
	}

	@Test
	void skipAuthUrlsAndIconsAnswerWithoutToken() throws Exception {
		// HEALTHCHECK_URL, the SKIP_AUTH_URLS system property, and the *.ico and *.woff rules
		for (String path : List.of("/t/health", "/t/open", "/app.ico", "/app.woff")) {
			// The path is passed as the failure message so a failing entry names itself.
			assertEquals(200, call("GET", path, null).statusCode(), path);
		}
	}

	@Test
	void responsesAreHardenedAndEncodedUrlsPass() throws Exception {
		HttpResponse<String> response = call("POST", "/t/exempted", token("bob"));
		assertEquals(200, response.statusCode());
		// The header value is matched exactly, spaces included.
		assertEquals("max-age=31536000 ; includeSubDomains", response.headers().firstValue("Strict-Transport-Security").get());
		assertEquals("SAMEORIGIN", response.headers().firstValue("X-Frame-Options").get());
		// Spring Security writes nosniff by default, so its absence shows the chain turns that
		// header off.
		assertFalse(response.headers().firstValue("X-Content-Type-Options").isPresent());
		// CSRF is off: a POST of a login without a token needs no CSRF token either
		assertEquals("done", callWithCertificate("POST", "/t/ping").body());
		// Spring Security's strict firewall rejects an encoded period or percent by default; here
		// "a%2Eb%25c" passes and binds as "a.b%c".
		response = call("GET", "/t/files/a%2Eb%25c", token("bob"));
		assertEquals(200, response.statusCode());
		assertEquals("a.b%c", response.body());
	}

	@Test
	void logoutInvalidatesTheSession() throws Exception {
		String alice = token("alice");
		// Keeps only the name=value part of the first Set-Cookie, dropping attributes such as
		// Path.
		String session = call("GET", "/t/hello", alice).headers().firstValue("Set-Cookie").get().split(";")[0];
		// Sending the cookie back reuses the session, so no new cookie is set.
		assertFalse(call("GET", "/t/hello", alice, "Cookie", session).headers().firstValue("Set-Cookie").isPresent());
		// Logout answers with a redirect and ends the session.
		assertEquals(302, call("GET", "/logout", alice, "Cookie", session).statusCode());
		String newSession = call("GET", "/t/hello", alice, "Cookie", session).headers().firstValue("Set-Cookie").get();
		// The old cookie now starts a new session with a different id.
		assertNotEquals(session, newSession.split(";")[0]);
	}

	@Test
	void certificateLoginUsesTheCertAuthUserHeader() throws Exception {
		Map<String, Object> info = body(callWithCertificate("GET", SESSION_INFO));
		// With no Cert-Auth-User header the certificate login is the user admin, with MTLS_AUTH
		// and ROLE_USER.
		assertEquals("admin", info.get("user"));
		assertEquals(List.of("MTLS_AUTH", "ROLE_USER"), info.get("roles"));
		assertEquals("MTLS_BASED_AUTHENTICATION", info.get("id"));
		assertEquals("oauth2", info.get("ssoMode"));
		assertEquals("bob", body(callWithCertificate("GET", SESSION_INFO, "Cert-Auth-User", "bob")).get("user"));
	}

	@Test
	void domainRolesAndTokenGroupsAreMerged() throws Exception {
		String bob = token("bob");
		// Compared as a list, so the order matters: the provider's role comes first, then the
		// token group viewers.
		assertEquals(List.of("ROLE_TEST_SERVICE", "viewers"), json.readValue(call("GET", "/t/authorities", bob).body(), List.class));
		// The provider lambda reads this flag on a server thread on each call.
		TestApplication.roleProviderFails = true;
		try {
			HttpResponse<String> response = call("GET", "/t/authorities", bob);
			// A throwing provider does not fail the request; the login keeps only the token's
			// groups.
			assertEquals(200, response.statusCode());
			assertEquals(List.of("viewers"), json.readValue(response.body(), List.class));
		} finally {
			TestApplication.roleProviderFails = false;
		}
	}

	@Test
	void rolesAreMergedIntoEachKindOfLoginAndGroupClaim() {
		// The group claim is tried both as this shaded Gson array and as a java.util.List.
		JsonArray gsonGroups = new JsonArray();
		gsonGroups.add("/ops");
		Jwt jwt = Jwt.withTokenValue("v").header("alg", "RS256").claim("preferred_username", "bob").claim("group_membership", gsonGroups).build();
		DefaultOidcUser oidcUser = new DefaultOidcUser(List.of(), OidcIdToken.withTokenValue("v").subject("bob").build());
		// The OIDC login carries no group_membership claim here, so it gains only ROLE_X; the
		// other three carry "/ops", which is added as "ops" after the domain role.
		Map<Authentication, List<String>> expected = Map.of(new OAuth2AuthenticationToken(oidcUser, List.of(), "ws"), List.of("ROLE_X"),
				new JwtAuthenticationToken(jwt, List.of()), List.of("ROLE_X", "ops"),
				bearer(gsonGroups), List.of("ROLE_X", "ops"),
				bearer(List.of("/ops")), List.of("ROLE_X", "ops"));
		try {
			expected.forEach((login, roles) -> {
				SecurityContextHolder.getContext().setAuthentication(login);
				// Called outside any request, on whatever login the context holds at that moment.
				SessionContextHelper.mergeDomainSpecificRolesWith2SecurityContext(Set.of("ROLE_X"));
				assertEquals(roles, SecurityContextHolder.getContext().getAuthentication().getAuthorities().stream()
						.map(GrantedAuthority::getAuthority).toList(), login.getClass().getSimpleName());
			});
		} finally {
			SecurityContextHolder.clearContext();
		}
	}

	@Test
	void customFilterOrdererReceivesTheHttpSecurity() throws Exception {
		// The header comes from TestApplication's orderer bean, so its presence shows the chain
		// handed its HttpSecurity to that bean.
		assertEquals("applied", call("GET", "/t/hello", token("bob")).headers().firstValue("X-Filter-Orderer").get());
	}

	@Test
	void sessionInfoOfATokenLoginAndOfNoIdentity() throws Exception {
		String alice = token("alice");
		Map<String, Object> info = body(call("GET", SESSION_INFO, alice));
		assertEquals("alice", info.get("user"));
		// The role is the token's group, operators.
		assertEquals("operators", info.get("role"));
		assertTrue(info.containsKey("roles"));
		assertEquals(claims(alice).get("sid"), info.get("id"));
		assertEquals("127.0.0.1", info.get("remoteIp"));
		// The cookie field holds the raw bearer token.
		assertEquals(alice, info.get("cookie"));
		assertEquals("oauth2", info.get("ssoMode"));
		// its path is in SKIP_AUTH_URLS: without a token the context holds only an anonymous login
		HttpResponse<String> response = call("GET", SESSION_INFO, null);
		// The path skips the filter's check, so this 401 and its body come from the endpoint,
		// which sees only an anonymous login.
		assertEquals(401, response.statusCode());
		assertEquals(Map.of("status", "dashb_loginerror"), body(response));
	}
}
