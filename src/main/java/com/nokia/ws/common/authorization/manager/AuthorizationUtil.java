/*
 * Calls a remote user-profile service over mutual TLS to get, for a user, a list of FAD or NAD
 * strings returned as a JSON array. The constructor builds one pooled HTTP client from keystore
 * and truststore files named by environment variables. Both fetch methods then POST a small JSON
 * body through that shared client and parse the reply into a list of strings. A failure during
 * setup is only logged, and any exception during a fetch is logged and yields an empty list.
 */
package com.nokia.ws.common.authorization.manager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nokia.ws.common.sso.util.RestClientHelper;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.ssl.TLS;
import org.apache.hc.core5.pool.PoolConcurrencyPolicy;
import org.apache.hc.core5.pool.PoolReusePolicy;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Class to get the FAD of the logged user.
 */
@Component
public class AuthorizationUtil {
	private static final Logger logger = LoggerFactory.getLogger(AuthorizationUtil.class);
	
	/**
	 * Shared by both fetch methods. It stays null if initSSLContext throws before the last step,
	 * unless setHttpClient supplies one.
	 */
	private CloseableHttpClient httpClient = null;
	
	@Autowired
	RestClientHelper restClientHelper;
		
	
	/**
	 * Endpoint for fetchFADList. The constructor replaces it when FAD_LIST_PER_USER_URL is set.
	 */
	String FADListUrl = "https://userprofile.example:8443/oms1350/data/plat/userprofile/FAD";
	
