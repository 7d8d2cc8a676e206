// Stand-in for ksoap2's HttpTransportSE, written from the app's caller (ClsCommon.CallWebservice),
// not from ksoap2's code: posts the envelope's SOAP 1.1 request to the URL over HttpURLConnection
// (Content-Type text/xml; charset=utf-8, a quoted SOAPAction, the given headers) and hands the
// answer back to the envelope.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ksoap2.HeaderProperty;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {
	private final String url;
	private String xmlVersionTag = "";

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void setXmlVersionTag(String tag) {
		this.xmlVersionTag = tag;
	}

	/** Returns the response headers. */
	public List<HeaderProperty> call(String soapAction, SoapSerializationEnvelope envelope, List<HeaderProperty> headers) throws IOException {
		byte[] request = envelope.writeRequest(xmlVersionTag).getBytes(StandardCharsets.UTF_8);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("User-Agent", "ksoap2-standin");
			// Every action is put in quotes here, while ksoap2 quotes only a null action, sending
			// it as an empty quoted string, and sends any other action as given.
			conn.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			if (headers != null)
				for (HeaderProperty h : headers)
					if (h != null && h.getKey() != null)
						conn.setRequestProperty(h.getKey(), h.getValue());
			conn.setFixedLengthStreamingMode(request.length);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(request);
			}
			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			byte[] body = in == null ? new byte[0] : readAll(in);
			List<HeaderProperty> responseHeaders = new ArrayList<>();
			for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet())
				if (e.getKey() != null)
					for (String v : e.getValue())
						responseHeaders.add(new HeaderProperty(e.getKey(), v));
			if (body.length == 0)
				throw new IOException("HTTP " + status + " with an empty body from " + url);
			String type = conn.getContentType();
			if (status >= 400 && (type == null || !type.contains("xml")))
				throw new IOException("HTTP " + status + " from " + url);
			envelope.readResponse(body); // a SOAP fault (HTTP 500) is thrown from here
			return responseHeaders;
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (InputStream is = in) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0)
				bos.write(buf, 0, n);
			return bos.toByteArray();
		}
	}
}
