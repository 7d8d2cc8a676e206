// Stand-in for ksoap2's HeaderProperty, written from the app's caller (ClsCommon.CallWebservice),
// not from ksoap2's code: one HTTP request header, a name and a value.
package org.ksoap2;

public class HeaderProperty {
	private final String key;
	private final String value;

	public HeaderProperty(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
