/*
 * Requests full details for a list of normal offline tasks in one binary call and writes the
 * answers into task objects already known to XLLixianUtil. Callers add IDs with addTaskid, then
 * execute encodes them with the user's init data into a command-3 package and posts it. The reply
 * handler decodes a list of task details and a list of index records and applies each to the
 * matching normal task found by ID. It then fires OnUpdateLixianTasksDetail with the tasks and the
 * reply status, or with -1 on a decode or transport failure.
 */
package com.cyvolio.common.lixian.request;

import com.cyvolio.common.httpclient.handler.BinaryHttpResponseHandlerEx;
import com.cyvolio.common.lixian.XLLX_DOWNLOADSTATUS;
import com.cyvolio.common.lixian.XLLX_INDEXINFO;
import com.cyvolio.common.lixian.XLLX_INITDATA;
import com.cyvolio.common.lixian.XLLX_PEERINFO;
import com.cyvolio.common.lixian.XLLX_TASKDETAIL;
import com.cyvolio.common.lixian.XLLixianFileType;
import com.cyvolio.common.lixian.XLLixianListener;
import com.cyvolio.common.lixian.XLLixianNormalTask;
import com.cyvolio.common.lixian.XLLixianRequestBase;
import com.cyvolio.common.lixian.XLLixianTask;
import com.cyvolio.common.lixian.XLLixianUtil;
import com.cyvolio.common.lixian.base.XLBinaryPackage;
import com.cyvolio.common.lixian.base.XLInputStream;
import com.cyvolio.common.lixian.base.XLLixianRequestHandler;
import com.cyvolio.common.lixian.base.XLOutputStream;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;

/**
 * 获取普通离线任务详情
 * 
 */
public class XLLixianGetNormalTaskInfo extends XLLixianRequestBase {
	/**
	 * Task IDs in the order they will be written; duplicates are sent as given.
	 */
	private List<Long> m_taskids = new LinkedList<Long>();

	/***
	 * 设置需要获取详情的任务ID，可以多次调用以添加多个任务ID设置。
	 * 
	 * @param taskid
	 *            需要获取详情的任务ID
	 */
	public void addTaskid(long taskid) {
		m_taskids.add(taskid);
	}

	@Override
	public boolean fireEvent(XLLixianListener listener, Object... args) {
		return listener.OnUpdateLixianTasksDetail((Integer) args[0],
				(String) args[1], (Integer) args[2], (XLLixianTask[]) args[3],
				args[4]);
	}

