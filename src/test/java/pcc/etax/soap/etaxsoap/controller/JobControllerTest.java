/*
 * Starts the whole application on a random port and points its etax.rd.url property at an
 * in-process HttpServer. That server records the method, headers and body of every request and
 * answers "<ack/>" with the status the running test chose. Each test sets that status, triggers
 * GET /job/ebxml through TestRestTemplate, then checks what reached the fake server and what the
 * application logged. The recordings are emptied before each test, and the server is stopped once
 * after all tests.
 */
package pcc.etax.soap.etaxsoap.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class JobControllerTest {

	/** Stands for RD's server: records each request and answers with {@link #status}. */
	private static HttpServer rdServer;

	/**
	 * These are thread-safe lists because the handler appends from the HttpServer's own thread
	 * while the assertions read them on the test thread.
	 */
	private static final List<String> methods = new CopyOnWriteArrayList<>();

	private static final List<Headers> headers = new CopyOnWriteArrayList<>();

	private static final List<byte[]> bodies = new CopyOnWriteArrayList<>();

	/**
	 * This is volatile for the same cross-thread reason, and each test sets it before its request.
	 */
	private static volatile int status;

	@Autowired
	private TestRestTemplate restTemplate;

	@DynamicPropertySource
	static void rdUrl(DynamicPropertyRegistry registry) throws Exception {
		// This must run here, before the Spring context is built, so the URL can be supplied. Port
		// 0 lets the OS pick a free loopback port.
		rdServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		rdServer.createContext("/", exchange -> {
			methods.add(exchange.getRequestMethod());
			headers.add(exchange.getRequestHeaders());
			bodies.add(exchange.getRequestBody().readAllBytes());
			byte[] reply = "<ack/>".getBytes();
			exchange.sendResponseHeaders(status, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		rdServer.start();
		registry.add("etax.rd.url",
				() -> "http://" + rdServer.getAddress().getHostString() + ":" + rdServer.getAddress().getPort() + "/");
	}

	@AfterAll
	static void stopRdServer() {
		rdServer.stop(0);
	}

	/**
	 * Only the recordings are reset, not the status, so get(0) in each test is that test's one
	 * request.
	 */
	@BeforeEach
	void clear() {
		methods.clear();
		headers.clear();
		bodies.clear();
	}

	@Test
	void postsTheEbxmlMessageToRd(CapturedOutput output) throws Exception {
		status = 200;
		restTemplate.getForEntity("/job/ebxml", Void.class);

		assertEquals(List.of("POST"), methods);
		assertEquals("multipart/related; boundary=\"BoundarY\"; type=\"text/xml\"; start=\"<ebxmlheader>\"",
				headers.get(0).getFirst("Content-Type"));
		assertEquals("ebXML", headers.get(0).getFirst("SOAPAction"));
		// The posted multipart body must equal the resource soap_test_3.data byte for byte.
		assertArrayEquals(IOUtils.toByteArray(getClass().getClassLoader().getResourceAsStream("soap_test_3.data")),
				bodies.get(0));
		assertThat(output).contains("getResponseCode 200").contains("Response msg <ack/>");
	}

	@Test
	void logsAnErrorWhenRdRefuses(CapturedOutput output) {
		status = 500;
		restTemplate.getForEntity("/job/ebxml", Void.class);

		assertEquals(List.of("POST"), methods);
		// On a 500 the error branch must be logged, and the "After Call ebxml1" line must not be
		// reached.
		assertThat(output).contains("getResponseCode 500").contains("ERROR MSG").doesNotContain("After Call ebxml1");
	}
}
