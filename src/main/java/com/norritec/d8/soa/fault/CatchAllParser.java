/*
 * Turns the flat text form of a BPEL fault into the children of a fault XML element. parse checks
 * that the text starts with the BPEL fault class name and finds the faultName, messageType and
 * parts labels in that order. It then keeps the fault name and message type as QNames, a fixed
 * actor and the raw parts text. The static parseFault runs parse on a fresh instance and, on
 * success, appends those values as text to matching child elements; main drives it with a sample
 * message and an empty template and prints the result.
 */
package com.norritec.d8.soa.fault;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CatchAllParser {
    private static final String BPELFAULTTITLE = "com.oracle.bpel.client.BPELFault";

    private static final String FAULTNAMETITLE = "faultName:";

    private static final String MESSAGETYPETITLE = "messageType:";

    private static final String PARTSTITLE = "parts:";

    private static final String DEFAULT_ACTOR = "GenericFault";

    /**
     * Set only by a successful parse and null before it, as are the other three fields.
     */
    private QName faultCode;

    private QName faultString;

    private QName faultActor;

    /**
     * Everything from the parts label to the end of the text, trimmed, with the label kept.
     */
    private String detail;

    public static void main(String[] args) throws Exception {

        String teststring = BPELFAULTTITLE + ": " + FAULTNAMETITLE + " {{http://schemas.oracle.com/bpel/extension}remoteFault} " + MESSAGETYPETITLE +
                " {{http://schemas.oracle.com/bpel/extension}RuntimeFaultMessage} " + PARTSTITLE + " {{ summary=<summary>" +
                "oracle.fabric.common.FabricInvocationException: Schema validation failed for message part payload. " +
                "Please ensure at the message sender level that the data sent is schema compliant." + "</summary> ,detail=<detail>" +
                "Invalid text '098d1fac4af06e1e:-3b6d30d7:13911c685a8:-7fe7' in element: 'id'</detail> ,code=<code>null</code>" + "} ";

        String xmlString =
                "<fault xmlns=\"http://xmlns.oracle.com/ouaf/itron\" xmlns:ouaf=\"http://xmlns.oracle.com/ouaf\">\r\n" + "   <ouaf:faultCode/>\r\n" +
                        "   <ouaf:faultString/>\r\n" + "   <ouaf:faultActor/>\r\n" + "   <ouaf:detail/>\r\n" + "</fault>";

        DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();

        Document doc = builder.parse(new InputSource(new StringReader(xmlString)));

        // The cast needs the DOM factory to build Oracle XMLElement nodes, or it throws
        // ClassCastException.
        if (parseFault(teststring, (XMLElement) doc.getDocumentElement())) {
            // Use a Transformer for output
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer identity = tFactory.newTransformer();
            identity.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource src = new DOMSource(doc);
            StringWriter sw = new StringWriter();
            StreamResult res = new StreamResult(sw);
            identity.transform(src, res);
            System.out.println(sw.toString());
        } else {
            System.out.println("Not parsable");
        }
    }

    /**
     * Returns false and leaves the element untouched if the text does not parse. Only direct
     * children are matched, by local name in any namespace, and values are appended after any
     * existing content rather than replacing it.
     */
    public static boolean parseFault(final String faultAsString, final XMLElement fault) {
        CatchAllParser parser = new CatchAllParser();
        if (!parser.parse(faultAsString)) {
            return false;
        }

        NodeList list = fault.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node n = list.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (n.getLocalName().equals("faultCode")) {
                    // Only the local part is written, e.g. "remoteFault" for the sample message.
                    n.appendChild(n.getOwnerDocument().createTextNode(parser.getFaultCode().getLocalPart()));
                }
                if (n.getLocalName().equals("faultString")) {
                    n.appendChild(n.getOwnerDocument().createTextNode(parser.getFaultString().toString()));
                }

                if (n.getLocalName().equals("faultActor")) {
                    // The actor is written only when the element has no text, so an actor already
                    // in the template wins over the default.
                    String text = n.getTextContent();
                    if (text == null || text.length() == 0) {
                        n.appendChild(n.getOwnerDocument().createTextNode(parser.getFaultActor().toString()));
                    }
                }
                if (n.getLocalName().equals("detail")) {
                    n.appendChild(n.getOwnerDocument().createTextNode(parser.getDetail()));
                }
            }
        }
        return true;
    }

    public QName getFaultCode() {
        return faultCode;
    }

    public QName getFaultActor() {
        return faultActor;
    }

    public QName getFaultString() {
        return faultString;
    }

    public String getDetail() {
        return detail;
    }

    protected CatchAllParser() {

    }

    /**
     * faultAsString must be non-null. A false return leaves every field as it was.
     */
    public boolean parse(final String faultAsString) {

        // Brute force parsing of the fault text
        if (!faultAsString.startsWith(BPELFAULTTITLE)) {
            return false;
        }

        int faultNamePos = faultAsString.indexOf(FAULTNAMETITLE);
        if (faultNamePos < 0) {
            return false;
        }

        // Each search starts at the previous label, so labels out of order are rejected.
        int messageTypePos = faultAsString.indexOf(MESSAGETYPETITLE, faultNamePos);
        if (messageTypePos < 0) {
            return false;
        }

        int partsPos = faultAsString.indexOf(PARTSTITLE, messageTypePos);
        if (partsPos < 0) {
            return false;
        }

        // Each segment runs from its own label up to the next label, label included; extractQName
        // strips the label off.
        faultCode = parseFaultName(faultAsString, faultNamePos, messageTypePos);
        faultActor = new QName(DEFAULT_ACTOR);
        faultString = parseMessageType(faultAsString, messageTypePos, partsPos);
        detail = parseParts(faultAsString, partsPos);
        return true;
    }

    private QName parseFaultName(final String faultAsString, final int startPos, final int endPos) {
        return extractQName(faultAsString, startPos, endPos);
    }

    private QName parseMessageType(final String faultAsString, final int startPos, final int endPos) {
        return extractQName(faultAsString, startPos, endPos);
    }

    private String parseParts(final String faultAsString, final int startPos) {
        // The label stays in, so the sample detail begins "parts: {{ summary=".
        return faultAsString.substring(startPos).trim();
    }

    private QName extractQName(final String faultAsString, final int startPos, final int endPos) {
        StringBuilder sub = new StringBuilder(faultAsString.substring(startPos, endPos).trim());
        int pos;
        pos = sub.lastIndexOf("}");
        // A brace is removed only when it is the last character, so a namespace-closing brace in
        // the middle stays.
        if (pos == sub.length() - 1) {
            sub.deleteCharAt(pos);
        }
        pos = sub.indexOf("{{");
        // Without "{{" the whole trimmed segment, label included, becomes a local part with no
        // namespace.
        if (pos >= 0) {
            sub.delete(0, pos + 1);
        }
        return QName.valueOf(sub.toString());
    }

}
