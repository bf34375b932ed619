/*
 * Builds and sends the HTTP GET calls that read and write a logged-in user's play and favorite
 * records on a remote record service, and turns the JSON replies into response objects. Each
 * public method starts from buildRequest, which picks the base URL and adds the common user,
 * session and device parameters. The method then appends its own parameters and hands the request
 * to sendRequest. sendRequest puts the form-encoded parameters straight onto the URL, performs the
 * GET, and parses a 200 reply with Gson into the requested type; any other outcome gives null.
 * fetchConfig stores a redirect host and interval per record type in PlayerSettings, and
 * buildRequest reads that host back for every later non-CONF call, so an earlier CONF call decides
 * where later requests go.
 */
package com.alnolia.tv.onlinerecord;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alnolia.data.local.BaseRecord;
import com.alnolia.data.local.FavoriteRecord;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.tv.data.onlinerecord.OnlineRecordConfig;
import com.alnolia.tv.data.onlinerecord.OnlineRecordResponse;
import com.alnolia.tv.data.onlinerecord.OnlineRecords;
import com.alnolia.tv.onlinerecord.OnlineRecordRequest.RecordType;
import com.alnolia.tv.onlinerecord.OnlineRecordRequest.RequestType;
import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.util.AppUtils;
import com.alnolia.tv.util.Logger;
import com.alnolia.tv.util.PlayerSettings;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class OnlineRecordApi {

    private static final Logger log = Logger.getLogger(OnlineRecordApi.class.getName());

    /**
     * Set after the first fetchConfig attempt made while logged in, whether that attempt succeeded
     * or not; once true, fetchConfig returns null without touching the network for the rest of the
     * process. It is public and static so RecordSyncManager can read it to tell this skipped case
     * apart from a failed config fetch.
     */
    public static boolean configRequested = false;

    /**
     * Returns the parsed config only on the first call made while logged in; later calls, and any
     * call while logged out, return null.
     */
    public final OnlineRecordConfig fetchConfig(Context context, OnlineRecordRequest request) {
        OnlineRecordConfig response = null;
        if (LoginManager.getInstance().isLoggedIn() && !configRequested) {
            OnlineRequest newRequest = buildRequest(context, request);
            response = (OnlineRecordConfig) sendRequest(newRequest, OnlineRecordConfig.class);
            if (response != null && response.code == 0) {
                PlayerSettings settings = PlayerSettings.getInstance(context);
                RecordType recordType = request.recordType;
                settings.putString("play_record_request_url" + recordType.getValue(),
                        "http://" + response.redirect);
                settings.setInt("play_record_request_interval" + recordType.getValue(),
                        response.interval);
            }
            // Set even when the reply was null or carried a non-zero code, so a failed config
            // fetch is not retried in this process.
            configRequested = true;
        }
        return response;
    }

    /**
     * Adds the paging parameters and picks the generic Gson target from the record type, so the
     * parsed records list holds FavoriteRecord or PlayRecord objects instead of Gson's default
     * maps.
     */
    public final OnlineRecords fetchRecords(Context context, OnlineRecordRequest request) {
        OnlineRequest newRequest = buildRequest(context, request);
        newRequest.params.add(new BasicNameValuePair("pagesize", String.valueOf(request.pageSize)));
        newRequest.params.add(new BasicNameValuePair("pageindex", String.valueOf(request.pageIndex)));
        RecordType type = request.recordType;
        Type record = null;
        if (type == RecordType.FAVORITE_RECORD) {
            record = new TypeToken<OnlineRecords<FavoriteRecord>>() {
            }.getType();
        } else if (type == RecordType.PLAY_RECORD) {
            record = new TypeToken<OnlineRecords<PlayRecord>>() {
            }.getType();
        }
        OnlineRecords response = (OnlineRecords) sendRequest(newRequest, record);
        return response;
    }

    public final OnlineRecordResponse queryRecord(Context context, OnlineRecordRequest request) {
        OnlineRequest newRequest = buildRequest(context, request);
        // The record is identified by movieid and subid alone; request.record must be set, since
        // its fields are read here.
        newRequest.params.add(new BasicNameValuePair("movieid", String.valueOf(request.record.movieid)));
        newRequest.params.add(new BasicNameValuePair("subid", String.valueOf(request.record.subid)));
        OnlineRecordResponse response = sendRequest(newRequest, OnlineRecordResponse.class);
        return response;
    }

    /**
     * Sends only the common parameters from buildRequest, under the path of request.operation.
     */
    public final OnlineRecordResponse fetchRecordIds(Context context, OnlineRecordRequest request) {
        OnlineRequest newRequest = buildRequest(context, request);
        return sendRequest(newRequest, OnlineRecordResponse.class);
    }
    public final OnlineRecordResponse reportRecord(Context context, OnlineRecordRequest request) {
        BaseRecord record = request.record;
        OnlineRequest newRequest = buildRequest(context, request);
        newRequest.params.add(new BasicNameValuePair("action", request.action.getValue()));
        newRequest.params.add(new BasicNameValuePair("type", request.source.getValue()));
        // Integer division drops the remainder: a movietiming of 90500 is sent as 90.
        newRequest.params.add(new BasicNameValuePair("movietiming", String.valueOf(record.movietiming / 1000))); // ms->s
        // The record is cast to the subclass that matches recordType, so a record whose class
        // disagrees with recordType throws ClassCastException.
        if (request.recordType == RecordType.PLAY_RECORD) {
            newRequest.params.add(new BasicNameValuePair("playtime", String.valueOf(((PlayRecord) record).playtime / 1000))); // ms->s
        } else if (request.recordType == RecordType.FAVORITE_RECORD) {
            newRequest.params.add(new BasicNameValuePair("storetime", String.valueOf(((FavoriteRecord) record).storetime / 1000))); // ms->s
        }
        // Local records are identified to the server by title alone, online ones by movieid, subid
        // and charge. source must be non-null, because it is dereferenced above and switched on
        // here.
        switch (request.source) {
            case LOCAL:
                newRequest.params.add(new BasicNameValuePair("movietitle", record.movietitle));
                break;
            case ONLINE:
                newRequest.params.add(new BasicNameValuePair("movieid", String.valueOf(record.movieid)));
                newRequest.params.add(new BasicNameValuePair("subid", String.valueOf(record.subid)));
                newRequest.params.add(new BasicNameValuePair("charge", String.valueOf(record.charge)));
                break;
        }
        return sendRequest(newRequest, OnlineRecordResponse.class);
    }

    /**
     * The default URL uses the record type's value as the port of a fixed host. CONF always uses
     * that default; other operations use the URL saved by fetchConfig when one exists. The path
     * from RequestType ends in '?', so sendRequest can append the encoded parameters directly.
     */
    private OnlineRequest buildRequest(Context context, OnlineRecordRequest request) {
        RequestType type = request.operation;
        RecordType recordType = request.recordType;
        String url = "http://history.records.example:" + recordType.getValue();
        if (type != RequestType.CONF) {
            PlayerSettings settings = PlayerSettings.getInstance(context);
            url = settings.preferences.getString("play_record_request_url" + recordType.getValue(), url);
        }
        url = url + type.getPath();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // getUser() is dereferenced here, so a logged-in user is needed before building.
        // fetchConfig checks this first, and RecordSyncManager checks it before running any task.
        params.add(new BasicNameValuePair("userid", LoginManager.getInstance().getUser().id));
        params.add(new BasicNameValuePair("sessionid", LoginManager.getInstance().getUser().sessionId));
        params.add(new BasicNameValuePair("bussinessid", String.valueOf(43)));
        params.add(new BasicNameValuePair("logintype", "Client"));
        params.add(new BasicNameValuePair("devicetype", "tv"));
        params.add(new BasicNameValuePair("deviceversion", "android" + Build.VERSION.RELEASE));
        params.add(new BasicNameValuePair("product", "androidtv"));
        params.add(new BasicNameValuePair("productversion", AppUtils.getVersionName(context)));
        params.add(new BasicNameValuePair("format", "json"));

        OnlineRequest newRequest = new OnlineRequest();
        newRequest.url = url;
        newRequest.params = params;
        return newRequest;
    }

    /**
     * Returns null when logged out, on a non-200 status, or on a protocol or I/O error. Gson parse
     * exceptions are not caught here and reach the caller. The parsed object is assigned to
     * OnlineRecordResponse, so entityType must describe that class or a subtype.
     */
    private static OnlineRecordResponse sendRequest(OnlineRequest request, Type entityType) {
        String respString = null;
        OnlineRecordResponse response = null;
        DefaultHttpClient httpClient = null;
        boolean isLogin = LoginManager.getInstance().isLoggedIn();
        if (isLogin) {
            try {
                // The parameters are encoded as key=value pairs joined by '&' and appended after
                // the path's '?', which turns the form body into a GET query string.
                String entity = EntityUtils.toString(new UrlEncodedFormEntity(request.params, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                sb.append(request.url);
                sb.append(entity);

                // Connect timeout of 4 s and read timeout of 6 s, given in milliseconds.
                BasicHttpParams htpp = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(htpp, 4000);
                HttpConnectionParams.setSoTimeout(htpp, 6000);
                // the query string carries the session id, so only the base url is logged
                log.trace("online record request: " + request.url);
                HttpGet httpGet = new HttpGet(sb.toString());
                // A new client is created for each call, and its connection manager is shut down
                // in finally, so no connection outlives the request.
                httpClient = new DefaultHttpClient(htpp);
                HttpResponse httpResponse = httpClient.execute(httpGet);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    // parse response.
                    respString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                    log.debug("report success:" + respString);
                } else {
                    log.info("report failed. status={}", httpResponse.getStatusLine());
                }

            } catch (ClientProtocolException e) {
                log.info("report failed. msg={}", e.getMessage());
            } catch (IOException e) {
                log.info("report failed. msg={}", e.getMessage());
            } finally {
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }

            // The body was already read into a string, so parsing happens after the connection has
            // been closed.
            if (respString != null) {
                Gson gson = new Gson();
                response = gson.fromJson(respString, entityType);
            }
        }

        return response;
    }

    /**
     * Holds the final URL and the parameter list. The list stays mutable so the public methods can
     * add their own parameters after buildRequest.
     */
    final class OnlineRequest {
        String url;
        List<NameValuePair> params;
    }
}
