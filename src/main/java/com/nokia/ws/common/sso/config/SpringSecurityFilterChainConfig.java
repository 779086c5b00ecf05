package com.nokia.ws.common.sso.config;

import com.nokia.ws.common.sso.filters.DomainSpecificContextUpdaterFilter;
import com.nokia.ws.common.sso.filters.X509AuthenticationFilter;
import com.nokia.ws.common.sso.interfaces.ICustomSecurityFilterOrderer;
import com.nokia.ws.common.sso.interfaces.IDomainSpecificRoleProvider;
import com.nokia.ws.common.sso.util.WSJwtDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityCustomizer;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.web.BearerTokenAuthenticationFilter;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.firewall.HttpFirewall;
import org.springframework.security.web.firewall.StrictHttpFirewall;

/**
 * Configures the OAuth2 security filters and adds them to SpringSecurity
 * filter-chain
 */
@Configuration
@EnableWebSecurity
public class SpringSecurityFilterChainConfig {
    private static final Logger logger = LoggerFactory.getLogger(SpringSecurityFilterChainConfig.class);

    /**
     * This is set to 365 days
     */
    public static final int HSTS_MAX_AGE_DEFAULT = 365 * 24 * 60 * 60;

    @Autowired
    WSJwtDecoder jwtDecoder;

    @Autowired(required = false)
    IDomainSpecificRoleProvider roleProvider;

    @Autowired(required = false)
    ICustomSecurityFilterOrderer filterOrderer;

    /**
     * Get the URL from env and system properties, concatenate all of them to return.
     */
    public String[] getskipURLS() {
        List<String> returnList = new ArrayList<>();
        String healthCheckUrl = System.getenv("HEALTHCHECK_URL");
        String skipAuthUrls = System.getenv("SKIP_AUTH_URLS");
        String skipAuthProps = System.getProperty("SKIP_AUTH_URLS");

        if (Objects.nonNull(skipAuthProps) && !skipAuthProps.isEmpty()) {
            String[] skipAuthurls = skipAuthProps.split(",");
            returnList.addAll(Arrays.stream(skipAuthurls).toList());
        }

        if (Objects.nonNull(healthCheckUrl) && !healthCheckUrl.isEmpty()) {
            returnList.add(healthCheckUrl);
        }

        if (Objects.nonNull(skipAuthUrls) && !skipAuthUrls.isEmpty()) {
            String[] skipAuthurlsplt = skipAuthUrls.split(",");
            returnList.addAll(Arrays.stream(skipAuthurlsplt).toList());
        }

        return returnList.toArray(String[]::new);
    }

    @Bean
    public HttpFirewall allowUrlEncodedSlashHttpFirewall() {
        StrictHttpFirewall firewall = new StrictHttpFirewall();
        firewall.setAllowUrlEncodedSlash(true);
        firewall.setAllowUrlEncodedPercent(true);
        firewall.setAllowUrlEncodedPeriod(true);
        firewall.setAllowUrlEncodedDoubleSlash(true);
        return firewall;
    }

    /**
     * customize web security to support encoded URLs.
     *
     * @return {@link WebSecurityCustomizer} who's sole job it is to setup a new serlvet-firewall
     * @throws Exception
     */
    @Bean
    WebSecurityCustomizer webSecurityCustomizer() throws Exception {
        return (web) -> web.httpFirewall(allowUrlEncodedSlashHttpFirewall());
    }

    /**
     * This method setups up filter-chain in spring-security to determine
     * 1. Skip List of URLs that can be skipped from authentication
     * 2. Configuration for JWT decoder and sets up oauth2Resource Server
     *
     * @param http
     * @return SecurityFilterChain
     * @throws Exception
     */
    @Bean
    @Order(10)
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        logger.debug("Setting up spring security filter chain ");
        /**
         * By setting to MODE_INHERITABLETHREADLOCAL authentication context gets
         * propagated into child threads.
         */
        SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_INHERITABLETHREADLOCAL);

        String[] skipUrls = this.getskipURLS();

        logger.debug("Setting up spring security filter chain with exceptions {} ",
                Arrays.stream(skipUrls).toList());

        // Permit All for skip-auth urls
        if (Objects.nonNull(skipUrls) && skipUrls.length > 0) {
            http.authorizeHttpRequests()
                    .requestMatchers(skipUrls)
                    .permitAll();
        }

        if (System.getProperty("application.custom.servlet.request.mapping") == null || (System.getProperty("application.custom.servlet.request.mapping") != null
                && !System.getProperty("application.custom.servlet.request.mapping").equalsIgnoreCase("true"))) {
            http.authorizeHttpRequests()
                    .requestMatchers("/**.ico")
                    .permitAll()
                    .requestMatchers("/**.woff")
                    .permitAll();
        }

        http
                .authorizeHttpRequests()
                .anyRequest()
                .authenticated()
                .and()
                .oauth2ResourceServer()
                .jwt(jwt -> jwt.decoder(this.jwtDecoder));

        http.logout()
                .clearAuthentication(true)
                .invalidateHttpSession(true)
                .logoutUrl("/logout");

        if (roleProvider != null) {
            logger.info("RoleProvider is configured. adding domainSpecificContextUpdaterFilter to the filter chain {}"
                    , roleProvider.getClass().getName());
        }

        /***
         * Merges domain specific roles into the security context after bearer token authentication.
         */
        http.addFilterAfter(new DomainSpecificContextUpdaterFilter(roleProvider),
                BearerTokenAuthenticationFilter.class);

        http.addFilterBefore(new X509AuthenticationFilter(),
                BearerTokenAuthenticationFilter.class);

        /***
         * Allow frames from the same origin only.
         */
        http.headers().frameOptions().sameOrigin();
        /**
         * Suppress the X-Content-Type-Options header.
         */
        http.headers().contentTypeOptions().disable();
        /**
         * Disable CSRF protection.
         */
        http.csrf().disable();

        /**
         * HSTS header including sub-domains.
         */
        http.headers().httpStrictTransportSecurity().includeSubDomains(true).maxAgeInSeconds(HSTS_MAX_AGE_DEFAULT);

        /***
         * The additional configuration that applications want to do on HttpSecurity
         * object
         * should be done in this callback.
         */
        if (filterOrderer != null) {
            filterOrderer.setupFilterOrder(http);
        }
        return http.build();
    }

    public void setJwtDecoder(WSJwtDecoder jwtDecoder) {
        this.jwtDecoder = jwtDecoder;
    }

    public WSJwtDecoder getJwtDecoder() {
        return this.jwtDecoder;
    }

}
