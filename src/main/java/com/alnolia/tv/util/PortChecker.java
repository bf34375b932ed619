/*
 * Tests reachability by opening a plain TCP connection to the host and port, then closing it at
 * once. An unresolvable host throws UnknownHostException instead of returning false, and the
 * connect uses no explicit timeout.
 */
package com.alnolia.tv.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Host and Port Checker
 *
 */
public final class PortChecker {
    public static boolean isHostReachable(final String host, final int port)
            throws UnknownHostException {
        InetAddress addr = InetAddress.getByName(host);
        Socket socket;
        try {
            socket = new Socket(addr, port);
        } catch (IOException e) {
            return false;
        }
        try {
            socket.close();
        } catch (IOException e) {
            // 连接已建立，关闭失败不影响结果
        }
        return true;
    }
}
