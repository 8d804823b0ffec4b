/*
 * Shows one user's follow list or fan list, chosen by type, as a paged list with a follow toggle
 * on each row. onCreateView reads userID and type from the arguments, builds the busy dialog and
 * starts the first load. Each load runs MyTask off the main thread, which asks RelationshipAction
 * for fifteen rows from startIndex and appends them to MyAdapter. startIndex is the shared paging
 * cursor: it grows by 15 per page and drops to -1 once a page comes back null, after which
 * load-more requests fetch nothing. Tapping a row's button runs FollowTask, which flips that row's
 * follow flag on success; tapping the avatar opens UserDetailActivity.
 */
package com.prilario.app.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilario.app.action.RelationshipAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.config.Constants;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.entity.UserRelationship;
import com.prilario.app.ui.R;
import com.prilario.app.ui.UserDetailActivity;
import com.prilario.app.util.DensityUtil;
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

@SuppressLint("ValidFragment")
public class RelationshipListFragment extends BaseListFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        listview.setXListViewListener(this);
        // initData must run before loadData, since the task reads the userID, type,
        // relationshipAction and adapter that it sets up.
        initData();
        initView();
        loadData();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics page tracking, started here and ended in onPause so each visible stretch is
        // counted once.
        MobclickAgent.onPageStart("MainScreen");
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MainScreen");
    }

    /**
     * Modal dialog that FollowTask shows for the length of each follow or unfollow request.
     */
    private AlertDialog ad;
    private void initView(){
        ad = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.wait))
                .setMessage("正在处理...")
                .create();
    }

    private void initData(){
        // Reads from the arguments rather than the constructor fields, so a fragment rebuilt
        // through the empty constructor still gets its user and list type.
        userID = getArguments().getString("userID");
        type = getArguments().getInt("type");
        relationshipAction = new RelationshipAction(getActivity());
        // Loading, empty-URI and failed images all fall back to the default portrait; loaded
        // images are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic_portrait_default)
                .showImageForEmptyUri(R.drawable.pic_portrait_default)
                .showImageOnFail(R.drawable.pic_portrait_default)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        myAdapter = new MyAdapter();
    }
    private RelationshipAction relationshipAction;
    private MyAdapter myAdapter;
    private void loadData(){
        new MyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**加载数据*/
    class MyTask extends AsyncTask<String,String,List<UserRelationship>>{
        @Override
        protected List<UserRelationship> doInBackground(String... params) {
            List<UserRelationship> data = null;
            // A startIndex of -1 marks that paging has ended, so no request is made and null is
            // returned again.
            if ( startIndex >= 0){
                try {
                    // Type 0 fetches whom the user follows, any other value the user's fans; both
                    // ask for the range startIndex to startIndex+15, e.g. 30 to 45 on the third
                    // page.
                    if ( type == 0 ){
                        JsonResult<List<UserRelationship>> jsonResult = relationshipAction.getFollowList(userID,startIndex,startIndex+15);
                        data = jsonResult.getData();
                    }else {
                        JsonResult<List<UserRelationship>> jsonResult = relationshipAction.getFansList(userID,startIndex,startIndex+15);
                        data = jsonResult.getData();
                    }
                }catch (NullPointerException e){
                    // A null jsonResult throws here and leaves data null, which onPostExecute
                    // treats as the end of the list.
                    e.printStackTrace();
                }
            }
            return data;
        }

        @Override
        protected void onPostExecute(List<UserRelationship> mList) {
            super.onPostExecute(mList);
            // The first page comes from onCreateView rather than a load-more gesture, so only
            // later loads stop the list's load-more indicator.
            if ( startIndex != 0 ){
                listview.stopLoadMore();
            }
            if ( mList != null ){
                // The cursor advances by a full page whatever the returned size, so after pages at
                // 0 and 15 the next request starts at 30.
                startIndex += 15;
                myAdapter.appendToList(mList);
                // The adapter is set with the first page only; later pages just extend it, so the
                // list stays where the user scrolled to.
                if (listview.getAdapter() == null)
                    listview.setAdapter(myAdapter);
            }else {
                // A null page ends paging: later onLoadMore calls make no request because
                // doInBackground skips negative indexes.
                startIndex = -1;
            }
        }
    }

    /**关注或取消关注*/
    class FollowTask extends AsyncTask<Integer,String,JsonResult<String>>{
        /**
         * Row index and its flag at request time, kept so onPostExecute updates the same row it
         * acted on.
         */
        int position = 0;
        int followFlag = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ad.show();
        }

        @Override
        protected JsonResult<String> doInBackground(Integer... params) {
            JsonResult<String> jsonResult = null;
            position = params[0];
            // The flag picks the call: 0 follows, 1 or 2 unfollows, and any other value makes no
            // request, leaving the result null so a failure toast is shown.
            followFlag = myAdapter.mList.get(position).getFollowFlag();
            try {
                switch (followFlag){
                    case 0:
                        // Both calls pass the row's user first and the signed-in user from
                        // MyApplication second.
                        jsonResult = relationshipAction.follow(String.valueOf(myAdapter.mList.get(position).getUserID()), MyApplication.userID);
                        break;
                    case 1:
                    case 2:
                        jsonResult = relationshipAction.cancelFollow(String.valueOf(myAdapter.mList.get(position).getUserID()), MyApplication.userID);
                        break;
                }
            }catch (NullPointerException e){

            }
            return jsonResult;
        }

        @Override
        protected void onPostExecute(JsonResult<String> result) {
            super.onPostExecute(result);
            // Stops before touching the dialog or showing toasts once the fragment is no longer
            // attached to an activity.
            if (getActivity() == null) return;
            ad.dismiss();
            if ( result == null ){
                Toast.makeText(getActivity(),"操作失败",Toast.LENGTH_SHORT).show();
            }else if ( result.getRet() == Constants.SUCCESS ){
                // On success 0 becomes 1, while 1 and 2 both become 0, so a cancelled mutual
                // follow shows the plain follow button.
                if ( followFlag == 0 ){
                    myAdapter.mList.get(position).setFollowFlag(1);
                }else {
                    myAdapter.mList.get(position).setFollowFlag(0);
                }
                myAdapter.notifyDataSetChanged();
            }else {
                // A request the server rejected shows the server's own message.
                Toast.makeText(getActivity(),result.getMsg(),Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        // Each load-more gesture fetches the next page starting at startIndex.
        loadData();
    }


    /**适配器*/
    class MyAdapter extends BaseAdapter{
        /**
         * Rows in display order; pages are only appended, and the position given to FollowTask
         * indexes this list.
         */
        List<UserRelationship> mList = new ArrayList<UserRelationship>();
        public void appendToList(List<UserRelationship> aList) {
            // A null page leaves the list and the view unchanged.
            if (aList == null) {
                return;
            }
            mList.addAll(aList);
            notifyDataSetChanged();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled convertView keeps its child views in a ViewHolder tag, so findViewById
            // runs only when a row is first inflated.
            if ( convertView == null ){
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_user_relationship,null);
                holder.pic_ = (ImageView) convertView.findViewById(R.id.item_user_relationship_pic);
                holder.name_ = (TextView) convertView.findViewById(R.id.item_user_relationship_name);
                holder.description_ = (TextView) convertView.findViewById(R.id.item_user_relationship_description);
                holder.button_ = (Button) convertView.findViewById(R.id.item_user_relationship_button);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }

            UserRelationship userRelationship = mList.get(position);
            holder.name_.setText(userRelationship.getUserName());
            // A null description hides its TextView; a present one makes it visible again, since a
            // recycled row may have hidden it.
            if ( userRelationship.getDescription() == null ){
                holder.description_.setVisibility(View.GONE);
            }else {
                holder.description_.setVisibility(View.VISIBLE);
                holder.description_.setText(userRelationship.getDescription() );
            }
            // The shared listener resizes the avatar once the image loads or fails.
            imageLoader.displayImage(userRelationship.getUserPic(),holder.pic_,options,displayListener);

            // Flag -1 hides the whole row; every other flag shows it, as a recycled view may have
            // been hidden.
            convertView.setVisibility(View.VISIBLE);
            switch (userRelationship.getFollowFlag()){
                case -1:
                    convertView.setVisibility(View.GONE);
                    break;
                // Flag 0 means not following and shows an orange follow button; 1 (following) and
                // 2 (mutual) show grey buttons that unfollow on tap.
                case 0:
                    holder.button_.setTextAppearance(getActivity(),R.style.button_attention);
                    holder.button_.setBackgroundColor(getResources().getColor(R.color.light_orange));
                    holder.button_.setText("关注");
                    break;
                case 1:
                    holder.button_.setTextAppearance(getActivity(),R.style.button_cancel_attention);
                    holder.button_.setBackgroundColor(getResources().getColor(R.color.light_gray));
                    holder.button_.setText("取消关注");
                    break;
                case 2:
                    holder.button_.setTextAppearance(getActivity(),R.style.button_allattention);
                    holder.button_.setBackgroundColor(getResources().getColor(R.color.light_gray));
                    holder.button_.setText("相互关注");
                    break;
            }

            // Listeners are set on every bind so a recycled row acts on its current position, not
            // the one it was first built for.
            holder.button_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new FollowTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
                }
            });

            holder.pic_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), UserDetailActivity.class);
                    // The detail screen gets the user ID as a string together with the display
                    // name.
                    intent.putExtra("userID",String.valueOf(mList.get(position).getUserID()));
                    intent.putExtra("userName",mList.get(position).getUserName());
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }
    /**
     * Child views of one row, stored as that row's tag by getView.
     */
    class ViewHolder{
        private ImageView pic_;
        private TextView name_;
        private TextView description_;
        private Button button_;
    }



    /**图片显示配置*/
    class DisplayListener extends SimpleImageLoadingListener {
        /**
         * URIs that have already faded in once; the fade plays only on a URI's first completed
         * load, so scrolling back shows images without animating.
         */
        final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Stops if the fragment is detached, since pixel sizes are converted through the
            // activity.
            if (getActivity() == null) return;
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // Both branches fix the avatar at 45dp square with 10dp margins on every side,
                // converted to pixels.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DensityUtil.dip2px(getActivity(),45), DensityUtil.dip2px(getActivity(),45));
                lp.setMargins(DensityUtil.dip2px(getActivity(),10),DensityUtil.dip2px(getActivity(),10),DensityUtil.dip2px(getActivity(),10),DensityUtil.dip2px(getActivity(),10));
                imageView.setLayoutParams(lp);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }else {
                // A completed load with no bitmap shows the default portrait instead.
                ImageView imageView = (ImageView) view;
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DensityUtil.dip2px(getActivity(),45), DensityUtil.dip2px(getActivity(),45));
                lp.setMargins(DensityUtil.dip2px(getActivity(),10),DensityUtil.dip2px(getActivity(),10),DensityUtil.dip2px(getActivity(),10),DensityUtil.dip2px(getActivity(),10));
                imageView.setLayoutParams(lp);
                imageView.setImageResource(R.drawable.pic_portrait_default);
            }
        }
    }
    private ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    /**
     * One listener for every row, so its record of shown URIs covers the whole list.
     */
    private ImageLoadingListener displayListener = new DisplayListener();

    private String userID;//这个这个人的id
    /**
     * 0 selects the follow list and any other value the fan list, as tested in doInBackground.
     */
    private int type;
    /**
     * Index of the next row to request, advanced by 15 per page, or -1 once paging has ended.
     */
    private int startIndex = 0;//开始第几条数据
    /**
     * @param userID,this userID
     * @param type, 0为关注列表，1为粉丝列表
     * */
    public RelationshipListFragment(String userID,int type) {
        this.userID = userID;
        this.type = type;
        // Kept in the arguments too, so a fragment the system rebuilds shows the same list.
        Bundle args = new Bundle();
        args.putString("userID", userID);
        args.putInt("type", type);
        setArguments(args);
    }

    /**
     * Used when the system rebuilds the fragment, which then relies on the arguments stored by the
     * other constructor.
     */
    public RelationshipListFragment() {
    }
}
