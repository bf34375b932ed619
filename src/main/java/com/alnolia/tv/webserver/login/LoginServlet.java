/*
 * Serves the login form on GET and performs the login on POST, answering with a success or failure
 * page. doPost starts the login through the LoginManager singleton and polls it on the request
 * thread until it settles, so the HTTP answer reflects the result. A success also fires
 * LocalWebService's listener, which stops the server while this response is still pending.
 */
package com.alnolia.tv.webserver.login;

import android.text.TextUtils;

import com.alnolia.tv.util.Logger;
import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.webserver.LoginPageLoader;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginServlet extends HttpServlet {

    private Logger logger = Logger.getLogger(LoginServlet.class.getSimpleName());

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        // This dereferences the static LoginPageLoader.instance, so it must be non-null by the
        // time a request arrives.
        String html = LoginPageLoader.instance.getLoginPage();
        writeHtml(resp, html);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
        String username = req.getParameter("username");
        String passwd = req.getParameter("password");

        // Both fields must be non-empty. Otherwise only warnings are logged and no page is
        // written.
        if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(passwd)) {
            logger.debug("username=" + username);

            // The outcome is read from the manager's state below rather than from this call.
            LoginManager.getInstance().login(username, passwd, true);
            LoginManager loginManager = LoginManager.getInstance();
            // Block until the login attempt has finished
            while (loginManager.isLoggingIn()) {
                try {
                    // Polls every 100 ms, and an interrupt is printed while the wait goes on. For
                    // example, a login taking 2 s keeps this thread busy for about 20 rounds.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if(loginManager.isLoggedIn()) {
                String html = LoginPageLoader.instance.getLoginSuccessPage();
                writeHtml(resp, html);
            } else {
                String html = LoginPageLoader.instance.getLoginFailPage();
                writeHtml(resp, html);
            }

        } else {
            if(TextUtils.isEmpty(username)) {
                logger.warn("username is null");
            }
            if(TextUtils.isEmpty(passwd)) {
                logger.warn("password is null");
            }
        }
    }

    private static void writeHtml(HttpServletResponse resp, String html) {
        // An empty page, which readStream returns on a read error, leaves the response untouched.
        if(resp == null || TextUtils.isEmpty(html)) {
            return;
        }

        resp.setContentType("text/html");
        resp.setCharacterEncoding("UTF8");
        resp.setStatus(HttpServletResponse.SC_OK);
        try {
            // println appends a line separator after the page.
            resp.getWriter().println(html);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
