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
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/** Calls the test service over HTTPS with tokens from the stand-in identity provider */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class HostTest {

	static final ObjectMapper json = new ObjectMapper();
	static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	@LocalServerPort
	int port;

	static String token(String user, String... form) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("https://localhost:8443/auth/realms/ws/protocol/openid-connect/token"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(BodyPublishers.ofString("username=" + user + String.join("", form))).build();
		return (String) json.readValue(client.send(request, BodyHandlers.ofString()).body(), Map.class).get("access_token");
	}

	static Map<String, Object> claims(String token) throws Exception {
		return json.readValue(Base64.getUrlDecoder().decode(token.split("\\.")[1]), new TypeReference<Map<String, Object>>() {});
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
		char[] password = System.getenv("SSL_EXTERNAL_KEYSTORE_PASSWORD").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getenv("SSO_CLIENT_EXTERNAL_KEYSTORE"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		return call(HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(ssl).build(), method, path, null, headers);
	}

	private HttpResponse<String> call(HttpClient httpClient, String method, String path, String token, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("https://localhost:" + port + path))
				.method(method, BodyPublishers.noBody());
		if (token != null) {
			request.header("Authorization", "Bearer " + token);
		}
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		return httpClient.send(request.build(), BodyHandlers.ofString(StandardCharsets.UTF_8));
	}
}
