package com.nokia.ws.common.sso.interfaces;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;

/**
 * WS SSO Configuration class
 * <ul>
 * <li>Enabled WebSecurity and component scan for WS Common SSO package</li>
 * </ul>
 *
 */
@Configuration
@ComponentScan(basePackages = { "com.nokia.ws.common.sso" })
@EnableWebSecurity
public class WSSSOConfig {

}
