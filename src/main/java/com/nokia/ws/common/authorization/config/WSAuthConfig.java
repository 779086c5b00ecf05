package com.nokia.ws.common.authorization.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Authorization configuration that will register the Interceptor
 */

@Configuration
@ComponentScan("com.nokia.ws.common.authorization")
public class WSAuthConfig {

}
