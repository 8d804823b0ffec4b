/*
 * Shows the chat conversations as a list. On view creation it builds a ChatService for the
 * activity and the avatar display options, finds the list view, then fills a WhisperAdapter from
 * chatService.chatList(). Each row shows the last message, the user name, an unread badge with a
 * ceiling, and an avatar loaded through the shared ImageLoader; DisplayListener sizes the avatar
 * view once loading finishes. updateList reloads the rows from the service, and tapping a row
 * opens ChatActivity for that user.
 */
package com.prilario.app.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilario.app.db.service.ChatService;
import com.prilario.app.entity.ChatEntity;
import com.prilario.app.ui.ChatActivity;
import com.prilario.app.ui.R;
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

public class MessageWhisperFragment extends Fragment implements View.OnClickListener {
	/**
	 * Process-wide ImageLoader singleton; every row's avatar goes through it with the options
	 * built in initData.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	/**
	 * One listener instance serves every row, so its record of already shown URIs spans the
	 * fragment's whole life.
	 */
	private ImageLoadingListener displayListener = new DisplayListener();
	private ChatService chatService;
	private ListView listview_;
	private WhisperAdapter whisperAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_message_whisper,
				container, false);
		// Order matters: loadData reads listview_, set by initView, and chatService, set by
		// initData.
		initData();
		initView(view);
		loadData();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics page start here pairs with the page end in onPause under the same page name.
		MobclickAgent.onPageStart("MainScreen");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}

	private void loadData() {
	
		// Swaps in a new, empty adapter, attaches it, then appends the service's conversations, so
		// rows appear on first layout.
		whisperAdapter=new WhisperAdapter();
		listview_.setAdapter(whisperAdapter);

		whisperAdapter.appendToList(chatService.chatList());

	}

	private void initView(View view) {

		listview_=(ListView) view.findViewById(R.id.fragment_message_whisper_listview);
	

	}

	private void initData() {

		chatService = new ChatService(getActivity());
		// The default portrait covers three cases: while loading, for an empty URI, and on
		// failure. Results are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.pic_portrait_default)
		.showImageForEmptyUri(R.drawable.pic_portrait_default)
		.showImageOnFail(R.drawable.pic_portrait_default)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
		whisperAdapter=new WhisperAdapter();
		
		
	}

	
	/**
	 * Resizes each avatar view to a 45dp square centred in its RelativeLayout parent with centre
	 * crop. A loaded bitmap fades in only the first time its URI is seen, and a null bitmap falls
	 * back to the default portrait.
	 */
	class DisplayListener extends SimpleImageLoadingListener {

		final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// dip2px needs the activity as context, so a completion arriving after the fragment is
			// detached is dropped.
			if (getActivity() == null) return;
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						DensityUtil.dip2px(getActivity(), 45), DensityUtil
								.dip2px(getActivity(), 45));
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				imageView.setLayoutParams(lp);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// displayedImages only grows, so a recycled row showing an avatar again skips the
				// 500ms fade.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			} else {
				ImageView imageView = (ImageView) view;
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						DensityUtil.dip2px(getActivity(), 45), DensityUtil
								.dip2px(getActivity(), 45));
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				imageView.setLayoutParams(lp);
				imageView.setImageResource(R.drawable.pic_portrait_default);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}

		}
	}

	/**
	 * Replaces all rows with the service's current list. The adapter is null only before
	 * onCreateView has run initData, and in that case nothing happens.
	 */
	public void updateList(){
		if (whisperAdapter!=null) {
			whisperAdapter.refresh(chatService.chatList());
		}
	}
	
	
	 class WhisperAdapter extends BaseAdapter{
		
		
		 List<ChatEntity> mList=new ArrayList<ChatEntity>();
			/**
			 * Adds after the existing rows. A null list is ignored.
			 */
			public void appendToList(List<ChatEntity> list) {
				if (list!=null) {
					mList.addAll(list);
					notifyDataSetChanged();
				}
			}
			
			/**
			 * A null list keeps the current rows instead of clearing them.
			 */
			public void refresh(List<ChatEntity>list){
				if (list!=null) {
					mList.clear();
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
				ViewHolder holder;
				// Inflates the row once and caches its child views in a ViewHolder tag, so
				// recycled rows skip findViewById.
				if (convertView==null) {
					holder=new ViewHolder();
					convertView=LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_whisper, null);
					holder.pic_=(ImageView) convertView.findViewById(R.id.item_fragment_whisper_avatar);
					holder.name_=(TextView) convertView.findViewById(R.id.item_fragment_whisper_name);
					holder.lastmsg_=(TextView) convertView.findViewById(R.id.item_fragment_whisper_lastmsg);
					holder.newcounts_=(TextView) convertView.findViewById(R.id.item_fragment_whisper_newcounts);
					convertView.setTag(holder);
				}else {
					holder=(ViewHolder) convertView.getTag();
				}
				
				holder.lastmsg_.setText(mList.get(position).getLastMsg());
				holder.name_.setText(mList.get(position).getUserName());
				
				// Badge examples: 150 shows "99+", 0 hides the badge, 7 shows "7". A negative
				// count falls to the last branch and is shown as its number.
				if (mList.get(position).getNewMsgCount()>99) {
					holder.newcounts_.setText("99+");
					holder.newcounts_.setVisibility(View.VISIBLE);
				}else if (mList.get(position).getNewMsgCount()==0) {
					
					holder.newcounts_.setVisibility(View.GONE);
				}else {
					holder.newcounts_.setVisibility(View.VISIBLE);
					holder.newcounts_.setText(String.valueOf(mList.get(position).getNewMsgCount()));
				}
				
				// The avatar URL goes to the shared loader, and DisplayListener then fixes the
				// view's size and scale.
				imageLoader.displayImage(mList.get(position).getUserAvatar(), holder.pic_, options, displayListener);
				
				
				// A new listener is set on each bind. It reads mList at click time for the
				// captured position, so after a refresh it uses whatever row is then at that
				// position.
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent whisperIntent=new Intent(getActivity(), ChatActivity.class);
						// The avatar URL is sent under both "picUrl" and "userPic".
						whisperIntent.putExtra("picUrl", mList.get(position).getUserAvatar());
						whisperIntent.putExtra("userName", mList.get(position).getUserName());
						whisperIntent.putExtra("userID", Integer.valueOf(mList.get(position).getUserID()));
						whisperIntent.putExtra("userPic", mList.get(position).getUserAvatar());
						startActivity(whisperIntent);
						
					}
				});
				
				
				return convertView;
			}
		 
	 } 
	 /**
	  * Caches a row's avatar, name, last message and badge views.
	  */
	 class ViewHolder{
		 private ImageView pic_;
		 private TextView name_;
		 private TextView lastmsg_;
		 private TextView newcounts_;
	 }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}
	}

	

}
