/*
 * Lets the user enter a delivery contact (name, phone, province, city and street address), picking
 * province and city from two linked wheels in a popup, and sends it to a server. On start it sizes
 * the popup to a third of the screen height and fills the fields from the "user_contact"
 * preferences when a contact name is stored there. It also loads the province and city lists
 * through DataManager. Turning either wheel rewrites the province and city text views. Saving
 * checks the fields in order, then an AsyncTask calls EcAction.addAddress off the UI thread behind
 * a dialog that can't be cancelled; on success the returned data and the field values go back into
 * preferences, result 1 is set and the screen closes.
 */
package com.prilario.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.prilario.app.R;
import com.prilario.app.action.EcAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.config.Constants;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.util.sax.DataManager;
import com.prilario.app.widget.wheel.OnWheelChangedListener;
import com.prilario.app.widget.wheel.WheelView;
import com.prilario.app.widget.wheel.adapters.ArrayWheelAdapter;
import com.umeng.analytics.MobclickAgent;

public class ContactInfoActivity extends Activity implements View.OnClickListener, OnWheelChangedListener {

    private EcAction ecAction;
    // 各种控件
    private ImageButton back_;
    private TextView title_;
    private Button save_;
    private EditText name_;
    private EditText phone_;
    private LinearLayout local_;
    private TextView province_;
    private TextView city_;
    private EditText address_;

