package com.prilario.app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prilario.app.entity.ImgInfo;
import com.prilario.app.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论 of the product in the int extra "productID". No endpoint serves product reviews, so this
 * lists what buyers wrote on their show pictures tagged with the product: name, text and time.
 * Pictures posted without a description are left out.
 */
public class DetailProductCommentsActivity extends TryGlassesListActivity {

	private CommentAdapter commentAdapter;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_product_comments);
		// Set here because the parent calls initView before its first loadData, so even the first
		// request asks for 20.
		pageSize = 20;
		commentAdapter = new CommentAdapter();
		title_ = (TextView) findViewById(R.id.title_text);
		list_ = (ListView) findViewById(R.id.product_comments_listview);
		empty_ = (TextView) findViewById(R.id.product_comments_empty);
		title_.setText("评论");
		list_.setAdapter(commentAdapter);
	}

	@Override
	protected void showPage(List<ImgInfo> list) {
		// hasMore was already set from the unfiltered page size, so dropping pictures does not end
		// paging early.
		List<ImgInfo> written = new ArrayList<ImgInfo>();
		for (ImgInfo imgInfo : list) {
			// Null and empty descriptions are dropped; text made only of spaces is kept.
			if (imgInfo.getDescription() != null
					&& !"".equals(imgInfo.getDescription()))
				written.add(imgInfo);
		}
		commentAdapter.appendToList(written);
		// A page of pictures without text shows nothing new, so the next page is asked at
		// once rather than waiting for a scroll that cannot happen.
		if (written.size() == 0 && hasMore)
			loadData();
	}

	class CommentAdapter extends MyAdapter {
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
			// mList is the parent adapter's list and holds only pictures with text.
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
