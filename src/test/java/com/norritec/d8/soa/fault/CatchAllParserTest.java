/*
 * Tests for CatchAllParser: its main method must print a filled built-in fault template, and
 * parseFault must fill a fault element's children from BPEL fault text or report false and leave
 * the element untouched. Each test builds its fault element from an XML string with the template
 * helper and reads results back with the child helper, which matches on local name only.
 */
package com.norritec.d8.soa.fault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.xml.parser.v2.XMLElement;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class CatchAllParserTest {

    /**
     * Well-formed fault text with faultName, messageType and parts in that order, which the second
     * test expects to be split into the fault's children.
     */
    private static final String FAULT = "com.oracle.bpel.client.BPELFault: faultName: {{urn:test:faults}orderRejected} "
            + "messageType: {{urn:test:types}OrderFaultMessage} parts: {{ reason=<reason>out of stock</reason>}";

    /**
     * The cast to XMLElement only succeeds when the JAXP factory in use is the Oracle parser; any
     * other DOM implementation throws ClassCastException here.
     */
    private static XMLElement template(String xml) throws Exception {
        DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return (XMLElement) factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /**
     * The "*" namespace wildcard lets a prefixed child such as a:faultString match; with no such
     * child, item(0) is null and this throws NullPointerException.
     */
    private static String child(XMLElement fault, String localName) {
        return ((Element) fault.getElementsByTagNameNS("*", localName).item(0)).getTextContent();
    }

    @Test
    public void mainPrintsTheFilledBuiltInTemplate() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            CatchAllParser.main(new String[0]);
        } finally {
            // Restored in finally so a throwing main cannot leave later tests writing into the
            // capture buffer.
            System.setOut(original);
        }
        // Trimmed because a trailing line break or leading whitespace before the root would make
        // the parse fail.
        XMLElement printed = template(out.toString("UTF-8").trim());
        assertEquals("remoteFault", child(printed, "faultCode"));
        assertEquals("{http://schemas.oracle.com/bpel/extension}RuntimeFaultMessage", child(printed, "faultString"));
        assertEquals("GenericFault", child(printed, "faultActor"));
        assertTrue(child(printed, "detail").startsWith("parts: {{ summary=<summary>oracle.fabric.common.FabricInvocationException"));
        assertTrue(child(printed, "detail").endsWith(",code=<code>null</code>}"));
    }

    @Test
    public void parseFaultFillsChildrenByLocalNameAndKeepsAGivenActor() throws Exception {
        XMLElement fault = template("<fault xmlns:a=\"urn:a\" xmlns:b=\"urn:b\"><faultCode/><a:faultString/>"
                + "<b:faultActor>OrderService</b:faultActor><a:detail/></fault>");
        assertTrue(CatchAllParser.parseFault(FAULT, fault));
        assertEquals("orderRejected", child(fault, "faultCode"));
        assertEquals("{urn:test:types}OrderFaultMessage", child(fault, "faultString"));
        // The actor already had text, so it is kept rather than overwritten.
        assertEquals("OrderService", child(fault, "faultActor"));
        assertEquals("parts: {{ reason=<reason>out of stock</reason>}", child(fault, "detail"));
    }

    @Test
    public void unrecognisedTextReturnsFalseAndLeavesTheElementAsItWas() throws Exception {
        // Rejected in turn: a non-BPELFault exception prefix, a missing faultName, faultName after
        // messageType, and messageType after parts.
        String[] texts = {
            "java.lang.RuntimeException: " + FAULT,
            "com.oracle.bpel.client.BPELFault: messageType: {{urn:t}M} parts: {{}}",
            "com.oracle.bpel.client.BPELFault: messageType: {{urn:t}M} faultName: {{urn:t}f} parts: {{}}",
            "com.oracle.bpel.client.BPELFault: faultName: {{urn:t}f} parts: {{}} messageType: {{urn:t}M}",
        };
        for (String text : texts) {
            XMLElement fault = template("<fault><faultCode/><faultString/><faultActor/><detail/></fault>");
            assertFalse(text, CatchAllParser.parseFault(text, fault));
            // The template has no whitespace, so exactly four element children exist; any added
            // node would change this count.
            assertEquals(text, 4, fault.getChildNodes().getLength());
            for (int i = 0; i < 4; i++) {
                assertFalse(text, fault.getChildNodes().item(i).hasChildNodes());
            }
        }
    }
}
