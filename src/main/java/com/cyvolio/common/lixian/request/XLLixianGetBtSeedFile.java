/*
 * Fetches the raw content of a BT seed file by info hash and reports it as a byte array. Callers
 * call putInfoHash, then execute, which writes the user's init data and the hash into a package
 * and posts it asynchronously. The response handler reads the result, the message and a data
 * block, and forwards them through fireListener in the order fireEvent casts them.
 */
package com.cyvolio.common.lixian.request;

import com.cyvolio.common.httpclient.handler.BinaryHttpResponseHandlerEx;
import com.cyvolio.common.lixian.XLLX_INITDATA;
import com.cyvolio.common.lixian.XLLixianListener;
import com.cyvolio.common.lixian.XLLixianRequestBase;
import com.cyvolio.common.lixian.base.XLBinaryPackage;
import com.cyvolio.common.lixian.base.XLInputStream;
import com.cyvolio.common.lixian.base.XLLixianRequestHandler;
import com.cyvolio.common.lixian.base.XLOutputStream;

import java.io.IOException;

import org.apache.http.Header;

/**
 * 获取BT种子文件的内容
 * <p>需要有参数的初始化:<code>void XLLixianGetBtSeedFile.putInfoHash(String infohash)</code></p>
 * <p>在<code>XLLixianListener.OnObtainBtSeedFileContent()</code>接收返回信息。</p>
 */
public class XLLixianGetBtSeedFile extends XLLixianRequestBase {

    /**
     * Empty by default, so execute sends nothing until putInfoHash supplies a non-empty value; a
     * null value fails at the isEmpty call.
     */
    private String mInfoHash = "";
    
    /**
     * 设置种子文件的info hash
     * @param infohash
     * <p>这个info hash 字符串必须不能是空.</p>
     */
    public void putInfoHash(String infohash){
        mInfoHash = infohash;
    }
    
    /**
     * @see XLLixianRequestBase
     */
    public boolean fireEvent(XLLixianListener listener, Object... params) {
        // Slots: result, error message, request ID, content bytes, user data.
        return listener.OnObtainBtSeedFileContent((Integer)params[0], (String)params[1], (Integer)params[2], (byte[])params[3], params[4]);
    }

    /**
     * @see XLLixianRequestBase
     */
    public boolean execute() {
        boolean rc = false;

        // Returns false without posting when no hash has been set.
        if(!mInfoHash.isEmpty()){
            
            BinaryHttpResponseHandlerEx handler = null;
            // Outgoing code 21; the handler accepts only replies whose header command is 149.
            XLBinaryPackage input = new XLBinaryPackage((short)21);
            XLOutputStream out = new XLOutputStream();
            final XLLX_INITDATA initData = this.getInitData();
            try
            {
                // Wire layout: jump key, user ID, VIP byte, info hash.
                out.writeString(initData.userJumpKey);
                out.writeInt64(initData.userId);
                out.writeByte(initData.userVipLevel);
                out.writeString(mInfoHash);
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
                    // A reply that fails to decode, or that carries another command ID, triggers
                    // no listener call, so the caller hears nothing for it.
                    if(output.decodeFromBytes(responseBody))
                    {
                        if(Integer.valueOf(output.getHeader().getHeader("header_cmdid").toString()).intValue() == 149)
                        {

                            int result = 0;
                            String errorMsg = "";
                            byte[] buffer = null;
                            XLInputStream input = new XLInputStream(output.getBody());
                            
                            try {
                                // Reply layout: int32 result, GB18030 message, then the data block
                                // from readData, which is read whatever the result.
                                result = input.readInt32();
                                errorMsg = input.readString("GB18030");
                                buffer = input.readData().toByteArray();
                            } catch (IOException e1) {
                                // The listener still fires after a read error; buffer stays null
                                // if the failure came at or before the data block.
                                e1.printStackTrace();
                            }
                            finally{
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
                                    buffer,
                                    getUserData());
                        }
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // A transport failure reports -1, an empty message and null content.
                    fireListener(-1,
                            "",
                            getId(),
                            null,
                            getUserData());
                }
            };
            
            XLLixianRequestHandler.getHandler().post(input.encodeToBytes(),handler);
            
            // Set as soon as the post is queued; the content arrives later through the handler.
            rc = true;
        }
        
        return rc;
    }

}
