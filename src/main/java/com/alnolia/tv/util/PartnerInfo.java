/*
 * Reads a channel code from the first line of an app asset and keeps it in a static field that
 * getChannelCode returns. Until loadChannelCode succeeds, or after any failure, the initial value
 * stays.
 */
package com.alnolia.tv.util;

import android.content.Context;

import com.alnolia.tv.util.Logger;
import com.alnolia.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * PartnerInfo.txt读取器
 */
public final class PartnerInfo {

    private static final Logger LOG = Logger.getLogger(PartnerInfo.class);
    /**
     * This field is shared by all callers and is overwritten only on a successful parse.
     */
    private static int channelCode = 0x60100001;

    /**
     * 加载配置文件中的渠道号
     */
    public static void loadChannelCode(Context context) {
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        try {
            inputStream = context.getAssets().open("appconfig/PartnerInfo.txt");
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            // A null first line (empty file) makes split throw NullPointerException, which is
            // caught below and leaves the default channel code.
            String parterLine = bufferedReader.readLine();
            String[] partnerArray = parterLine.split(",");
            // The line must split into exactly two comma-separated fields with a non-empty second
            // field; otherwise the code is left as it is.
            if (partnerArray != null && partnerArray.length == 2 && !StringUtils.isEmpty(partnerArray[1])) {
                String txtChannel = partnerArray[1].toUpperCase(Locale.US);
                // 获取0X后面的channel
                int index = txtChannel.indexOf("0X");
                // For example, a second field of "0x1A" uppercases to "0X1A", and the text after
                // "0X" parses as hex 26. Text that is not hex, or that exceeds the int range,
                // throws NumberFormatException, which is caught below.
                String strChannel = txtChannel.substring(index + 2);
                channelCode = Integer.parseInt(strChannel, 16);
            }
        } catch (IOException | NullPointerException | NumberFormatException e) {
            LOG.logException(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOG.logException(e);
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    LOG.logException(e);
                }
            }
        }
    }

    public static int getChannelCode() {
        return channelCode;
    }
}
