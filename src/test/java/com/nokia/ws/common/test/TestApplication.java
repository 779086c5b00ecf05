/*
 * Hosts the library for the tests as the example does, scanning both library configuration
 * classes, and doubles as the controller with endpoints for each behaviour under test. It supplies
 * the two host beans the library consults: a role provider that a static flag can make throw, and
 * a filter orderer that adds a fixed X-Filter-Orderer header. The endpoints return fixed strings
 * or echo what the library put in the request's security context.
 */
package com.nokia.ws.common.test;

import com.nokia.ws.common.authorization.config.WSAuthConfig;
import com.nokia.ws.common.sso.interfaces.Authorizer;
import com.nokia.ws.common.sso.interfaces.ICustomSecurityFilterOrderer;
import com.nokia.ws.common.sso.interfaces.IDomainSpecificRoleProvider;
import com.nokia.ws.common.sso.interfaces.ISSOUtil;
import com.nokia.ws.common.sso.interfaces.WSSSOConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.web.header.writers.StaticHeadersWriter;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/** A service hosting the library the way the example does, with endpoints for each job */
@SpringBootApplication(scanBasePackageClasses = { TestApplication.class, WSSSOConfig.class, WSAuthConfig.class })
@RestController
public class TestApplication {

	// Volatile because tests set it on the JUnit thread while the provider runs on server request
	// threads; a test must reset it in finally or later tests see a failing provider.
	static volatile boolean roleProviderFails;

	@Autowired
	ISSOUtil ssoUtil;

	@Bean
	IDomainSpecificRoleProvider roleProvider() {
		// The flag is read on each call, so a test toggles failure without rebuilding the bean.
		return () -> {
			if (roleProviderFails) {
				throw new IllegalStateException("role provider down");
			}
			return Set.of("ROLE_TEST_SERVICE");
		};
	}

	@Bean
	ICustomSecurityFilterOrderer filterOrderer() {
		return http -> {
			// http.headers declares Exception, so the lambda rethrows it unchecked.
			try {
				http.headers(headers -> headers.addHeaderWriter(new StaticHeadersWriter("X-Filter-Orderer", "applied")));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
	}

	// One handler serves five paths; the last four are reached without a token only through the
	// library's skip rules.
	@GetMapping({ "/t/hello", "/t/health", "/t/open", "/app.ico", "/app.woff" })
	public String hello() {
		return "hello";
	}

	@GetMapping("/t/files/{name}")
	public String file(@PathVariable String name) {
		// Echoes the bound variable so a test can see how encoded characters arrived.
		return name;
	}

	@GetMapping("/t/authorities")
	public List<String> authorities(Authentication authentication) {
		return authentication.getAuthorities().stream().map(GrantedAuthority::getAuthority).toList();
	}

	@GetMapping("/t/identity")
	public Map<String, Object> identity() {
		// A HashMap because a getter may return null, which Map.of would reject.
		Map<String, Object> identity = new HashMap<>();
		identity.put("userName", ssoUtil.getUserName());
		identity.put("userDetails", ssoUtil.getUserDetails().getUsername());
		identity.put("ssoId", ssoUtil.getSsoIdFromContext());
		identity.put("restTokens", List.of(ssoUtil.getRestTokenFromContext(), ssoUtil.getRestToken(), ssoUtil.getRestToken("any")));
		identity.put("clientAddress", ssoUtil.getClientAddressFromContext());
		identity.put("group", ssoUtil.getAuthorizationGroup());
		identity.put("authenticated", ssoUtil.isAuthenticated());
		identity.put("authentication", ssoUtil.getAuthentication().getName());
		return identity;
	}

	@Authorizer(actions = "INVENTORY_READ")
	@GetMapping("/t/inventory")
	public String readInventory() {
		return "read";
	}

	@Authorizer(actions = "INVENTORY_WRITE")
	@PostMapping("/t/inventory")
	public String writeInventory() {
		return "written";
	}

	@Authorizer(actions = { "NOT_GIVEN", "EXEMPTED" })
	@PostMapping("/t/exempted")
	public String exempted() {
		return "exempted";
	}

	// These paths carry no annotation: the mapping-file keys decide each one, so one handler can
	// serve all four.
	@PostMapping({ "/t/jobs/special", "/t/jobs/{name}", "/t/ping", "/t/other" })
	public String post() {
		return "done";
	}
}
