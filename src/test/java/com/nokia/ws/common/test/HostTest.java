/*
 * Serves as the base of the library's integration tests: each subclass starts the test application
 * on a random port and reaches it over real HTTPS with java.net.http. Tokens come from the
 * identity provider's token endpoint on port 8443. Their payloads are decoded without a signature
 * check, and response bodies are parsed as JSON maps. Both public send methods go through one
 * private builder: the shared client with an optional bearer header, and a per-call client that
 * presents the client certificate from the key store named by environment variables.
 */
package com.nokia.ws.common.test;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.DefaultOAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthentication;

/** Calls the test service over HTTPS with tokens from the stand-in identity provider */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class HostTest {

	/**
	 * One mapper and one HTTP/1.1 client are shared by every test, and the client uses the JVM's
	 * default SSL context.
	 */
	static final ObjectMapper json = new ObjectMapper();
	static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	/**
	 * Set to the port Spring Boot bound for this run, so call builds its URLs per test instance.
	 */
	@LocalServerPort
	int port;

	/**
	 * Each form string is appended raw, so it must begin with &; for example token("alice",
	 * "&expires_in=-1") sends username=alice&expires_in=-1, and nothing is URL-encoded.
	 */
	static String token(String user, String... form) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("https://localhost:8443/auth/realms/ws/protocol/openid-connect/token"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(BodyPublishers.ofString("username=" + user + String.join("", form))).build();
		// If the answer has no access_token, as with the provider's 401 error for an unknown user,
		// this returns null.
		return (String) json.readValue(client.send(request, BodyHandlers.ofString()).body(), Map.class).get("access_token");
	}

	static Map<String, Object> claims(String token) throws Exception {
		// Takes the middle of the three dot-separated parts and decodes it with the URL-safe
		// decoder, so it reads the claims of any token, even one whose signature is wrong.
		return json.readValue(Base64.getUrlDecoder().decode(token.split("\\.")[1]), new TypeReference<Map<String, Object>>() {});
	}

	/** An introspected bearer login of bob with the given group claim and no authorities */
	static Authentication bearer(Object groups) {
		// The token value is never checked; expiresAt must lie after issuedAt or the constructor
		// throws.
		OAuth2AccessToken token = new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, "v", Instant.now(), Instant.now().plusSeconds(60));
		// groups goes in unchanged as group_membership, so tests can pass a List or a Gson array;
		// Map.of rejects a null value.
		return new BearerTokenAuthentication(new DefaultOAuth2AuthenticatedPrincipal("bob",
				Map.of("preferred_username", "bob", "group_membership", groups), null), token, List.of());
	}

	static Map<String, Object> body(HttpResponse<String> response) throws Exception {
		return json.readValue(response.body(), new TypeReference<Map<String, Object>>() {});
	}

	/** Sends a request with the bearer token, if any, and the given header name and value pairs */
	HttpResponse<String> call(String method, String path, String token, String... headers) throws Exception {
		return call(client, method, path, token, headers);
	}

	/** Sends a request over TLS with the stand-in's client certificate and no token */
	HttpResponse<String> callWithCertificate(String method, String path, String... headers) throws Exception {
		// A missing password variable fails here with NullPointerException.
		char[] password = System.getenv("SSL_EXTERNAL_KEYSTORE_PASSWORD").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getenv("SSO_CLIENT_EXTERNAL_KEYSTORE"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		// The null trust managers leave the default trust store to decide whether the server's
		// certificate is accepted.
		ssl.init(keyManagers.getKeyManagers(), null, null);
		// A new client is built per call because HttpClient fixes its SSL context when it is
		// built.
		return call(HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(ssl).build(), method, path, null, headers);
	}

	private HttpResponse<String> call(HttpClient httpClient, String method, String path, String token, String... headers) throws Exception {
		// Every request has an empty body, POST included.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("https://localhost:" + port + path))
				.method(method, BodyPublishers.noBody());
		if (token != null) {
			request.header("Authorization", "Bearer " + token);
		}
		// headers holds name and value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// on the last name.
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		return httpClient.send(request.build(), BodyHandlers.ofString(StandardCharsets.UTF_8));
	}
}
