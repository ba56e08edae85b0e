/*
 * Stand-in for the Revenue Department's eTax ebXML message service, which cannot be reached from here.
 * It is not RD's server: it reads what the service posts, checks its MIME parts and eb:MessageHeader,
 * and answers an ebXML acknowledgment (200) or a SOAP Fault with an eb:ErrorList (500).
 * Start it with: java stubs/RdEtaxServer.java [port]   (port 8089 by default)
 */

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Every request on any path reaches handle. The body is cut at the Content-Type boundary into
 * parts keyed by Content-ID, and the start part, or else the first part, is parsed as
 * namespace-aware XML. Its MessageHeader must have a MessageId, and each cid: Reference must name
 * an existing part. Any failure raises EbError, which handle turns into the 500 fault. On success
 * the acknowledgment swaps the From and To party ids and echoes the MessageId as RefToMessageId.
 */
public class RdEtaxServer {

	private static final String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

	private static final String NS_EB = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd";

	private static final String NS_XLINK = "http://www.w3.org/1999/xlink";

	/** A request that is answered with an eb:Error. */
	static class EbError extends Exception {
		final String errorCode;

		EbError(String errorCode, String message) {
			super(message);
			this.errorCode = errorCode;
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", RdEtaxServer::handle);
		server.start();
		System.out.println("RD eTax stand-in listening on port " + port);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		int status;
		String reply;
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			reply = acknowledge(exchange.getRequestHeaders().getFirst("Content-Type"), body);
			status = 200;
		} catch (EbError e) {
			reply = fault(e);
			status = 500;
			System.out.println(e.errorCode + ": " + e.getMessage() + " -> " + status);
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Reads the ebXML message and makes its acknowledgment. */
	private static String acknowledge(String contentType, String body) throws EbError {
		String boundary = parameter(contentType, "boundary");
		if (boundary == null) {
			throw new EbError("MimeProblem", "Content-Type has no boundary");
		}
		Map<String, String> parts = parts(body, boundary);
		String start = parameter(contentType, "start");
		String startPart = start != null ? parts.get(start) : parts.values().stream().findFirst().orElse(null);
		if (startPart == null) {
			throw new EbError("MimeProblem", "No start part " + (start != null ? start : ""));
		}
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			document = builder.parse(new ByteArrayInputStream(startPart.getBytes(StandardCharsets.ISO_8859_1)));
		} catch (Exception e) {
			throw new EbError("Inconsistent", "Start part does not parse: " + e.getMessage());
		}
		Element header = child(document.getDocumentElement(), "MessageHeader");
		if (header == null) {
			throw new EbError("Inconsistent", "No eb:MessageHeader");
		}
		String messageId = text(header, "MessageData", "MessageId");
		if (messageId == null || messageId.isEmpty()) {
			throw new EbError("Inconsistent", "No eb:MessageData/eb:MessageId");
		}
		NodeList references = document.getElementsByTagNameNS(NS_EB, "Reference");
		for (int i = 0; i < references.getLength(); i++) {
			String href = ((Element) references.item(i)).getAttributeNS(NS_XLINK, "href");
			if (href.startsWith("cid:") && !parts.containsKey("<" + href.substring(4) + ">")) {
				throw new EbError("MimeProblem", "No MIME part for the eb:Reference " + href);
			}
		}
		SimpleDateFormat timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		timestamp.setTimeZone(TimeZone.getTimeZone("UTC"));
		String now = timestamp.format(new Date());
		String refToMessageId = "<eb:RefToMessageId>" + escape(messageId) + "</eb:RefToMessageId>";
		System.out.println("MessageId " + messageId + " -> 200");
		return envelope("<eb:MessageHeader SOAP:mustUnderstand=\"1\" eb:version=\"2.0\">"
				+ party("From", text(header, "To", "PartyId")) + party("To", text(header, "From", "PartyId"))
				+ "<eb:CPAId>" + escape(text(header, "CPAId")) + "</eb:CPAId>"
				+ "<eb:ConversationId>" + escape(text(header, "ConversationId")) + "</eb:ConversationId>"
				+ "<eb:Service>urn:oasis:names:tc:ebxml-msg:service</eb:Service>"
				+ "<eb:Action>Acknowledgment</eb:Action>"
				+ "<eb:MessageData><eb:MessageId>" + UUID.randomUUID() + "</eb:MessageId>"
				+ "<eb:Timestamp>" + now + "</eb:Timestamp>" + refToMessageId + "</eb:MessageData>"
				+ "</eb:MessageHeader>"
				+ "<eb:Acknowledgment SOAP:mustUnderstand=\"1\" eb:version=\"2.0\">"
				+ "<eb:Timestamp>" + now + "</eb:Timestamp>" + refToMessageId + "</eb:Acknowledgment>", "");
	}

