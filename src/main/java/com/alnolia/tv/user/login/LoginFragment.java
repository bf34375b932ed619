/*
 * Offers two ways to sign in: typing an account and password, which are handed to the LoginManager
 * singleton, or scanning a QR code. When the activity is created, a background task picks a port
 * on the device's local IP and starts LocalWebService on it. It then renders a QR code and hint
 * for the resulting /login URL. qrHandler receives QR login results from QrLoginClient through
 * LoginThread, and a user record arriving there becomes a session login. loginListener is added in
 * onResume and removed in onPause; it drives the progress dialog and, on success, finishes the
 * screen when it is hosted by UserActivity.
 */
package com.alnolia.tv.user.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.alnolia.tv.util.Logger;
import com.alnolia.tv.BaseFragment;
import com.alnolia.tv.qrlogin.QrLoginClient;
import com.alnolia.tv.util.AppUtils;
import com.alnolia.tv.util.NetworkUtils;
import com.alnolia.tv.util.PortChecker;
import com.alnolia.tv.util.QrCodeGenerator;
import com.alnolia.tv.webserver.LocalWebService;
import com.alnolia.tv.webserver.LoginPageLoader;
import com.cyvolio.common.member.XLUserInfo;
import com.cyvolio.kankan.tv.R;

import java.net.UnknownHostException;
import java.util.Random;

import org.json.JSONObject;

public class LoginFragment extends BaseFragment {

    private static final Logger logger = Logger.getLogger(LoginFragment.class);
    private Button loginButton;
    EditText accountInput;
    EditText passwordInput;
    /**
     * Set in onCreate from the singleton; the listeners and lifecycle methods use it afterwards.
     */
    LoginManager loginManager;
    private ProgressDialog progressDialog;
    /**
     * Filled from the QR login result in qrHandler and sent with qrCode when the QR entry is
     * deleted after a session login.
     */
    String sessionId;
    Long userNo;
    //qr_code扫码
    private ImageView qrImage;
    private TextView qrHint;
    /**
     * Last value delivered by qrHandler message 1.
     */
    String qrCode;
    /**
     * Chosen by PortSearchTask, then passed to LocalWebService and embedded in loginUrl.
     */
    private int serverPort;
    /**
     * Resolved from the device's local IP only while empty, so later onActivityCreated calls keep
     * the same host.
     */
    private String serverHost;
    private String loginUrl;
    
