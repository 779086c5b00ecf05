/*
 * Builds two pooled HTTP clients when the component is constructed, both configured from
 * environment variables, and offers request helpers on top of them. The first client presents a
 * client key store over TLS 1.3. invokeHttpGet, invokeHttpGetMap and invokeHttpPostForValidation
 * use it, and validateAtKCProvider reaches it through invokeHttpPostForValidation. The second
 * client loads only trust material and serves refreshToken and isTokenValid. If either client
 * fails to build, its field stays null and each helper checks that field first, returning a
 * fallback value instead of sending a request.
 */
package com.nokia.ws.common.sso.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;

import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.http.ssl.TLS;
import org.apache.hc.core5.pool.PoolConcurrencyPolicy;
import org.apache.hc.core5.pool.PoolReusePolicy;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Component
public class RestClientHelper {

    private static final Logger logger = LoggerFactory.getLogger(RestClientHelper.class);
    /**
     * Client with key material; stays null if any step of the first block in initSSLContext
     * throws.
     */
    private CloseableHttpClient httpClient = null;

    /**
     * Client with trust material only; stays null if the second block in initSSLContext throws,
     * independently of the first.
     */
    private CloseableHttpClient httpClientWithoutSsl = null;

    public CloseableHttpClient getHttpClientWithoutSsl() {
        return httpClientWithoutSsl;
    }

    public void setHttpClientWithoutSsl(CloseableHttpClient httpClientWithoutSsl) {
        this.httpClientWithoutSsl = httpClientWithoutSsl;
    }

    /**
     * Initialisation errors are logged, not thrown, so the component is still created with null
     * clients.
     */
    public RestClientHelper() {
    	initSSLContext();
    }
    
