// Stand-in for ksoap2's SoapEnvelope: writes the SOAP 1.1 envelope around bodyOut and reads the reply's body.
package org.ksoap2;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapEnvelope {

	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Object bodyIn;
	public Object bodyOut;
	public int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	protected String writeBody() {
		return bodyOut == null ? "" : bodyOut.toString();
	}

	/**
	 * The version field never changes the output, which is always a SOAP 1.1 envelope; ksoap2
	 * writes a SOAP 1.2 envelope for its VER12 version.
	 */
	public String toXml() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"" + ENV + "\">"
				+ "<soap:Body>" + writeBody() + "</soap:Body></soap:Envelope>";
	}

	/** Keeps the first element of the reply's Body as bodyIn; a SOAP fault is thrown. */
	public void parse(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Element body = (Element) f.newDocumentBuilder().parse(new ByteArrayInputStream(xml))
				.getElementsByTagNameNS(ENV, "Body").item(0);
		Element first = body == null ? null : firstElement(body);
		if (first != null && "Fault".equals(first.getLocalName())) {
			Node fs = first.getElementsByTagName("faultstring").item(0);
			// The fault is thrown here as a plain IOException carrying the faultstring; ksoap2
			// instead keeps a SoapFault as bodyIn and throws it from getResponse.
			throw new IOException(fs == null ? first.getTextContent() : fs.getTextContent());
		}
		bodyIn = first;
	}

	public static Element firstElement(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE)
				return (Element) n;
		}
		return null;
	}
}