	/**
	 * Endpoint for fetchACDList. No environment variable overrides it.
	 */
	String ACDListUrl = "https://userprofile.example:8443/oms1350/data/plat/userprofile/NAD";
		
	
	/**
	 * Runs at bean construction, so a missing keystore variable or file shows up here as a logged
	 * error rather than a failed start.
	 */
	public AuthorizationUtil() {
		initSSLContext();
		if (System.getenv("FAD_LIST_PER_USER_URL") != null)
			FADListUrl = System.getenv("FAD_LIST_PER_USER_URL");
	}
	
	
	/**
	 * Loads the client key from the keystore file and the trust material from the truststore file.
	 * It then builds a pooled client that presents that key and speaks only TLS 1.3.
	 */
	public void initSSLContext() {
		logger.debug("Initialising the SSL Context");
		FileInputStream inputStream = null;
		try {
			// Each password prefers the SSL_EXTERNAL_* variable and falls back to the
			// SSO_CLIENT_EXTERNAL_* one. If both are unset, toCharArray throws
			// NullPointerException, which the catch below logs.
			String keyPass = System.getenv("SSL_EXTERNAL_KEYSTORE_PASSWORD");
			if (keyPass == null) {
				keyPass = System.getenv("SSO_CLIENT_EXTERNAL_KEYSTORE_STRING");
			}
			String trustPass = System.getenv("SSL_EXTERNAL_TRUSTSTORE_PASSWORD");
			if (trustPass == null) {
				trustPass = System.getenv("SSO_CLIENT_EXTERNAL_TRUSTSTORE_STRING"); 
			}

			// If SSO_CLIENT_EXTERNAL_KEYSTORE is unset, new File(null) throws NullPointerException
			// and no client is built.
			inputStream = new FileInputStream(new File(System.getenv("SSO_CLIENT_EXTERNAL_KEYSTORE")));
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			// The same password opens the store and unlocks its private key in loadKeyMaterial, so
			// both must match.
			ks.load(inputStream, keyPass.toCharArray());  
			SSLContext sslContext = new SSLContextBuilder()
				    .loadTrustMaterial(new File(System.getenv("SSO_CLIENT_EXTERNAL_TRUSTSTORE")),
				    		trustPass.toCharArray())
				    		.loadKeyMaterial(ks,keyPass.toCharArray()).build();
			
			// STRICT enforces the pool limits exactly, and LIFO reuses the most recently released
			// connection first. Connections are retired after ten minutes of life, and reads or
			// connects that stall for one minute fail.
			PoolingHttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
					.setSSLSocketFactory(SSLConnectionSocketFactoryBuilder.create().setSslContext(sslContext)
							.setTlsVersions(TLS.V_1_3).build())
					.setDefaultSocketConfig(SocketConfig.custom()
							.setSoTimeout(Timeout.ofMinutes(1)).build())
					.setPoolConcurrencyPolicy(PoolConcurrencyPolicy.STRICT)
					.setConnPoolPolicy(PoolReusePolicy.LIFO)
					.setDefaultConnectionConfig(ConnectionConfig.custom()
							.setSocketTimeout(Timeout.ofMinutes(1))
							.setConnectTimeout(Timeout.ofMinutes(1))
							.setTimeToLive(TimeValue.ofMinutes(10))
							.build())
					.build();

			// The value is whole seconds. If it is unset or not an integer, 90 is kept; for
			// example, "30" gives 30-second timeouts while "30s" stays at 90.
			String timeoutinSec = System.getenv("SSO_REST_TEMPLATE_TIMEOUTS");
			int timeout = 90;
			if(timeoutinSec != null) {
				try {
					timeout = Integer.parseInt(timeoutinSec);
				} catch (Exception e) {
					//dont do anything . timeout is set to defalt above.
				}

			}
			
			// Both the connect timeout and the wait for a pooled connection use the parsed value.
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(Timeout.ofSeconds(timeout))
					.setConnectionRequestTimeout(Timeout.ofSeconds(timeout))
					.build();
			
			httpClient = HttpClientBuilder.create().setConnectionManager(connectionManager).setDefaultRequestConfig(config).build();
			
		} catch (Exception e) {
			logger.error("Excetion while initialising SSL Context",e);
		} finally {
			// Closed in finally so the keystore file handle is released whether or not the build
			// succeeded.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					logger.error("Cannot close inputStream : {}", e.getMessage());
				}

			}
		}

	}
	

	public CloseableHttpClient getHttpClient() {
		return httpClient;
	}


	/**
	 * Replaces the client that both fetch methods use from their next call on.
	 */
	public void setHttpClient(CloseableHttpClient httpClient) {
		this.httpClient = httpClient;
	}


	/**
	 * Posts a JSON object holding application and user, with null arguments left out, and parses
	 * the reply as a JSON array of strings. For example, user u1 with application ALL and a reply
	 * of ["F1","F2"] gives [F1, F2]. The status code is not checked; only the body decides the
	 * result.
	 */
	public List<String> fetchFADList(String user, String application) {
		
		logger.info("fetchFADList user:{} application:{}",user, application);
		// Returned unchanged when the request, reading or parsing throws.
		List<String> fadlist = Collections.emptyList();
		
		JSONObject request = new JSONObject();
		if(application != null)
			request.put("application", application);
		if(user != null)
			request.put("user", user);
		
		HttpEntity entity = new StringEntity(request.toString(),ContentType.APPLICATION_JSON);
		HttpPost post = new HttpPost(FADListUrl);
		post.setEntity(entity);
		
		// Try-with-resources closes the response, which hands the connection back to the pool. An
		// exception from execute, including one caused by a null client, lands in the same catch.
		try(CloseableHttpResponse response = httpClient.execute(post);) {
						
			// The whole body is read as text first so it can be trace-logged before parsing.
			String respBody = EntityUtils.toString(response.getEntity());
			ObjectMapper objectMapper = new ObjectMapper();
			logger.trace("fetchFADList After response {}",Arrays.stream(response.getHeaders()).toList());					
			logger.trace("fetchFADList After response respBody {}",respBody);				
			fadlist = objectMapper.readValue(respBody, new TypeReference<List<String>>(){});					
			logger.debug("fetchFADList {}",fadlist);
		} catch(Exception e) {
			logger.error("Exception fetching FAD ",e);
		}

		return fadlist;
	}
	
	/**
	 * Same exchange as fetchFADList but against the NAD endpoint, with only the user in the body.
	 * A null user sends an empty JSON object.
	 */
	public List<String> fetchACDList(String user) {
		
		logger.info("fetchACDList user:{} application:{}",user);
		List<String> acdlist = Collections.emptyList();
		
		JSONObject request = new JSONObject();
		if(user != null)
			request.put("user", user);
		
		HttpEntity entity = new StringEntity(request.toString(),ContentType.APPLICATION_JSON);
		HttpPost post = new HttpPost(ACDListUrl);
		post.setEntity(entity);
		
		try(CloseableHttpResponse response = httpClient.execute(post);) {
						
			String respBody = EntityUtils.toString(response.getEntity());
			ObjectMapper objectMapper = new ObjectMapper();
			logger.trace("fetchACDList After response {}",Arrays.stream(response.getHeaders()).toList());					
			logger.trace("fetchACDList After response respBody {}",respBody);				
			acdlist = objectMapper.readValue(respBody, new TypeReference<List<String>>(){});					
			logger.debug("fetchACDList {}",acdlist);
		} catch(Exception e) {
			logger.error("Exception fetching FAD ",e);
		}

		return acdlist;
	}

}
