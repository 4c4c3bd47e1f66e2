/*
 * Tests ListStubsDetails against a local HTTP server that serves canned JSON: one domain list, and
 * stub lists looked up by the request's raw query string. startServer fills the stub map and
 * starts the server before each test, and stopServer shuts it down afterwards. The tests call main
 * through run, which captures standard output, then check either the CSV file the program reports
 * or its argument messages. The invalid-URL case runs in a child JVM.
 */
package com.hcl.stubAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ListStubsDetailsTest {

	private HttpServer server;
	private String url;
	/**
	 * Keys are raw, still-encoded query strings, and values are JSON arrays of stubs.
	 */
	private final Map<String, String> stubs = new HashMap<>();

	@Before
	public void startServer() throws Exception {
		stubs.put("domainName=Bank&environment=Dev", "[" + stub("1", "Accounts", "Running", "1.0", "Dev") + ","
				+ stub("2", "Loans", "Stopped", "2.1", "Dev") + "]");
		// An empty list for QA means no CSV rows should come from that environment.
		stubs.put("domainName=Bank&environment=QA", "[]");
		stubs.put("domainName=Shop&environment=Prod", "[" + stub("3", "Cart", "Running", "0.9", "Prod") + "]");
		// The key is encoded: "&" in R&D is %26 and the space in Pre Prod is "+", so this stub is
		// found only if the program sends that exact encoding.
		stubs.put("domainName=R%26D&environment=Pre+Prod", "[" + stub("4", "Lab", "Running", "3.0", "Pre Prod") + "]");
		// Port 0 lets the system pick a free port, which is read back into url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/domains/", exchange -> answer(exchange,
				"[{\"name\":\"Bank\",\"environments\":[{\"name\":\"Dev\"},{\"name\":\"QA\"}]},"
						+ "{\"name\":\"Shop\",\"environments\":[{\"name\":\"Prod\"}]},"
						+ "{\"name\":\"R&D\",\"environments\":[{\"name\":\"Pre Prod\"}]}]"));
		server.createContext("/api/stubs/",
				exchange -> answer(exchange, stubs.get(exchange.getRequestURI().getRawQuery())));
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void writesEveryStubOfEveryDomainAndEnvironment() throws Exception {
		String output = run(url);
		String prefix = "Stub Details have been saved in user's temp dir ";
		// The path is everything after the prefix, trimmed of the trailing line break.
		String path = output.substring(output.indexOf(prefix) + prefix.length()).trim();
		// A header row comes first, then stubs in domain and environment order: Bank Dev, Shop
		// Prod, R&D Pre Prod.
		assertEquals(Arrays.asList(row("Stub ID", "Stub Name", "State", "Version", "Domain Name", "Environment"),
				row("1", "Accounts", "Running", "1.0", "Bank", "Dev"), row("2", "Loans", "Stopped", "2.1", "Bank", "Dev"),
				row("3", "Cart", "Running", "0.9", "Shop", "Prod"), row("4", "Lab", "Running", "3.0", "R&D", "Pre Prod")),
				Files.readAllLines(Paths.get(path)));
		// Removes the file so repeated runs leave nothing in the temp dir.
		Files.delete(Paths.get(path));
	}

	@Test
	public void answersWrongArgumentsAndInvalidURL() throws Exception {
		assertTrue(run().contains("Please Enter RTCP URL"));
		assertTrue(run(url, url).contains("too many arguments"));
		// An invalid URL ends the program with System.exit, so it runs in its own JVM
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), ListStubsDetails.class.getName(), url + "/missing/").start();
		assertTrue(new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next()
				.contains("RTCP URL is not valid"));
		// The child JVM must exit with status 1.
		assertEquals(1, process.waitFor());
	}

	private static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Output is captured as UTF-8 and decoded with the same charset.
		System.setOut(new PrintStream(captured, true, "UTF-8"));
		try {
			ListStubsDetails.main(args);
		} finally {
			// Restored in finally so a throwing main cannot leave System.out redirected.
			System.setOut(out);
		}
		return captured.toString("UTF-8");
	}

	private static void answer(HttpExchange exchange, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The byte length is sent up front, so the response has a fixed length.
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static String stub(String id, String name, String state, String version, String environment) {
		// The id is left unquoted, so it appears as a JSON number.
		return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"state\":\"" + state + "\",\"version\":\"" + version
				+ "\",\"environment\":\"" + environment + "\"}";
	}

	private static String row(String... cells) {
		// For example, row("1", "Dev") gives "1","Dev", with every cell in double quotes.
		return "\"" + String.join("\",\"", cells) + "\"";
	}
}
