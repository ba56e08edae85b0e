/*
 * Builds the ebXML parts of a SAAJ envelope. ebSetup fills the SOAP header with a MessageHeader
 * that names the parties, CPA, conversation, service and action, adds a fresh MessageId and
 * Timestamp, and then adds SyncReply and AckRequested header blocks. ebSetupBody adds a Manifest
 * whose Reference points to the payload attachment by Content-ID. Both methods resolve prefixes
 * against the declarations already on the envelope, so the caller must declare eb and xlink first.
 * getChild finds an eb-namespaced child element by local name.
 */
package pcc.etax.soap.etaxsoap.utility;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

public class SOAPUtils {

  private static final String NS_PREFIX_EB = "eb";

  private static final String NS_PREFIX_XLINK = "xlink";

  private static final String NS_URI_EB =
      "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd";

  private static final String NS_URI_SYNC_REPLY =
      "http://schemas.xmlsoap.org/soap/actor/next";

  private static final String NS_URI_ACK_REQ =
      "urn:oasis:names:tc:ebxml-msg:actor:nextMSH";

  /**
   * frparty and toparty become the From and To PartyId text. Each createQName call looks up the eb
   * prefix among the declarations in scope and throws SOAPException if eb is not declared.
   */
  public static void ebSetup( SOAPEnvelope envelope ,String frparty ,String toparty ,String cpaId ,String conversId 
      ,String service ,String action )
      throws SOAPException {

    // Header
    Name schemaLocationName = envelope.createName( "schemaLocation", "xsi",
        "http://www.w3.org/2001/XMLSchema-instance" );

    // The value lists namespace and schema location pairs separated by spaces, as
    // xsi:schemaLocation requires.
    envelope.addAttribute(schemaLocationName, "http://schemas.xmlsoap.org/soap/envelope/ "
        + "http://www.oasis-open.org/committees/ebxml-msg/schema/envelope.xsd " + "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd "
        + "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd");

    final SOAPHeader header = envelope.getHeader();
    header.setPrefix("SOAP");
    //Message Header
    SOAPHeaderElement ebHeader = header
        .addHeaderElement( envelope.createQName( "MessageHeader", NS_PREFIX_EB ) );

    ebHeader.setPrefix("SOAP");
    // mustUnderstand obliges a receiver that cannot process this block to fault the message rather
    // than ignore it.
    ebHeader.setMustUnderstand(true);
    ebHeader.addAttribute( envelope.createQName( "version", NS_PREFIX_EB ), "2.0" );
    // From
    SOAPElement ebFrom = ebHeader.addChildElement( envelope.createQName( "From", NS_PREFIX_EB ) );
    // Children are appended in call order, and that order becomes document order: From, To, CPAId,
    // ConversationId, Service, Action, then MessageData. This is the sequence the ebXML header
    // schema expects.
    SOAPElement ebPartyFrom = ebFrom
        .addChildElement( envelope.createQName( "PartyId", NS_PREFIX_EB ) );
    ebPartyFrom.addAttribute( envelope.createName( "type", NS_PREFIX_EB, null ), "string" );
    ebPartyFrom.addTextNode( frparty );
    SOAPElement ebRoleFrom = ebFrom.addChildElement( envelope.createQName( "Role", NS_PREFIX_EB ) );
    // The sender role is the literal Provider and the receiver role is the literal THRD, whatever
    // parties are passed in.
    ebRoleFrom.addTextNode( "Provider" );
    // To
    SOAPElement ebTo = ebHeader.addChildElement( envelope.createQName( "To", NS_PREFIX_EB ) );
    SOAPElement ebPartyTo = ebTo
        .addChildElement( envelope.createQName( "PartyId", NS_PREFIX_EB ) );
    ebPartyTo.addAttribute( envelope.createName( "type", NS_PREFIX_EB, null ), "string" );
    ebPartyTo.addTextNode( toparty );
    SOAPElement ebRoleTo = ebTo.addChildElement( envelope.createQName( "Role", NS_PREFIX_EB ) );
    ebRoleTo.addTextNode( "THRD" );
    
    // CPAID
    SOAPElement ebCPAId = ebHeader.addChildElement( envelope.createQName( "CPAId", NS_PREFIX_EB ) );
    ebCPAId.addAttribute( envelope.createName( "type", NS_PREFIX_EB, null ), "string" );
    ebCPAId.addTextNode( cpaId );
    // ConversationId
    SOAPElement ebConv = ebHeader
        .addChildElement( envelope.createQName( "ConversationId", NS_PREFIX_EB ) );
    ebConv.addTextNode( conversId );
    // Service
    SOAPElement ebService = ebHeader
        .addChildElement( envelope.createQName( "Service", NS_PREFIX_EB ) );
    ebService.addAttribute( envelope.createName( "type", NS_PREFIX_EB, null ), "string" );
    ebService.addTextNode( service );
    // Action
    SOAPElement ebAction = ebHeader
        .addChildElement( envelope.createQName( "Action", NS_PREFIX_EB ) );
    ebAction.addTextNode( action );
    // MessageData
    SOAPElement ebMesData = ebHeader
        .addChildElement( envelope.createQName( "MessageData", NS_PREFIX_EB ) );
    SOAPElement ebMesId = ebMesData
        .addChildElement( envelope.createQName( "MessageId", NS_PREFIX_EB ) );
    // A random UUID is generated on each call, so every built message gets a new MessageId, even
    // when the conversation id repeats.
    ebMesId.addTextNode( UUID.randomUUID().toString() );

    // The Z is quoted in the pattern, so it is printed as a literal and does not follow the zone
    // set on the next line.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    simpleDateFormat.setTimeZone( TimeZone.getTimeZone( "UTC+07:00" ) );
    SOAPElement ebMesTime = ebMesData
        .addChildElement( envelope.createQName( "Timestamp", NS_PREFIX_EB ) );
    // The instant comes from DateUtil.getDateWithZoneBangkok, and its text form comes from this
    // formatter's zone.
    ebMesTime.addTextNode( simpleDateFormat.format(DateUtil.getDateWithZoneBangkok()) );

    // Message Header Extension
    // SyncReply
    SOAPHeaderElement ebSyncReply = header.addHeaderElement( envelope
        .createName( "SyncReply", NS_PREFIX_EB, NS_URI_EB ) );
    ebSyncReply.addAttribute( envelope.createName( "version", NS_PREFIX_EB, null ), "2.0" );
    ebSyncReply.setPrefix("SOAP");
    ebSyncReply.setMustUnderstand(true);
    // SyncReply is addressed to the next SOAP node actor and asks for the response on the same
    // connection.
    ebSyncReply.setActor( NS_URI_SYNC_REPLY );

    // AckRequested
    SOAPHeaderElement ebAckReq = header.addHeaderElement( envelope
        .createName( "AckRequested", NS_PREFIX_EB, NS_URI_EB ) );
    ebAckReq.addAttribute( envelope.createName( "version", NS_PREFIX_EB, null ), "2.0" );
    ebAckReq.addAttribute( envelope.createName( "signed", NS_PREFIX_EB, null ), "false" );
    ebAckReq.setPrefix("SOAP");
    ebAckReq.setMustUnderstand( true );
    // AckRequested with signed set to false asks the next MSH actor to return an unsigned
    // acknowledgment.
    ebAckReq.setActor( NS_URI_ACK_REQ );
  }

