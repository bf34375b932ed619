/*
 * Requests the account's limits, storage figures and task counts with command 16, and reports them
 * through OnObtainLixianUserInfo. execute sends a body made up only of the user's jump key, id and
 * VIP level from getInitData. UserInfoRequestListener checks the reply, passes its user-info block
 * to parseUserInfo and calls fireListener, which reaches fireEvent with the decoded XLLX_USERINFO.
 */
package com.cyvolio.common.lixian.tasks;

import com.cyvolio.common.lixian.XLLX_INITDATA;
import com.cyvolio.common.lixian.XLLX_USERINFO;
import com.cyvolio.common.lixian.XLLixianListener;
import com.cyvolio.common.lixian.XLLixianRequestBase;
import com.cyvolio.common.lixian.protocol.Packet;
import com.cyvolio.common.lixian.protocol.PacketReader;
import com.cyvolio.common.lixian.protocol.PacketWriter;
import com.cyvolio.common.lixian.protocol.RequestSender;

import java.io.IOException;

public final class UserInfoRequest extends XLLixianRequestBase {
	
	

    /**
     * Fills userInfo field by field in fixed wire order, so the read sequence must match the
     * sender's layout exactly. Single-byte counts and levels are widened to short, and the two
     * text fields use readString rather than the readUTF8 used for reply messages. It returns
     * false when the data runs out, and any fields not yet reached stay unset.
     */
    protected static boolean parseUserInfo(XLLX_USERINFO userInfo, byte[] data)
    {
        try
        {
            PacketReader reader = new PacketReader(data);
            userInfo.Max_task_num = reader.readInt();
            userInfo.Max_store = reader.readLong();
            userInfo.Vip_store = reader.readLong();
            userInfo.Buy_store = reader.readLong();
            userInfo.Buy_num_task = (short)reader.readByte();
            userInfo.Buy_num_connection = (short)reader.readByte();
            userInfo.Buy_bandwidth = reader.readInt();
            userInfo.Buy_task_live_time = reader.readInt();
            userInfo.Expire_date = reader.readString();
            userInfo.Available_sapce = reader.readLong();
            userInfo.Total_num = reader.readInt();
            userInfo.History_task_total_num = reader.readInt();
            userInfo.Suspending_num = reader.readInt();
            userInfo.Downloading_num = reader.readInt();
            userInfo.Waiting_num = reader.readInt();
            userInfo.Complete_num = reader.readInt();
            userInfo.Store_period = reader.readLong();
            userInfo.Cookie = reader.readString();
            userInfo.Vip_level = (short)reader.readByte();
            userInfo.User_type = (short)reader.readByte();
            userInfo.Goldbean_num = reader.readLong();
            userInfo.Silverbean_num = reader.readLong();
        } catch (IOException e) {
			e.printStackTrace();
			return false;
		} 

        return true;
    }
    
    @Override
    public boolean execute() {
    	
    	Packet pkt = new Packet((short) 16);
    	// setBody runs only after every write succeeds. On an IOException the packet is sent
    	// without this body.
    	try {
    		PacketWriter writer = new PacketWriter();
			XLLX_INITDATA initData = super.getInitData();
			writer.put(initData.userJumpKey);
			writer.put(initData.userId);
			writer.putByte(initData.userVipLevel);
			writer.flush();
			pkt.setBody(writer.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}    	
    	
    	RequestSender.getInstance().send(pkt.toByteArray(), new UserInfoRequestListener(this));
    	
        return true;
    }
    
    @Override
    public boolean fireEvent(XLLixianListener listener, Object ... args) {
    	int i=0;
    	// Arguments arrive in the order UserInfoRequestListener passes them: code, message,
    	// request id, user info (null unless the code was 0), and then the user data.
    	int failCode = ((Integer)args[i++]).intValue();//1
    	String failMsg = (String)args[i++];//2;
    	int requestId = ((Integer)args[i++]).intValue();//3;
    	XLLX_USERINFO userInfo = (XLLX_USERINFO) args[i++];
		return listener.OnObtainLixianUserInfo(failCode, failMsg, requestId, userInfo, args[i++]);
	}
}
