/*
 * Builds and sends a command-21 request for the torrent content named by a seed hash.
 * BtSeedFileListener handles the reply and reports it back through fireEvent to
 * OnObtainBtSeedFileContent.
 */
package com.cyvolio.common.lixian.tasks;

import com.cyvolio.common.lixian.XLLX_INITDATA;
import com.cyvolio.common.lixian.XLLixianListener;
import com.cyvolio.common.lixian.XLLixianRequestBase;
import com.cyvolio.common.lixian.protocol.LixianHttpClient;
import com.cyvolio.common.lixian.protocol.LixianPacket;
import com.cyvolio.common.lixian.protocol.PacketOutputStream;

import java.io.IOException;

public final class BtSeedFileRequest extends XLLixianRequestBase {
  private String seedHash = "";

  public final void setSeedHash(String seedHash) {
    this.seedHash = seedHash;
  }

  @Override
  public final boolean execute() {
    // Without a hash nothing is posted, so false is returned and no callback will fire.
    if (this.seedHash.isEmpty()) {
      return false;
    }
    LixianPacket requestPacket = new LixianPacket((short) 21);
    PacketOutputStream writerStream = new PacketOutputStream();
    XLLX_INITDATA initData = getInitData();
    try {
      // Body order is jump key, user id, VIP level as a single byte, then the hash. If a write
      // fails, setBody is skipped but the packet is still posted.
      writerStream.put(initData.userJumpKey);
      writerStream.put(initData.userId);
      writerStream.putByte(initData.userVipLevel);
      writerStream.put(this.seedHash);
      writerStream.flush();
      requestPacket.setBody(writerStream.getBytes());
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        writerStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    LixianHttpClient.getInstance().post(requestPacket.encode(), new BtSeedFileListener(this));
    return true;
  }

  @Override
  public final boolean fireEvent(XLLixianListener callback, Object... args) {
    // The args follow the order passed to fireListener: result, message, request id, torrent
    // bytes, user data.
    return callback.OnObtainBtSeedFileContent(
        (Integer) args[0], (String) args[1], (Integer) args[2],
        (byte[]) args[3], args[4]);
  }
}