	private static String fault(EbError e) {
		return envelope("<eb:ErrorList SOAP:mustUnderstand=\"1\" eb:version=\"2.0\" eb:highestSeverity=\"Error\">"
				+ "<eb:Error eb:errorCode=\"" + e.errorCode + "\" eb:severity=\"Error\">"
				+ "<eb:Description xml:lang=\"en\">" + escape(e.getMessage()) + "</eb:Description></eb:Error>"
				+ "</eb:ErrorList>",
				"<SOAP:Fault><faultcode>SOAP:Client</faultcode><faultstring>" + escape(e.getMessage())
						+ "</faultstring></SOAP:Fault>");
	}

	private static String envelope(String header, String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SOAP:Envelope xmlns:SOAP=\"" + NS_SOAP + "\" xmlns:eb=\""
				+ NS_EB + "\"><SOAP:Header>" + header + "</SOAP:Header><SOAP:Body>" + body
				+ "</SOAP:Body></SOAP:Envelope>\n";
	}

	private static String party(String name, String partyId) {
		return "<eb:" + name + "><eb:PartyId>" + escape(partyId) + "</eb:PartyId></eb:" + name + ">";
	}

	/** The value of a parameter of a Content-Type header, unquoted. */
	private static String parameter(String contentType, String name) {
		Matcher matcher = Pattern.compile(";\\s*" + name + "\\s*=\\s*(\"([^\"]*)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE)
				.matcher(contentType == null ? "" : contentType);
		return matcher.find() ? (matcher.group(2) != null ? matcher.group(2) : matcher.group(1)) : null;
	}

	/** The MIME parts of a multipart body, by Content-ID, in their order. */
	private static Map<String, String> parts(String body, String boundary) throws EbError {
		Map<String, String> parts = new LinkedHashMap<>();
		String[] pieces = body.split("(^|\\r?\\n)--" + Pattern.quote(boundary), -1);
		for (int i = 1; i < pieces.length; i++) {
			if (pieces[i].startsWith("--")) {
				return parts;
			}
			String piece = pieces[i].replaceFirst("^[ \\t]*\\r?\\n", "");
			String[] headerAndContent = piece.split("\\r?\\n\\r?\\n", 2);
			if (headerAndContent.length < 2) {
				throw new EbError("MimeProblem", "A MIME part has no blank line after its headers");
			}
			Map<String, String> headers = new HashMap<>();
			for (String line : headerAndContent[0].split("\\r?\\n")) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
				}
			}
			parts.put(headers.getOrDefault("content-id", "part " + i), headerAndContent[1]);
		}
		throw new EbError("MimeProblem", "The body has no closing --" + boundary + "--");
	}

	private static Element child(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagNameNS(NS_EB, name);
		return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
	}

	/** The text of the eb element at the path below parent, or null. */
	private static String text(Element parent, String... path) {
		Element element = parent;
		for (String name : path) {
			element = element == null ? null : child(element, name);
		}
		return element == null ? null : element.getTextContent().trim();
	}

	private static String escape(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