	@Override
	public boolean execute() {
		// With no IDs, nothing is posted and false is returned.
		if (m_taskids.size() > 0) {
			XLBinaryPackage xlbp = new XLBinaryPackage((short) 3);
			XLOutputStream bos = new XLOutputStream();
			try {
				XLLX_INITDATA inidata = super.getInitData();
				// The order of these writes is the request layout; reordering them changes what is
				// sent.
				bos.writeString(inidata.userJumpKey);// jumpkid
				bos.writeInt64(inidata.userId);// user id
				// The count comes before the IDs so the reader knows how many 64-bit values
				// follow.
				bos.writeInt32(m_taskids.size());// task count
				for (int i = 0; i < m_taskids.size(); i++)
					bos.writeInt64(m_taskids.get(i));// taskid

				bos.writeString(inidata.peerId);// random text

				// An empty label list is sent as a zero count.
				bos.writeInt32(0);// label_list

				bos.flush();

			} catch (IOException e) {
				e.printStackTrace();
			}
			xlbp.putBody(bos.toByteArray());
			XLLixianRequestHandler.getHandler().post(xlbp.encodeToBytes(),
					new BinaryHttpResponseHandlerEx() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] binaryData) {
							XLBinaryPackage xlbp = new XLBinaryPackage();

							if (xlbp.decodeFromBytes(binaryData)) {
								int cmdid = Integer.valueOf(xlbp.getHeader()
										.getHeader("header_cmdid").toString());
								// A reply that does not decode or carries another command ID fails
								// the request (below).
								if (cmdid == 0x83) {
									XLInputStream bis = new XLInputStream(
											xlbp.getBody());
									XLLixianTask[] tasks = null;
									short status = 0;
									try {
										List<XLInputStream> tbislist = bis
												.readList();
										tasks = new XLLixianTask[tbislist
												.size()];
										for (int i = 0; i < tbislist.size(); i++) {
											XLLX_TASKDETAIL taskdetail = new XLLX_TASKDETAIL();
											bytesToTaskInfo(tbislist.get(i)
													.toByteArray(), taskdetail);
											// Entries are looked up, not created, so an ID with no
											// known task leaves a null slot in the array passed to
											// the listener.
											tasks[i] = XLLixianUtil
													.getInstance()
													.getLixianTask(
															taskdetail.taskid);
											// Only normal tasks take XLLX_TASKDETAIL data; a task
											// of another kind with the same ID is left unchanged.
											if (tasks[i] != null
													&& tasks[i]
															.isNormalTask()) {
												((XLLixianNormalTask) tasks[i])
														.setData(taskdetail);
											}
										}
										// The status is read after the task list. If any read
										// fails, -1 is reported with no tasks.
										status = bis.readInt16();
										int tskcount = bis.readInt32();
										// Each ID takes eight bytes, so a count above the reply
										// length divided by eight cannot fit; for a 400-byte reply
										// the limit is 50. The check rejects negative or
										// impossible counts before they size the array.
										if (tskcount < 0
												|| tskcount > binaryData.length / 8) {
											throw new IOException(
													"invalid task count: "
															+ tskcount);
										}
										// The IDs are read only to move the stream past them to
										// the index list that follows.
										long[] tids = new long[tskcount];
										for (int i = 0; i < tskcount; i++) {
											tids[i] = bis.readInt64();
										}

										List<XLInputStream> indexinfo = bis
												.readList();
										// Index records update the same tasks a second time, so
										// each task gets its detail data before its index data.
										for (int i = 0; i < indexinfo.size(); i++) {
											XLLX_INDEXINFO index = new XLLX_INDEXINFO();
											bytesToIndexInfo(indexinfo.get(i)
													.toByteArray(), index);
											XLLixianTask task = XLLixianUtil
													.getInstance()
													.getLixianTask(
															index.taskid);
											if (task != null
													&& task.isNormalTask()) {
												((XLLixianNormalTask) task)
														.setData(index);
											}
										}
									} catch (IOException e) {
										e.printStackTrace();
										fireListener(-1, " ", getId(), null,
												getUserData());
										return;
									}
									// Fires with the parsed tasks and the status read from the
									// reply.
									fireListener((int) status, " ", getId(),
											tasks, getUserData());
									return;
								}
							}
							fireListener(-1, " ", getId(), null, getUserData());
						}

						@Override
						public void onFailure(Throwable error, String content) {
							fireListener(-1, " ", getId(), null, getUserData());
						}
					}

			);
			return true;
		}
		return false;
	}

	private boolean bytesToPeerInfo(byte[] data, XLLX_PEERINFO peerinfo) {
		return false;
	}

	/**
	 * Decodes one task detail record. The reads must follow the sender's field order exactly, with
	 * strings in GB18030. On a read failure the method stops, returns false and leaves the fields
	 * read so far set.
	 */
	private boolean bytesToTaskInfo(byte[] data, XLLX_TASKDETAIL taskdetail) {
		XLInputStream bis = new XLInputStream(data);
		try {
			taskdetail.status = bis.readInt32();
			taskdetail.message = bis.readString("GB18030");
			taskdetail.taskid = bis.readInt64();
			taskdetail.taskname = bis.readString("GB18030");
			taskdetail.download_status = XLLX_DOWNLOADSTATUS.get(bis
					.readInt32());
			taskdetail.filesize = bis.readInt64();
			taskdetail.filetype = new XLLixianFileType(bis.readInt32());
			taskdetail.speed = bis.readInt32();
			taskdetail.progress = bis.readInt32();
			taskdetail.usedTime = bis.readInt32();
			taskdetail.lixian_url = bis.readString("GB18030");
			taskdetail.ref_url = bis.readString("GB18030");
			taskdetail.cookies = bis.readString("GB18030");
			taskdetail.cid = bis.readString("GB18030");
			taskdetail.gcid = bis.readString("GB18030");
			taskdetail.leftLiveTime = bis.readInt32();

			int urlcount = bis.readInt32();
			// Bounds the count by the record size so a corrupt value cannot size a huge array; the
			// thrown IOException is caught below and yields false.
			if (urlcount < 0 || urlcount > data.length) {
				throw new IOException("invalid url count: " + urlcount);
			}
			taskdetail.extLixianUrllist = new String[urlcount];
			for (int i = 0; i < urlcount; i++)
				taskdetail.extLixianUrllist[i] = bis.readString("GB18030");

			// Each peer record arrives as its own sub-stream, and the array gets one new
			// XLLX_PEERINFO per entry.
			List<XLInputStream> peerinfo = bis.readList();
			taskdetail.peerList = new XLLX_PEERINFO[peerinfo.size()];
			for (int i = 0; i < peerinfo.size(); i++) {
				taskdetail.peerList[i] = new XLLX_PEERINFO();
				bytesToPeerInfo(peerinfo.get(i).toByteArray(),
						taskdetail.peerList[i]);
			}
			taskdetail.url = bis.readString("GB18030");
			taskdetail.commit_time = bis.readInt64();
			taskdetail.classvalue = bis.readInt64();

			return true;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Decodes one index record in the sender's field order. Like bytesToTaskInfo, it returns false
	 * on a short or malformed record and keeps whatever fields were filled.
	 */
	private boolean bytesToIndexInfo(byte[] data, XLLX_INDEXINFO index) {
		XLInputStream bis = new XLInputStream(data);
		try {
			index.result = bis.readInt32();
			index.taskid = bis.readInt64();
			index.gcid = bis.readString("GB18030");
			index.res_type = bis.readInt32();
			index.cid = bis.readString("GB18030");
			index.filesize = bis.readInt64();
			index.emule_hash = bis.readString("GB18030");
			index.bt_info_hash = bis.readString("GB18030");
			index.fileindex = bis.readInt32();
			index.bcid = bis.readString("GB18030");
			index.parthash = bis.readString("GB18030");
			index.aichhash = bis.readString("GB18030");
			index.query_seed_svr_threshold = bis.readInt32();
			index.pub_filesize_threshold = bis.readInt32();
			index.link_rank = bis.readInt32();
			index.dspider_ctrl_flag = bis.readInt32();
			index.file_suffix = bis.readString("GB18030");
			index.gcid_part_size = bis.readInt32();
			index.gcid_level = bis.readInt32();
			index.control_flag = bis.readInt32();
			index.download_strategy = bis.readInt32();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
