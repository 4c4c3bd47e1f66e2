/*
 * Reads stub listings from a REST service and writes them to a CSV writer. fetchAndWriteData first
 * fetches the domain list from the base URL. For each domain and each of its environments, it then
 * requests that pair's stubs and passes the JSON array to writeStubDetails, which writes one
 * six-column row per stub. Every request goes through getHTTPResponse, which builds, starts and
 * closes its own async client and connection manager, so requests share no connection state.
 */
package com.hcl.stubAPI;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.async.methods.SimpleHttpRequest;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.async.methods.SimpleRequestProducer;
import org.apache.hc.client5.http.async.methods.SimpleResponseConsumer;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.impl.async.HttpAsyncClients;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManager;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManagerBuilder;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.client5.http.ssl.ClientTlsStrategyBuilder;
import org.apache.hc.core5.concurrent.FutureCallback;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.Method;
import org.apache.hc.core5.http.nio.ssl.TlsStrategy;
import org.apache.hc.core5.io.CloseMode;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.ssl.TrustStrategy;
import org.json.JSONArray;
import org.json.JSONObject;

public class APIHelper {

	/**
	 * Blocks until the response arrives: future.get() waits for the exchange and rethrows any
	 * failure wrapped in ExecutionException. The callback only prints a cancelled or failed
	 * request to standard output; the result comes from the Future.
	 */
	private SimpleHttpResponse getHTTPResponse(final SimpleHttpRequest request)
			throws InterruptedException, ExecutionException, KeyManagementException, NoSuchAlgorithmException,
			KeyStoreException {
		final PoolingAsyncClientConnectionManager cm = getClientConnectionManager();
		final CloseableHttpAsyncClient client = HttpAsyncClients.custom().setConnectionManager(cm).build();
		client.start();
		try {
			final Future<SimpleHttpResponse> future = client.execute(SimpleRequestProducer.create(request),
					SimpleResponseConsumer.create(), HttpClientContext.create(),
					new FutureCallback<SimpleHttpResponse>() {
						public void completed(final SimpleHttpResponse response) {

						}

						public void cancelled() {
							System.out.println(request + " cancelled");
						}

						public void failed(final Exception e) {
							System.out.println(request + "->" + e);
						}
					});
			return future.get();
		} finally {
			// Running in finally shuts down this call's client even when get throws, so no I/O
			// threads are left running between calls.
			client.close(CloseMode.GRACEFUL);
		}

	}

	/**
	 * A new manager is built on every request, so pooled connections are never reused across
	 * calls.
	 */
	private PoolingAsyncClientConnectionManager getClientConnectionManager()
			throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {

		// Accepts any server certificate, including self-signed ones
		final SSLContext sslcontext = SSLContexts.custom().loadTrustMaterial(new TrustStrategy() {
			public boolean isTrusted(final X509Certificate[] chain, final String authType)
					throws CertificateException {
				return true;
			}
		}).build();

		final TlsStrategy tlsStrategy = ClientTlsStrategyBuilder.create().setSslContext(sslcontext).build();

		return PoolingAsyncClientConnectionManagerBuilder.create().setTlsStrategy(tlsStrategy).build();
	}

	/**
	 * The url must end with a slash because paths are appended by plain concatenation; for
	 * example, a base of host/ gives host/api/domains/.
	 */
	public void fetchAndWriteData(StubDetailsWriter csvWriter, String url)
			throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, InterruptedException,
			ExecutionException, URISyntaxException {

		SimpleHttpResponse simpleResponse = getHTTPResponse(
				new SimpleHttpRequest(Method.GET, new URI(url + "api/domains/")));
		// Only a 404 aborts the run here. Any other status falls through, and its body is parsed
		// as a JSON array, so a non-array body makes JSONArray throw.
		if (simpleResponse.getCode() == HttpStatus.SC_NOT_FOUND) {
			System.out.println("RTCP URL is not valid, Please enter valid RTCP URL and try again!!");
			throw new RuntimeException();
		}
		String domains = simpleResponse.getBody().getBodyText();
		JSONArray domainArray = new JSONArray(domains);
		domainArray.forEach(domain -> {
			String domainName = ((JSONObject) domain).get("name").toString();
			JSONArray envArray = ((JSONObject) domain).getJSONArray("environments");
			envArray.forEach(env -> {
				String environment = ((JSONObject) env).get("name").toString();
				try {
					// URLEncoder uses form encoding, so a space becomes + and & becomes %26, which
					// keeps names from splitting the query string.
					String uri = url + "api/stubs/?domainName=" + URLEncoder.encode(domainName, "UTF-8")
							+ "&environment=" + URLEncoder.encode(environment, "UTF-8");
					SimpleHttpResponse response = getHTTPResponse(new SimpleHttpRequest(Method.GET, new URI(uri)));
					writeStubDetails(csvWriter, domainName, response);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		});

	}

	/**
	 * Each stub object needs id, name, state, version and environment keys, and get throws on a
	 * missing key. The domain name comes from the caller rather than the stub, and the column
	 * order matches the header written by StubDetailsWriter.
	 */
	private static void writeStubDetails(StubDetailsWriter csvWriter, String domainName,
			SimpleHttpResponse simpleResponse) {
		String body = simpleResponse.getBody().getBodyText();
		JSONArray stubArray = new JSONArray(body);
		stubArray.forEach(object -> {
			String[] data = { ((JSONObject) object).get("id").toString(),
					((JSONObject) object).get("name").toString(), ((JSONObject) object).get("state").toString(),
					((JSONObject) object).get("version").toString(), domainName,
					((JSONObject) object).get("environment").toString() };
			csvWriter.write(data);
		});
	}
}
