/*
 * Shows one user's profile screen: a background task fetches that user's detail, fills the header
 * views and sets the follow button state, then chains a paged load of the user's pictures into a
 * grid of square cells that loads more as the user scrolls. relationFlag is state shared across
 * the class: it is set from the loaded detail, and it decides how the button looks, what tapping
 * it does (open the editor or follow/unfollow), and whether grid cells offer deletion. pageIndex
 * and isLoadMore are shared by the scroll callback and ImageTask, and DeleteTask also adjusts
 * pageIndex and the photo count. onCreateView must run initData before initView and loadData,
 * because both read the userID and adapter it prepares.
 */
package com.prilario.app.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilario.app.action.RelationshipAction;
import com.prilario.app.action.ShowAction;
import com.prilario.app.action.UserAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.config.Constants;
import com.prilario.app.entity.ImgInfo;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.entity.UserDetail;
import com.prilario.app.ui.CartListActivity;
import com.prilario.app.ui.DetailImageActivity;
import com.prilario.app.ui.OrderListActivity;
import com.prilario.app.ui.R;
import com.prilario.app.ui.RelationshipListActivity;
import com.prilario.app.ui.SettingsActivity;
import com.prilario.app.ui.UserInfoEditor;
import com.prilario.app.util.DensityUtil;
import com.prilario.app.util.IntentUtil;
import com.prilario.app.widget.AutoLoadListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Lint warns about a fragment with a non-default constructor; the String constructor also stores
 * the ID in the arguments, which is where initData reads it from.
 */
@SuppressLint("ValidFragment")
public class UserDetailFrgment extends Fragment implements View.OnClickListener {
    private static final String TAG = "UserDetailFrgment";
    private RelativeLayout setting_bar_;//个人界面
    private Button orders_; //订单
    private Button shopping_cart_; //购物车
    private Button setting_; //设置
    private TextView username_; // 用户名

    private ImageView avatar_; // 用户头像
    private TextView aboutme_; // 性别，地区
    private TextView praisenum_; // 被赞次数
    private Button userbutton_; // 关注，取消关注，编辑
    private TextView description_; // 个人描述
    private TextView tab_photo_num_, tab_glass_num_,
            tab_follows_num_, tab_funs_num_; // 选项卡个数
    private LinearLayout tab_photo_, tab_glass_, tab_follows_, tab_funs_; // 选项卡布局
    private GridView gridView_; // 图片列表

    private LayoutInflater mInflater; // 子视图布局
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * options is for the avatar, with a portrait placeholder, and imgOptions is for grid pictures,
     * with a generic placeholder; both cache on disc but not in memory.
     */
    DisplayImageOptions options, imgOptions; // ImageLoader里面用到的一些选项
    /**
     * Each listener keeps its own record of which URIs have already faded in.
     */
    private ImageLoadingListener displayListener = new DisplayListener(); // ImageLoader的监听器
    private ImageLoadingListener imgDisplayListener = new ImgDisplayListener(); // ImageLoader的监听器
    private ProgressBar progress_; // 进度条
    private ImageView refresh_; // 加载失败刷新
    private RelativeLayout refresh_layout_; // 加载失败界面

    /**
     * A single "please wait" dialog shared by FollowTask and DeleteTask; each shows it in
     * onPreExecute and dismisses it in onPostExecute.
     */
    private AlertDialog ad;
    /**
     * Set only when MyTask's load succeeds, so it is null before then; updateDetail and DeleteTask
     * write into it and getUserDetail returns it.
     */
    private UserDetail userDetail;
    private String userID;
    private UserAction userAction;
    private RelationshipAction relationshipAction;
    private ShowAction showAction;
    private MyAdapter myAdapter;
    /**
     * Per the labels used in onClick and switchRelation, -1 is the user's own profile (edit), 0 is
     * not followed, 1 is followed and 2 is mutual; 99 matches no case, so the button does nothing
     * until a load sets a real value.
     */
    private int relationFlag = 99; // 初始为错误状态
    /**
     * EDIT_USER is the request code for the editor, and onActivityResult applies changes only when
     * the editor returns RETURNDATA_OK.
     */
    private int EDIT_USER = 0;
    private int RETURNDATA_OK = 2;
    // 用于分页加载
    private int pageIndex = 0;
    /**
     * pageIndex is the offset of the next picture to request and grows by pageSize only after a
     * non-empty page; for example, after two full pages it is 24, so the next request covers 24 up
     * to 36.
     */
    private int pageSize = 12;

