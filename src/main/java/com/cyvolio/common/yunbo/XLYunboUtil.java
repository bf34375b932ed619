/*
 * Builds JSON requests for the cloud play server, posts them through the shared
 * XLLixianRequestHandler, and returns each request's ID at once while the reply arrives later.
 * Each public call fills its own fields, then send() numbers the request and adds the user and
 * product fields from the init data. A Reply subclass turns the parsed object into typed values
 * through Gson and calls the matching listener method with the ID and the caller's user data.
 * init() must come first for requests to carry a session.
 */
package com.cyvolio.common.yunbo;

import android.content.Context;

import com.cyvolio.common.httpclient.handler.BinaryHttpResponseHandlerEx;
import com.cyvolio.common.lixian.base.XLLixianRequestHandler;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.http.Header;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The cloud play client: the user's cloud play list, the files of a BT task on it, and the play
 * URLs of a video. Each request is a JSON object POSTed to the cloud play server, which answers
 * with a JSON object holding "result", "msg" and the data. Each call returns its request id.
 */
public class XLYunboUtil {
	/** The cloud play server. */
	public static String serverUrl = "http://yunbo.cloud.example/";

	/**
	 * Created lazily under the class lock by getInstance().
	 */
	private static XLYunboUtil instance;

	private final Gson gson = new Gson();
	/**
	 * Request IDs start at 1 and increase with each call, so a listener can match a callback to
	 * the ID its call returned.
	 */
	private final AtomicInteger lastId = new AtomicInteger();
	private XLYB_INITDATA initData;

	public static synchronized XLYunboUtil getInstance() {
		if (instance == null) {
			instance = new XLYunboUtil();
		}
		return instance;
	}

	public boolean init(Context context, XLYB_INITDATA initData) {
		this.initData = initData;
		// A null init data is stored but reported as failure.
		return initData != null;
	}

	public void uninit() {
		initData = null;
	}

	public XLYB_INITDATA getInitData() {
		return initData;
	}

	public int addVideo2Favorite(XLYB_ADDVIDEO[] videos, final Object userData, final XLYunboListener listener) {
		JsonObject request = new JsonObject();
		request.add("videos", gson.toJsonTree(videos));
		return send("add_video", request, new Reply() {
			void on(int id, int result, String msg, JsonObject reply) {
				listener.OnAddVideo2Favorite(result, msg, id, get(reply, "videos", XLYB_ADDVIDEO[].class), userData);
			}
		});
	}

	/** A page of the cloud play list; {@code fileType} 255 asks for every type. */
	public int obtainVideoList(int count, int offset, int fileType, int order, final Object userData, final XLYunboListener listener) {
		JsonObject request = new JsonObject();
		request.addProperty("count", count);
		request.addProperty("offset", offset);
		request.addProperty("type", fileType);
		request.addProperty("order", order);
		return send("video_list", request, new Reply() {
			void on(int id, int result, String msg, JsonObject reply) {
				listener.OnObtainVideoList(result, msg, id, get(reply, "videos", XLYB_VODINFO[].class), total(reply), userData);
			}
		});
	}

	public int obtainBtSubfileList(final String btUrl, int count, int offset, final Object userData, final XLYunboListener listener) {
		JsonObject request = new JsonObject();
		request.addProperty("url", btUrl);
		request.addProperty("count", count);
		request.addProperty("offset", offset);
		return send("bt_subfile_list", request, new Reply() {
			void on(int id, int result, String msg, JsonObject reply) {
				listener.OnObtainBtSubfileList(result, msg, id, btUrl, get(reply, "subfiles", XLYB_BTSUBFILE[].class), total(reply),
						userData);
			}
		});
	}

	public int obtainVideoPlayUrl(XLYB_REQPLAYINFO playRequest, final Object userData, final XLYunboListener listener) {
		JsonObject request = new JsonObject();
		request.add("reqdata", gson.toJsonTree(playRequest));
		return send("play_url", request, new Reply() {
			void on(int id, int result, String msg, JsonObject reply) {
				listener.OnObtainVideoPlayUrl(result, msg, id, get(reply, "playinfo", XLYB_PLAYINFO.class), userData);
			}
		});
	}

	private abstract class Reply {
		abstract void on(int id, int result, String msg, JsonObject reply);

		<T> T get(JsonObject reply, String name, Class<T> type) {
			// A missing reply or missing member yields null rather than an exception, since Gson
			// returns null for a null element.
			return reply == null ? null : gson.fromJson(reply.get(name), type);
		}

		int total(JsonObject reply) {
			// A reply without "total" counts as 0.
			return reply == null || !reply.has("total") ? 0 : reply.get("total").getAsInt();
		}
	}

	private int send(String path, JsonObject request, final Reply reply) {
		final int id = lastId.incrementAndGet();
		// Without init data an empty XLYB_INITDATA is used, so requests go out with user ID 0,
		// platform 0, and a null session, product and version.
		XLYB_INITDATA user = initData != null ? initData : new XLYB_INITDATA();
		request.addProperty("userid", user.userId);
		request.addProperty("sessionid", user.userSessionId);
		request.addProperty("product", user.productName);
		request.addProperty("version", user.productVer);
		request.addProperty("platform", user.platform);
		XLLixianRequestHandler.getHandler().post(serverUrl + path, gson.toJson(request).getBytes(StandardCharsets.UTF_8),
				new BinaryHttpResponseHandlerEx() {
					public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
						JsonObject json;
						int result;
						try {
							json = JsonParser.parseString(new String(binaryData, StandardCharsets.UTF_8)).getAsJsonObject();
							// A body that is not a JSON object or lacks "result" reaches the
							// listener as result -1, with the exception text and no data.
							result = json.get("result").getAsInt();
						} catch (RuntimeException e) {
							reply.on(id, -1, e.toString(), null);
							return;
						}
						// A missing "msg" is passed as an empty string.
						reply.on(id, result, json.has("msg") ? json.get("msg").getAsString() : "", json);
					}

					public void onFailure(Throwable error, String content) {
						// Failures are reported as result -1, with the failure content as the
						// message and no data.
						reply.on(id, -1, content, null);
					}
				});
		// The ID is returned before the reply arrives, because post() only queues the work.
		return id;
	}
}
