/*
 * Builds a JAX-RS client and uses it to POST bodies to a REST proxy. The setters must run before
 * initializeJerseyClient, which reads them once. A proxy URL produces a ClientConfig with proxy
 * credentials, timeouts and the Apache connector. A keystore or truststore, each with its
 * password, produces an SSL context. The client is built from whichever of these exist.
 * processPost then reuses that client for every request, trying up to maxRetry times.
 */
package oracle.goldengate.handler.kafka.restproxy;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JerseyClient {
	private static final Logger logger = LoggerFactory.getLogger(JerseyClient.class);
	private Client client = null;
	private ClientConfig config = null;
	private Charset charset = null;
	private String keyStore;
	private String trustStore;
	private String keyStorePassword;
	private String trustStorePassword;
	private String proxyURL;
	private String proxyUserName;
	private String proxyPassword;
	/**
	 * In milliseconds, as Jersey reads these properties. These timeouts and readTimeout are
	 * applied only when a proxy URL is set, because they go into the proxy config.
	 */
	private int connectionTimeout = 60000;
	private int readTimeout = 60000;

	public void setCharset(Charset charset) {
		this.charset = charset;
	}

	public void setKeyStore(String keyStore) {
		this.keyStore = keyStore;
	}

	public void setTrustStore(String trustStore) {
		this.trustStore = trustStore;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public void setTrustStorePassword(String trustStorePassword) {
		this.trustStorePassword = trustStorePassword;
	}

	public void setProxyURL(String proxyURL) {
		this.proxyURL = proxyURL;
	}

	public void setProxyUserName(String proxyUserName) {
		this.proxyUserName = proxyUserName;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void initializeJerseyClient() throws Exception {
		KeyManager[] keyManagers = null;
		TrustManager[] trustManagers = null;
		SSLContext context = null;

		// Without a proxy URL, config stays null and the client uses Jersey's default connector.
		if (proxyURL != null) {
			this.config = new ClientConfig();
			this.config.property("jersey.config.client.proxy.uri", this.proxyURL);
			if (proxyUserName != null) {
				this.config.property("jersey.config.client.proxy.username", this.proxyUserName);
			}
			if (proxyPassword != null) {
				this.config.property("jersey.config.client.proxy.password", this.proxyPassword);
			}
			this.config.property("jersey.config.client.connectTimeout", this.connectionTimeout);
			this.config.property("jersey.config.client.readTimeout", this.readTimeout);
			// a buffered body can be sent again when the proxy asks for its credentials
			this.config.property("jersey.config.client.request.entity.processing", "BUFFERED");

			this.config.connectorProvider(new ApacheConnectorProvider());
		}

		// Key and trust material are independent. A truststore alone gives an SSL context that
		// verifies the server without presenting a client certificate.
		if (keyStore != null && keyStorePassword != null) {
			try {
				keyManagers = getKeyManagers();
			} catch (IOException | GeneralSecurityException e) {
				logger.error("Error occurried while preparing Key manager .", e);
				throw e;
			}
		}

		if (trustStore != null && trustStorePassword != null) {
			try {
				trustManagers = getTrustManagers();
			} catch (IOException | GeneralSecurityException e) {
				logger.error("Error occurried while preparing trust manager .", e);
				throw e;
			}
		}

		if (keyManagers != null || trustManagers != null) {
			try {
				context = SSLContext.getInstance("SSL");
			} catch (NoSuchAlgorithmException e) {
				logger.error("Error occurried while preparing ssl context.", e);
				throw e;
			}
			try {
				// A null array makes SSLContext fall back to the installed default managers for
				// that side.
				context.init(keyManagers, trustManagers, new SecureRandom());
			} catch (KeyManagementException e) {
				logger.error("Error occurried while initializing ssl context.", e);
				throw e;
			}
		}

		// Picks one of four builder combinations, depending on whether a proxy config and an SSL
		// context exist.
		if (context != null && config != null) {
			client = ClientBuilder.newBuilder().withConfig(config).sslContext(context).build();
		} else if (context != null && config == null) {
			client = ClientBuilder.newBuilder().sslContext(context).build();
		} else if (context == null && config != null) {
			client = ClientBuilder.newBuilder().withConfig(config).build();
		} else {
			client = ClientBuilder.newBuilder().build();
		}
	}

	/**
	 * Attempts follow one another with no delay. On any other status the request is retried, and
	 * the last response is returned even if it failed. The result is null if every attempt threw
	 * or maxRetry is 0 or less. With maxRetry 3 and statuses 500, 500, 201, the third response is
	 * returned.
	 */
	public Response processPost(String url, byte[] data, String contentType, int maxRetry) {
		int currentAttempt;
		Response response = null;

		for (currentAttempt = 0; currentAttempt < maxRetry; currentAttempt++) {
			try {

				final WebTarget wt = client.target(url);
				final Invocation.Builder ib = wt.request();
				if (logger.isTraceEnabled()) {
					logger.trace(new StringBuilder("PayLoad data to be posted is : ").append(new String(data, charset))
							.toString());
				}
				response = ib.post(Entity.entity(data, contentType));
				int code = response.getStatus();
				// With debug logging on, the success body is read here for the log, so the caller
				// cannot read the entity again from the returned Response.
				if (code == 200 || code == 201 || code == 204) {
					if (logger.isDebugEnabled()) {
						logger.debug(new StringBuilder("Response code from Rest Proxy is: ").append(code)
								.append(" with reason phrase: ").append(response.readEntity(String.class)).toString());
					}

					return response;
				} else {
					// The failed response's body is consumed for this log, and that response is
					// what the caller gets if this was the last attempt.
					logger.error(new StringBuilder("HttpPost call to Rest Proxy failed.  code: ").append(code)
							.append(" reason phrase: ").append(response.readEntity(String.class)).toString());
				}
			} catch (Exception ex) {
				// The attempt number logged counts from zero.
				logger.error(
						new StringBuilder("An exception occurred when trying to post data using jersey client. This was attempt# ")
								.append(currentAttempt).toString(),
						ex);
			}
		}
		return response;
	}

	/**
	 * Loads a JKS file. The same password opens the store and recovers its keys, so the key
	 * password must match the store password.
	 */
	private KeyManager[] getKeyManagers() throws IOException, GeneralSecurityException {
		KeyManagerFactory kmFact = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		FileInputStream fis = new FileInputStream(keyStore);
		KeyStore ks = KeyStore.getInstance("jks");
		ks.load(fis, keyStorePassword.toCharArray());
		fis.close();
		kmFact.init(ks, keyStorePassword.toCharArray());
		return kmFact.getKeyManagers();
	}

	private TrustManager[] getTrustManagers() throws IOException, GeneralSecurityException {
		TrustManagerFactory tmFact = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		FileInputStream fis = new FileInputStream(trustStore);
		KeyStore ks = KeyStore.getInstance("jks");
		ks.load(fis, trustStorePassword.toCharArray());
		fis.close();
		// Trust checks need only the store's certificates, so no password is passed to init.
		tmFact.init(ks);
		return tmFact.getTrustManagers();
	}
}
