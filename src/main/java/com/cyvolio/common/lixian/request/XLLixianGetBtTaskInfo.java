/*
 * Refreshes the details of one or more existing BT tasks by ID. Callers add IDs with addTaskid,
 * then call execute, which writes the user's init data, the ID count and each ID, and posts the
 * package asynchronously. The response handler parses each returned entry with bytesToTaskInfo,
 * looks up the matching task already held by XLLixianUtil and, if it is a BT task, stores the new
 * detail in it. The resulting array and a result code then go to listeners through fireListener,
 * in the order fireEvent casts them.
 */
package com.cyvolio.common.lixian.request;

import com.cyvolio.common.httpclient.handler.BinaryHttpResponseHandlerEx;
import com.cyvolio.common.lixian.XLLX_DOWNLOADSTATUS;
import com.cyvolio.common.lixian.XLLX_INITDATA;
import com.cyvolio.common.lixian.XLLX_TASKDETAIL;
import com.cyvolio.common.lixian.XLLixianBtTask;
import com.cyvolio.common.lixian.XLLixianListener;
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
 * 获取BT任务的详细信息。
 * <p>由<code>addTaskid</code>添加任务ID。</p>
 * <p>在<code>XLLixianListener.OnUpdateLixianTasksDetail()</code>接收返回信息。</p>
 */
public class XLLixianGetBtTaskInfo extends XLLixianRequestBase {

    /**
     * IDs pile up across addTaskid calls and nothing in this class removes them, so a second
     * execute on the same object sends the earlier IDs again; duplicates are kept.
     */
    private List<Long> m_taskids = new LinkedList<Long>();

    public XLLixianGetBtTaskInfo() {
        super();
    }

    public boolean fireEvent(XLLixianListener listener, Object... params) {
        // Slots: result, message, request ID, task array, user data.
        return listener.OnUpdateLixianTasksDetail(
                (Integer)params[0], 
                (String)params[1], 
                (Integer)params[2], 
                (XLLixianTask[])params[3], 
                params[4]);
    }

    public boolean execute() {
        boolean rc = false;

        // With no IDs queued, nothing is sent and false is returned.
        if(m_taskids.size() > 0){
            
            BinaryHttpResponseHandlerEx handler = null;
            // Outgoing code 7; only replies whose header command is 135 are parsed.
            XLBinaryPackage input = new XLBinaryPackage((short)7);
            XLOutputStream out = new XLOutputStream();
            try{
                final XLLX_INITDATA initData = this.getInitData();
                // Layout: jump key, user ID with no VIP byte (unlike the other BT requests), an
                // int32 count, then one int64 per ID. For example, IDs 11 and 12 give count 2
                // followed by the two int64 values.
                out.writeString(initData.userJumpKey);
                out.writeInt64(initData.userId);
                out.writeInt32(m_taskids.size());//taskid num
                for(int i = 0;i < m_taskids.size();i++){
                    out.writeInt64(m_taskids.get(i));
                }
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }  
            
            
            input.putBody(out.toByteArray());
            
            handler = new BinaryHttpResponseHandlerEx() {

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                        byte[] responseBody) {

                    int returnValue = 0;
                    // ope_str is never reassigned, so every listener call from this request
                    // carries an empty message.
                    String ope_str = "";

                    XLBinaryPackage output = new XLBinaryPackage();
                    
                    if (output.decodeFromBytes(responseBody)) {

                        if (Integer.valueOf(
                                output.getHeader().getHeader("header_cmdid").toString())
                                .intValue() == 135) {

                            XLLixianTask[] arrLixianTask = null;
                            XLInputStream input = new XLInputStream(
                                    output.getBody());

                            try {
                                List<XLInputStream> arrInfos = input
                                        .readList();
                                arrLixianTask = new XLLixianTask[arrInfos.size()];
                                for (int i = 0; i < arrInfos.size(); i++) {

                                    XLLX_TASKDETAIL responseInfo = new XLLX_TASKDETAIL();
                                    bytesToTaskInfo(arrInfos.get(i)
                                            .toByteArray(), responseInfo);
                                    // Tasks are looked up, not created: an ID that XLLixianUtil
                                    // does not know leaves a null slot, and a task that is not a
                                    // BT task keeps its slot but receives no new data.
                                    arrLixianTask[i] = XLLixianUtil.getInstance().getLixianTask(responseInfo.taskid);
                                    if(arrLixianTask[i] != null && arrLixianTask[i].isBtTask()){
                                        ((XLLixianBtTask)arrLixianTask[i]).setData(responseInfo);
                                    }
                                }

                                // The result code comes after the list as an int16, unlike the
                                // int32 that leads the other replies; it is set to -1 if parsing
                                // throws.
                                returnValue = input.readInt16();
                            } catch (IOException e) {
                                e.printStackTrace();
                                returnValue = -1;
                            }
                            fireListener(
                                    returnValue,
                                    ope_str,
                                    getId(),
                                    arrLixianTask,
                                    getUserData());
                        } else {
                            // Unlike the other BT requests, a reply with an unexpected command ID,
                            // or one that fails to decode, still notifies listeners, with -1 and a
                            // null array.
                            fireListener(-1, ope_str, getId(), null, getUserData());
                        }
                    } else {
                        fireListener(-1, ope_str, getId(), null, getUserData());
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    fireListener(-1, "", getId(),null
                            ,getUserData());
                }
            };
            
            // The post is asynchronous; true only means the request was queued.
            XLLixianRequestHandler.getHandler().post(input.encodeToBytes(),handler);
            
            rc = true;
        }

        return rc;
    }

    /**
     * The value is not checked; 0 or negative IDs are sent as given.
     */
    public void addTaskid(long taskid) {
        m_taskids.add(taskid);
    }

    /**
     * Parses one entry. The detail fields after the message exist only when the entry's status is
     * 0, so for any other status only taskid, status and message are filled. Returns false if a
     * read fails, but the caller does not check the return value.
     */
    private boolean bytesToTaskInfo(byte[] bBody, XLLX_TASKDETAIL responseInfo) {
        boolean rc = false;
        XLInputStream input = new XLInputStream(bBody);
        try {
            responseInfo.taskid = input.readInt64();
            responseInfo.status = input.readInt32();
            responseInfo.message = input.readString("GB18030");

            if(responseInfo.status == 0){
                
                responseInfo.download_status = XLLX_DOWNLOADSTATUS.get(input
                        .readInt32());
                responseInfo.speed = input.readInt32();
                responseInfo.progress = input.readInt32();
                responseInfo.usedTime = input.readInt32();
                // commit_time and classvalue appear only in this layout, not in the child-task
                // entry that XLLixianGetBtChildrenTask parses.
                responseInfo.commit_time = input.readInt64();

                responseInfo.taskname = input.readString("GB18030");
                responseInfo.filesize = input.readInt64();
                // Read here as int32, whereas the child-task reply carries this field as int64;
                // each parser must follow its own reply layout.
                responseInfo.leftLiveTime = input.readInt32();
                responseInfo.url = input.readString("GB18030");

                responseInfo.classvalue = input.readInt64();
                responseInfo.file_attr = input.readInt32();
            }

            rc = true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return rc;
    }
}
