/*
 * Requests one page of child tasks under a BT main task and turns the binary reply into new task
 * objects. Callers set the main task ID with setMainBtTaskId and may set paging values with
 * setRequestInfo, then call execute. execute writes the user's init data and these values into a
 * package and posts it asynchronously. The response handler decodes the reply, parses each child
 * entry with bytesToTaskInfo into a freshly created task, and calls fireListener with arguments in
 * the order fireEvent casts them. m_maintaskid is read again when the reply arrives, so changing
 * it after execute changes which main task is reported.
 */
package com.cyvolio.common.lixian.request;

import com.cyvolio.common.httpclient.handler.BinaryHttpResponseHandlerEx;
import com.cyvolio.common.lixian.XLLX_DOWNLOADSTATUS;
import com.cyvolio.common.lixian.XLLX_INITDATA;
import com.cyvolio.common.lixian.XLLX_TASKDETAIL;
import com.cyvolio.common.lixian.XLLixianFileType;
import com.cyvolio.common.lixian.XLLixianListener;
import com.cyvolio.common.lixian.XLLixianRequestBase;
import com.cyvolio.common.lixian.XLLixianTask;
import com.cyvolio.common.lixian.XLLixianTaskManager;
import com.cyvolio.common.lixian.XLLixianUtil;
import com.cyvolio.common.lixian.base.XLBinaryPackage;
import com.cyvolio.common.lixian.base.XLInputStream;
import com.cyvolio.common.lixian.base.XLLixianRequestHandler;
import com.cyvolio.common.lixian.base.XLOutputStream;

import java.io.IOException;
import java.util.List;

import org.apache.http.Header;

/**
 * 获取bt任务中children任务的信息。
 * <p>MainBtTaskId 由<code>setMainBtTaskId</code>设置bt主任务ID。</p>
 * <p>需要带的请求参数:<code>setRequestInfo</code></p>
 * <p>在<code>XLLixianListener.OnObtainBtSubTasks()</code>获取返回信息。</p>
 */
public class XLLixianGetBtChildrenTask extends XLLixianRequestBase{

    /**
     * While this is 0 (or any value not above 0), execute posts nothing and returns false.
     */
    private long m_maintaskid = 0L;
    private int m_type = 0;
    private int m_offset = 0;
    /**
     * Page size sent to the server, 50 unless setRequestInfo replaces it; the other three request
     * values default to 0.
     */
    private int m_maxCount = 50;
    private int m_fileattr = 0;
    
    /**
     * 设置bt任务的ID
     * @param maintaskid bt任务的ID
     * <p>maintaskid 必须大于0.</p>
     */
    public void setMainBtTaskId(long maintaskid){
        // No check is made here; a value of 0 or below only takes effect when execute returns
        // false without sending.
        m_maintaskid = maintaskid;
    }
    
    /**
     * 设置请求的参数
     */
    public void setRequestInfo(int type,int offset,int maxCount,int fileattr){
        // All four values are replaced together, so a caller changing only the offset must pass 0
        // and 50 for the others to keep the defaults. Nothing is validated; each value is written
        // as an int32 exactly as given.
        m_type = type;
        m_offset = offset;
        m_maxCount = maxCount;
        m_fileattr = fileattr;
    }

    /**
     * @see XLLixianRequestBase::fireEvent
     */
    public boolean fireEvent(XLLixianListener listener, Object... params) {
        // Unpacks the varargs in the order both fireListener calls use: result, error message,
        // request ID, main task, child array, offset, total count, user data. Changing the order
        // or a type at any call site makes these casts throw ClassCastException.
        return listener.OnObtainBtSubTasks(
                (Integer)params[0], 
                (String)params[1], 
                (Integer)params[2], 
                (XLLixianTask) params[3], 
                (XLLixianTask[]) params[4], 
                (Integer)params[5],
                (Integer)params[6],
                params[7]);
    }

