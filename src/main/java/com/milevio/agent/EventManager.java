/*
 * Buffers analytics records in an in-memory EventQueue and moves them to and from a per-device
 * cache file as JSON. The add methods and clear are synchronized on this instance. saveToDisk and
 * loadFromDisk take that lock only around the merge, so file reads and writes happen outside it.
 * saveToDisk folds memory into the file contents and empties memory; loadFromDisk folds the file
 * into memory. shouldFlush tells callers when the buffer has grown past its limit.
 */
package com.milevio.agent;

import android.content.Context;
import android.util.Log;

import com.milevio.agent.model.EventGroup;
import com.milevio.agent.model.EventGroupBase;
import com.milevio.agent.model.ErrorRecord;
import com.milevio.agent.model.EventQueue;
import com.milevio.agent.model.EventRecord;
import com.milevio.agent.model.Record;
import com.milevio.agent.model.SessionRecord;
import com.milevio.agent.model.TimedEvent;
import com.milevio.common.DeviceUtils;
import com.milevio.common.Logger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 事件存储管理，内存缓存并可持久化到文件。
 * 
 */
public final class EventManager {
    /**
     * 事件存储
     */
    EventQueue store;

    /**
     * session 映射
     */
    HashMap<String, Session> listeners;

    /**
     * 用户活动的属性值
     */
    private HashMap<String, HashMap<String, String>> attributes;

    /**
     * 最大缓存
     */
    private int maxCacheSize;

    /**
     * constructor
     */
    public EventManager() {
	this.store = new EventQueue();

	this.listeners = new HashMap<String, Session>();

	this.attributes = new HashMap<String, HashMap<String, String>>();

	maxCacheSize = 10;
    }

    // ////////////////////////////////////////////////
    // 缓存
    // ////////////////////////////////////////////////
    /**
     * 缓存中的事件数量
     * 
     * @return
     */
    public final int size() {
	return this.store.size();
    }

    /**
     * 缓存中的事件数量是否超过最大缓存
     * 
     * @return
     */
    public final boolean shouldFlush() {
	// Strictly greater: with the limit of 10, 10 entries gives false and 11 gives true.
	return this.store.size() > maxCacheSize;
    }

    /**
     * 添加用户时间记录(必须携带session id)
     * 
     * @param sessionId
     * @param id
     * @param startTime
     */
    public final synchronized void addEvent(String sessionId, String id, long startTime) {
	this.store.addTimedEvent(new TimedEvent(sessionId, id, startTime));
    }

    /**
     * @description 添加事件属性(必须携带session id)
     * @param sessionId
     * @param key
     * @param values
     */
    public final synchronized void addEventAttributes(String sessionId, String key,
	    HashMap<String, String> values) {
	EventQueue queue = this.store;
	EventRecord record = new EventRecord(key, values);
	// Records that fail isValid are dropped silently.
	if (record.isValid()) {
	    // Every element of groups is cast to EventGroup, so the list must hold only that type when
	    // this runs.
	    Iterator<EventGroupBase> iterator = queue.groups.iterator();
	    EventGroup group;
	    // 查找同一 session 的事件组，找不到则新建
	    do {
		if (!iterator.hasNext()) {
		    queue.groups.add(new EventGroup(sessionId, record));
		    return;
		}
		group = (EventGroup) iterator.next();
	    } while (!group.sessionId.equals(sessionId));
	    group.events.add(record);
	}
    }

    /**
     * 添加record
     * 
     * @param record
     */
    public final synchronized void addRecord(Record record) {
	this.store.addRecord(record);
    }

    /**
     * 添加session
     * 
     * @param record
     */
    public final synchronized void addSession(SessionRecord record) {
	this.store.addSession(record);
    }

    /**
     * 添加错误
     * 
     * @param record
     */
    public final synchronized void addError(ErrorRecord record) {
	this.store.addError(record);
    }

    // //////////////////////////////////////////////////////////
    // 持久化
    // //////////////////////////////////////////////////////////

    /**
     * 将内存中的事件与已缓存的事件合并后写入缓存
     * 
     * @param context
     */
    public final void saveToDisk(Context context) {
	// Nothing is read or written when memory is empty, so an existing cache file stays untouched.
	if (this.store.size() > 0) {
	    String filename = DeviceUtils.getCacheName(context);
	    // 已经存在的文件
	    JSONObject oldJson = CacheIO.read(context, filename);
	    EventQueue oldEventQueue = new EventQueue();
	    if (oldJson != null) {
		/**
		 * 读取已持久化的文件
		 */
		oldEventQueue.fromJson(oldJson);
	    }
	    /**
	     * 将内存中的事件并入旧数据，并清空内存
	     */
	    synchronized (this) {
		// Merging and clearing under one lock means an event added concurrently by a synchronized
		// add lands either in this write or stays in memory for the next, never both.
		oldEventQueue.merge(this.store);

		this.store.clear();
	    }
	    /**
	     * 持久化写入
	     */
	    try {
		JSONObject json = new JSONObject();
		// The file is rewritten with its old contents plus the merged memory events, so earlier
		// cached data is kept.
		oldEventQueue.toJson(json);
		CacheIO.write(context, json, filename);
	    } catch (Exception e) {
		Logger.error("MobclickAgent", "cache message error",
			e);
	    }
	}
    }

    /**
     * 读取本地缓存文件，并合并到内存
     * 
     * @param context
     */
    public final void loadFromDisk(Context context) {
	String PhoneFileId = DeviceUtils.getCacheName(context);
	JSONObject json = CacheIO.read(context, PhoneFileId);

	// An absent or empty cache leaves memory unchanged.
	if (json == null || json.length() == 0) {
	    // do nothing here
	} else {
	    EventQueue oldEventQueue = new EventQueue();
	    oldEventQueue.fromJson(json);

	    synchronized (this) {
		// Reading and parsing happen before taking the lock, so adders are blocked only for the
		// merge.
		this.store.merge(oldEventQueue);
	    }
	}
    }

    // /////////////////////////////////////////////////////
    // 序列化
    // /////////////////////////////////////////////////////
    /**
     * 序列化json对象 序列化失败 json=null
     * 
     * @return
     */
    public final synchronized JSONObject toJson() {
	JSONObject json = null;

	try {
	    EventQueue adQueue = this.store;

	    json = new JSONObject();
	    adQueue.toJson(json);

	} catch (Exception e) {
	    Log.d("MobclickAgent", "", e);
	    // Callers must handle null, which signals a serialization failure rather than an empty
	    // queue.
	    json = null;
	}

	return json;
    }

    /**
     * 清除内存
     */
    public final synchronized void clear() {
	this.store.clear();
    }
}
