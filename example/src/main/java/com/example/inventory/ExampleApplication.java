package com.example.inventory;

import com.nokia.ws.common.authorization.config.WSAuthConfig;
import com.nokia.ws.common.sso.interfaces.IDomainSpecificRoleProvider;
import com.nokia.ws.common.sso.interfaces.WSSSOConfig;

import java.util.Set;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * A REST service hosting the library: it component-scans the library's two configuration classes
 * and its own package.
 */
@SpringBootApplication(scanBasePackageClasses = { ExampleApplication.class, WSSSOConfig.class, WSAuthConfig.class })
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	/** The service's own roles, merged into every token login's authorities */
	@Bean
	IDomainSpecificRoleProvider roleProvider() {
		return () -> Set.of("ROLE_INVENTORY_SERVICE");
	}
}
