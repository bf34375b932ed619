/*
 * Runs an embedded Jetty server on an IntentService worker thread so a login form can be reached
 * over HTTP, and shuts it down once a login succeeds. onHandleIntent builds the server with the
 * login servlet under "/login", then blocks in join until the server stops. The listener
 * registered in onCreate calls stopServer on success, which releases that join, and then stops the
 * service. The server field is shared between the worker thread and the listener callbacks.
 */
package com.alnolia.tv.webserver;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.webserver.login.LoginServlet;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class LocalWebService extends IntentService {
    private Server server;
    private File webDirectory;

    public LocalWebService() {
        super("remote");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LoginManager.getInstance().addListener(loginListener);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // The port comes from the "port" extra, or 8080 when the extra is absent.
        int port = intent.getIntExtra("port", 8080);

        // Stops a running server first. If a previous Server exists but is not running, stopServer
        // keeps it and the branch below is skipped, so no new server starts.
        stopServer();

        if(server == null) {
            server = new Server(port);

            ServletContextHandler servletContextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
            webDirectory = new File(Environment.getExternalStorageDirectory(), "webserver");

            servletContextHandler.setContextPath("/");
            // A stop lets the requests under way finish first: the login page's answer is
            // written after the login that stops the server.
            StatisticsHandler requests = new StatisticsHandler();
            requests.setHandler(servletContextHandler);
            server.setHandler(requests);
            // Bounded at 5000 ms, so a stop waits at most five seconds for requests under way.
            server.setStopTimeout(5000);

            servletContextHandler.addServlet(new ServletHolder(new LoginServlet()), "/login");

            try {
                server.start();
                // join blocks this worker thread until the server stops, so later intents queue
                // behind it.
                server.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LoginManager.getInstance().removeListener(loginListener);
        stopServer();
    }

    private void stopServer() {
        if(server != null && server.isRunning()) {
            try {
                server.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Nulling the field lets the next intent build a fresh server.
            server = null;
        }
    }

    private LoginManager.LoginListener loginListener = new LoginManager.LoginListener() {
        @Override
        public void onLoginStart() {

        }

        @Override
        public void onLoginFailed(int i) {

        }

        @Override
        public void onLoginSuccess() {
            // Once logged in, the local web server is no longer needed
            stopServer();
            // stopSelf leads to onDestroy, whose stopServer call then does nothing because server
            // is already null.
            LocalWebService.this.stopSelf();
        }

        @Override
        public void onLogout() {

        }
    };
}