  /**
   * Adds the Manifest to the body. Its single Reference points through xlink:href to the
   * attachment with Content-ID <ebxmlpayload>, which the caller must set to match. xlink is
   * resolved by createQName, so it must already be declared on the envelope.
   */
  public static void ebSetupBody( SOAPEnvelope soapEnvelope ,SOAPMessage soapMessage )
      throws SOAPException {

    SOAPBody soapBody = soapEnvelope.getBody();
    soapBody.setPrefix("SOAP");
    
    // When soapEnvelope belongs to soapMessage, as it does in the controller, this is the same
    // body whose prefix was just set.
    soapBody = soapMessage.getSOAPBody();
    
    SOAPFactory soapFactory = SOAPFactory.newInstance();
    // Manifest is given its namespace URI explicitly, which puts eb in scope on the element, so
    // the Reference child can resolve eb by prefix alone.
    Name bodyName = soapFactory.createName( "Manifest", NS_PREFIX_EB, NS_URI_EB );
    SOAPBodyElement soapBodyElement = soapBody.addBodyElement( bodyName );
    soapBodyElement.addAttribute( soapEnvelope.createName( "version", NS_PREFIX_EB, null ), "2.0" );
    SOAPElement reference = soapBodyElement.addChildElement( "Reference", NS_PREFIX_EB );
    reference.addAttribute( soapEnvelope.createQName( "id", NS_PREFIX_EB ), "ebxmlpayload" );
    reference.addAttribute( soapEnvelope.createQName( "href", NS_PREFIX_XLINK ),
        "cid:ebxmlpayload" );
    reference.addAttribute( soapEnvelope.createQName( "type", NS_PREFIX_XLINK ), "simple" );
    reference.addAttribute( soapEnvelope.createQName( "role", NS_PREFIX_XLINK ), "XLinkRole" );
  }

  /**
   * Returns the first child of elem with local name child in the eb namespace, or null when there
   * is none. Any further matches are ignored.
   */
  public static SOAPElement getChild(SOAPEnvelope envelope,SOAPElement elem, String child)
      throws SOAPException {
    Iterator iter = elem.getChildElements(envelope.createName(child, NS_PREFIX_EB, NS_URI_EB));
    if (iter.hasNext()) {
      return (SOAPElement) iter.next();
    }
    return null;
  }
}
