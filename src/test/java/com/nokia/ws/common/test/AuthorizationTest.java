package com.nokia.ws.common.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nokia.ws.common.authorization.manager.WSAuthorizationInterceptor;
import com.nokia.ws.common.sso.interfaces.IAuthorizationManager;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

/** FAD authorization of REST calls, the mapping files and the FAD and NAD look-ups */
class AuthorizationTest extends HostTest {

	@Autowired
	IAuthorizationManager authorizationManager;

	@Autowired
	WSAuthorizationInterceptor interceptor;

	@Test
	void authorizerAnnotationDecidesByTheUsersFads() throws Exception {
		String bob = token("bob");
		assertEquals("read", call("GET", "/t/inventory", bob).body());
		assertEquals(403, call("POST", "/t/inventory", bob).statusCode());
		HttpResponse<String> denied = call("GET", "/t/inventory", token("sysadmin"));
		assertEquals(403, denied.statusCode());
		assertTrue(denied.body().contains("AUTHORIZATION_FAILED"));
		assertEquals("written", call("POST", "/t/inventory", token("alice")).body());
		assertEquals("exempted", call("POST", "/t/exempted", bob).body());
		// a user with no FAD passes a GET without the annotation only
		String carol = token("carol");
		assertEquals("hello", call("GET", "/t/hello", carol).body());
		assertEquals(403, call("GET", "/t/inventory", carol).statusCode());
	}

	@Test
	void mappingFilesDecideByExactKeyThenLongestPattern() throws Exception {
		String bob = token("bob");
		// the exact key wins over P_/t/jobs/*, and P_/t/jobs/* wins over P_/t/j*
		assertEquals("done", call("POST", "/t/jobs/special", bob).body());
		assertEquals(403, call("POST", "/t/jobs/run", bob).statusCode());
		assertEquals("done", call("POST", "/t/jobs/run", token("alice")).body());
		// y always passes, even for a user with no FAD
		assertEquals("done", call("POST", "/t/ping", token("carol")).body());
		// with no mapping at all a call passes only when missingFadMapping.allowCommand=true
		assertEquals(403, call("POST", "/t/other", bob).statusCode());
		// the error dispatch of a call that failed for another reason keeps that error's status
		assertEquals(405, call("DELETE", "/t/other", bob).statusCode());
		// u passes a URL with no request mapping only when unMapped.allowCommand=true
		MockHttpServletRequest unmapped = new MockHttpServletRequest("POST", "/t/legacy");
		assertThrows(IllegalStateException.class, () -> interceptor.preHandle(unmapped, new MockHttpServletResponse(), null));
		// the environment variables that set both flags have dotted names, which the shell that
		// starts the test JVM drops
		ReflectionTestUtils.setField(interceptor, "byPassAuthorizationForMissedMapping", true);
		ReflectionTestUtils.setField(interceptor, "byPassAuthorizationForUnMappedURL", true);
		try {
			assertEquals("done", call("POST", "/t/other", bob).body());
			assertTrue(interceptor.preHandle(unmapped, new MockHttpServletResponse(), null));
		} finally {
			ReflectionTestUtils.setField(interceptor, "byPassAuthorizationForMissedMapping", false);
			ReflectionTestUtils.setField(interceptor, "byPassAuthorizationForUnMappedURL", false);
		}
	}

	@Test
	void fadAndNadListsComeFromTheUserProfileService() {
		Set<String> all = Set.of("INVENTORY_READ", "INVENTORY_WRITE", "CONFIG_WRITE", "JOB_RUN", "SYSTEM_ADMIN");
		assertEquals(all, Set.copyOf(authorizationManager.getFADList(null)));
		assertEquals(all, Set.copyOf(authorizationManager.getFADList(IAuthorizationManager.SYSTEM_LOCAL)));
		assertEquals(all, Set.copyOf(authorizationManager.getFADListForSystem()));
		assertSame(authorizationManager.getFADList("bob"), authorizationManager.getFADList("bob"));
		assertTrue(authorizationManager.isFADSupportedIntheSystem("JOB_RUN"));
		assertFalse(authorizationManager.isFADSupportedIntheSystem("UNKNOWN"));
		assertTrue(authorizationManager.isFADAllowedForUser("bob", "INVENTORY_READ"));
		assertFalse(authorizationManager.isFADAllowedForUser("bob", "INVENTORY_WRITE"));
		assertTrue(authorizationManager.isFADAllowedForUser(null, "SYSTEM_ADMIN"));
		assertEquals(Set.of("INVENTORY_READ", "INVENTORY_WRITE"), Set.copyOf(authorizationManager.getFADListForApplication("INVENTORY")));
		assertEquals(List.of("INVENTORY_READ"), authorizationManager.getFADListForApplicationWithUserContext("INVENTORY", "bob"));
		assertEquals(List.of("NAD_EAST", "NAD_WEST"), authorizationManager.getNADList("alice"));
	}
}
