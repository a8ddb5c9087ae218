/*
 * Sends requests to the server in three ways: plain HTTP GET or POST through HttpUtil, a ksoap2
 * SOAP call, and SOAP envelopes built by string concatenation and written over a URLConnection.
 * The endpoint URL and namespace are static fields, so the constructors that take them change the
 * target for every caller, static or instance. The static GET and POST helpers check connectivity
 * first and return "error_msg" when offline, which the managers test for. The hand-built SOAP
 * calls instead return the text "CallWebservice" on failure.
 */
package com.mirerio.mixmic.webservice;

import android.content.Context;
import android.util.Log;

import com.mirerio.mixmic.util.ConfigUtil;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.HttpUtil;
import com.mirerio.mixmic.util.Util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebServiceCaller {
	public static String WebServiceURL = ConfigUtil.WebServiceURL;
	public static String WebServiceNameSpace = "http://tempuri.org/";
	public static String AshxURL = ConfigUtil.SERVER_IP_ASHX;

	URLConnection con;


	public WebServiceCaller() {
	}

	/**
	 * This assigns the static fields, not instance state: after new WebServiceCaller(u, ns), every
	 * later call in the process uses u and ns.
	 */
	public WebServiceCaller(String webServiceURL, String webServiceNameSpace) {
		WebServiceURL = webServiceURL;
		WebServiceNameSpace = webServiceNameSpace;
	}

	public WebServiceCaller(String webServiceURL) {
		WebServiceURL = webServiceURL;
	}

	//发送POST请求，无网络时返回error_msg，否则返回请求结果
	public static String CallWebservicePost(Context con,String url,HashMap<String, String> map) {

		String result = "error_msg";

		// Without a network the POST is not attempted and the caller gets the "error_msg"
		// sentinel; otherwise the HttpUtil result is returned as is.
		if(Util.hasInternet(con)){
			result = HttpUtil.getURLContentPost(url, map, null);
		}
		return result;
	}


	public String InvokeMethod(String params) {
		// 创建SoapObject对象
		SoapObject soapObject = null;
		String resultStr = null;
		try {
			String methodName = "GetString";
			// The SOAP action header value is the namespace followed by the method name.
			String soapAction = WebServiceNameSpace + methodName;
			soapObject = new SoapObject(WebServiceNameSpace, methodName);
			soapObject.addProperty("key1", params);
			soapObject.addProperty("key2", "Login");

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.bodyOut = soapObject;
			// The dotNet flag makes ksoap2 write the body in the form ASP.NET services expect,
			// with namespaced parameters.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(soapObject);

			HttpTransportSE httpTransport = new HttpTransportSE(
					WebServiceURL);
			httpTransport.debug = true;

			httpTransport.call(soapAction, envelope);
			Object result = envelope.getResponse();
			// Any failure is caught and leaves resultStr null, including a null response that
			// makes toString throw, so callers must handle null.
			resultStr = result.toString().trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultStr;
	}

	public String CallWebservice_Test(String WebMethod, CPropertys Propertys) {
		OutputStreamWriter out = null;
		BufferedReader br = null;
		try {
			URL url = new URL(WebServiceURL);
			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			con.setRequestProperty("Pragma:", "no-cache");
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setRequestProperty("Content-Type", "text/xml");
			con.setRequestProperty("charset", "utf-8");
			con.setConnectTimeout(10 * 1000);
			// Outputstream()在使用之前，必须先调用conn.setDoOutput(true);
			out = new OutputStreamWriter(con
					.getOutputStream(), "UTF-8");
			String StrPro = Propertys.sBuilder.toString();

			// With Name "args" and a builder holding "<a>1</a>", the body becomes
			// "<args><a>1</a></args>" inside the method element.
			if (Propertys.Name != "")
				StrPro = "<" + Propertys.Name + ">" + StrPro + "</"
						+ Propertys.Name + ">";

			String xmlInfo = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
					+ WebMethod
					+ " xmlns=\""
					+ WebServiceNameSpace
					+ "\">"
					+ StrPro + "</" + WebMethod + "></soap:Body></soap:Envelope>";

			Log.i("xmlInfo:", xmlInfo);

			out.write(xmlInfo);
			out.flush();
			// Closing the writer finishes the request body before getInputStream reads the
			// response.
			out.close();

			br = new BufferedReader(new InputStreamReader(con
					.getInputStream(), "UTF-8"));
			String line = "";
			String XmlStr = "";
			// Lines are joined without separators, so a multi-line XML response comes back as one
			// line.
			for (line = br.readLine(); line != null; line = br.readLine()) {
				XmlStr += line;
			}
			br.close();
			Log.i("XmlStr:", XmlStr);
			return XmlStr;
		} catch (Exception ex) {
			String ErrStr = "WebServiceCaller Exception:" + ex.getMessage();
			Log.i("WebServiceCaller--link Error:", "WebServiceCaller::"
					+ ErrStr);
			// Every failure returns the fixed text "CallWebservice", and the exception message
			// only goes to the log.
			return "CallWebservice";
		} finally {
			closeQuietly(out, br);
		}
	}

	public String CallWebservice(String WebMethod) {
		CPropertys Propertys = new CPropertys();
		// This sends the method with a new CPropertys that has no properties added here.
		return CallWebserviceOld(WebMethod, Propertys);
	}

	//老接口，拼接xml返回
	public String CallWebserviceOld(String WebMethod, CPropertys Propertys) {
		String XmlStr = "";
		OutputStreamWriter out = null;
		BufferedReader br = null;
		try {
			// The network check uses the shared Constant.mContext because this method takes no
			// Context. Offline is reported with the same "CallWebservice" text as an exception, so
			// callers cannot tell the two apart.
			if(Util.hasInternet(Constant.mContext)){
				URL url = new URL(WebServiceURL);
				URLConnection con = url.openConnection();
				con.setDoOutput(true);
				con.setDoInput(true);
				con.setRequestProperty("Pragma:", "no-cache");
				con.setRequestProperty("Cache-Control", "no-cache");
				con.setRequestProperty("Content-Type", "text/xml");
				con.setRequestProperty("charset", "utf-8");
				con.setConnectTimeout(10 * 1000);

				out = new OutputStreamWriter(con
						.getOutputStream(), "UTF-8");

				String StrPro = Propertys.sBuilder.toString();

				if (Propertys.Name != "")
					StrPro = "<" + Propertys.Name + ">" + StrPro + "</"
							+ Propertys.Name + ">";

				String xmlInfo = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
						+ WebMethod
						+ " xmlns=\""
						+ WebServiceNameSpace
						+ "\">"
						+ StrPro
						+ "</"
						+ WebMethod
						+ "></soap:Body></soap:Envelope>";

				Log.i("xmlInfo:", xmlInfo);
				out.write(xmlInfo);
				out.flush();
				out.close();

				br = new BufferedReader(new InputStreamReader(con
						.getInputStream(), "UTF-8"));
				String line;
				XmlStr = "";

				for (line = br.readLine(); line != null; line = br.readLine()) {
					XmlStr += line;
				}
				br.close();

				Log.i("XmlStr:", XmlStr);
			}else{
				XmlStr = "CallWebservice";
			}



		} catch (Exception ex) {
			ex.printStackTrace();
			String ErrStr = "WebServiceCaller Exception:" + ex.getMessage();
			Log.i("WebServiceCaller--link Error:", "WebServiceCaller::"
					+ ErrStr);

			XmlStr = "CallWebservice";
		} finally {
			closeQuietly(out, br);
		}
		return XmlStr;
	}

	/** Closes the writer and reader that a call opened, whether or not the call failed. */
	private static void closeQuietly(Closeable... streams) {
		// Nulls are skipped because a call can fail before opening either stream, and closing a
		// stream already closed on the success path has no further effect.
		for (Closeable stream : streams) {
			try {
				if (stream != null)
					stream.close();
			} catch (Exception e) {
				// The call's result is already decided; a stream that fails to close changes nothing.
			}
		}
	}

	//老接口，传参url
	public static String CallWebservice(String Url, boolean flag) {

		// The flag is ignored and there is no connectivity check, so the result is whatever
		// HttpUtil returns, with no "error_msg" sentinel added here.
		return HttpUtil.getURLContent(Url, null, null);
	}

	//老接口，会先判断是否联网，无网络时返回error_msg
	public static String CallWebservice(Context con,String Url, boolean flag) {

		String result = "error_msg";

		// The flag is ignored here too; "error_msg" without a network is what the contains check
		// in ManagerStudyMap treats as failure.
		if(Util.hasInternet(con)){
			result = HttpUtil.getURLContent(Url, null, null);
		}
		return result;
	}
}