    /**
     * The two client builds sit in separate try blocks, so a broken key store does not stop the
     * second client from being built. Calling this again replaces both fields with newly built
     * clients.
     */
    public void initSSLContext() {
    	logger.debug("Initialising the SSL Context");
    	FileInputStream inputStream = null;
        try {
        	// Each password comes from a primary variable, then a fallback variable. If both are
        	// unset, the later toCharArray call throws NullPointerException, which the catch below
        	// logs, and httpClient stays null.
        	String keyPass = System.getenv("SSL_EXTERNAL_KEYSTORE_PASSWORD");
        	if (keyPass == null) {
            	keyPass = System.getenv("SSO_CLIENT_EXTERNAL_KEYSTORE_STRING");
        	}
        	String trustPass = System.getenv("SSL_EXTERNAL_TRUSTSTORE_PASSWORD");
        	if (trustPass == null) {
            	trustPass = System.getenv("SSO_CLIENT_EXTERNAL_TRUSTSTORE_STRING");
        	}
			// An unset SSO_CLIENT_EXTERNAL_KEYSTORE makes new File(null) throw
			// NullPointerException, which is handled in the same way.
			inputStream = new FileInputStream(new File(System.getenv("SSO_CLIENT_EXTERNAL_KEYSTORE")));
        	// Uses the platform default key store type, so the file must be in that format for
        	// load to succeed.
        	KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        	ks.load(inputStream, keyPass.toCharArray());
            // SSL setup for the httpclient
	        SSLContext sslContext = new SSLContextBuilder()
	        	    .loadTrustMaterial(new File(System.getenv("SSO_CLIENT_EXTERNAL_TRUSTSTORE")), trustPass.toCharArray())
	        	    .loadKeyMaterial(ks, keyPass.toCharArray())
	        	    .build();
	        // Only TLS 1.3 is offered. Connect and read timeouts are one minute, and pooled
	        // connections are not reused after ten minutes. The STRICT pool with LIFO reuse hands
	        // out the most recently returned connection first.
	        final PoolingHttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
                    .setSSLSocketFactory(
                            SSLConnectionSocketFactoryBuilder.create()
                                    .setSslContext(sslContext)
                                    .setTlsVersions(TLS.V_1_3)
                                    .build()
                    )
                    .setDefaultSocketConfig(SocketConfig.custom()
                            .setSoTimeout(Timeout.ofMinutes(1))
                            .build())
                    .setPoolConcurrencyPolicy(PoolConcurrencyPolicy.STRICT)
                    .setConnPoolPolicy(PoolReusePolicy.LIFO)
                    .setDefaultConnectionConfig(ConnectionConfig.custom()
                    		.setSocketTimeout(Timeout.ofMinutes(1))
                    		.setConnectTimeout(Timeout.ofMinutes(1))
                    		.setTimeToLive(TimeValue.ofMinutes(10))
                    		.build())
                    .build();
	        // For example, "30" gives 30 seconds, while "abc" or an empty value fails to parse,
	        // logs a warning and keeps 90, as an unset variable does. The value only limits the
	        // wait for a free pooled connection, not reads.
	        String timeoutinSec = System.getenv("SSO_REST_TEMPLATE_TIMEOUTS");
		    int timeout = 90;
		    if (timeoutinSec != null) {
		    	try {
		    		timeout = Integer.parseInt(timeoutinSec);
		    	} catch (final Exception e) {
		    		logger.warn("Invalid SSO_REST_TEMPLATE_TIMEOUTS value '{}', using default 90s", timeoutinSec);
		    	}
		    }
		    RequestConfig config = RequestConfig.custom().setConnectionRequestTimeout(Timeout.ofSeconds(timeout)).build();
       	 	this.httpClient = HttpClientBuilder.create()
       	 			.setConnectionManager(connectionManager)
       	 			.setDefaultRequestConfig(config)
       	 			.build();
       	 	logger.debug("Initialized the SSL Context");
		} catch (final Exception e) {
			logger.error("Exception while initialising SSL Context", e);
		} finally {
			// The stream is closed on success and on failure; by this point the key store has
			// already been read into ks.
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (final IOException e) {
					logger.error("Cannot close inputStream : {}", e.getMessage());
				}
		}

	    // Create HTTP client without client key material
		try {
			logger.debug("Initialising the without SSL Context");
			// The trust store is optional here: when its variable is unset, no trust material is
			// loaded into the builder. When both password variables are unset, a null password is
			// passed.
			String noSslTrustStore = System.getenv("SSO_CLIENT_EXTERNAL_TRUSTSTORE");
			String noSslTrustPass = System.getenv("SSL_EXTERNAL_TRUSTSTORE_PASSWORD");
			if (noSslTrustPass == null) {
				noSslTrustPass = System.getenv("SSO_CLIENT_EXTERNAL_TRUSTSTORE_STRING");
			}
			final SSLContextBuilder noSslContextBuilder = new SSLContextBuilder();
			if (noSslTrustStore != null) {
				noSslContextBuilder.loadTrustMaterial(new File(noSslTrustStore),
						noSslTrustPass != null ? noSslTrustPass.toCharArray() : null);
			}
            SSLContext noSslContext = noSslContextBuilder.build();

            // Unlike the first manager, no TLS version and no pool policies are set, so the
            // builder defaults apply; the timeouts match the first client.
            final PoolingHttpClientConnectionManager noSslConnectionManager = PoolingHttpClientConnectionManagerBuilder.create()
                    .setSSLSocketFactory(
                            SSLConnectionSocketFactoryBuilder.create()
                                    .setSslContext(noSslContext)
                                    .build()
                    )
                    .setDefaultSocketConfig(
                            SocketConfig.custom()
                                    .setSoTimeout(Timeout.ofMinutes(1))
                                    .build()
                    )
                    .setDefaultConnectionConfig(
                            ConnectionConfig.custom()
                                    .setSocketTimeout(Timeout.ofMinutes(1))
                                    .setConnectTimeout(Timeout.ofMinutes(1))
                                    .setTimeToLive(TimeValue.ofMinutes(10))
                                    .build()
                    )
                    .build();

            // A fixed 90 seconds; SSO_REST_TEMPLATE_TIMEOUTS is not consulted for this client.
            RequestConfig noSslConfig = RequestConfig.custom()
                    .setConnectionRequestTimeout(Timeout.ofSeconds(90))
                    .build();

            this.httpClientWithoutSsl = HttpClients.custom()
                    .setConnectionManager(noSslConnectionManager)
                    .setDefaultRequestConfig(noSslConfig)
                    .build();
            logger.debug("Initialized the without SSL Context");
	         
	    } catch (final Exception e) {
			logger.error("Exception while initialising without-SSL Context", e);
	    }
    }

    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    public void setHttpClient(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Returns the body as text whatever the status code. Returns null when the client is missing
     * or on an I/O or parse failure.
     */
    public String invokeHttpGet(String url) {
    	logger.debug("invoking {}", url);
    	if (this.httpClient == null) {
    	    logger.error("httpClient is not initialized, cannot invoke GET {}", url);
    	    return null;
    	}
    	String responseBody = null;
    	// try-with-resources closes the response after the body has been read.
    	try (CloseableHttpResponse response = this.httpClient.execute(new HttpGet(url))) {

    	    responseBody = EntityUtils.toString(response.getEntity());
    	    logger.trace("response is {}", responseBody);
    	} catch (final ClientProtocolException e) {
    	    logger.error("ClientProtocolException while invoking GET {}: {}", url, e.getMessage(), e);
    	} catch (IOException | ParseException e) {
    	    logger.error("Exception while invoking GET {}: {}", url, e.getMessage(), e);
    	}
    	return responseBody;
	}

    /**
     * Shared mapper used only by invokeHttpGetMap; invokeHttpPostForValidation makes its own.
     */
    ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Returns an empty map when the client is missing or the request fails with an I/O error. A
     * body that Jackson cannot map to string values, such as a nested object, raises a Jackson
     * exception, which is an IOException, so the empty map is returned as well.
     */
    public Map<String, String> invokeHttpGetMap(String url) {
        logger.debug("invoking {}", url);
    	if (this.httpClient == null) {
    	    logger.error("httpClient is not initialized, cannot invoke GET map {}", url);
    	    return new HashMap<>();
    	}
    	Map<String,String> returnMap = new HashMap<>();
    	try (CloseableHttpResponse response = this.httpClient.execute(new HttpGet(url))) {
    	    final String responseBody = EntityUtils.toString(response.getEntity());
    	    logger.trace("response is {}", responseBody);

    		returnMap = objectMapper.readValue(responseBody, new TypeReference<Map<String, String>>() {
    		});
    	} catch (final ClientProtocolException e) {
    	    logger.error("ClientProtocolException while invoking GET map {}: {}", url, e.getMessage(), e);
    	} catch (final IOException e) {
    	    logger.error("IOException while invoking GET map {}: {}", url, e.getMessage(), e);
    	} catch (final ParseException e) {
    		logger.error("ParseException while invoking GET map {}: {}", url, e.getMessage(), e);
			// Unlike the other failures, an HTTP ParseException reaches the caller, wrapped in a
			// RuntimeException.
			throw new RuntimeException(e);
    	}
    	return returnMap;
    }

    /**
     * Returns true only when the status is 200 and the JSON field "active" reads as true. A
     * missing field makes node.get return null, and the NullPointerException it causes is caught,
     * so the result is false.
     */
    public boolean invokeHttpPostForValidation(String urlForPost, String contentType, MultiValueMap body) {

		if (this.httpClient == null) {
		    logger.error("httpClient is not initialized, cannot invoke POST for validation {}", urlForPost);
		    return false;
		}
		HttpPost post = new HttpPost(urlForPost);
		post.addHeader("charset", "utf-8");
		post.addHeader("Accept", "application/json");
		// The Content-Type header comes from the caller; the entity itself is always form-encoded.
		post.addHeader("Content-Type", contentType);
		// The map is sent form-encoded. For the map built in validateAtKCProvider that is
		// "token=abc" for token abc.
		List<NameValuePair> form = new ArrayList<>();
		((MultiValueMap<String, String>) body).forEach((name, values) -> values.forEach(value -> form.add(new BasicNameValuePair(name, value))));
		HttpEntity entity = new UrlEncodedFormEntity(form);

		boolean active = false;
		post.setEntity(entity);
		try (CloseableHttpResponse response = this.httpClient.execute(post)) {
		    String respBody = EntityUtils.toString(response.getEntity());
		    ObjectMapper objectMapper = new ObjectMapper();
    		int responseCode = response.getCode();
    		// Any status other than 200 gives false without parsing the body, which has already
    		// been read.
    		if (responseCode != 200) {
    		    active = false;
    		} else {
    		    JsonNode node = objectMapper.readTree(respBody);
    		    active = node.get("active").asBoolean();
    		}
		} catch (Exception e) {
		    logger.error("Exception while invoking POST for validation {}: {}", urlForPost, e.getMessage(), e);
		}
		return active;
	}

    /**
     * Joined to a fixed host in validateAtKCProvider to form the introspection URL.
     */
    final String endPointForIntrospection = "/auth/realms/Nokia/protocol/openid-connect/token/introspect";
    /**
     * An empty token gives false without any request. A null token throws NullPointerException
     * from isEmpty, which is not caught here.
     */
    public boolean validateAtKCProvider(String token) {
		if(!token.isEmpty()){
			MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
			body.add("token", token);

			return invokeHttpPostForValidation("https://ws-ingress:8443"+endPointForIntrospection, ContentType.APPLICATION_FORM_URLENCODED.toString(), body);
		}
		return false;
	}
    /**
     * Called with GET through the trust-only client, with the access token as a bearer header.
     */
    final String refreshtokenUrl = "https://ws-ingress:8443/session-manager/v1/ssoSession/refresh";

	/**
	 * Refreshes the given access token
	 * 
	 * @param accessToken
	 * @return the response body, or the given access token on failure
	 */
	public String refreshToken(final String accessToken) {
		// On every failure path, including a missing client, the caller gets back the token it
		// passed in.
		if (this.httpClientWithoutSsl == null) {
		    logger.error("httpClientWithoutSsl is not initialized, cannot refresh token");
		    return accessToken;
		}
		if (logger.isDebugEnabled()) {
		    logger.debug("Refreshing token at {}", refreshtokenUrl);
		}
		final HttpGet get = new HttpGet(refreshtokenUrl);
		get.setHeader("Authorization", "Bearer " + accessToken);
		try (final CloseableHttpResponse response = this.httpClientWithoutSsl.execute(get)) {
		    final String responseBody = EntityUtils.toString(response.getEntity());
		    // For example, a 200 response returns its body, while a 401 returns the original
		    // access token unchanged.
		    return response.getCode() == 200 ? responseBody : accessToken;
		} catch (final Exception ex) {
		    logger.error("Failure on refresh access token request", ex);
		    return accessToken;
		}
	}
	
	/**
	 * Validation endpoint on the same fixed host, called through the trust-only client.
	 */
	String tokenValidationUrl = "https://ws-ingress:8443/session-manager/sessionmanagement/v1/sessions/token/validation";

    /**
     * Validity is decided by the status code alone: 200 gives true; any other code or an exception
     * gives false.
     */
    public boolean isTokenValid(String accessToken) {
		if (this.httpClientWithoutSsl == null) {
		    logger.error("httpClientWithoutSsl is not initialized, cannot validate token");
		    return false;
		}
		logger.info("Validating token at {}", tokenValidationUrl);
		boolean active = false;
		HttpPost post = new HttpPost(tokenValidationUrl);
		post.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
		post.setHeader("Authorization", "Bearer " + accessToken);
		// Fixed request body; the fields it asks for are not examined in the response.
		String requestBody = "{\"validation_type\":\"rest_token\",\"field_list\":[\"user_name\"]}";
		HttpEntity entity = new StringEntity(requestBody, ContentType.APPLICATION_JSON);
		post.setEntity(entity);

		try (final CloseableHttpResponse response = this.httpClientWithoutSsl.execute(post)) {
			// The body is read and discarded so the response entity is fully consumed before the
			// response is closed.
			EntityUtils.toString(response.getEntity());
			int responseCode = response.getCode();
			if (responseCode != 200) {
				logger.warn("Token validation failed with response code {}", responseCode);
				active = false;
			} else {
				logger.debug("Token validation successful with response code {}", responseCode);
				active = true;
			} 
		} catch (Exception e) {
			logger.error("Exception while validating token: {}", e.getMessage(), e);
			active = false;
		}
		return active;
	}
}
