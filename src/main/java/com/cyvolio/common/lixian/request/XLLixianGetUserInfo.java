/*
 * Fetches the user's account info from the offline-download service. execute writes the jump key,
 * user id and VIP level from the init data into a binary package with command 16 and posts it
 * asynchronously. The response callback decodes the package, reads a result code and a GB18030
 * message, and on code 0 parses the remaining bytes with byteToUserInfo. Results reach listeners
 * through fireListener, whose five arguments fireEvent unpacks in the same order.
 */
package com.cyvolio.common.lixian.request;

import com.cyvolio.common.httpclient.handler.BinaryHttpResponseHandlerEx;
import com.cyvolio.common.lixian.XLLX_INITDATA;
import com.cyvolio.common.lixian.XLLX_USERINFO;
import com.cyvolio.common.lixian.XLLixianListener;
import com.cyvolio.common.lixian.XLLixianLog;
import com.cyvolio.common.lixian.XLLixianRequestBase;
import com.cyvolio.common.lixian.base.XLBinaryPackage;
import com.cyvolio.common.lixian.base.XLInputStream;
import com.cyvolio.common.lixian.base.XLLixianRequestHandler;
import com.cyvolio.common.lixian.base.XLOutputStream;

import java.io.IOException;

import org.apache.http.Header;

public class XLLixianGetUserInfo extends XLLixianRequestBase {
	@Override
	public boolean fireEvent(XLLixianListener listener, Object... args) {
		// The argument order must match every fireListener call: result code, message, request id,
		// user info (possibly null), then user data; a mismatch fails with ClassCastException.
		return listener.OnObtainLixianUserInfo(
				(Integer) args[0],
				(String) args[1],
				(Integer) args[2],
				(XLLX_USERINFO) args[3],
				args[4]);
	}

	@Override
	public boolean execute() {
		XLBinaryPackage xlbp = new XLBinaryPackage((short) 16);

		try {
			XLOutputStream stream = new XLOutputStream();
			XLLX_INITDATA initData = super.getInitData();
			// The order written here is the wire layout: the key string, then a 64-bit id, then a
			// single VIP byte.
			stream.writeString(initData.userJumpKey);
			stream.writeInt64(initData.userId);
			stream.writeByte(initData.userVipLevel);
			
			stream.flush();
			xlbp.putBody(stream.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The post is asynchronous, so execute returns true before any response, and results
		// arrive only through the listener.
		XLLixianRequestHandler.getHandler().post(xlbp.encodeToBytes(), new BinaryHttpResponseHandlerEx() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				XLBinaryPackage xlbp = new XLBinaryPackage();
				if(!xlbp.decodeFromBytes(binaryData)) {
					// A package that fails to decode is reported as -1 with an empty message and
					// no user info.
					XLLixianGetUserInfo.this.fireListener(-1, "", XLLixianGetUserInfo.this.getId(), null, XLLixianGetUserInfo.this.getUserData());
				} else {
					//检测服务器返回的命令
					Object objcmdid = xlbp.getHeader().getHeader("header_cmdid");
					// Any command id other than 144 is only logged, and the body is still parsed.
					if(Integer.valueOf(objcmdid.toString()).intValue() != 144) {
						XLLixianLog.i("XLLixianRequestTaskIdList", "responsed cmdid is " + objcmdid);
					}

					//解析包体
					XLInputStream stream = new XLInputStream(xlbp.getBody());
					try {
						int resultCommand = stream.readInt32();
						String resultInfo = stream.readString("GB18030");
						XLLX_USERINFO userInfo = null;
						// Only result 0 carries a user-info block; other codes report the server's
						// message with null user info.
						if(resultCommand == 0) {
							userInfo = new XLLX_USERINFO();
							XLLixianGetUserInfo.this.byteToUserInfo(userInfo, stream.readRemaining());
						}
						XLLixianGetUserInfo.this.fireListener(resultCommand, resultInfo, XLLixianGetUserInfo.this.getId(), userInfo, XLLixianGetUserInfo.this.getUserData());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				// A transport failure reports -1 with the handler's content string as the message.
				XLLixianGetUserInfo.this.fireListener(-1, content, XLLixianGetUserInfo.this.getId(), null, XLLixianGetUserInfo.this.getUserData());
			}
		});
		return true;
	}
	
	/**
	 * Fields are read in a fixed wire order, and each read advances the stream, so moving or
	 * adding a read shifts every later field. If a read throws, the method returns false, and the
	 * fields read before it stay set on userInfo.
	 */
	protected boolean byteToUserInfo(XLLX_USERINFO userInfo, byte[] binaryData) {
		boolean succeed = false;
		try {
			XLInputStream stream = new XLInputStream(binaryData);
			userInfo.Max_task_num = stream.readInt32();
			userInfo.Max_store = stream.readInt64();
			userInfo.Vip_store = stream.readInt64();
			userInfo.Buy_store = stream.readInt64();
			userInfo.Buy_num_task = stream.readByte();
			userInfo.Buy_num_connection = stream.readByte();
			userInfo.Buy_bandwidth = stream.readInt32();
			userInfo.Buy_task_live_time = stream.readInt32();
			// Unlike the result message, these strings use readString's default encoding.
			userInfo.Expire_date = stream.readString();
			userInfo.Available_sapce = stream.readInt64();
			userInfo.Total_num = stream.readInt32();
			userInfo.History_task_total_num = stream.readInt32();
			userInfo.Suspending_num = stream.readInt32();
			userInfo.Downloading_num = stream.readInt32();
			userInfo.Waiting_num = stream.readInt32();
			userInfo.Complete_num = stream.readInt32();
			userInfo.Store_period = stream.readInt64();
			userInfo.Cookie = stream.readString();
			userInfo.Vip_level = stream.readByte();
			userInfo.User_type = stream.readByte();
			userInfo.Goldbean_num = stream.readInt64();
			userInfo.Silverbean_num = stream.readInt64();
			succeed = true;
		} catch (IOException e) {
			e.printStackTrace();
			succeed = false;
		}
		return succeed;
	}
}