    /**
     * LoginManager callbacks, registered only between onResume and onPause.
     */
    private final LoginManager.LoginListener loginListener = new LoginManager.LoginListener() {
        
        @Override
        public void onLoginStart() {
            progressDialog.show();
        }
        
        @Override
        public void onLoginFailed(int error) {
            // Error 1 shows a wrong username-or-password toast and 2 a network-error toast; any
            // other code only closes the dialog.
            progressDialog.dismiss();
            switch (error) {
                case 1:
                    showToast("用户名或者密码错误", Toast.LENGTH_LONG);
                    break;
                case 2:
                    showToast("网络错误", Toast.LENGTH_LONG);
                    break;
                default:
                    break;
            }
        }
        
        @Override
        public void onLoginSuccess() {
            progressDialog.dismiss();
            // Only a session login (the QR path) tears down QR state. The QR entry is deleted on a
            // separate thread, and any failure there is only printed. The pending authorization is
            // cancelled, and a live LoginThread is interrupted and cleared.
            if(loginManager.sessionLogin){
                AppUtils.showToast(getActivity(), "登录成功", Toast.LENGTH_LONG);
                new Thread(){
                    @Override
                    public void run() {
                        try {
                            QrLoginClient.deleteUuid(qrCode,userNo,sessionId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                QrLoginClient.cancelAuth();
                if(loginThread!=null&&loginThread.isAlive()){
                    loginThread.interrupt();
                    loginThread=null;
                }
            }
            // Reached for both password and session logins.
            closeIfUserActivity();
        }
        
        @Override
        public void onLogout() {
            progressDialog.dismiss();
        }

    };

    /**
     * Checks input before login. A blank trimmed account moves focus to the account field. An
     * empty password is accepted only when saved credentials exist, and in that case null is
     * passed instead of the typed text. With no network, a toast is shown and login is not
     * attempted.
     */
    private final View.OnClickListener submitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == loginButton) {
                hideKeyboard();

                // A press while a login is running only shows a toast, so a second login is not
                // started.
                if (LoginManager.getInstance().isLoggingIn()) {
                    showToast("正在登录...", Toast.LENGTH_SHORT);
                } else {
                    String user = accountInput.getText().toString().trim();
                    String password = passwordInput.getText().toString();
                    boolean remember = LoginManager.getInstance().hasSavedCredentials();
                    if (TextUtils.isEmpty(user)) {
                        accountInput.requestFocus();
                        showToast("请输入用户名", Toast.LENGTH_SHORT);
                    } else if (TextUtils.isEmpty(password) && !remember) {
                        passwordInput.requestFocus();
                        showToast("请输入密码", Toast.LENGTH_SHORT);
                    } else if (NetworkUtils.isNetworkAvailable(getActivity())) {
                        String pass = remember ? null : password;
                        loginManager.login(user, pass, false);
                    } else {
                        showToast("没有可用网络", Toast.LENGTH_LONG);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginManager = LoginManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container, false);
        loginButton = (Button) view.findViewById(R.id.login_submit);
        accountInput = (EditText) view.findViewById(R.id.account);
        passwordInput = (EditText) view.findViewById(R.id.password);
        loginButton.setOnClickListener(submitClickListener);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在登录...");
        // Cancelling the dialog with back also runs the activity's back handling; touching outside
        // the dialog does not cancel it.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().onBackPressed();
            }
        });
        progressDialog.setCanceledOnTouchOutside(false);
        // The keyboard Done action repeats the button's checks and returns false, so the editor's
        // default handling still runs.
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (LoginManager.getInstance().isLoggingIn()) {
                        showToast("正在登录...", Toast.LENGTH_SHORT);
                    } else {
                        String user = accountInput.getText().toString().trim();
                        String password = passwordInput.getText().toString();
                        boolean remember = LoginManager.getInstance().hasSavedCredentials();
                        if (TextUtils.isEmpty(user)) {
                            accountInput.requestFocus();
                            showToast("请输入用户名", Toast.LENGTH_SHORT);
                        } else if (TextUtils.isEmpty(password) && !remember) {
                            passwordInput.requestFocus();
                            showToast("请输入密码", Toast.LENGTH_SHORT);
                        } else if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            String pass = remember ? null : password;
                            loginManager.login(user, pass, false);
                        } else {
                            showToast("没有可用网络", Toast.LENGTH_LONG);
                        }
                    }
                }
                return false;
            }
        });
        //qr_code扫码
        qrImage=(ImageView) view.findViewById(R.id.qrimg);
        qrHint=(TextView) view.findViewById(R.id.login_tv_desc);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //qr_code扫码
        if(TextUtils.isEmpty(serverHost)){
            // Kept when already set, so a recreated view keeps the same host.
            serverHost = AppUtils.getLocalIpAddress();
        }
        // Any earlier search is cancelled first, so only one task goes on to start the web service
        // and draw the QR code.
        cancelPortTask();
        portTask = new PortSearchTask();
        portTask.execute();
    }
    /**
     * Current port search; cancelled when a new one starts and in onDestroy.
     */
    private PortSearchTask portTask;

    private void cancelPortTask() {
        if (portTask != null) {
            portTask.cancel(true);
            portTask = null;
        }
    }
    final class PortSearchTask extends AsyncTask<Void, Void, Void> {

        /**
         * Starts at 8080. While PortChecker reports the host reachable on that port, it tries a
         * random port from 8080 to 18079: nextInt(10000) gives 0 to 9999, plus 8080. If the host
         * cannot be resolved, the current port is kept.
         */
        private Void searchFreePort() {
            // find port
            serverPort = 8080;
            try {
                while (PortChecker.isHostReachable(serverHost, serverPort)) {
                    serverPort = new Random().nextInt(10000) + 8080;
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return searchFreePort();
        }

        /**
         * Runs on the main thread after the search. It creates the shared LoginPageLoader if none
         * exists, starts LocalWebService with the chosen port, and builds loginUrl as http, host,
         * colon, port and /login.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            FragmentActivity activity = getActivity();
            if (LoginPageLoader.instance == null) {
                LoginPageLoader.instance = new LoginPageLoader(activity);
            }
            Intent intent = new Intent(getActivity(), LocalWebService.class);
            intent.putExtra("port", serverPort);
            getActivity().startService(intent);
            loginUrl = "http://" + serverHost + ":" + serverPort + "/login";

            try {
                // 二维码生成
                if (!TextUtils.isEmpty(loginUrl)) {
                    // The bitmap is square, with the side length taken from the login_qr_width
                    // dimension.
                    int size = getResources().getDimensionPixelSize(R.dimen.login_qr_width);
                    Bitmap bitmap = QrCodeGenerator.generate(loginUrl, size);
                    if (bitmap != null) {
                        // A white background goes behind the code; if no bitmap is produced, the
                        // background becomes transparent and a short error hint replaces the URL
                        // text.
                        qrImage.setBackgroundColor(getResources().getColor(android.R.color.white));
                        qrImage.setImageBitmap(bitmap);

                        // 文字说明
                        String format = getResources().getString(R.string.login_by_phone);
                        // The login_by_phone format must place the URL so that indexOf finds it.
                        // The hint shows the text before the URL, a line break, then the URL alone
                        // in the smaller font; any text after the URL is not shown.
                        String hint = String.format(format, loginUrl);

                        int start = 0;
                        int end = loginUrl.length();
                        SpannableString span = new SpannableString(loginUrl);
                        // 在span中设置字体大小
                        span.setSpan(
                                new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.login_font_desc_small)),
                                start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        // 将该语句在TextView中显示
                        SpannableStringBuilder builder = new SpannableStringBuilder();
                        int index = hint.indexOf(loginUrl);
                        builder.append(hint.subSequence(0, index));
                        builder.append("\n");
                        builder.append(span);
                        qrHint.setText(builder);
                    } else {
                        qrImage.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        qrHint.setText(getResources().getString(R.string.login_hint_qr_error_simple));
                    }
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // load saved username
        if (!loginManager.isLoggingIn()) {
            // When already logged in and no login is running, the screen closes if hosted by
            // UserActivity. The saved account name is still filled in, and focus moves to the
            // password field.
            if(loginManager.isLoggedIn()){
                closeIfUserActivity();
            }
            String saved = LoginManager.getInstance().getAccountName();
            if (!TextUtils.isEmpty(saved)) {
                accountInput.setText(saved);
                accountInput.clearFocus();
                passwordInput.requestFocus();
            }
        }
        
        // After registering, the dialog is shown or dismissed to match whether a login is in
        // progress, including one started before the pause.
        loginManager.addListener(loginListener);
        
        if (LoginManager.getInstance().isLoggingIn()) {
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        hideKeyboard();
        // Removed so callbacks do not reach a paused fragment; onResume adds it back.
        loginManager.removeListener(loginListener);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both fields are handled because either one may be holding the keyboard.
        imm.hideSoftInputFromWindow(accountInput.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown also cancels the port search and stops the web service that onPostExecute
        // started.
        progressDialog.dismiss();
        cancelPortTask();
        getActivity().stopService(new Intent(getActivity(), LocalWebService.class));
    }

    private void closeIfUserActivity(){
        Activity activity = getActivity();
        if(activity instanceof UserActivity){
            activity.finish();
        }
    }

    @Override
    protected final boolean handleBackPress() {
        // Result code 3 is set before the base class handles the back press.
        getActivity().setResult(3);
        return super.handleBackPress();
    }

    /**
     * Handles QR login messages on the thread that created it. Code 1 stores the QR code value,
     * and 2 shows a new QR bitmap with the usage hint. Code 4 builds a user record from the JSON
     * result and starts a session login. Codes 5 through 8 show the failure image and error hint,
     * and other codes are ignored.
     */
    public Handler qrHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    qrCode = (String) msg.obj;
                    break;
                case 2:
                    Bitmap b = (Bitmap) msg.obj;
                    if(b!=null){
                        qrImage.setImageBitmap(b);
                        qrHint.setText(getResources().getString(R.string.login_hint_qr_usage));
                    }
                    break;
                case 4:
                    JSONObject j=(JSONObject) msg.obj;
                    XLUserInfo info=new XLUserInfo();
                    // Missing JSON keys become 0 or an empty string through optLong and optString
                    // instead of throwing.
                    info.putUserData(XLUserInfo.USERINFOKEY.UserID, j.optLong("userno"));
                    info.putUserData(XLUserInfo.USERINFOKEY.SessionID, j.optString("sessionid"));
                    info.putUserData(XLUserInfo.USERINFOKEY.NickName,j.optString("nickname"));
                    info.putUserData(XLUserInfo.USERINFOKEY.UserName,j.optString("username"));
                    info.putUserData(XLUserInfo.USERINFOKEY.UserNewNo, j.optString("usernewno"));
                    info.putUserData(XLUserInfo.USERINFOKEY.IsVip, j.optString("isvip"));
                    // Kept for the deletion call made in onLoginSuccess.
                    userNo= j.optLong("userno");
                    sessionId= j.optString("sessionid");
                    LoginManager.getInstance().sessionLogin(info);
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    qrImage.setImageResource(R.drawable.qrimg_fail);
                    qrHint.setText(getResources().getString(R.string.login_hint_qr_error));
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    
    /**
     * Interrupted and set to null in onLoginSuccess after a session login.
     */
    public LoginThread loginThread=null;
    /**
     * Runs the blocking QR login call off the main thread; results come back through qrHandler,
     * and any exception is only printed.
     */
    public final class LoginThread extends Thread {
        private Handler handler = qrHandler;
        LoginFragment fragment = LoginFragment.this;
        @Override
        public void run() {
            try {
                QrLoginClient.loginByQrCode(fragment.getActivity(), handler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
