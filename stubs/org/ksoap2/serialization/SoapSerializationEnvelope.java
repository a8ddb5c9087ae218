// Stand-in for ksoap2's SoapSerializationEnvelope: writes a SoapObject as the body, reads the first result as text.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The text of the first element inside the response element, e.g. GetStringResult. */
	public Object getResponse() {
		// Gives the result's text as a String, or null; ksoap2 gives a SoapPrimitive or SoapObject
		// here.
		Element result = bodyIn == null ? null : firstElement((Element) bodyIn);
		return result == null ? null : result.getTextContent();
	}

	@Override
	protected String writeBody() {
		if (!(bodyOut instanceof SoapObject))
			return super.writeBody();
		SoapObject so = (SoapObject) bodyOut;
		// .NET services want the parameters in the method's namespace; otherwise they go unqualified.
		String tag = dotNet ? so.name : "n0:" + so.name;
		StringBuilder sb = new StringBuilder();
		sb.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(so.namespace)).append("\">");
		for (int i = 0; i < so.propertyNames.size(); i++) {
			Object v = so.propertyValues.get(i);
			String n = so.propertyNames.get(i);
			sb.append('<').append(n).append('>').append(v == null ? "" : escape(v.toString())).append("</").append(n).append('>');
		}
		sb.append("</").append(tag).append('>');
		return sb.toString();
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