    /**
     * True while an ImageTask is running, so the scroll callback does not start a second page
     * request for the same offset.
     */
    private boolean isLoadMore = false;
    /**
     * Cell side in pixels, one third of the screen width; a 1080-pixel-wide screen gives 360 by
     * 360 cells.
     */
    int w; // 计算GridView的 item 宽高

    /**
     * The profile to show is passed in here and kept in the arguments, so a fragment the system
     * rebuilds through the empty constructor shows the same profile.
     */
    public UserDetailFrgment(String userID) {
        this.userID = userID;
        Log.d(TAG, userID);
        Bundle args = new Bundle();
        args.putString("userID", userID);
        setArguments(args);
    }

    /**
     * Used when the system recreates the fragment; the ID then comes from the arguments kept from
     * the first instance.
     */
    public UserDetailFrgment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page name passed to the start call here matches the end call in onPause, so each
        // start is paired with an end.
        MobclickAgent.onPageStart("MainScreen");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MainScreen");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_userdetail, container, false);
        // initData must come first because initView reads userID and attaches myAdapter; loadData
        // comes last because MyTask.onPreExecute changes views that initView looks up.
        initData();
        initView(view);
        loadData();
        return view;
    }

    private void loadData() {
        MyTask myTask = new MyTask();
        // The thread pool executor lets this task run alongside ImageTask, FollowTask and
        // DeleteTask instead of queuing behind them on the default serial executor.
        myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initData() {
        // The ID is read from the arguments rather than the field, so a fragment rebuilt through
        // the empty constructor still gets it.
        userID = getArguments().getString("userID");
        userAction = new UserAction(getActivity());
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic_portrait_default)
                .showImageForEmptyUri(R.drawable.pic_portrait_default)
                .showImageOnFail(
                        R.drawable.pic_portrait_default).cacheInMemory(false)
                .cacheOnDisc(true)
                .build();

        imgOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_default)
                .showImageForEmptyUri(R.drawable.img_default)
                .showImageOnFail(
                        R.drawable.img_default).cacheInMemory(false)
                .cacheOnDisc(true)
                .build();

        relationshipAction = new RelationshipAction(getActivity());
        showAction = new ShowAction(getActivity());
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Dividing the width by three makes three square cells fill one row; ImgDisplayListener
        // and getView both size cells from w.
        w = dm.widthPixels / 3;
        // A new view starts from an empty grid, so paging starts again from the first page.
        myAdapter = new MyAdapter();
        pageIndex = 0;
        mInflater = LayoutInflater.from(getActivity());
    }

    private void initView(View view) {
        setting_bar_ = (RelativeLayout) view.findViewById(R.id.user_setting_bar);
        orders_ = (Button) view.findViewById(R.id.main_me_orders);
        shopping_cart_ = (Button) view.findViewById(R.id.main_me_shoppingcart);
        setting_ = (Button) view.findViewById(R.id.main_me_setting);

        username_ = (TextView) view.findViewById(R.id.user_bar_username);
        avatar_ = (ImageView) view.findViewById(R.id.user_info_avatar);
        aboutme_ = (TextView) view.findViewById(R.id.user_info_about);
        praisenum_ = (TextView) view.findViewById(R.id.user_info_praisenum);
        userbutton_ = (Button) view.findViewById(R.id.user_info_button);
        description_ = (TextView) view
                .findViewById(R.id.user_info_description);

        tab_photo_num_ = (TextView) view
                .findViewById(R.id.user_info_tab_photo_num);
        tab_glass_num_ = (TextView) view
                .findViewById(R.id.user_info_tab_glass_num);
        tab_follows_num_ = (TextView) view
                .findViewById(R.id.user_info_tab_attention_num);
        tab_funs_num_ = (TextView) view
                .findViewById(R.id.user_info_tab_funs_num);

        tab_photo_ = (LinearLayout) view.findViewById(R.id.user_info_tab_photo);
        tab_glass_ = (LinearLayout) view.findViewById(R.id.user_info_tab_glass);
        tab_follows_ = (LinearLayout) view
                .findViewById(R.id.user_info_tab_attention);
        tab_funs_ = (LinearLayout) view.findViewById(R.id.user_info_tab_funs);

        gridView_ = (GridView) view.findViewById(R.id.user_info_images);
        progress_ = (ProgressBar) view.findViewById(R.id.load_progress);
        refresh_ = (ImageView) view.findViewById(R.id.layout_refresh_button);
        refresh_layout_ = (RelativeLayout) view
                .findViewById(R.id.layout_refresh);
        // Built once here and reused for every follow and delete request.
        ad = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.wait))
                .setMessage("正在处理...").create();

        orders_.setVisibility(View.VISIBLE);
        shopping_cart_.setVisibility(View.VISIBLE);
        setting_.setVisibility(View.VISIBLE);

        // The orders, cart and settings buttons sit in this bar, so they only show when the
        // profile's ID equals the logged-in user's ID.
        if (userID.equals(MyApplication.userID))
            setting_bar_.setVisibility(View.VISIBLE);
        else
            setting_bar_.setVisibility(View.GONE);

        orders_.setOnClickListener(this);
        shopping_cart_.setOnClickListener(this);
        setting_.setOnClickListener(this);

        tab_follows_.setOnClickListener(this);
        tab_funs_.setOnClickListener(this);
        userbutton_.setOnClickListener(this);
        gridView_.setAdapter(myAdapter);

        // The scroll listener hands control to callBack, which starts the next page load.
        AutoLoadListener autoLoadListener = new AutoLoadListener(callBack);
        gridView_.setOnScrollListener(autoLoadListener);
    }


    // 监听器回调
    AutoLoadListener.AutoLoadCallBack callBack = new AutoLoadListener.AutoLoadCallBack() {

        @Override
        public void execute() {
            // Skips the request while a page is still loading; ImageTask clears the flag when it
            // finishes, so the next scroll can load again.
            if (!isLoadMore) {
                // 更新Adapter 数据
                ImageTask imageTask = new ImageTask();
                imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };


    // ImageLoader监视器
    class DisplayListener extends SimpleImageLoadingListener {
        /**
         * Remembers URIs that have already faded in, so when the same avatar is shown again it
         * appears without the 500 ms animation; the list only grows.
         */
        final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view,
                                      Bitmap loadedImage) {
            // The load can finish after the fragment has left its activity, and dip2px needs a
            // context, so the callback stops there.
            if (getActivity() == null) return;
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        DensityUtil.dip2px(getActivity(), 80),
                        DensityUtil.dip2px(getActivity(), 80));
                lp.setMargins(2, 2, 2, 2);
                imageView.setLayoutParams(lp);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            } else {
                ImageView imageView = (ImageView) view;
                // On a failed load the view gets the same 80 dp square and crop as a success, but
                // shows the default picture with no fade.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        DensityUtil.dip2px(getActivity(), 80),
                        DensityUtil.dip2px(getActivity(), 80));
                imageView.setLayoutParams(lp);
                lp.setMargins(2, 2, 2, 2);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageResource(R.drawable.img_default);
            }
        }

    }

    // ImageLoader监视器
    class ImgDisplayListener extends SimpleImageLoadingListener {
        /**
         * Tracks faded-in URIs for grid cells separately from the avatar listener, so the first
         * time a picture appears in the grid it fades in even if the avatar used the same URI.
         */
        final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view,
                                      Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // Grid children need AbsListView layout params; each loaded or failed cell is set
                // to w by w so the grid stays square whatever the image size.
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(w,
                        w);
                imageView.setLayoutParams(lp);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            } else {
                ImageView imageView = (ImageView) view;
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(w,
                        w);
                imageView.setLayoutParams(lp);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageResource(R.drawable.img_default);
            }
        }

    }

    /**
     * Applies values returned by the editor to both the views and userDetail, so a later edit
     * starts from what is now on screen; it needs userDetail to be loaded already.
     */
    public void updateDetail(String picUrl, String userName, int sex,
                             String province, String city, String desc) {
        // Only a non-empty URL replaces the avatar and the stored picture, so an empty value keeps
        // the current one.
        if (!"".equals(picUrl)) {
            imageLoader.displayImage(picUrl, avatar_, options,
                    displayListener);
            userDetail.setUserPic(picUrl);
        }
        username_.setText(userName);
        userDetail.setUserName(userName);

        String gender;
        // 0 shows 男 and any other value shows 女; for example sex 1 with province P and city C
        // shows "女, P C".
        if (sex == 0)
            gender = "男";
        else
            gender = "女";

        aboutme_.setText(gender + ", " + province + " "
                + city);
        userDetail.setSex(sex);
        userDetail.setProvince(province);
        userDetail.setCity(city);
        description_.setText(desc);
        userDetail.setDescription(desc);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.main_me_setting://设置
                IntentUtil.start_activity(getActivity(), SettingsActivity.class);
                break;

            case R.id.main_me_shoppingcart://购物车
                Intent intent_cart = new Intent(getActivity(), CartListActivity.class);
                startActivity(intent_cart);
                break;

            case R.id.main_me_orders://订单
                Intent ordersIntent = new Intent(getActivity(), OrderListActivity.class);
                startActivity(ordersIntent);
                break;

            case R.id.user_info_button:
                // What the button does depends on relationFlag: -1 opens the editor with the
                // current detail and waits for a result, while 0, 1 and 2 all start FollowTask,
                // which reads the flag again to choose between following and cancelling.
                switch (relationFlag) {
                    case -1: // 编辑
                        Intent intent = new Intent(getActivity(),
                                UserInfoEditor.class);
                        intent.putExtra("userDetail", userDetail);
                        startActivityForResult(intent, EDIT_USER);
                        break;
                    case 0: // 关注
                    case 1: // 取消关注
                    case 2: // 相互关注
                        FollowTask followTask = new FollowTask();
                        followTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    default:
                        break;
                }
                break;
            case R.id.user_info_tab_attention: {
                Intent intent = new Intent(getActivity(),
                        RelationshipListActivity.class);
                // Both relationship lists use the shown profile's ID, not the logged-in user's, so
                // they list that person's follows or fans.
                intent.putExtra("userID", userID);
                intent.putExtra("type", 0); // 关注列表
                startActivity(intent);
                break;
            }
            case R.id.user_info_tab_funs: {
                Intent intent = new Intent(getActivity(),
                        RelationshipListActivity.class);
                intent.putExtra("userID", userID);
                intent.putExtra("type", 1); // 粉丝列表
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The editor returns the edited UserDetail under the same "userDetail" key that onClick
        // used to send it.
        if (requestCode == EDIT_USER && resultCode == RETURNDATA_OK) {
            UserDetail userDetail = data.getParcelableExtra("userDetail");
            updateDetail(userDetail.getUserPic(), userDetail.getUserName(),
                    userDetail.getSex(), userDetail.getProvince(),
                    userDetail.getCity(), userDetail.getDescription());
        }
    }

    // 显示关注状态
    private void switchRelation() {
        // Maps the flag to a text style, background and label: -1 and 0 use the orange background,
        // 1 and 2 the gray one, and any other value leaves the button unchanged.
        switch (relationFlag) {
            case -1:// 编辑
                userbutton_.setTextAppearance(getActivity(),
                        R.style.button_edituser);
                userbutton_.setBackgroundColor(this.getResources().getColor(
                        R.color.light_orange));
                userbutton_.setText("编辑");
                break;
            case 0:// 关注
                userbutton_.setTextAppearance(getActivity(),
                        R.style.button_attention);
                userbutton_.setBackgroundColor(this.getResources().getColor(
                        R.color.light_orange));
                userbutton_.setText("关注");
                break;
            case 1:// 取消关注
                userbutton_.setTextAppearance(getActivity(),
                        R.style.button_cancel_attention);
                userbutton_.setBackgroundColor(this.getResources().getColor(
                        R.color.light_gray));
                userbutton_.setText("取消关注");
                break;
            case 2:// 相互关注
                userbutton_.setTextAppearance(getActivity(),
                        R.style.button_allattention);
                userbutton_.setBackgroundColor(this.getResources().getColor(
                        R.color.light_gray));
                userbutton_.setText("相互关注");
                break;
            default:
                break;
        }
    }


    public UserDetail getUserDetail() {
        // Returns null until MyTask has loaded the profile.
        return userDetail;
    }

    class ViewHoler {
        private ImageView img_;
    }

    /**
     * Holds every page loaded so far, in order; grid positions are indexes into mList, and
     * DeleteTask removes entries by that index.
     */
    class MyAdapter extends BaseAdapter {
        List<ImgInfo> mList = new ArrayList<ImgInfo>();

        /**
         * A null page is ignored; otherwise the items are appended after earlier pages and the
         * grid is refreshed.
         */
        void appendToList(List<ImgInfo> list) {
            if (list != null) {
                mList.addAll(list);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ImageView iv;
            // New cells are created as w by w centre-cropped squares with 2-pixel padding;
            // recycled cells keep those settings and only get a new image and listeners.
            if (convertView == null) {
                iv = new ImageView(getActivity());
                iv.setLayoutParams(new AbsListView.LayoutParams(w, w));
                iv.setAdjustViewBounds(false);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setPadding(2, 2, 2, 2);
            } else {
                iv = (ImageView) convertView;
            }
            imageLoader.displayImage(mList.get(position).getPicURL(), iv, imgOptions,
                    imgDisplayListener);
            // Only on the user's own profile does a long press offer deletion; the listeners are
            // set again on every bind, so a recycled cell always acts on its current position.
            if (relationFlag == -1) {
                iv.setLongClickable(true);
                iv.setOnLongClickListener(new View.OnLongClickListener() {
                    CharSequence[] items = {"删除"};

                    @Override
                    public boolean onLongClick(View v) {
                        new AlertDialog.Builder(UserDetailFrgment.this.getActivity())
                                .setTitle("选择操作")
                                .setItems(items,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // The menu has a single item, so index 0 is the
                                                // delete choice; the cell's position goes to
                                                // DeleteTask as its parameter.
                                                if (which == 0) {
                                                    DeleteTask deleteTask = new DeleteTask();
                                                    deleteTask.executeOnExecutor(
                                                            AsyncTask.THREAD_POOL_EXECUTOR, position);
                                                }
                                            }
                                        }).create().show();
                        return true;
                    }
                });
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(),
                                DetailImageActivity.class);
                        intent.putExtra("picID", mList.get(position).getPicID());
                        startActivity(intent);
                    }
                });
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(),
                                DetailImageActivity.class);
                        intent.putExtra("picID", mList.get(position).getPicID());
                        startActivity(intent);
                    }
                });
            }
            // Tapping a cell opens the picture's detail screen by its picID, whoever owns the
            // profile.
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            DetailImageActivity.class);
                    intent.putExtra("picID", mList.get(position).getPicID());
                    startActivity(intent);
                }
            });
            return iv;
        }

    }

    // 加载用户信息
    class MyTask extends AsyncTask<String, String, UserDetail> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the spinner and hides both the grid and the retry layout while the profile
            // loads.
            progress_.setVisibility(View.VISIBLE);
            gridView_.setVisibility(View.GONE);
            refresh_layout_.setVisibility(View.GONE);
        }

        @Override
        protected UserDetail doInBackground(String... params) {
            // Passes the logged-in user's ID and the shown ID; a null response and a null data
            // field both come back as null, which onPostExecute treats as failure.
            JsonResult<UserDetail> jsonResult = userAction.getUserDetail(
                    MyApplication.userID, userID);
            if (jsonResult == null)
                return null;
            else
                return jsonResult.getData();
        }

        @Override
        protected void onPostExecute(UserDetail user) {
            super.onPostExecute(user);
            // The task can finish after the fragment has left its activity, and the Toast and
            // resource calls below need one.
            if (getActivity() == null) return;
            if (user != null) {
                // The spinner stays visible and the grid stays hidden here;
                // ImageTask.onPostExecute switches them once the first page arrives.
                progress_.setVisibility(View.VISIBLE);
                gridView_.setVisibility(View.GONE);
                refresh_layout_.setVisibility(View.GONE);

                userDetail = user;
                username_.setText(user.getUserName());
                imageLoader.displayImage(user.getUserPic(), avatar_, options,
                        displayListener);
                String sex;
                if (user.getSex() == 0)
                    sex = "男";
                else
                    sex = "女";
                aboutme_.setText(sex + ", " + user.getProvince() + " "
                        + user.getCity());
                praisenum_.setText("被赞" + user.getPraiseNum() + "次");
                // When the description is null, the text view keeps its layout default.
                if (user.getDescription() != null) {
                    description_.setTextColor(Color.BLACK);
                    description_.setText(user.getDescription());
                }
                // The flag is set before ImageTask starts, so when grid cells are bound they
                // already know whether to offer deletion.
                relationFlag = user.getFollowFlag();
                switchRelation();

                tab_photo_num_.setText(String.valueOf(user.getPicNum()));
                tab_glass_num_.setText(String.valueOf(user.getGlassNum()));
                tab_follows_num_
                        .setText(String.valueOf(user.getAttentionNum()));
                tab_funs_num_.setText(String.valueOf(user.getFansNum()));
                ImageTask imageTask = new ImageTask();
                imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                progress_.setVisibility(View.GONE);
                gridView_.setVisibility(View.GONE);
                refresh_layout_.setVisibility(View.VISIBLE);
                // Each retry builds a new MyTask, because an AsyncTask instance can run only once.
                refresh_.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MyTask myTask = new MyTask();
                        myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                Toast.makeText(getActivity(), "加载失败", Toast.LENGTH_SHORT).show();
            }
        }

    }

    // 关注请求
    class FollowTask extends AsyncTask<String, String, JsonResult<String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ad.show();
        }

        @Override
        protected JsonResult<String> doInBackground(String... params) {
            JsonResult<String> jsonResult = null;
            try {
                // The request is chosen from the flag: 0 follows, while 1 or 2 cancels the follow;
                // any other value sends nothing and returns null, which shows the failure toast.
                switch (relationFlag) {
                    case 0: // 关注
                        jsonResult = relationshipAction.follow(userID,
                                MyApplication.userID);
                        break;
                    case 1: // 取消关注
                    case 2: // 相互关注
                        jsonResult = relationshipAction.cancelFollow(userID,
                                MyApplication.userID);
                        break;
                    default:
                        break;
                }
            } catch (NullPointerException e) {
                // Returns whatever result was set before the exception, which is null when the
                // call did not finish.
                return jsonResult;
            }
            return jsonResult;
        }

        @Override
        protected void onPostExecute(JsonResult<String> result) {
            super.onPostExecute(result);
            if (getActivity() == null) return;
            ad.dismiss();
            if (result == null) {
                Toast.makeText(getActivity(), "操作失败", Toast.LENGTH_SHORT).show();
            } else if (result.getRet() == Constants.SUCCESS) {
                // On success the flag flips: after following it becomes 1, and after cancelling
                // from either 1 or 2 it becomes 0, so cancelling a mutual follow returns the
                // button to plain 关注.
                switch (relationFlag) {
                    case 0: // 关注
                        relationFlag = 1; // 切换为 取消关注
                        switchRelation();
                        break;
                    case 1: // 取消关注
                    case 2: // 相互关注
                        relationFlag = 0; // 切换为 关注
                        switchRelation();
                        break;
                    default:
                        break;
                }
            } else {
                // For any other return code the server's message is shown and the flag stays as it
                // was.
                Toast.makeText(getActivity(), result.getMsg(), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    // 加载图片
    class ImageTask extends AsyncTask<String, String, List<ImgInfo>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before the background work starts, so a scroll during the
            // request does not start another page.
            isLoadMore = true;
        }

        @Override
        protected List<ImgInfo> doInBackground(String... params) {
            List<ImgInfo> imgInfos = null;
            try {
                // Asks for the range from pageIndex to pageIndex + pageSize, for example 0 and 12
                // for the first page and 12 and 24 for the next; a null response surfaces as a
                // NullPointerException and becomes a null list.
                JsonResult<List<ImgInfo>> jsonResult = showAction
                        .getUserImgList(userID, MyApplication.userID, -1,
                                pageIndex, pageIndex + pageSize);
                imgInfos = jsonResult.getData();
            } catch (NullPointerException e) {
                e.printStackTrace();
                return null;
            }
            return imgInfos;
        }

        @Override
        protected void onPostExecute(List<ImgInfo> list) {
            super.onPostExecute(list);
            if (getActivity() == null) return;
            // Cleared before the result is checked, so a later scroll can try again even after a
            // failed or empty page.
            isLoadMore = false;
            // 数据加载完毕，隐藏ProgressBar
            progress_.setVisibility(View.GONE);
            gridView_.setVisibility(View.VISIBLE);
            // Only a non-empty page advances pageIndex; an empty or null page shows the
            // no-more-pictures toast and keeps the offset, so the next scroll asks for the same
            // range.
            if (list != null) {
                if (list.size() != 0) {
                    myAdapter.appendToList(list);
                    pageIndex = pageIndex + pageSize;
                } else {
                    Toast.makeText(getActivity(), "没有图片了", Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                Toast.makeText(getActivity(), "没有图片了", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    class DeleteTask extends AsyncTask<Integer, String, JsonResult<String>> {
        int position = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ad.show();
        }

        @Override
        protected JsonResult<String> doInBackground(Integer... params) {
            // The position is kept in a field so onPostExecute removes the same entry whose picID
            // was sent.
            position = params[0];
            JsonResult<String> jsonResult = null;
            try {
                // Reads the picID from the adapter's list at the long-pressed position; a null
                // response is caught below and ends as the failure toast.
                jsonResult = showAction.deleteImg(myAdapter.mList
                        .get(position).getPicID());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return jsonResult;
        }

        @Override
        protected void onPostExecute(JsonResult<String> jsonResult) {
            super.onPostExecute(jsonResult);
            if (getActivity() == null) return;
            ad.dismiss();
            if (jsonResult == null) {
                Toast.makeText(getActivity(), "操作失败", Toast.LENGTH_SHORT)
                        .show();
            } else {
                // The server's message is shown whether or not the delete succeeded; only a
                // success return code changes the list.
                Toast.makeText(getActivity(), jsonResult.getMsg(),
                        Toast.LENGTH_SHORT).show();
                if (jsonResult.getRet() == Constants.SUCCESS) {
                    // For example, with 24 pictures loaded and pageIndex 24, deleting one leaves
                    // 23 entries and pageIndex 23, so the next request starts at 23.
                    myAdapter.mList.remove(position);
                    myAdapter.notifyDataSetChanged();
                    // The server's list moved up by one too.
                    pageIndex--;
                    // The photo count comes from the loaded userDetail, is lowered by one, and is
                    // written back to both the detail and the tab label.
                    int picNum = userDetail.getPicNum();
                    picNum--;
                    userDetail.setPicNum(picNum);
                    tab_photo_num_.setText(String.valueOf(picNum));
                }
            }
        }
    }
}
