/*
 * Exposes a GET endpoint under /job that runs a test exchange with the eTax message service at the
 * address in the etax.rd.url property. testEbxml first builds a SAAJ ebXML message in
 * createSOAPMessage. That method declares the envelope namespaces, then calls SOAPUtils.ebSetup
 * for the MessageHeader and SOAPUtils.ebSetupBody for the Manifest. It also attaches the invoice
 * XML as a part whose Content-ID the Manifest references. testEbxml then calls sendMessage, which
 * POSTs the bytes of a prepared classpath file over HttpURLConnection and logs the status and
 * reply. callRDBySOAP and writeSoapFile instead send a built SOAPMessage, through a SAAJ
 * connection or a raw POST.
 */
package pcc.etax.soap.etaxsoap.controller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.activation.DataHandler;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import pcc.etax.soap.etaxsoap.dto.CreateSOAPMessageDTO;
import pcc.etax.soap.etaxsoap.utility.AttachmentDataSource;
import pcc.etax.soap.etaxsoap.utility.SOAPUtils;

@RestController
@RequestMapping("/job")
public class JobController {

	/** The logger. */
	private static final Logger logger = LoggerFactory.getLogger(JobController.class);

	/** The address of RD's eTax message service. */
	@Value("${etax.rd.url}")
	private String rdUrl;

