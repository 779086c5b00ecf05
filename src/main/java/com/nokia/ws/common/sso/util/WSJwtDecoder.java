/*
 * Decodes and verifies incoming JWTs with a Nimbus decoder that fetches signing keys from the
 * identity provider's OpenID Connect certs endpoint and accepts only RS256 signatures. The
 * constructor picks the provider host from environment variables and builds the decoder once;
 * decode then delegates to it.
 */
package com.nokia.ws.common.sso.util;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtException;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.stereotype.Component;

@Component
public class WSJwtDecoder implements JwtDecoder {

	/**
	 * Set once in the constructor; decode reads it on every call.
	 */
	private AtomicReference<JwtDecoder> jwtDecoder = new AtomicReference<JwtDecoder>();
	private static final Logger logger = LoggerFactory.getLogger(WSJwtDecoder.class);

	private boolean validateAtProvider = false;
	private boolean sharedMode=false;

	private static final String keycloak_containerName= "nspos-keycloak";
	private static final String keycloak_Extport= "443";  //Externally accessible port to KeyCloak
	private static final String keycloak_Intport= "8563";  //KeyCloak internal service port.
	
	private static final String wsingress_containerName= "ws-ingress";
	private static final String wsingress_port= "8443";  //WS ingress port within SharedMode environment.
	
	private boolean containerMode = !Boolean.parseBoolean(System.getenv("CONTAINER_DEPLOYMENT"));

	/**
	 * sharedMode has to be read before the host lookup below. containerMode is already set by its
	 * field initializer, which runs before this constructor body.
	 */
	public WSJwtDecoder() {
		sharedMode = Boolean.parseBoolean(System.getenv("WSNOC_SHARED_DEPLOYMENT"));
		
		jwtDecoder.set(NimbusJwtDecoder
				.withJwkSetUri("https://" + getOauth2ProviderExternalHost() + "/auth/realms/" + getOauth2Realm()
						+ "/protocol/openid-connect/certs")
				.jwsAlgorithm(SignatureAlgorithm.RS256).build());

	}

	private String getOauth2Realm() {
		return "Nokia";
	}


	@Override
	public Jwt decode(String token) throws JwtException {
		// Logs only the token's length, never its content.
		if (logger.isDebugEnabled()) {
			logger.debug("decode token of length {}", token.length());
		}
		return jwtDecoder.get().decode(token);
	}

	private String getOauth2ProviderExternalHost() {
		// Three cases. sharedMode without containerMode uses the ingress container and its port.
		// containerMode uses INGRESS_IP and INGRESS_MAIN_PORT from the environment, and an unset
		// variable becomes the text "null" in the host. Otherwise the provider container on its
		// internal port is used.
		if (sharedMode && !containerMode)
		{
			//In this case the provider host would be:  ws-ingress:8443
			logger.debug("This is shared mode.");
			return wsingress_containerName + ":"+wsingress_port;
		}
		else
		{
			//This is a container lab scenario
			if(containerMode) {
				return System.getenv("INGRESS_IP") + ":"+ System.getenv("INGRESS_MAIN_PORT");
			}
			//In this case the provider host would be:  nspos-keycloak:8563
			return keycloak_containerName+ ":"+keycloak_Intport;
		}
	}


}