    /**
     * @see XLLixianRequestBase::execute
     */
    public boolean execute() {
        boolean rc = false;
        
        // Only a positive main task ID leads to a request.
        if(m_maintaskid > 0){   
            BinaryHttpResponseHandlerEx handler = null;
            // The outgoing package is built with code 24, while onSuccess accepts only replies
            // whose header command is 152.
            XLBinaryPackage input = new XLBinaryPackage((short)24);
            XLOutputStream out = new XLOutputStream();
            try{
                final XLLX_INITDATA initData = this.getInitData();
                // The write order is the wire layout: jump key, user ID, VIP byte, main task ID, a
                // zero int32, type, offset, maxCount, fileattr, and a trailing zero int32.
                // Reordering these breaks the server's parse.
                out.writeString(initData.userJumpKey);
                out.writeInt64(initData.userId);
                out.writeByte(initData.userVipLevel);
                out.writeInt64(m_maintaskid);
                out.writeInt32(0);
                out.writeInt32(m_type); //type
                out.writeInt32(m_offset); //offset
                out.writeInt32(m_maxCount); //maxCount
                out.writeInt32(m_fileattr); //fileattr
                out.writeInt32(0);
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }  
            
            
            input.putBody(out.toByteArray());
            
            handler = new BinaryHttpResponseHandlerEx() {

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                        byte[] responseBody) {

                    // A reply that fails to decode, or that carries another command ID, produces
                    // no listener call, so the caller gets no callback for it.
                    XLBinaryPackage output = new XLBinaryPackage();
                    
                    if (output.decodeFromBytes(responseBody)) {

                        if (Integer.valueOf(
                                output.getHeader().getHeader("header_cmdid")
                                .toString()).intValue() == 152) {

                            // The main task comes from XLLixianUtil by the ID held at reply time
                            // and is passed on as is, even if the lookup returns null.
                            XLLixianTask mainBtTask = XLLixianUtil.getInstance()
                                    .getLixianTask(m_maintaskid);
                            int totalCount = 0;
                            int offset = 0;
                            int result = 0;
                            String errorMsg = "";
                            XLInputStream input = new XLInputStream(
                                    output.getBody());
                            XLLixianTask[] arrLixianTask = null;

                            // Read order: int32 result and GB18030 message, then, only when the
                            // result is 0, total count, offset and the list of child entries.
                            try {
                                result = input.readInt32();
                                errorMsg = input.readString("GB18030");

                                // On a non-zero result, totalCount and offset stay 0 and
                                // arrLixianTask stays null, so listeners get the error with no
                                // children.
                                if(result == 0){
                                    totalCount = input.readInt32();
                                    offset = input.readInt32();
                                    
                                    List<XLInputStream> arrBtSubTasks = input
                                            .readList();
                                    // Slot i holds the i-th entry of the reply, so the array keeps
                                    // the server's order.
                                    arrLixianTask = new XLLixianTask[arrBtSubTasks.size()];
                                    for (int i = 0; i < arrBtSubTasks.size(); i++) {

                                        XLLX_TASKDETAIL taskDetail = new XLLX_TASKDETAIL();
                                        // The boolean from bytesToTaskInfo is not checked; a
                                        // failed entry still yields a task, holding whatever
                                        // fields were read before the failure.
                                        bytesToTaskInfo(arrBtSubTasks.get(i)
                                                .toByteArray(), taskDetail);

                                        // Each child becomes a new task from
                                        // XLLixianTaskManager.createTask with the parsed taskid
                                        // and type argument 6, and then receives its full detail.
                                        arrLixianTask[i] = XLLixianTaskManager
                                                .createTask(
                                                        taskDetail.taskid,
                                                        6);

                                        arrLixianTask[i].setData(taskDetail);
                                    }
                                }

                            } catch (IOException e) {
                                // The listener still fires after a read error. If the error came
                                // inside the loop, slots from that point on stay null.
                                e.printStackTrace();
                            }

                            // Argument order must stay aligned with the casts in fireEvent.
                            fireListener(
                                    result,
                                    errorMsg,
                                    getId(),
                                    mainBtTask,
                                    arrLixianTask,
                                    offset,
                                    totalCount,
                                    getUserData());
                        }
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // A transport failure reports -1, an empty message, no main task, no children,
                    // and a zero offset and count.
                    fireListener(-1, "", getId(),null,null,0,0
                            ,getUserData());
                }
            };
            
            // The post is asynchronous, so true only means a request was queued; results arrive
            // later through the handler.
            XLLixianRequestHandler.getHandler().post(input.encodeToBytes(),handler);
            rc = true;
        }
        return rc;
    }
    
    /**
     * Parses one child entry field by field in fixed order and returns true only when every field,
     * including the extra URL list, was read.
     */
    private boolean bytesToTaskInfo(byte[] bBody, XLLX_TASKDETAIL taskDetail) {
        boolean rc = false;
        XLInputStream input = new XLInputStream(bBody);
        try {
            taskDetail.taskid = input.readInt64();
            taskDetail.filesize = input.readInt64();
            taskDetail.filetype = new XLLixianFileType(input.readInt32());
            taskDetail.cid = input.readString("GB18030");
            taskDetail.gcid = input.readString("GB18030");

            taskDetail.taskname = input.readString("GB18030");
            taskDetail.download_status = XLLX_DOWNLOADSTATUS.get(input
                    .readInt32());
            taskDetail.speed = input.readInt32();
            taskDetail.progress = input.readInt32();
            taskDetail.usedTime = input.readInt32();

            // Sent as int64 but narrowed to int, so values outside the int range wrap.
            taskDetail.leftLiveTime = (int)input.readInt64();
            taskDetail.lixian_url = input.readString("GB18030");
            taskDetail.url = input.readString("GB18030");
            taskDetail.ref_url = input.readString("GB18030");
            taskDetail.cookies = input.readString("GB18030");
            
            taskDetail.file_attr = input.readInt32();
            taskDetail.status = input.readInt32();
            taskDetail.message = input.readString("GB18030");
           
            // The count bounds the allocation: a negative count, or one larger than the entry's
            // byte length, is rejected with an IOException that the catch turns into a false
            // return. For example, a 200-byte entry claiming 500 URLs is rejected before any array
            // is built.
            int size = input.readInt32();
            if (size < 0 || size > bBody.length) {
                throw new IOException("invalid url count: " + size);
            }
            
            taskDetail.extLixianUrllist = new String[size];
            for(int i = 0;i < size;++i){
                // The empty string is replaced on the next line by the value read.
                taskDetail.extLixianUrllist[i] = new String();
                taskDetail.extLixianUrllist[i] = input.readString("GB18030");
                
            }
            
            rc = true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return rc;
    }

}
