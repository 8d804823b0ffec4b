package com.prilario.app.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prilario.app.action.ShowAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.entity.ImgInfo;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.util.DateUtil;
import com.prilario.app.widget.AutoLoadListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论 of the product in the int extra "productID". No endpoint serves product reviews, so this
 * lists what buyers wrote on their show pictures tagged with the product: name, text and time.
 * Pictures posted without a description are left out.
 */
public class DetailProductCommentsActivity extends Activity implements View.OnClickListener {

	private ImageButton back_;
	private TextView title_;
	private ListView listview_;
	private ProgressBar progress_;
	private TextView empty_;

	private ShowAction showAction;
	private MyAdapter myAdapter;

	private int productID;
	/**
	 * Paging over the pictures: start of the next page; loading stops once a page comes back
	 * short.
	 */
	private int pageIndex = 0;
	private int pageSize = 20;
	private boolean isLoading = false;
	private boolean hasMore = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_comments);
		productID = getIntent().getIntExtra("productID", 0);
		showAction = new ShowAction(this);
		myAdapter = new MyAdapter();

		back_ = (ImageButton) findViewById(R.id.title_back);
		title_ = (TextView) findViewById(R.id.title_text);
		listview_ = (ListView) findViewById(R.id.product_comments_listview);
		progress_ = (ProgressBar) findViewById(R.id.load_progress);
		empty_ = (TextView) findViewById(R.id.product_comments_empty);
		title_.setText("评论");
		back_.setOnClickListener(this);
		listview_.setAdapter(myAdapter);
		listview_.setOnScrollListener(new AutoLoadListener(callBack));
		loadData();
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

	private void loadData() {
		new CommentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	AutoLoadListener.AutoLoadCallBack callBack = new AutoLoadListener.AutoLoadCallBack() {

		@Override
		public void execute() {
			if (!isLoading && hasMore) {
				loadData();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		}
	}

	class CommentTask extends AsyncTask<String, String, List<ImgInfo>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
		}

		@Override
		protected List<ImgInfo> doInBackground(String... params) {
			// "-1" as the target user asks for the pictures of every user.
			JsonResult<List<ImgInfo>> jsonResult = showAction.getUserImgList(
					"-1", MyApplication.userID, productID, pageIndex,
					pageIndex + pageSize);
			if (jsonResult == null)
				return null;
			else
				return jsonResult.getData();
		}

		@Override
		protected void onPostExecute(List<ImgInfo> list) {
			super.onPostExecute(list);
			isLoading = false;
			progress_.setVisibility(View.GONE);
			listview_.setEmptyView(empty_);
			if (list == null) {
				empty_.setText("加载失败");
				return;
			}
			if (list.size() < pageSize)
				hasMore = false;
			pageIndex = pageIndex + pageSize;
			List<ImgInfo> written = new ArrayList<ImgInfo>();
			for (ImgInfo imgInfo : list) {
				if (imgInfo.getDescription() != null
						&& !"".equals(imgInfo.getDescription()))
					written.add(imgInfo);
			}
			myAdapter.appendToList(written);
			// A page of pictures without text shows nothing new, so the next page is asked at
			// once rather than waiting for a scroll that cannot happen.
			if (written.size() == 0 && hasMore)
				loadData();
		}
	}

	class MyAdapter extends BaseAdapter {
		List<ImgInfo> mList = new ArrayList<ImgInfo>();

		void appendToList(List<ImgInfo> list) {
			mList.addAll(list);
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(
						DetailProductCommentsActivity.this).inflate(
						R.layout.item_product_comment, null);
				holder.name_ = (TextView) convertView
						.findViewById(R.id.item_product_comment_name);
				holder.content_ = (TextView) convertView
						.findViewById(R.id.item_product_comment_content);
				holder.time_ = (TextView) convertView
						.findViewById(R.id.item_product_comment_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ImgInfo imgInfo = mList.get(position);
			holder.name_.setText(imgInfo.getUserName());
			holder.content_.setText(imgInfo.getDescription());
			holder.time_.setText(DateUtil.lastTimeFormat(imgInfo.getTime()));
			return convertView;
		}
	}

	class ViewHolder {
		private TextView name_;
		private TextView content_;
		private TextView time_;
	}
}
