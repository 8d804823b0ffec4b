/*
 * Shows the user's shopping cart and hands the selected items to the order screen. onCreate builds
 * the action helper, binds the views and starts a background load of the cart. The task switches
 * between three states: a progress spinner, a refresh prompt (on a null or non-success result),
 * and the list container plus bottom bar. On success it places a CartListFragment built from the
 * returned items into the container. Callers adjust the shown total through addTotalPrice and
 * subTotalPrice. The checkout button turns the fragment's selected items into ProductOrder objects
 * and starts DetailProductsOrderActivity with them.
 */
package com.prilario.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilario.app.action.EcAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.config.Constants;
import com.prilario.app.entity.Glasses;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.entity.OrderItem;
import com.prilario.app.entity.ProductOrder;
import com.prilario.app.fragment.CartListFragment;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 购物车
 */
public class CartListActivity extends FragmentActivity implements View.OnClickListener {


    private ImageButton back_;
    private TextView title_;
    private LinearLayout container_;
    private ProgressBar progressBar_;
    private RelativeLayout refresh_layout_;
    private ImageView refresh_;
    private RelativeLayout bottom_;
    private TextView total_;
    private CheckBox all_check_;
    private Button accounts_;
    /**
     * Created anew on each successful load, and only there; the checkout branch and the select-all
     * listener both read it.
     */
    CartListFragment cartListFragment;
    private EcAction ecAction;
    /**
     * start and pageSize form the paging window passed to getCartList; nothing here changes them,
     * so every load, refresh included, asks for offset 0 with 10 items.
     */
    private int start = 0;
    private int pageSize = 10;
    /**
     * Running sum of prices, changed only by addTotalPrice and subTotalPrice; neither the load
     * task nor refresh resets it.
     */
    private float totalPrice = 0;

    /**
     * Non-cancelable "submitting" dialog, built once in initView and shown or hidden by callers
     * through showAlertDialog and dismissAlertDialog.
     */
    private AlertDialog ad;

