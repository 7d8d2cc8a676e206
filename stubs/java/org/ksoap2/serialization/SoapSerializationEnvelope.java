// Stand-in for ksoap2's SoapSerializationEnvelope, written from the app's caller
// (ClsCommon.CallWebservice), not from ksoap2's code. It writes a SOAP 1.1 request
// (<soap:Envelope><soap:Body><method xmlns="NAMESPACE"><name>value</name>...) and reads the answer:
// getResponse() is the text of the first element inside the body's response element; a fault
// becomes an org.ksoap2.SoapFault.
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope {
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** Kept as the caller sets it; the request is always written as UTF-8. */
	public String encodingStyle;
	/** Kept as the caller sets it; properties are always written unqualified under the method's default namespace. */
	public boolean dotNet;

	private final int version;
	private SoapObject request;
	private Object response;

	public SoapSerializationEnvelope(int version) {
		// The version is stored but never read, so the request always uses the SOAP 1.1 envelope
		// namespace, while ksoap2 writes a SOAP 1.2 envelope for VER12.
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		// Anything but a SoapObject fails here with a ClassCastException, while ksoap2 keeps any
		// object as the outgoing body.
		this.request = (SoapObject) soapObject;
	}

	public Object getResponse() throws IOException {
		if (response == null)
			throw new IOException("No SOAP response has been read");
		return response;
	}

	/** The request document, after the given XML declaration (may be null). */
	public String writeRequest(String xmlVersionTag) {
		StringBuilder sb = new StringBuilder();
		if (xmlVersionTag != null)
			sb.append(xmlVersionTag);
		sb.append("<soap:Envelope xmlns:soap=\"").append(ENV)
				.append("\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">")
				.append("<soap:Body>");
		sb.append('<').append(request.name).append(" xmlns=\"").append(escape(request.namespace)).append("\">");
		for (int i = 0; i < request.names.size(); i++) {
			String n = request.names.get(i);
			Object v = request.values.get(i);
			if (v == null)
				sb.append('<').append(n).append("/>");
			else
				sb.append('<').append(n).append('>').append(escape(v.toString())).append("</").append(n).append('>');
		}
		sb.append("</").append(request.name).append('>');
		sb.append("</soap:Body></soap:Envelope>");
		return sb.toString();
	}

	/** Reads the answer document; a SOAP fault is thrown as SoapFault. */
	public void readResponse(byte[] body) throws IOException {
		response = null;
		Document doc;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			try {
				f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception ignore) {
				// a parser without the feature still parses
			}
			DocumentBuilder b = f.newDocumentBuilder();
			doc = b.parse(new ByteArrayInputStream(body));
		} catch (Exception e) {
			throw new IOException("Unreadable SOAP response: " + e.getMessage(), e);
		}
		Element bodyEl = firstChild(doc.getDocumentElement(), "Body");
		if (bodyEl == null)
			throw new IOException("SOAP response without a Body");
		Element answer = firstChild(bodyEl, null);
		if (answer == null)
			throw new IOException("SOAP response with an empty Body");
		if ("Fault".equals(local(answer))) {
			Element code = firstChild(answer, "faultcode");
			Element text = firstChild(answer, "faultstring");
			throw new SoapFault(code == null ? "" : code.getTextContent().trim(), text == null ? "SOAP fault" : text.getTextContent());
		}
		Element result = firstChild(answer, null);
		response = result == null ? "" : result.getTextContent();
	}

	private static Element firstChild(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(local(n))))
				return (Element) n;
		}
		return null;
	}

	private static String local(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default:
				if (c < 0x20 && c != '\t' && c != '\n' && c != '\r')
					sb.append(' '); // not representable in XML 1.0
				else
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
