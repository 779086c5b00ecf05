/*
 * Exposes the example service's endpoints under /example/v1, each returning a small fixed map, so
 * a host can see the library's ways of authorizing a call side by side: an @Authorizer action on
 * the two inventory methods, keys in the mapping files on config, jobs and ping, and no rule on
 * the GETs of hello and authorities.
 */
package com.example.inventory;

import com.nokia.ws.common.sso.interfaces.Authorizer;

import java.util.List;
import java.util.Map;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/example/v1")
public class InventoryController {

	@GetMapping("/hello")
	public Map<String, String> hello() {
		return Map.of("hello", "any logged-in user");
	}

	@Authorizer(actions = "INVENTORY_READ")
	@GetMapping("/inventory")
	public Map<String, String> readInventory() {
		return Map.of("inventory", "read");
	}

	@Authorizer(actions = "INVENTORY_WRITE")
	@PostMapping("/inventory")
	public Map<String, String> writeInventory() {
		return Map.of("inventory", "written");
	}

	/** Authorized by its exact key in restrictedWrite.properties */
	@PostMapping("/config")
	public Map<String, String> writeConfig() {
		return Map.of("config", "written");
	}

	/** Authorized by the P_/example/v1/jobs/* key in restrictedWrite.properties */
	@PostMapping("/jobs/{name}/run")
	public Map<String, String> runJob(@PathVariable String name) {
		return Map.of("job", name);
	}

	/** Exempted with y in authorizationExempted.properties */
	@PostMapping("/ping")
	public Map<String, String> ping() {
		return Map.of("ping", "pong");
	}

	/**
	 * Spring fills the Authentication parameter from the security context, and the names keep the
	 * order of its authorities.
	 */
	@GetMapping("/authorities")
	public List<String> authorities(Authentication authentication) {
		return authentication.getAuthorities().stream().map(GrantedAuthority::getAuthority).toList();
	}
}
