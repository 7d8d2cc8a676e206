// Stand-in for a SOAP fault, part of the ksoap2 replacement written from the app's caller
// (ClsCommon.CallWebservice), not from ksoap2's code. The message is the fault's faultstring, so a
// caller that shows e.getMessage() shows the service's own words.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
	private static final long serialVersionUID = 1L;

	public final String faultcode;
	public final String faultstring;

	public SoapFault(String faultcode, String faultstring) {
		super(faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
	}
}
