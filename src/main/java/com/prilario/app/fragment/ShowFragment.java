/*
 * Hosts a two-page ViewPager under two tab buttons and fills it from a pair of background
 * requests. onCreateView creates ShowPageAdapter and ShowAction, wires the tabs, pager and refresh
 * button, then starts MyTask. MyTask hides the pager behind a progress bar, fetches an image list
 * and a news list for the signed-in user, and on success hands both to the adapter inside a
 * ShowCategory; on failure it shows a refresh button that reruns the same task. viewpagerItem
 * tracks the selected page so changeTab can highlight the matching tab.
 */
package com.prilario.app.fragment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.prilario.app.action.ShowAction;
import com.prilario.app.adapter.ShowPageAdapter;
import com.prilario.app.application.MyApplication;
import com.prilario.app.entity.CategorysEntity;
import com.prilario.app.entity.ImgInfoList;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.entity.ShowCategory;
import com.prilario.app.entity.UserNews;
import com.prilario.app.ui.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ShowFragment extends Fragment implements View.OnClickListener {



    private ViewPager viewPager;
    private ShowPageAdapter showPageAdapter;
    private FragmentActivity mActivity;

    private ProgressBar progressBar;
    // 两个导航按钮
    private Button tab_text_left_;
    private Button tab_text_right_;
    // 游标
    private View tab_bar_left_;
    private View tab_bar_right_;
    /**
     * Index of the selected page, 0 for the left tab and anything else for the right, set by the
     * page change listener.
     */
    private int viewpagerItem = 0;

    private ShowAction showAction;

    private RelativeLayout refresh_layout_;
    private ImageView refresh_button_;

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("MainScreen");
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MainScreen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_show, container, false);
        // initData runs before initView because the pager is given the adapter built there.
        initData();
        initView(view);
        loadData();
        return view;
    }



    private void loadData(){
        new MyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    private void initData(){
        mActivity = getActivity();
        showPageAdapter = new ShowPageAdapter(mActivity);
        showAction = new ShowAction(getActivity());
    }

    private void initView(View view){
        viewPager = (ViewPager)view.findViewById(R.id.main_show_viewpager);
        // The pager gets the empty adapter now and is given it again once data arrives.
        viewPager.setAdapter(showPageAdapter);
        progressBar = (ProgressBar) view.findViewById(R.id.load_progress);
        tab_text_left_ = (Button)view.findViewById(R.id.above_tab_text_left);
        tab_text_right_ = (Button)view.findViewById(R.id.above_tab_text_right);
        tab_bar_left_ = view.findViewById(R.id.above_tab_bar_left);
        tab_bar_right_ = view.findViewById(R.id.above_tab_bar_right);

        refresh_layout_ = (RelativeLayout) view.findViewById(R.id.layout_refresh);
        refresh_button_ = (ImageView) view.findViewById(R.id.layout_refresh_button);

        // The refresh button's layout is hidden here and shown again when a load fails.
        refresh_layout_.setVisibility(View.GONE);
        tab_text_left_.setText("发现");
        tab_text_right_.setText("动态");
        // The left tab starts highlighted to match page 0, before any page change event has fired.
        tab_text_left_.setTextColor(Color.BLACK);
        tab_bar_left_.setVisibility(View.VISIBLE);

        refresh_button_.setOnClickListener(this);
        tab_text_left_.setOnClickListener(this);
        tab_text_right_.setOnClickListener(this);

        // Swipes update viewpagerItem and the tab highlight; tab taps move the pager, which fires
        // this listener, so both paths share one highlight update.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                viewpagerItem = position;
                changeTab();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.above_tab_text_left:
                // Tab taps do nothing while the pager is hidden during a load or after a failure.
                if ( viewPager.getVisibility() == View.VISIBLE ){
                    viewPager.setCurrentItem(0);
                }
                break;
            case R.id.above_tab_text_right:
                if ( viewPager.getVisibility() == View.VISIBLE ){
                    viewPager.setCurrentItem(1);
                }
                break;
            case R.id.layout_refresh_button:
                // Retrying reruns the full load, including its progress and hidden-pager state.
                new MyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }
    }


    private void changeTab(){
        // Any page other than 0 highlights the right tab and dims the left.
        if ( viewpagerItem == 0 ){
            tab_bar_left_.setVisibility(View.VISIBLE);
            tab_text_left_.setTextColor(Color.BLACK);
            tab_bar_right_.setVisibility(View.GONE);
            tab_text_right_.setTextColor(getResources().getColor(R.color.light_gray));
        }else {
            tab_bar_left_.setVisibility(View.GONE);
            tab_text_left_.setTextColor(getResources().getColor(R.color.light_gray));
            tab_bar_right_.setVisibility(View.VISIBLE);
            tab_text_right_.setTextColor(Color.BLACK);
        }
    }

    /**加载数据*/
    class MyTask extends AsyncTask<String,String,ShowCategory>{

        @Override
        protected void onPreExecute() {
            // The pager stays hidden and the progress bar stays up until a load succeeds; on
            // failure the progress bar gives way to the refresh button.
            viewPager.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            refresh_layout_.setVisibility(View.GONE);
        }

        @Override
        protected ShowCategory doInBackground(String... params) {
            ShowCategory showCategory = new ShowCategory();
            try {
                // Both requests run one after the other on this worker thread; a null result from
                // either throws below and fails the whole load.
                JsonResult<ImgInfoList> imgList = showAction.getImgs(MyApplication.userID,0,5,0,5);
                JsonResult<List<UserNews>> newsList = showAction.getNews(MyApplication.userID,0,10);
                showCategory.setImgInfoList( imgList.getData());
                showCategory.setUserNewses(newsList.getData());
            }catch (NullPointerException e){
                e.printStackTrace();
                // null tells onPostExecute the load failed, which then offers the refresh button.
                showCategory = null;
            }

            return showCategory;
        }

        @Override
        protected void onPostExecute(ShowCategory s) {
            List<CategorysEntity> mList = new ArrayList<CategorysEntity>();
            CategorysEntity c1 = new CategorysEntity();
            c1.setName("发现");
            CategorysEntity c2 = new CategorysEntity();
            c2.setName("动态");
            if ( s != null ){
                viewPager.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // The adapter takes the category list and the loaded data, and is set on the pager
                // again so the pager rebuilds its pages from it.
                showPageAdapter.addShowFragment(mList,s);
                viewPager.setAdapter(showPageAdapter);
                showPageAdapter.notifyDataSetChanged();
            }else {
                // On failure the pager stays hidden and only the refresh button is offered.
                progressBar.setVisibility(View.GONE);
                refresh_layout_.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Exposes the pager's adapter to callers holding this fragment; it is null until onCreateView
     * has run initData.
     */
    public ShowPageAdapter getShowPageAdapter() {
        return showPageAdapter;
    }
}
