/*
 * Turns a task's parameters into a form POST to SERVER plus the command, and hands the task one
 * result Bundle in every outcome. send() adds the business type and client version from init() to
 * a copy of the parameters, which leaves the task's own map unchanged. A status of 200 is parsed.
 * Other statuses, parse errors and network failures all become a NETWORK_ERROR result whose
 * errorDesc holds the cause.
 */
package com.cyvolio.common.member.http;

import android.content.Context;
import android.os.Bundle;

import com.cyvolio.common.httpclient.BaseHttpClient;
import com.cyvolio.common.member.task.TaskBase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * 登录服务的HTTP接口。每个请求以表单POST到 SERVER + 命令，回答是JSON：
 * {"errorCode":0,"errorDesc":"","userinfo":{"UserID":"..","SessionID":"..",...}}
 * 结果以Bundle交给任务：errorCode、errorDesc、userinfo（各项为字符串）。
 */
public class XLUserHttpProxy {

	public static final String SERVER = "http://login.member.example/";

	/** 网络不通或回答无法解析 */
	public static final int NETWORK_ERROR = -1;

	/**
	 * Created eagerly, so getInstance() needs no locking.
	 */
	private static final XLUserHttpProxy s_instance = new XLUserHttpProxy();

	private int iBusinessType;
	private String sClientVersion;

	public static XLUserHttpProxy getInstance() {
		return s_instance;
	}

	public void init(Context context, int businesstype, String clientversion) {
		iBusinessType = businesstype;
		sClientVersion = clientversion;
	}

	public void release() {
		iBusinessType = 0;
		sClientVersion = null;
	}

	public void send(BaseHttpClient client, String command, Map<String, String> params, final TaskBase task) {
		Map<String, String> form = new LinkedHashMap<String, String>(params);
		// Before init() or after release(), these go out as "0" and a null client version.
		form.put("businesstype", String.valueOf(iBusinessType));
		form.put("clientversion", sClientVersion);
		client.post(SERVER + command, form, new BaseHttpClient.ResponseHandler() {

			@Override
			public void onSuccess(int statusCode, byte[] body) {
				Bundle result;
				try {
					result = statusCode == 200 ? parse(new String(body, "UTF-8")) : error("http " + statusCode);
				} catch (Exception e) {
					result = error(e.toString());
				}
				task.onResponse(result);
			}

			@Override
			public void onFailure(Throwable error) {
				task.onResponse(error(error.toString()));
			}
		});
	}

	private static Bundle parse(String text) throws JSONException {
		JSONObject json = new JSONObject(text);
		Bundle result = new Bundle();
		// getInt throws when errorCode is missing, and send() turns that into NETWORK_ERROR;
		// errorDesc defaults to an empty string.
		result.putInt("errorCode", json.getInt("errorCode"));
		result.putString("errorDesc", json.optString("errorDesc"));
		JSONObject info = json.optJSONObject("userinfo");
		if (info != null) {
			Bundle data = new Bundle();
			// Every userinfo member is copied as a string; TaskBase later keeps only those whose
			// names match a USERINFOKEY.
			for (Iterator<String> keys = info.keys(); keys.hasNext();) {
				String key = keys.next();
				data.putString(key, info.getString(key));
			}
			result.putBundle("userinfo", data);
		}
		return result;
	}

	private static Bundle error(String desc) {
		Bundle result = new Bundle();
		result.putInt("errorCode", NETWORK_ERROR);
		result.putString("errorDesc", desc);
		return result;
	}
}
