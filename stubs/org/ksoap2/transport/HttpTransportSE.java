// Stand-in for ksoap2's HttpTransportSE: POSTs the SOAP 1.1 envelope over HttpURLConnection and parses the reply.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {

	private final String url;
	/** When set, the last request and reply are kept in requestDump and responseDump. */
	public boolean debug;
	public String requestDump;
	public String responseDump;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws Exception {
		String request = envelope.toXml();
		byte[] out = request.getBytes("UTF-8");
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			con.setRequestProperty("SOAPAction", soapAction == null ? "\"\"" : soapAction);
			con.setFixedLengthStreamingMode(out.length);
			OutputStream os = con.getOutputStream();
			os.write(out);
			os.close();

			int code = con.getResponseCode();
			InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (is != null) {
				byte[] b = new byte[4096];
				int n;
				while ((n = is.read(b)) != -1)
					buf.write(b, 0, n);
				is.close();
			}
			if (debug) {
				requestDump = request;
				responseDump = buf.toString("UTF-8");
			}
			if (buf.size() > 0)
				envelope.parse(buf.toByteArray());
			// Every status of 400 or more ends here in an IOException, unless a fault in the body
			// was thrown first; ksoap2 parses a 500 reply and throws HttpResponseException for
			// other error statuses.
			if (code >= 400)
				throw new IOException("HTTP " + code);
		} finally {
			con.disconnect();
		}
	}
}
