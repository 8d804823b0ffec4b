/*
 * Runs the login screen, which offers phone-and-password login and third-party login through QQ
 * (Tencent SDK callback) or WeChat (local broadcast). Phone login runs on a plain thread and
 * reports back through mHandler. Third-party login runs as a chain of AsyncTasks: ThirdLoginTask
 * first asks the server about the openid, then either fetches the profile and checks the token for
 * a returning user, or fetches the platform profile, registers and binds for a new one. Each
 * successful path writes userID and loginToken, and userPic and userName where it has them, into
 * MyApplication's static fields and the "user_token" preferences before opening MainActivity.
 * Every request shares one progress dialog and one preferences editor, so onCreate must set them
 * up before any click.
 */
package com.prilario.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.prilario.app.action.LoginAction;
import com.prilario.app.action.UserAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.config.Constants;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.entity.UserDetail;
import com.prilario.app.entity.UserToken;
import com.prilario.app.http.HttpUtils;
import com.prilario.app.util.DensityUtil;
import com.prilario.app.util.LoginUtil;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Implements OnClickListener itself, so one onClick handles the screen's buttons and the buttons
 * inside the popup menu.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    /**
     * Built in initData with this activity and then called from worker threads and AsyncTask
     * background methods, never from the UI thread.
     */
    private LoginAction loginAction;
    private UserAction userAction;
    /**
     * Read twice for phone login: once on the UI thread for the empty check, and again inside the
     * worker thread when the request is built.
     */
    private EditText number_;
    private EditText passwd_;
    private TextView register_;
    private Button phone_login;
    /**
     * One dialog shared by every request; each step shows it before its work and dismisses it in
     * its result handler, so a chain of tasks shows and hides it once per step.
     */
    private AlertDialog ad;
    public static final int LOGIN = 0;
    public static final int THIRD_LOGIN = 1;
    /**
     * Created in onCreate on the main thread, so handleMessage runs on the UI thread and can touch
     * views and start activities for the phone-login worker.
     */
    private Handler mHandler;
    private SharedPreferences share;
    /**
     * A single editor kept for the activity's lifetime; each success path puts its keys and then
     * calls commit, so nothing reaches disk until commit runs.
     */
    private SharedPreferences.Editor editor;
    /**
     * Filled by the phone-login thread before it sends its message and by TokenThirdLoginTask;
     * handleMessage reads it for the picture and name.
     */
    private UserDetail userDetail;
    private static final String TAG = "LoginActivity";

    //third-party login menu
    private Button qq_login_;
    private Button wx_login_;
    private Button wb_login_;
    private Button others_login;
    private PopupWindow menu_;
    /**
     * Static reference to the most recently created LoginActivity, assigned in initData.
     */
    protected static Activity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Handles only results from the phone-login thread, where msg.obj is either null or a
        // JsonResult<UserToken>.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Dismisses the dialog that onClick showed before the thread started, whichever
                // way the request ended.
                ad.dismiss();
                // A null obj means the worker caught a NullPointerException and sent the message
                // untouched, which is reported as a network error.
                if (msg.obj == null)
                    Toast.makeText(LoginActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                else {
                    JsonResult<UserToken> jsonResult = (JsonResult<UserToken>) msg.obj;
                    switch (jsonResult.getRet()) {
                        case Constants.SUCCESS:
                            // The id and token come from the login result, but the picture and
                            // name come from userDetail, which the worker fetched only on this
                            // success path.
                            MyApplication.userID = jsonResult.getData().getUserID();
                            MyApplication.loginToken = jsonResult.getData().getLoginToken();
                            MyApplication.userPic = userDetail.getUserPic();
                            MyApplication.userName = userDetail.getUserName();
                            editor.putString("userID", MyApplication.userID);
                            editor.putString("loginToken", MyApplication.loginToken);
                            editor.putString("userPic", MyApplication.userPic);
                            editor.putString("userName", MyApplication.userName);
                            // commit writes synchronously, so the values are on disk before
                            // MainActivity starts and reads them.
                            editor.commit();
                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            // NEW_TASK together with CLEAR_TASK replaces the whole task, so the
                            // login screen is gone and Back does not return to it without calling
                            // finish.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("startType", 0);
                            startActivity(intent);
                            break;
                        default:
                            // Any other ret shows the server's own message text.
                            Toast.makeText(LoginActivity.this, jsonResult.getMsg(), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        };
        // Order matters: initData creates the actions and editor, initView builds the dialog and
        // listeners that use them, and only then does the WeChat receiver get registered.
        initData();
        initView();
        registerComponent();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Analytics page and session tracking, paired with the matching calls in onPause.
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the local receiver registered in onCreate so it does not outlive the activity.
        unregisterComponent();
    }

    private void initData() {
        instance = this;
        loginAction = new LoginAction(this);
        userAction = new UserAction(this);
        // Private preferences file holding the userID, loginToken, userPic and userName keys
        // written by the login paths.
        share = getSharedPreferences("user_token", MODE_PRIVATE);
        editor = share.edit();
    }

    private void initView() {
        phone_login = (Button) findViewById(R.id.phone_login);
        others_login = (Button) findViewById(R.id.others_login);
        number_ = (EditText) findViewById(R.id.phone_login_number);
        passwd_ = (EditText) findViewById(R.id.phone_login_passwd);
        register_ = (TextView) findViewById(R.id.login_register);
        // Built once and reused by every request.
        ad = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.wait))
                .setMessage("正在提交...")
                .create();
        // Not cancelable, so Back cannot close it while a request runs; only the code's own
        // dismiss calls do.
        ad.setCancelable(false);
        initmenu();
        phone_login.setOnClickListener(this);
        others_login.setOnClickListener(this);
        register_.setOnClickListener(this);
    }

    private void initmenu() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.menu_login, null);
        // Full width, and 188 dp tall converted to pixels through DensityUtil.
        menu_ = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 188));
        // A PopupWindow needs a background for outside touches and Back to dismiss it on older
        // platform versions; an empty BitmapDrawable serves that purpose.
        menu_.setBackgroundDrawable(new BitmapDrawable());
        menu_.setOutsideTouchable(true);
        menu_.setFocusable(true);
        wx_login_ = (Button) layout.findViewById(R.id.login_wx);
        qq_login_ = (Button) layout.findViewById(R.id.login_qq);
        wb_login_ = (Button) layout.findViewById(R.id.login_wb);

        wx_login_.setOnClickListener(this);
        qq_login_.setOnClickListener(this);
        wb_login_.setOnClickListener(this);
    }

    private void showMenu() {
        Log.d(TAG, "menu height = " + menu_.getHeight());
        // Drops the menu directly below the base_line view with no offset.
        menu_.showAsDropDown(findViewById(R.id.base_line), 0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.phone_login:
                // Only an exactly empty field is rejected; input made only of spaces passes this
                // check.
                if (number_.getText().toString().equals("")) {
                    Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
                } else if (passwd_.getText().toString().equals("")) {
                    Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    // Shown before the thread starts; mHandler dismisses it when the message
                    // arrives.
                    ad.show();
                    new Thread() {
                        @Override
                        public void run() {
                            // obj starts as null so that the catch branch can send the same
                            // message and the handler treats it as a failure.
                            Message msg = new Message();
                            msg.obj = null;
                            try {
                                // Blocking network call, which is why it runs off the UI thread.
                                JsonResult<UserToken> jsonResult = loginAction.phoneLogin(number_.getText().toString(), passwd_.getText().toString());
                                // Only on success does it fetch the short profile, passing the
                                // same userID for both arguments as TokenThirdLoginTask does, and
                                // stores it in userDetail for the handler.
                                if (jsonResult.getRet() == Constants.SUCCESS) {
                                    JsonResult<UserDetail> userDetailJsonResult = userAction.getUserInfoShort(String.valueOf(jsonResult.getData().getUserID()), String.valueOf(jsonResult.getData().getUserID()));
                                    userDetail = userDetailJsonResult.getData();
                                }
                                msg.obj = jsonResult;
                                // Sent after userDetail is assigned, so the handler sees the
                                // profile when it handles success.
                                mHandler.sendMessage(msg);
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                mHandler.sendMessage(msg);
                            }
                        }
                    }.start();
                }
                break;
            case R.id.others_login:
                showMenu();
                break;
            case R.id.login_register:
                // Opens registration with empty strings and -1 for sex and platform; -1 is the
                // same unknown-sex value the third-party mappings produce.
                Intent intent = new Intent(this, RegisterActivity.class);
                intent.putExtra("userName", "");
                intent.putExtra("sex", -1);
                intent.putExtra("userPic", "");
                intent.putExtra("type", 0);
                intent.putExtra("openid", "");
                intent.putExtra("accessToken", "");
                intent.putExtra("platform", -1);
                startActivity(intent);
                break;
            case R.id.login_wx:
                // The WeChat result does not come back here; it arrives later through
                // wxBroadcastReceiver.
                LoginUtil.wxLogin();
                break;
            case R.id.login_qq:
                // Requests the get_user_info scope; only onComplete acts, so an error or cancel
                // leaves the screen unchanged.
                MyApplication.getInstance().mTencent.login(this, "get_user_info", new IUiListener() {
                    @Override
                    public void onComplete(Object o) {
                        Log.d(TAG, "qq login complete");
                        // Parses the SDK response's string form with fastjson and forwards openid
                        // and access_token with platform code "2", which ThirdLoginTask later uses
                        // to pick the QQ profile fetch.
                        JSONObject jsonResult = JSONObject.parseObject(o.toString());
                        // executeOnExecutor with THREAD_POOL_EXECUTOR runs the task on the pool
                        // instead of the serial default executor, and every task in this chain
                        // starts the same way.
                        new ThirdLoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{jsonResult.getString("openid"), jsonResult.getString("access_token"), "2"});
                    }

                    @Override
                    public void onError(UiError uiError) {

                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Turns the WeChat result into the same ThirdLoginTask as QQ, with platform code "0".
     */
    private BroadcastReceiver wxBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("WX_ACTION")) {
                String openid = intent.getStringExtra("openid");
                String access_token = intent.getStringExtra("access_token");
                new ThirdLoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{openid, access_token, "0"});
            }
        }
    };

    private void registerComponent() {
        //对WX_ACTION进行广播接收，需要一个IntentFilter
        IntentFilter chatMessageFilter = new IntentFilter();
        // The receiver goes through LocalBroadcastManager, so it must be unregistered through the
        // same manager in onDestroy.
        chatMessageFilter.addAction("WX_ACTION");
        // Only the app's own WXEntryActivity sends it: a local receiver takes no other app's broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(wxBroadcastReceiver, chatMessageFilter);
    }

    private void unregisterComponent() {
        if (wxBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(wxBroadcastReceiver);
        }
    }

    /**
     * Asks the server whether the third-party account is known; it keeps openid, token and type in
     * fields so onPostExecute can pass them on to the next task.
     */
    class ThirdLoginTask extends AsyncTask<String, String, JsonResult<UserToken>> {
        String openid, access_token, type, ex = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ad.show();
        }

        @Override
        protected JsonResult<UserToken> doInBackground(String... params) {
            openid = params[0];
            access_token = params[1];
            type = params[2];
            JsonResult<UserToken> userTokenJsonResult = null;
            try {
                // type is "0" or "2" from the callers and is parsed to the int platform code the
                // server call takes.
                userTokenJsonResult = loginAction.thirdLogin(openid, access_token, Integer.valueOf(type));
            } catch (NullPointerException e) {
                e.printStackTrace();
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                ex = sw.toString();
            }
            return userTokenJsonResult;
        }

        @Override
        protected void onPostExecute(JsonResult<UserToken> userTokenJsonResult) {
            super.onPostExecute(userTokenJsonResult);
            ad.dismiss();
            if (userTokenJsonResult != null) {
                if (userTokenJsonResult.getRet() == Constants.SUCCESS) {
                    //老用户
                    MyApplication.userID = userTokenJsonResult.getData().getUserID();
                    MyApplication.loginToken = userTokenJsonResult.getData().getLoginToken();

                    editor.putString("userID", MyApplication.userID);
                    editor.putString("loginToken", MyApplication.loginToken);
                    editor.commit();

                    // The user id is the only parameter; the token is read back from MyApplication
                    // by the next step.
                    new TokenThirdLoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{userTokenJsonResult.getData().getUserID()});
                } else if (userTokenJsonResult.getRet() == 1) {
                    //新用户
                    switch (Integer.valueOf(type)) {
                        case 0:
                            new GetWXUserInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{openid, access_token});
                            break;
                        case 2:
                            new GetQQUserInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{openid, access_token});
                            break;
                        default:
                            break;
                    }
                } else {
                    //出现错误
                    Toast.makeText(LoginActivity.this, "未知错误", Toast.LENGTH_LONG).show();
                }
            } else {
                //登录失败
                Toast.makeText(LoginActivity.this, "授权登录失败", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches the WeChat user profile with the openid and access token, then hands the fields to
     * ThirdRegisterTask.
     */
    class GetWXUserInfoTask extends AsyncTask<String, String, JSONObject> {
        String urlinfo = "";
        String openid, access_token, ex = "", jsonobject = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ad.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            openid = params[0];
            access_token = params[1];
            JSONObject object = null;
            try {
                // The token and openid are joined straight into the query string of the WeChat
                // userinfo endpoint.
                urlinfo = "https://api.weixin.qq.com/sns/userinfo?" +
                        "access_token=" + access_token + "&openid=" + openid;
                String userInfo = HttpUtils.getByUrl(urlinfo);
                object = JSONObject.parseObject(userInfo);
                jsonobject = object.toString();
            } catch (Exception e) {
                e.printStackTrace();
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                ex = sw.toString();
                object = null;
            }
            return object;
        }


        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            ad.dismiss();
            if (jsonObject != null) {
                // WeChat's sex is 1 male, 2 female, 0 unknown; the app's is 0 male, 1 female, -1 unknown.
                int wxSex = jsonObject.getIntValue("sex");
                // The array order must match ThirdRegisterTask's parameter indices: name, picture,
                // sex, province, city, openid, token and platform "0".
                new ThirdRegisterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{jsonObject.getString("nickname"), jsonObject.getString("headimgurl"), wxSex == 1 ? "0" : wxSex == 2 ? "1" : "-1", jsonObject.getString("province"), jsonObject.getString("city"), openid, access_token, "0"});
            } else {
                //登录失败
                Toast.makeText(LoginActivity.this, "授权登录失败", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The QQ version of the profile fetch; its oauth_consumer_key is the app's QQ_APP_ID.
     */
    class GetQQUserInfoTask extends AsyncTask<String, String, JSONObject> {
        String urlinfo = "";
        String openid, access_token;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ad.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            openid = params[0];
            access_token = params[1];
            JSONObject object = null;
            try {
                urlinfo = "https://graph.qq.com/user/get_user_info?access_token=" + access_token + "&oauth_consumer_key=" + MyApplication.QQ_APP_ID + "&openid=" + openid;
                String userInfo = HttpUtils.getByUrl(urlinfo);
                // A null or failed parse gives a null object, which onPostExecute reports as a
                // failed authorization.
                object = JSONObject.parseObject(userInfo);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return object;
        }


        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            ad.dismiss();
            if (jsonObject != null) {
                // QQ's reply carries its own ret field, and only 0 goes on to registration.
                if (jsonObject.getInteger("ret") == 0) {
                    String sex = "-1";
                    // The gender string maps to the app's codes: the male value gives "0", the
                    // female value gives "1", and anything else stays "-1".
                    if (jsonObject.getString("gender").equals("男")) {
                        sex = "0";
                    } else if (jsonObject.getString("gender").equals("女")) {
                        sex = "1";
                    }
                    // Uses figureurl_qq_2 as the picture and platform code "2", in the same
                    // parameter order as the WeChat call.
                    new ThirdRegisterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{jsonObject.getString("nickname"), jsonObject.getString("figureurl_qq_2"), sex, jsonObject.getString("province"), jsonObject.getString("city"), openid, access_token, "2"});
                } else {
                    Toast.makeText(LoginActivity.this, "授权登录失败", Toast.LENGTH_LONG).show();
                }
            } else {
                //登录失败
                Toast.makeText(LoginActivity.this, "授权登录失败", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Registers a new user from the platform profile; only the first five parameters go to the
     * server, and openid, token and platform are kept for BindThirdTask.
     */
    class ThirdRegisterTask extends AsyncTask<String, String, JsonResult<UserToken>> {
        String userName, userPic, sex, province, city;
        String openid, accessToken, platform;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ad.show();
        }

        @Override
        protected JsonResult<UserToken> doInBackground(String... params) {
            userName = params[0];
            userPic = params[1];
            sex = params[2];
            province = params[3];
            city = params[4];
            openid = params[5];
            accessToken = params[6];
            platform = params[7];
            JsonResult<UserToken> userTokenJsonResult;
            try {
                userTokenJsonResult = loginAction.thirdRegister(userName, userPic, sex, province, city);
            } catch (NullPointerException e) {
                e.printStackTrace();
                userTokenJsonResult = null;
            }
            return userTokenJsonResult;
        }

        @Override
        protected void onPostExecute(JsonResult<UserToken> userTokenJsonResult) {
            super.onPostExecute(userTokenJsonResult);
            ad.dismiss();
            if (userTokenJsonResult != null) {
                if (userTokenJsonResult.getRet() == Constants.SUCCESS) {
                    // The platform profile already gave the name and picture, so all four values
                    // are stored here, unlike the returning-user path.
                    MyApplication.userPic = userPic;
                    MyApplication.userName = userName;
                    MyApplication.userID = userTokenJsonResult.getData().getUserID();
                    MyApplication.loginToken = userTokenJsonResult.getData().getLoginToken();
                    editor.putString("userPic", MyApplication.userPic);
                    editor.putString("userName", MyApplication.userName);
                    editor.putString("userID", MyApplication.userID);
                    editor.putString("loginToken", MyApplication.loginToken);
                    editor.commit();
                    // BindThirdTask reads MyApplication.userID and loginToken in its background
                    // method, so they must be set before it is started here.
                    new BindThirdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{openid, accessToken, platform});
                } else {
                    Toast.makeText(LoginActivity.this, "授权登录失败", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(LoginActivity.this, "授权登录失败", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returning-user step two: loads the short profile for the id, stores the picture and name,
     * then checks the saved token.
     */
    class TokenThirdLoginTask extends AsyncTask<String, String, JsonResult<UserDetail>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ad.show();
        }

        @Override
        protected JsonResult<UserDetail> doInBackground(String... params) {
            String userID = params[0];
            JsonResult<UserDetail> userDetailJsonResult = null;
            try {
                userDetailJsonResult = userAction.getUserInfoShort(userID, userID);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return userDetailJsonResult;
        }


        @Override
        protected void onPostExecute(JsonResult<UserDetail> userDetailJsonResult) {
            super.onPostExecute(userDetailJsonResult);
            ad.dismiss();
            if (userDetailJsonResult != null) {
                // Only a success result moves the chain on; a null or failed result just leaves
                // the dialog dismissed.
                if (userDetailJsonResult.getRet() == Constants.SUCCESS) {
                    userDetail = userDetailJsonResult.getData();

                    MyApplication.userPic = userDetail.getUserPic();
                    MyApplication.userName = userDetail.getUserName();
                    editor.putString("userPic", MyApplication.userPic);
                    editor.putString("userName", MyApplication.userName);
                    editor.commit();

                    // Uses the id and token that ThirdLoginTask stored in MyApplication.
                    new TokenLoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{MyApplication.userID, MyApplication.loginToken});
                }
            }
        }
    }


    /**
     * Asks the server to accept the stored id and token before entering the main screen.
     */
    public class TokenLoginTask extends AsyncTask<String, String, JsonResult<String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ad.show();
        }

        @Override
        protected JsonResult<String> doInBackground(String... params) {
            String userID = params[0];
            String loginToken = params[1];
            JsonResult<String> stringJsonResult = null;
            try {
                stringJsonResult = loginAction.tokenLogin(userID, loginToken);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return stringJsonResult;
        }


        @Override
        protected void onPostExecute(JsonResult<String> stringJsonResult) {
            super.onPostExecute(stringJsonResult);
            ad.dismiss();
            if (stringJsonResult != null) {
                if (stringJsonResult.getRet() == Constants.SUCCESS) {
                    // This path opens MainActivity without task-clearing flags and calls finish to
                    // remove the login screen instead.
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    intent.putExtra("startType", 0);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(LoginActivity.this, "授权登录失败", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(LoginActivity.this, "授权登录失败", Toast.LENGTH_LONG).show();
            }
        }
    }

    //绑定第三方帐号
    class BindThirdTask extends AsyncTask<String, String, JsonResult<String>> {
        /**
         * Links the platform account to the freshly registered user, then opens the main screen
         * whatever the outcome.
         */
        String openid, accessToken, platform;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ad.show();
        }

        @Override
        protected JsonResult<String> doInBackground(String... params) {
            openid = params[0];
            accessToken = params[1];
            platform = params[2];
            JsonResult<String> bindResult;
            try {
                // The user id and token come from the MyApplication fields that ThirdRegisterTask
                // set just before starting this task.
                bindResult = loginAction.bind(openid, accessToken, Integer.valueOf(platform), MyApplication.userID, MyApplication.loginToken);
            } catch (NullPointerException e) {
                e.printStackTrace();
                bindResult = null;
            }
            return bindResult;
        }

        @Override
        protected void onPostExecute(JsonResult<String> bindResult) {
            super.onPostExecute(bindResult);
            ad.dismiss();
            if (bindResult != null) {
                // Only a failure shows the server's message; a successful bind goes straight to
                // the main screen.
                if (bindResult.getRet() != Constants.SUCCESS) {
                    Toast.makeText(LoginActivity.this, bindResult.getMsg(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(LoginActivity.this, "绑定账号失败", Toast.LENGTH_SHORT).show();
            }
            // Runs after any toast, in every case, replacing the task so the login screen is gone.
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

}