    private PopupWindow menu_;
    private WheelView province_wheel_;
    private WheelView city_wheel_;
    // 菜单高度
    private int menu_height;
    private DataManager dataManager;
    /**
     * Set only in onChanged to the last wheel choice; saving reads the province and city text
     * views, not these fields.
     */
    private String city = "";
    private String province = "";
    /**
     * Created once in initData and used by MyTask on success, so saved values land in the same
     * "user_contact" file that setContact reads.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences share;

    private AlertDialog ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initView needs share and menu_height from initData, and loadData
        // needs the wheel views that initmenu, called from initView, looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_info_layout);
        initData();
        initView();
        loadData();
    }


    private void initData() {
        // 得到屏幕高度
        WindowManager wm = this.getWindowManager();
        // One third of the display height, e.g. 1920 px gives a 640 px popup; it must be set
        // before initmenu builds the PopupWindow.
        menu_height = (wm.getDefaultDisplay().getHeight()) / 3;
        share = getSharedPreferences("user_contact", MODE_PRIVATE);
        editor = share.edit();
        dataManager = new DataManager(this);
        ecAction = new EcAction(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    private void initView() {
        back_ = (ImageButton) findViewById(R.id.title_back);
        title_ = (TextView) findViewById(R.id.title_text);
        save_ = (Button) findViewById(R.id.title_opt);
        name_ = (EditText) findViewById(R.id.contact_info_name);
        phone_ = (EditText) findViewById(R.id.contact_info_phone);
        local_ = (LinearLayout) findViewById(R.id.contact_info_local);
        province_ = (TextView) findViewById(R.id.contact_info_province);
        city_ = (TextView) findViewById(R.id.contact_info_city);
        address_ = (EditText) findViewById(R.id.contact_info_address);
        // Built once and reused; because it can't be cancelled, the back key can't hide it while
        // MyTask runs, since only onPostExecute dismisses it.
        ad = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.wait)).setMessage("正在提交...").create();
        ad.setCancelable(false);
        title_.setText("收货信息");
        save_.setText("保存");
        initmenu();
        setContact();
        save_.setOnClickListener(this);
        local_.setOnClickListener(this);
        back_.setOnClickListener(this);
    }

    private void loadData() {
        setUpWheel();
    }

    private void setContact() {
        // A stored contact name marks that a contact was saved; onPostExecute always writes all
        // five keys together, so the other reads get their stored values.
        if (share.contains("contactName")) {
            name_.setText(share.getString("contactName", ""));
            phone_.setText(share.getString("contactPhone", ""));
            province_.setText(share.getString("contactProvince", ""));
            city_.setText(share.getString("contactCity", ""));
            address_.setText(share.getString("contactAddress", ""));
        }
    }

    private void setUpWheel() {
        province_wheel_.addChangingListener(this);
        city_wheel_.addChangingListener(this);
        // The province array and city map must be filled before the adapter and updateCities read
        // them.
        dataManager.initProvinceDatas();
        province_wheel_.setViewAdapter(new ArrayWheelAdapter<String>(this, dataManager.mProvinceDatas));
        province_wheel_.setVisibleItems(5);
        city_wheel_.setVisibleItems(5);
        // Fills the city wheel for whichever province the wheel shows first, before any change
        // event has fired.
        updateCities();
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Both wheels report here; on a province change the city list is rebuilt and reset to item
        // 0 first, so the index used below fits the new list.
        if (wheel == province_wheel_) {
            updateCities();
        }
        // E.g. choosing province index 3 leaves the city wheel at 0, so city becomes the first
        // entry of mCitisDatasMap for mProvinceDatas[3].
        province = dataManager.mProvinceDatas[province_wheel_.getCurrentItem()];
        city = dataManager.mCitisDatasMap.get(province)[city_wheel_.getCurrentItem()];
        province_.setText(province);
        city_.setText(city);
    }


    private void updateCities() {
        int pCurrent = province_wheel_.getCurrentItem();
        // Records the chosen province on the shared DataManager as well as using it for the city
        // lookup.
        dataManager.mCurrentProviceName = dataManager.mProvinceDatas[pCurrent];
        String[] cities = dataManager.mCitisDatasMap.get(dataManager.mCurrentProviceName);
        if (cities == null) {
            // A province with no city entry gets one blank item, so the city wheel still has
            // something to show.
            cities = new String[]{""};
        }
        city_wheel_.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
        // Resetting to the first city keeps the index in range when the new province has fewer
        // cities than the last one.
        city_wheel_.setCurrentItem(0);
    }

    /**
     * 初始化menu
     */
    @SuppressWarnings("deprecation")
    private void initmenu() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.menu_local, null);
        // Full width and menu_height tall; it has no content beyond the two wheels from
        // menu_local.
        menu_ = new PopupWindow(layout, LayoutParams.FILL_PARENT, menu_height);
        // 点击背景和使用回退按钮都能使popwindow消失
        menu_.setBackgroundDrawable(new BitmapDrawable());
        menu_.setOutsideTouchable(true);
        menu_.setFocusable(true);
        province_wheel_ = (WheelView) layout.findViewById(R.id.province_wheelview);
        city_wheel_ = (WheelView) layout.findViewById(R.id.city_wheelview);
    }

    private void showMenu() {
        // Drops the popup directly under the base_line view with no offset.
        menu_.showAsDropDown(findViewById(R.id.base_line), 0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 返回
            case R.id.title_back:
                finish();
                break;
            case R.id.title_opt:
                // Checks run in order and stop at the first failure, so empty name and empty phone
                // together show only the name message.
                if (name_.getText().toString().equals("")) {
                    Toast.makeText(this, "收货人不能为空", Toast.LENGTH_SHORT).show();
                } else if (phone_.getText().toString().equals("")) {
                    Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
                } else if (address_.getText().toString().equals("")) {
                    Toast.makeText(this, "详细地址不能为空", Toast.LENGTH_SHORT).show();
                } else if (province_.getText().toString().equals("") || city_.getText().toString().equals("")) {
                    Toast.makeText(this, "省市不能为空", Toast.LENGTH_SHORT).show();
                } else if (phone_.getText().toString().length() != 11) {
                    Toast.makeText(this, "手机号码位数不正确", Toast.LENGTH_SHORT).show();
                } else if (address_.getText().toString().equals("")) {
                    Toast.makeText(this, "详细地址不能为空", Toast.LENGTH_SHORT).show();
                } else if (address_.getText().toString().length() < 3) {
                    Toast.makeText(this, "请完善详细地址", Toast.LENGTH_SHORT).show();
                } else {
                    MyTask task = new MyTask();
                    // The thread pool executor lets this task run alongside other AsyncTasks
                    // instead of waiting in the default serial queue. The fields are read here, on
                    // the UI thread.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name_.getText().toString(), phone_.getText().toString(),
                            province_.getText().toString(), city_.getText().toString(), address_.getText().toString());
                }
                break;
            // 省市选择
            case R.id.contact_info_local:
                showMenu();
                break;
            default:
                break;
        }
    }

    /**
     * An inner, non-static class, so it reaches the activity's dialog, editor, ecAction and views
     * directly.
     */
    class MyTask extends AsyncTask<String, String, JsonResult<String>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ad.show();
        }

        @Override
        protected JsonResult<String> doInBackground(String... params) {
            // Stays null if addAddress throws a NullPointerException; onPostExecute then shows the
            // same failure toast as a rejected save.
            JsonResult<String> r = null;
            try {
                // The fields as read on the UI thread when the task started.
                r = ecAction.addAddress(MyApplication.userID, params[0], params[1], params[2], params[3], params[4], "");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return r;
        }

        @Override
        protected void onPostExecute(JsonResult<String> jsonResult) {
            super.onPostExecute(jsonResult);
            ad.dismiss();
            if (jsonResult == null) {
                Toast.makeText(ContactInfoActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
            } else {
                // Only a return code equal to Constants.SUCCESS saves; any other code shows the
                // failure toast and keeps the screen open.
                if (jsonResult.getRet() == Constants.SUCCESS) {
                    // The response data is kept under "addressID" next to the contact fields.
                    editor.putString("addressID", jsonResult.getData());
                    // Values are read again from the views, not taken from the task params.
                    editor.putString("contactName", name_.getText().toString());
                    editor.putString("contactPhone", phone_.getText().toString());
                    editor.putString("contactProvince", province_.getText().toString());
                    editor.putString("contactCity", city_.getText().toString());
                    editor.putString("contactAddress", address_.getText().toString());
                    // commit writes at once on the UI thread, so the next setContact call finds
                    // these values.
                    editor.commit();
                    // Result code 1 is returned to the launching activity only after a successful
                    // save.
                    setResult(1);
                    finish();
                } else {
                    Toast.makeText(ContactInfoActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
