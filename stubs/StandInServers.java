/*
 * Stand-in for the servers the library calls, which cannot be had here: the identity provider
 * (realm key set, token issue, introspection), the session manager, the user-profile service and
 * the system monitor. A plain stand-in, not a rebuild of any of them. Started by
 * stubs/with-stubs.sh as `java stubs/StandInServers.java stubs/users.properties`; it serves HTTPS
 * on 8443 and 8548 with the key store named by SSO_CLIENT_EXTERNAL_KEYSTORE and answers from the
 * users file.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServers {

	static final Pattern REALM = Pattern.compile("/auth/realms/([^/]+)/protocol/openid-connect/(certs|token|token/introspect)");
	static final long TOKEN_SECONDS = 300;
	static final Properties users = new Properties();
	static final KeyPair keyPair = newKeyPair();
	static final String kid = UUID.randomUUID().toString();

	public static void main(String[] args) throws Exception {
		try (FileInputStream in = new FileInputStream(args[0])) {
			users.load(in);
		}
		char[] password = System.getenv("SSL_EXTERNAL_KEYSTORE_PASSWORD").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getenv("SSO_CLIENT_EXTERNAL_KEYSTORE"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		for (int port : new int[] { 8443, 8548 }) {
			HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.setExecutor(Executors.newFixedThreadPool(4));
			server.createContext("/", StandInServers::handle);
			server.start();
			System.out.println("stand-in serving on port " + port);
		}
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String bearer = exchange.getRequestHeaders().getFirst("Authorization");
		Map<String, String> claims = verify(bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7) : null);
		System.out.println(exchange.getRequestMethod() + " " + path);
		try {
			Matcher realm = REALM.matcher(path);
			if (realm.matches()) {
				String issuer = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/auth/realms/" + realm.group(1);
				Map<String, String> form = form(body);
				switch (realm.group(2)) {
				case "certs" -> send(exchange, 200, json(Map.of("keys", List.of(jwk()))));
				case "token" -> {
					String user = form.get("username");
					// Issues a token for any user with a groups entry in the users file and reads
					// no password, grant type or client credentials, whereas an OpenID Connect
					// token endpoint authenticates the request. The expires_in form field, which
					// that standard endpoint does not take, sets the lifetime, so a negative value
					// yields an already expired token.
					if (users.getProperty("user." + user + ".groups") == null) {
						send(exchange, 401, json(Map.of("error", "invalid_grant")));
					} else {
						long seconds = form.containsKey("expires_in") ? Long.parseLong(form.get("expires_in")) : TOKEN_SECONDS;
						send(exchange, 200, json(Map.of("access_token", issue(user, UUID.randomUUID().toString(), issuer, seconds))));
					}
				}
				// Introspection authenticates no caller and answers only the active flag, whereas
				// RFC 7662 requires the endpoint to authorize its caller and lets it add the
				// token's claims when the token is active.
				default -> send(exchange, 200, json(Map.of("active", verify(form.get("token")) != null)));
				}
			} else if (path.endsWith("/sessions/token/validation")) {
				send(exchange, claims != null ? 200 : 401, "");
			} else if (path.endsWith("/ssoSession/refresh")) {
				if (claims == null) {
					send(exchange, 401, "");
				} else {
					send(exchange, 200, issue(claims.get("preferred_username"), claims.get("sid"), claims.get("iss"), TOKEN_SECONDS));
				}
			} else if (path.endsWith("/userprofile/FAD")) {
				send(exchange, 200, json(fads(field(body, "user"), field(body, "application"))));
			} else if (path.endsWith("/userprofile/NAD")) {
				send(exchange, 200, json(list("user." + field(body, "user") + ".nads")));
			} else if (path.endsWith("/nsp/systemtoken")) {
				String account = users.getProperty("service.account");
				send(exchange, 200, issue(account, UUID.randomUUID().toString(), "https://" + exchange.getRequestHeaders().getFirst("Host"), TOKEN_SECONDS));
			} else if (path.endsWith("/nsp/activensp")) {
				send(exchange, 200, json(Map.of("activensp", exchange.getLocalAddress().getAddress().getHostAddress())));
			} else {
				send(exchange, 404, "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "");
		}
	}

	/** The user's FADs, or every FAD in the file when no user is given, limited to the application's FADs. */
	static List<String> fads(String user, String application) {
		Set<String> fads = new LinkedHashSet<>();
		if (user != null) {
			fads.addAll(list("user." + user + ".fads"));
		} else {
			users.stringPropertyNames().stream().filter(key -> key.endsWith(".fads")).forEach(key -> fads.addAll(list(key)));
		}
		if (application != null && !"ALL".equals(application)) {
			fads.retainAll(list("application." + application + ".fads"));
		}
		return new ArrayList<>(fads);
	}

	static List<String> list(String key) {
		String value = users.getProperty(key, "").trim();
		return value.isEmpty() ? List.of() : Arrays.stream(value.split(",")).map(String::trim).collect(Collectors.toList());
	}

	static String issue(String user, String sid, String issuer, long seconds) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		Map<String, Object> payload = new LinkedHashMap<>();
		payload.put("iss", issuer);
		payload.put("sub", user);
		payload.put("preferred_username", user);
		payload.put("sid", sid);
		payload.put("group_membership", list("user." + user + ".groups"));
		if (users.getProperty("user." + user + ".email") != null) {
			payload.put("email", users.getProperty("user." + user + ".email"));
		}
		payload.put("iat", now);
		payload.put("exp", now + seconds);
		String signingInput = b64(json(Map.of("alg", "RS256", "typ", "JWT", "kid", kid)).getBytes(StandardCharsets.UTF_8)) + "."
				+ b64(json(payload).getBytes(StandardCharsets.UTF_8));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(keyPair.getPrivate());
		signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
		return signingInput + "." + b64(signature.sign());
	}

	/** The string and number claims of a token this stand-in signed and that has not expired, else null. */
	static Map<String, String> verify(String token) {
		try {
			String[] parts = token.split("\\.");
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(keyPair.getPublic());
			signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
			if (!signature.verify(Base64.getUrlDecoder().decode(parts[2]))) {
				return null;
			}
			String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
			Map<String, String> claims = new HashMap<>();
			Matcher m = Pattern.compile("\"([^\"]+)\":(\"((?:[^\"\\\\]|\\\\.)*)\"|(\\d+))").matcher(payload);
			while (m.find()) {
				claims.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(4));
			}
			return Long.parseLong(claims.get("exp")) > System.currentTimeMillis() / 1000 ? claims : null;
		} catch (Exception e) {
			return null;
		}
	}

	static Map<String, Object> jwk() {
		RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
		return Map.of("kty", "RSA", "use", "sig", "alg", "RS256", "kid", kid, "n", b64(unsigned(key.getModulus())), "e",
				b64(unsigned(key.getPublicExponent())));
	}

	static byte[] unsigned(BigInteger value) {
		byte[] bytes = value.toByteArray();
		return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
	}

	static String b64(byte[] bytes) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	static KeyPair newKeyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** A string field of a flat JSON object, or null. */
	static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	static String json(Object value) {
		if (value instanceof Map<?, ?> map) {
			return map.entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
					.collect(Collectors.joining(",", "{", "}"));
		}
		if (value instanceof List<?> list) {
			return list.stream().map(StandInServers::json).collect(Collectors.joining(",", "[", "]"));
		}
		if (value instanceof String s) {
			return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}
		return String.valueOf(value);
	}

	static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.startsWith("[") ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
