/*
 * Fetches the file list inside a BT torrent, identified by info hash and main task ID, and hands
 * the parsed files to listeners. Callers set both values with setMainID and putInfoHash before
 * execute. execute writes the user's init data and these values into a package and posts it
 * asynchronously. The response handler checks the reply command, reads a header section, converts
 * each list entry into an XLLX_BTFILE with bytesToBtFile, and calls fireListener in the order
 * fireEvent casts the arguments.
 */
package com.cyvolio.common.lixian.request;

import com.cyvolio.common.httpclient.handler.BinaryHttpResponseHandlerEx;
import com.cyvolio.common.lixian.XLLX_BTFILE;
import com.cyvolio.common.lixian.XLLX_INITDATA;
import com.cyvolio.common.lixian.XLLixianListener;
import com.cyvolio.common.lixian.XLLixianRequestBase;
import com.cyvolio.common.lixian.base.XLBinaryPackage;
import com.cyvolio.common.lixian.base.XLInputStream;
import com.cyvolio.common.lixian.base.XLLixianRequestHandler;
import com.cyvolio.common.lixian.base.XLOutputStream;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;

import org.apache.http.Header;

/**
 * 获取BT种子文件的所有子任务
 * <p>需要有参数的初始化:<code>void XLLixianGetBtEditList.setMainID(long mainid)</code></p>
 * <p>             <code>void XLLixianGetBtEditList.putInfoHash(String infohash)</code></p>
 * <p>在<code>XLLixianListener.OnObtainBtFileList()</code>接收返回信息。</p>
 */
public class XLLixianGetBtEditList extends XLLixianRequestBase{

    /**
     * Both fields start at values (0 and empty) that make execute refuse to send, so both setters
     * must be called first.
     */
    private long mMainID;
    private String mInfoHash;
    
    public XLLixianGetBtEditList(){
        mMainID = 0L;
        mInfoHash = "";
    }
    
    /**
     * 设置BT主任务ID
     * @param mainid
     * <p>mainid 必须不能是0.</p>
     */
    public void setMainID(long mainid){
        mMainID = mainid;
    }
    
    /**
     * 设置BT主任务的info hash
     * @param infohash
     * <p>这个info hash 字符串必须不能是空.</p>
     */
    public void putInfoHash(String infohash){
        // The value must not be null, because execute calls isEmpty on it.
        mInfoHash = infohash;
    }

    /**
     * Reads one file entry: int32 index, GB18030 name, int64 size, int32 selection flag. The entry
     * stream is closed whether or not reading succeeded, and after a failure btfile keeps its
     * defaults for the fields not yet read.
     */
    private void bytesToBtFile(XLInputStream stream, XLLX_BTFILE btfile)
    {
        try
        {
            btfile.fileindex = stream.readInt32();
            // The name arrives URL-encoded and is decoded after reading. For example, "a%20b"
            // becomes "a b", and URLDecoder also turns '+' into a space.
            btfile.filename = URLDecoder.decode(stream.readString("GB18030"),
                        "GB18030");
            btfile.filesize = stream.readInt64();
            btfile.pitchon = stream.readInt32();
        } catch (IOException e1)
        {
            e1.printStackTrace();
        }
        finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * @see XLLixianRequestBase
     */
    public boolean fireEvent(XLLixianListener listener, Object... params) {
        // Slots: result, error message, request ID, file array, the mainpu string, user data. Both
        // fireListener calls below must match this order.
        return listener.OnObtainBtFileList((Integer)params[0], (String)params[1], (Integer)params[2], (XLLX_BTFILE[]) params[3], (String)params[4], params[5]);
    }

    /**
     * @see XLLixianRequestBase
     */
    public boolean execute() {
        boolean rc = false;
        BinaryHttpResponseHandlerEx handler = null;
        
        // Nothing is sent and false is returned unless the hash is non-empty and the ID is
        // non-zero; a negative ID passes this check.
        if(!(mInfoHash.isEmpty() || mMainID == 0)){
            
            // Outgoing code 22; only replies with header command 150 are handled.
            XLBinaryPackage input = new XLBinaryPackage((short)22);
            XLOutputStream out = new XLOutputStream();
            final XLLX_INITDATA initData = this.getInitData();
            try
            {
                // Wire layout: jump key, user ID, VIP byte, info hash, an empty string, main task
                // ID.
                out.writeString(initData.userJumpKey);
                out.writeInt64(initData.userId);
                out.writeByte(initData.userVipLevel);
                out.writeString(mInfoHash);
                out.writeString("");
                out.writeInt64(mMainID);
                out.flush();
                input.putBody(out.toByteArray());
                
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            finally{
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            handler = new BinaryHttpResponseHandlerEx() {

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                        byte[] responseBody) {
                    XLBinaryPackage output = new XLBinaryPackage();
                    // A reply that does not decode, or that has another command ID, triggers no
                    // listener call.
                    if(output.decodeFromBytes(responseBody))
                    {
                        if(Integer.valueOf(output.getHeader().getHeader("header_cmdid").toString()).intValue() == 150)
                        {

                            int result = 0;
                            String errorMsg = "";
                            String mainpu="";
                            XLInputStream input = new XLInputStream(output.getBody());
                            XLLX_BTFILE[] btFiles = null;

                            try {
                                // Reply layout: int32 result, message, then an int64 and two
                                // int32s, the mainpu string, another string, and the list of file
                                // entries. The unnamed values are read and discarded only to keep
                                // the stream aligned with the fields that follow.
                                result = input.readInt32();
                                errorMsg = input.readString("GB18030");
                                input.readInt64();
                                input.readInt32();
                                input.readInt32();
                                mainpu = input.readString("GB18030");
                                input.readString("GB18030");
                                // The list is read whatever the result, unlike the children
                                // request, which stops after a non-zero result.
                                List<XLInputStream> arrBtFiles = input.readList();
                                
                                btFiles = new XLLX_BTFILE[arrBtFiles.size()];
                                for(int i=0;i<arrBtFiles.size();i++){
                                    XLLX_BTFILE sFiles = new XLLX_BTFILE();
                                  // bytesToBtFile catches its own read errors and closes each
                                  // entry stream itself, so one bad entry does not end the loop.
                                  bytesToBtFile(arrBtFiles.get(i), sFiles);
                                  btFiles[i] = sFiles;
                                }
                            } catch (IOException e1) {
                                // After a read failure the listener still fires; btFiles stays
                                // null if the failure came before the list was read.
                                e1.printStackTrace();
                            }
                            finally {
                                try {
                                    input.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            
                            fireListener(
                                    result, 
                                    errorMsg, 
                                    getId(), 
                                    btFiles,
                                    mainpu,
                                    getUserData());
                        }
                    }
                    
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // A transport failure reports -1, an empty message, null files and an empty
                    // mainpu.
                    fireListener(-1,
                            "",
                            getId(),
                            null,
                            "",
                            getUserData());
                }
            };
            
            // The post is asynchronous; true only means the request was queued.
            XLLixianRequestHandler.getHandler().post(input.encodeToBytes(),handler);
            
            rc = true;
        }
        
        return rc;
    }

}
