/*
 * Changes the user's password. The title bar's submit button checks that the old, new and repeated
 * fields are non-empty, then calls UserAction.changePasswd on a worker thread. The result goes
 * back as a Message to a Handler created on the main thread, which toasts a network error for a
 * null result and the returned message otherwise. onCreate sets up both userAction and mHandler
 * before any click listener exists, so a submit never finds them unset.
 */
package com.prilario.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.prilario.app.action.UserAction;
import com.prilario.app.entity.JsonResult;
import com.umeng.analytics.MobclickAgent;

/**
 * 修改密码
 */
public class ChangePasswdActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "ChangePasswdActivity";

    private ImageButton back_;
    private TextView title_;
    private Button submit_;

    private EditText old_passwd_;
    private EditText new_passwd_;
    private EditText again_passwd_;

    private UserAction userAction;

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_change_passwd);

        // A Handler built with no Looper binds to the creating thread's looper, here the main
        // thread, which lets handleMessage show toasts.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.obj == null) {
                    Toast.makeText(ChangePasswdActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                } else {
                    // Unchecked cast: obj holds whatever changePasswd returned, and the code
                    // assumes it is a JsonResult<String>.
                    JsonResult<String> jsonResult = (JsonResult<String>) msg.obj;
                    // The same toast is shown for success and failure, and the screen stays open
                    // either way.
                    Toast.makeText(ChangePasswdActivity.this, jsonResult.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }
        };

        initData();
        initView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page name is this screen's; the start and end names must match for the page time to
        // pair up.
        MobclickAgent.onPageStart("ChangePasswdActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ChangePasswdActivity");
        MobclickAgent.onPause(this);
    }

    private void initData() {
        userAction = new UserAction(this);
    }

    private void initView() {
        back_ = (ImageButton) findViewById(R.id.title_back);
        title_ = (TextView) findViewById(R.id.title_text);
        // The title bar's option button is reused as the submit button.
        submit_ = (Button) findViewById(R.id.title_opt);
        submit_.setText("提交");


        old_passwd_ = (EditText) findViewById(R.id.setting_change_psswd_old);
        new_passwd_ = (EditText) findViewById(R.id.setting_change_psswd_new);
        again_passwd_ = (EditText) findViewById(R.id.setting_change_psswd_again);

        back_.setOnClickListener(this);
        submit_.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.title_opt:
                // Fields are checked in screen order and the first empty one ends the tap with its
                // own toast; only emptiness is checked, so mismatched new entries still go to
                // changePasswd.
                if (old_passwd_.getText().toString().equals("")) {
                    Toast.makeText(ChangePasswdActivity.this, "旧密码不能为空", Toast.LENGTH_SHORT).show();
                    break;
                } else if (new_passwd_.getText().toString().equals("")) {
                    Toast.makeText(ChangePasswdActivity.this, "新密码不能为空", Toast.LENGTH_SHORT).show();
                    break;
                } else if (again_passwd_.getText().toString().equals("")) {
                    Toast.makeText(ChangePasswdActivity.this, "重复新密码不能为空", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The network call runs on a plain thread because it must not block the UI thread;
                // its result is posted back through mHandler. The fields are read here, on the UI
                // thread, as they were checked.
                final String oldPasswd = old_passwd_.getText().toString();
                final String newPasswd = new_passwd_.getText().toString();
                final String againPasswd = again_passwd_.getText().toString();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        msg.obj = userAction.changePasswd(oldPasswd, newPasswd, againPasswd);
                        mHandler.sendMessage(msg);

                        // Logs only whether the two new entries matched, never the passwords
                        // themselves.
                        Log.d(TAG, "ifNewPwdEqual is " + newPasswd.equals(againPasswd));
                    }
                }).start();
                break;

            default:
                break;
        }

    }

}
