/*
 * Decodes the command 144 reply to a UserInfoRequest and reports the code, message, request id,
 * parsed user info and user data through fireListener.
 */
package com.cyvolio.common.lixian.tasks;

import com.cyvolio.common.httpclient.BaseHttpClientListener;
import com.cyvolio.common.lixian.XLLX_USERINFO;
import com.cyvolio.common.lixian.XLLixianRequestBase;
import com.cyvolio.common.lixian.protocol.Packet;
import com.cyvolio.common.lixian.protocol.PacketReader;

import java.io.IOException;

import org.apache.http.Header;

final class UserInfoRequestListener implements BaseHttpClientListener {
	private UserInfoRequest request;
	
	UserInfoRequestListener(UserInfoRequest requestInfo) {
		request = requestInfo;
	}
	
	@Override
	public void onFailure(Throwable error, byte[] responseBody) {
		// Transport failures are reported as -1 with the error's message and no user info.
		request.fireListener(-1, error.getMessage(), request.getId(), null, request.getUserData());
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		Packet packet = new Packet();
		if(!packet.parse(responseBody)) {
			// An unparsable body is reported as -1 with an empty message.
			request.fireListener(-1, "", request.getId(), null, request.getUserData());
		}
		else {
			int cmd = Integer.valueOf(packet.getHeader().get("header_cmdid").toString()).intValue();
			if(cmd == 144) {
				PacketReader parser = new PacketReader(packet.getBody());
				try {
					int failCode = parser.readInt();
					String failMsg = XLLixianRequestBase.readUTF8(parser);
					XLLX_USERINFO userInfo = null;
					// The user-info block is present only on success and is read as one byte array
					// for parseUserInfo. On any other code the user info stays null.
					if(failCode == 0) {
						userInfo = new XLLX_USERINFO();
						UserInfoRequest.parseUserInfo(userInfo, parser.readBytes());
					}
					request.fireListener(failCode, failMsg, request.getId(), userInfo, request.getUserData());
				} catch (IOException e) {
					e.printStackTrace();
					// Read errors are reported as -1 with the exception's message.
					request.fireListener(-1, e.getMessage(), request.getId(), null, request.getUserData());
				}
				
			}
		}
		
	}

}