    /**
     * Reused on every checkout tap and sent as a parcelable list extra to the next activity.
     */
    private ArrayList<ProductOrder> productOrders = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cart_list_layout);
        // initData and initView must both run before loadData: the task's background step uses
        // ecAction and onPreExecute touches the views.
        initData();
        initView();
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initData() {
        ecAction = new EcAction(this);
    }

    private void initView() {
        back_ = (ImageButton) findViewById(R.id.title_back);
        title_ = (TextView) findViewById(R.id.title_text);
        container_ = (LinearLayout) findViewById(R.id.cart_list_listview_layout);
        progressBar_ = (ProgressBar) findViewById(R.id.load_progress);
        refresh_layout_ = (RelativeLayout) findViewById(R.id.layout_refresh);
        refresh_ = (ImageView) findViewById(R.id.layout_refresh_button);
        bottom_ = (RelativeLayout) findViewById(R.id.cart_list_bottom_bar);
        total_ = (TextView) findViewById(R.id.cart_list_total);
        all_check_ = (CheckBox) findViewById(R.id.cart_list_allpick);
        accounts_ = (Button) findViewById(R.id.cart_list_accounts);

        // The select-all box stays hidden even though setAllCheck and the listener attached after
        // loading still act on it.
        all_check_.setVisibility(View.GONE);
        title_.setText("购物车");

        back_.setOnClickListener(this);
        accounts_.setOnClickListener(this);
        refresh_.setOnClickListener(this);

        ad = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.wait)).setMessage("正在提交...").create();
        ad.setCancelable(false);

    }

    private void loadData() {
        // Runs on the thread pool executor rather than the default serial one, so this load is not
        // queued behind other AsyncTasks in the process.
        new MyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class MyTask extends AsyncTask<String, String, JsonResult<List<OrderItem>>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar_.setVisibility(View.VISIBLE);
            refresh_layout_.setVisibility(View.GONE);
            bottom_.setVisibility(View.GONE);
            container_.setVisibility(View.GONE);
        }

        @Override
        protected JsonResult<List<OrderItem>> doInBackground(String... params) {
            // Stays null if getCartList throws a NullPointerException; onPostExecute then takes
            // the same path as a failed result and shows the refresh prompt.
            JsonResult<List<OrderItem>> cartList = null;
            try {
                cartList = ecAction.getCartList(start, pageSize, MyApplication.userID);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return cartList;
        }

        @Override
        protected void onPostExecute(JsonResult<List<OrderItem>> listJsonResult) {
            super.onPostExecute(listJsonResult);

            if (listJsonResult != null) {
                if (listJsonResult.getRet() == Constants.SUCCESS) {
                    progressBar_.setVisibility(View.GONE);
                    refresh_layout_.setVisibility(View.GONE);
                    bottom_.setVisibility(View.VISIBLE);
                    container_.setVisibility(View.VISIBLE);

                    // replace removes a fragment left from an earlier successful load, so a
                    // refresh never stacks two lists in the container.
                    cartListFragment = new CartListFragment(listJsonResult.getData());
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.cart_list_listview_layout, cartListFragment)
                            .commit();


                    // Prints the raw float, so with no additions yet this reads "合计：¥0.0"; add/sub
                    // later switch it to the two-decimal form.
                    total_.setText("合计：" + "¥" + totalPrice);

                    // Attached here rather than in initView because it reaches the adapter of the
                    // fragment that exists only after a successful load.
                    all_check_.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            cartListFragment.getMyAdapter().setAllCheck(isChecked);
                        }
                    });

                } else {
                    // A non-success ret code is handled like a null result: list and bottom bar
                    // hidden, refresh prompt shown.
                    progressBar_.setVisibility(View.GONE);
                    refresh_layout_.setVisibility(View.VISIBLE);
                    bottom_.setVisibility(View.GONE);
                    container_.setVisibility(View.GONE);
                }
            } else {
                progressBar_.setVisibility(View.GONE);
                refresh_layout_.setVisibility(View.VISIBLE);
                bottom_.setVisibility(View.GONE);
                container_.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;

            case R.id.cart_list_accounts://结算

                // Cleared first so items from an earlier checkout tap are not sent again.
                productOrders.clear();

                // Each selected entry becomes one ProductOrder with its quantity, plus a Glasses
                // carrying product id, unit price, name, picture and activities.
                for (int i = 0; i < cartListFragment.getSelectedList().size(); i++) {
                    ProductOrder productOrder = new ProductOrder();
                    productOrder.setNum(cartListFragment.getSelectedList().get(i).getProductNum());
                    Glasses glasses = new Glasses();
                    glasses.setId(cartListFragment.getSelectedList().get(i).getProductID());
                    glasses.setPrice(cartListFragment.getSelectedList().get(i).getUnitPrice());
                    glasses.setName(cartListFragment.getSelectedList().get(i).getProductName());
                    glasses.setPicURL(cartListFragment.getSelectedList().get(i).getProductPic());
                    glasses.setActivity(cartListFragment.getSelectedList().get(i).getActivitys());
                    productOrder.setGlasses(glasses);

                    productOrders.add(productOrder);
                }

                Intent cartIntent = new Intent(this, DetailProductsOrderActivity.class);

                // "productOrders" is the key the receiving activity has to read the list under.
                cartIntent.putParcelableArrayListExtra("productOrders", productOrders);
                startActivity(cartIntent);
                break;

            case R.id.layout_refresh_button:
                // Same load as loadData; onPreExecute hides this refresh prompt again while the
                // request runs.
                new MyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

        }

    }

    public void setAllCheck(boolean allCheck) {
        all_check_.setChecked(allCheck);
    }

    public void showAlertDialog() {
        ad.show();
    }

    public void dismissAlertDialog() {
        ad.dismiss();
    }

    public void addTotalPrice(float price) {
        totalPrice += price;
        // "#0.00" keeps at least one integer digit and exactly two decimals, e.g. 12.5 then +3
        // gives "15.50", and 0.456 shows as "0.46".
        DecimalFormat fnum = new DecimalFormat("#0.00");
        String totalPriceStr = fnum.format(totalPrice);
        total_.setText("合计：" + "¥" + totalPriceStr);
    }

    public void subTotalPrice(float price) {
        // Nothing stops the sum going below zero; the same pattern then prints a sign, e.g. -1.5
        // as "-1.50".
        totalPrice -= price;
        DecimalFormat fnum = new DecimalFormat("#0.00");
        String totalPriceStr = fnum.format(totalPrice);
        total_.setText("合计：" + "¥" + totalPriceStr);
    }

}