	/**
	 * Handles GET /job/ebxml with no input and no response body. Every exception is caught and
	 * logged here, so a failed build or send still returns normally to the caller.
	 */
	@GetMapping(value = "/ebxml")
	public void testEbxml() {
		// The action, CPA id and conversation id end up as the text of the Action, CPAId and
		// ConversationId elements of the ebXML header.
		CreateSOAPMessageDTO createSoapMessageDto = new CreateSOAPMessageDTO();
		createSoapMessageDto.setAction("TIV");
		createSoapMessageDto.setCpaId("THRD_ETAXINVOICE_0105533030645_SP_TEST_1.00_64");
		createSoapMessageDto.setConversationId("TT01055330306455AH64000000008");
		// The resource is looked up on the classpath. If it is absent the stream is null, and
		// reading it throws, which lands in the catch below.
		try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream("1210073.xml")) {
			// The tax number becomes the sender PartyId inside the From element of the header.
			createSOAPMessage(IOUtils.toByteArray(inputStream), createSoapMessageDto, "0105533030645");
			logger.info("Before Call ebxml1");
			sendMessage();
			logger.info("After Call ebxml1");
		} catch (Exception e) {
			logger.info("ERROR MSG");
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Builds a multipart SAAJ message whose SOAP part holds the ebXML envelope and whose data
	 * becomes a text/xml attachment. The namespaces must be declared on the envelope before
	 * SOAPUtils runs, because its createQName calls resolve the eb and xlink prefixes against
	 * these declarations and throw SOAPException when a prefix is not in scope.
	 */
	private SOAPMessage createSOAPMessage(byte[] data, CreateSOAPMessageDTO createSOAPMessageDTO, String taxNo) throws SOAPException, IOException {
		String cpaID = createSOAPMessageDTO.getCpaId();
		String conversationID = createSOAPMessageDTO.getConversationId();
		String service = "THRD.eTaxInvoice";
		String action = createSOAPMessageDTO.getAction();
		// Create AttachmentDataSource
		AttachmentDataSource ads = new AttachmentDataSource(data, "text/xml");
		DataHandler dataHandler = new DataHandler(ads);
		// Create a soap message factory
		MessageFactory msgFactory = MessageFactory.newInstance();
		SOAPMessage soapMessage = msgFactory.createMessage();
		// Makes writeTo emit an XML declaration in front of the envelope.
		soapMessage.setProperty(SOAPMessage.WRITE_XML_DECLARATION, "true");
		// Create a soap element in the soap envelope
		SOAPPart soapPart = soapMessage.getSOAPPart();
		// This Content-ID matches the start parameter of the multipart Content-Type used when
		// sending, which marks this part as the root.
		soapPart.addMimeHeader("Content-ID", "<ebxmlheader>");
		soapMessage.saveChanges();
		SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
		soapEnvelope.addNamespaceDeclaration("SOAP", "http://schemas.xmlsoap.org/soap/envelope/");
		soapEnvelope.addNamespaceDeclaration("eb", "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd");
		soapEnvelope.addNamespaceDeclaration("xlink", "http://www.w3.org/1999/xlink");
		soapEnvelope.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		soapEnvelope.addNamespaceDeclaration("xml", "http://www.w3.org/XML/1998/namespace");
		// SOAP is bound to the envelope namespace above, so the default SOAP-ENV binding can be
		// dropped and setPrefix renames the element to SOAP:Envelope. The declaration has to come
		// first, or the new prefix would be unbound.
		soapEnvelope.removeNamespaceDeclaration("SOAP-ENV");
		soapEnvelope.setPrefix("SOAP");
		soapMessage.saveChanges();
		// The header is built before the body. The receiver PartyId is the literal THRD, and the
		// service is the fixed THRD.eTaxInvoice.
		SOAPUtils.ebSetup(soapEnvelope, taxNo, "THRD", cpaID, conversationID, service, action);
		soapMessage.saveChanges();
		SOAPUtils.ebSetupBody(soapEnvelope, soapMessage);
		soapMessage.saveChanges();
		// Set attachment and its content id for the payload
		AttachmentPart transferAttach = soapMessage.createAttachmentPart(dataHandler);
		// The Manifest Reference points to this Content-ID through cid:ebxmlpayload, so the two
		// values must change together.
		transferAttach.setContentId("<ebxmlpayload>");
		transferAttach.setContentType("text/xml");
		soapMessage.addAttachmentPart(transferAttach);
		return soapMessage;
	}

	/**
	 * Sends the message with a blocking SAAJ call to etax.rd.url and logs the reply. The reply's
	 * SOAP part is copied into a string by a Transformer created without a stylesheet, which
	 * copies its input unchanged, so it can be logged as XML text.
	 */
	private void callRDBySOAP(SOAPMessage soapMessage) throws SOAPException, IOException, TransformerException {
		MimeHeaders headers = soapMessage.getMimeHeaders();
		// Request Headers
		headers.addHeader("Host", "www.example2.com");
		// The multipart header is fixed: the boundary is BoundarY, the root part type is text/xml,
		// and start points at the <ebxmlheader> Content-ID set in createSOAPMessage.
		headers.addHeader("Content-Type", "multipart/related; boundary=\"BoundarY\"; type=\"text/xml\"; start=\"<ebxmlheader>\"");
		headers.addHeader("SOAPAction", "ebXML");
		headers.addHeader("Accept", "application/soap+xml");
		soapMessage.saveChanges();

		SOAPConnection soapConnection = SOAPConnectionFactory.newInstance().createConnection();
		URL connectionUrl = new URL(rdUrl);
		SOAPMessage reply = soapConnection.call(soapMessage, connectionUrl);
		logger.info("reply {}", reply);
		Source source = reply.getSOAPPart().getContent();
		StringWriter writer = new StringWriter();
		StreamResult result = new StreamResult(writer);
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();
		transformer.transform(source, result);
		logger.info("RD acknowledgment: {}", writer);
	}

	/**
	 * Reads and logs the Content-ID of the SOAP part and does nothing else with the message.
	 */
	private void writeSoapMessage(SOAPMessage soapMessage) throws TransformerException, SOAPException {
		SOAPPart soapPart = soapMessage.getSOAPPart();
		String contentId = soapPart.getContentId();
		logger.info("content id {}", contentId);
	}

	/**
	 * Serializes the whole MIME message with writeTo, logs it, posts it as the request body, and
	 * then logs the status line and the reply body.
	 */
	private void writeSoapFile(SOAPMessage soapMessage) throws SOAPException, TransformerException, IOException {
		URL connectionUrl = null;
		HttpURLConnection connection = null;
		String contentType = "";

		connectionUrl = new URL(rdUrl);
		connection = (HttpURLConnection) connectionUrl.openConnection();
		connection.setRequestMethod("POST");

		contentType = "multipart/related; boundary=\"BoundarY\"; type=\"text/xml\"; start=\"<ebxmlheader>\"";

		connection.setRequestProperty("Content-Type", contentType);
		connection.setRequestProperty("SOAPAction", "ebXML");

		connection.setDoOutput(true);
		connection.setDoInput(true);

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		soapMessage.writeTo(out);

		logger.info(out.toString());
		OutputStream wr = connection.getOutputStream();
		wr.write(out.toString().getBytes(StandardCharsets.UTF_8));
		wr.flush();

		// getResponseCode completes the request and reads the status. When the status is an error,
		// getInputStream below throws IOException instead of returning the body.
		logger.info("getResponseCode {}", connection.getResponseCode());
		logger.info("getResponseMessage {}", connection.getResponseMessage());
		InputStreamReader inputStream = new InputStreamReader(connection.getInputStream());
		logger.info("Response msg {}", IOUtils.toString(inputStream));
	}

	/**
	 * Posts the raw contents of the classpath file soap_test_3.data. The Content-Type header fixes
	 * the boundary BoundarY and start <ebxmlheader>, so the file must already be a multipart body
	 * built with that boundary and that root Content-ID.
	 */
	private void sendMessage() throws SOAPException, TransformerException, IOException {
		try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream("soap_test_3.data")) {
			URL connectionUrl = null;
			HttpURLConnection connection = null;
			String contentType = "";

			connectionUrl = new URL(rdUrl);
			connection = (HttpURLConnection) connectionUrl.openConnection();
			connection.setRequestMethod("POST");

			contentType = "multipart/related; boundary=\"BoundarY\"; type=\"text/xml\"; start=\"<ebxmlheader>\"";

			connection.setRequestProperty("Content-Type", contentType);
			connection.setRequestProperty("SOAPAction", "ebXML");

			connection.setDoOutput(true);
			connection.setDoInput(true);

			ByteArrayOutputStream out = new ByteArrayOutputStream();

			out.write(IOUtils.toByteArray(inputStream));

			logger.info(out.toString());
			OutputStream wr = connection.getOutputStream();
			// The buffered bytes pass through a String and are written as UTF-8.
			wr.write(out.toString().getBytes(StandardCharsets.UTF_8));
			wr.flush();

			logger.info("getResponseCode {}", connection.getResponseCode());
			logger.info("getResponseMessage {}", connection.getResponseMessage());
			InputStreamReader inputStreamReader = new InputStreamReader(connection.getInputStream());
			logger.info("Response msg {}", IOUtils.toString(inputStreamReader));

		}
	}

}
