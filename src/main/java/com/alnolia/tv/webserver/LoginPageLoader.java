/*
 * Loads the three HTML pages of the login flow from the app's assets as strings. Each getter opens
 * its asset and hands the stream to readStream. If the asset cannot be opened, the getter returns
 * "error!" plus the exception text instead of a page.
 */
package com.alnolia.tv.webserver;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LoginPageLoader {

    private Context context;

    /**
     * LoginServlet reads its pages through this public static slot, so it must be assigned before
     * any request arrives.
     */
    public static LoginPageLoader instance;

    public LoginPageLoader(Context context) {
        this.context = context;
    }

    public final String getLoginPage() {
        String html;
        try {
            html = readStream(context.getAssets().open("web/login.html"));
        } catch (IOException e) {
            e.printStackTrace();
            html = "error!\n" + e.toString();
        }
        return html;
    }

    public final String getLoginSuccessPage() {
        String html;
        try {
            html = readStream(context.getAssets().open("web/login_success.html"));
        } catch (IOException e) {
            e.printStackTrace();
            html = "error!\n" + e.toString();
        }
        return html;
    }

    public final String getLoginFailPage() {
        String html;
        try {
            html = readStream(context.getAssets().open("web/login_fail.html"));
        } catch (IOException e) {
            e.printStackTrace();
            html = "error!\n" + e.toString();
        }
        return html;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then decodes the bytes with the
     * platform default charset. A read error returns the empty string, which
     * LoginServlet.writeHtml treats as nothing to write.
     */
    private static String readStream(InputStream is) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024 ];

        try {
            while (true) {
                int read = is.read(buffer, 0, buffer.length);
                if (read == -1) {
                    break;
                }

                bo.write(buffer, 0, read);
            }
            return new String(bo.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }
}
