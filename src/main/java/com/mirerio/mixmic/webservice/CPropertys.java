/*
 * Collects request parameters as XML-style elements in one builder. Each addProperty call appends
 * one element in call order, for example key a with value 1 gives <a>1</a>. The value is appended
 * as given, without escaping.
 */
package com.mirerio.mixmic.webservice;

/**
 * 老接口（SOAP）的参数集合，按 <key>value</key> 拼接。
 */
public class CPropertys {

	public StringBuilder sBuilder;
	public String Name = "";

	public CPropertys() {
		sBuilder = new StringBuilder();
	}

	public void addProperty(String key, String value) {
		sBuilder.append("<").append(key).append(">").append(value).append("</").append(key).append(">");
	}
}
