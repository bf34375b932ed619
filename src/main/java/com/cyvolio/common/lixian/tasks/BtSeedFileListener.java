/*
 * Handles the HTTP response to a BtSeedFileRequest. A transport failure is reported through the
 * owner with code -1. A successful body is decoded as a LixianPacket, checked for command id 149,
 * and its payload is read as a result code, a UTF-8 message and the torrent bytes, which go to the
 * owner's listeners.
 */
package com.cyvolio.common.lixian.tasks;

import com.cyvolio.common.httpclient.BaseHttpClientListener;
import com.cyvolio.common.lixian.XLLixianRequestBase;
import com.cyvolio.common.lixian.protocol.LixianPacket;
import com.cyvolio.common.lixian.protocol.PacketInputStream;

import java.io.IOException;

import org.apache.http.Header;

final class BtSeedFileListener implements BaseHttpClientListener {
  private BtSeedFileRequest owner;

  BtSeedFileListener(BtSeedFileRequest owner) {
    this.owner = owner;
  }

  @Override
  public final void onFailure(Throwable error, byte[] body) {
    owner.fireListener(-1, error.getMessage(), owner.getId(), null,
                       owner.getUserData());
  }

  @Override
  public final void onSuccess(int statusCode, Header[] headers, byte[] body) {
    // parse outer packet
    LixianPacket packet = new LixianPacket();
    // A body that does not decode, or that carries another command id, returns here and the owner
    // is never notified.
    if (!packet.decode(body)) {
      return;
    }

    // check command id
    int cmdId = Integer.valueOf(packet.getHeader().get("header_cmdid").toString());
    if (cmdId != 149) {
      return;
    }

    // payload
    PacketInputStream bodyStream = new PacketInputStream(packet.getBody());
    int result = 0;
    String message = "";
    byte[] torrent = null;
    // If reading stops partway, the fields read so far are still reported; e.g. a payload holding
    // only the result code yields that code, an empty message and a null torrent.
    try {
      result = bodyStream.readInt32();
      message = XLLixianRequestBase.readUTF8(bodyStream);
      torrent = bodyStream.readSubStream().remainingBytes();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        bodyStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    owner.fireListener(result, message, owner.getId(), torrent,
                       owner.getUserData());
  }
}
