/*
 * Builds an empty SAAJ message and runs ebSetup and then ebSetupBody on its envelope. It then
 * reads the result back through SOAPUtils.getChild: the eb:MessageHeader must carry the given CPA
 * id, conversation id, service and action plus a non-empty MessageId, and the body must hold a
 * Manifest whose Reference points at cid:ebxmlpayload.
 */
package pcc.etax.soap.etaxsoap.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPMessage;

import org.junit.jupiter.api.Test;

class SOAPUtilsTest {

	@Test
	void buildsTheEbxmlHeaderAndManifest() throws Exception {
		SOAPMessage soapMessage = MessageFactory.newInstance().createMessage();
		SOAPEnvelope envelope = soapMessage.getSOAPPart().getEnvelope();
		// The test declares the eb and xlink prefixes itself; the xlink namespace is the one the
		// Reference href is read in further down.
		envelope.addNamespaceDeclaration("eb", "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd");
		envelope.addNamespaceDeclaration("xlink", "http://www.w3.org/1999/xlink");

		// Of these arguments, only the last four are asserted below, in CPAId, ConversationId,
		// Service and Action.
		SOAPUtils.ebSetup(envelope, "0105533030645", "THRD", "CPA-1", "CONV-1", "THRD.eTaxInvoice", "TIV");
		SOAPUtils.ebSetupBody(envelope, soapMessage);

		SOAPElement header = SOAPUtils.getChild(envelope, envelope.getHeader(), "MessageHeader");
		assertEquals("CPA-1", SOAPUtils.getChild(envelope, header, "CPAId").getValue());
		assertEquals("CONV-1", SOAPUtils.getChild(envelope, header, "ConversationId").getValue());
		assertEquals("THRD.eTaxInvoice", SOAPUtils.getChild(envelope, header, "Service").getValue());
		assertEquals("TIV", SOAPUtils.getChild(envelope, header, "Action").getValue());
		SOAPElement messageData = SOAPUtils.getChild(envelope, header, "MessageData");
		// The MessageId is generated, so only its presence is checked, not its value.
		assertFalse(SOAPUtils.getChild(envelope, messageData, "MessageId").getValue().isEmpty());

		SOAPElement manifest = SOAPUtils.getChild(envelope, envelope.getBody(), "Manifest");
		SOAPElement reference = SOAPUtils.getChild(envelope, manifest, "Reference");
		assertEquals("cid:ebxmlpayload", reference.getAttributeNS("http://www.w3.org/1999/xlink", "href"));
		// A child that does not exist yields null rather than an exception.
		assertNull(SOAPUtils.getChild(envelope, header, "Nothing"));
	}
}
