/*
 * Shows the detail screen for one picture. It fetches the picture record for the id in the
 * launching intent, fills the header views, then pages that picture's comments into a list. Every
 * server call runs in an AsyncTask subclass on the thread pool executor: the background step reads
 * shared activity fields and onPostExecute updates the views. Praise, comment, send and delete all
 * read imgInfo, which only a successful MyTask assigns. The reply target (isReply, toUserID,
 * toUserName) starts at the picture's owner, switches when another user's comment is tapped, and
 * goes back to the owner after a send or a reload.
 */
package com.prilario.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilario.app.action.ShowAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.config.Constants;
import com.prilario.app.entity.Comment;
import com.prilario.app.entity.ImgInfo;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.util.DateUtil;
import com.prilario.app.util.DensityUtil;
import com.prilario.app.widget.AutoLoadListener;
import com.prilario.app.widget.MyListView;
import com.prilario.app.widget.SharePopMenu;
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

public class DetailImageActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "DetailImageActivity";
	/**
	 * Every server request in this screen goes through this object: detail, praise, comment list,
	 * send and delete.
	 */
	private ShowAction showAction;
	private ImageView avatar_, pic_, refresh_button_;
	private TextView  name_, time_, topic_, desc_, praise_, whisper_, comment_,
			share_, title_;
	private ImageButton back_;
	private ProgressBar progressBar;
	private RelativeLayout refresh_;
	private ScrollView main_;
	private EditText inputcomment_;
	private Button send_;
	private MyListView commentlist_;
	/**
	 * Null until MyTask gets a successful result. PraiseTask afterwards edits its praise flag and
	 * count in place instead of reloading.
	 */
	private ImgInfo imgInfo;
	private CommentlistAdapter commentlistAdapter;
	private InputMethodManager imm;
	private SharePopMenu sharePopMenu;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Each listener keeps its own record of URIs it has already faded in, so the fade is tracked
	 * separately for the picture and for avatars.
	 */
	private ImageLoadingListener displayListener = new DisplayListener(), avatarDisplayListener = new AvatarDisplayListener();
	/**
	 * Both option sets cache in memory and on disc. They differ only in the placeholder drawn
	 * while loading, for an empty URI, or on failure.
	 */
	DisplayImageOptions options, avatarOptions;
	private LayoutInflater mInflater;
	/**
	 * isReply is 0 for a comment on the picture and 1 for a reply to a comment's author. toUserID
	 * and toUserName name whoever the next sent comment is addressed to.
	 */
	private int picID, isReply, toUserID;
	private String toUserName;
	/**
	 * One shared wait dialog, shown by PraiseTask and DeleteCommentTask and dismissed in their
	 * onPostExecute.
	 */
	private AlertDialog ad;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters here. initView uses sharePopMenu and commentlistAdapter, which
		// initData creates. loadData's task changes views that initView looks up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_image);
		initData();
		initView();
		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// These analytics calls are paired with the ones in onPause, so that page time is measured
		// only while the screen is in the foreground.
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	private void initData() {
		// When the extra is absent, -1 is kept and passed unchanged to the detail request.
		picID = getIntent().getIntExtra("picID", -1);
		showAction = new ShowAction(this);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_default)
				.showImageForEmptyUri(R.drawable.img_default)
				.showImageOnFail(R.drawable.img_default).cacheInMemory(true)
				.cacheOnDisc(true).build();
		avatarOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.pic_portrait_default)
				.showImageForEmptyUri(R.drawable.pic_portrait_default)
				.showImageOnFail(R.drawable.pic_portrait_default)
				.cacheInMemory(true).cacheOnDisc(true).build();
		mInflater = LayoutInflater.from(this);
		commentlistAdapter = new CommentlistAdapter();
		sharePopMenu = new SharePopMenu(this);
	}

	private void initView() {
		back_ = (ImageButton) findViewById(R.id.title_back);
		title_ = (TextView) findViewById(R.id.title_text);
		progressBar = (ProgressBar) findViewById(R.id.load_progress);
		refresh_ = (RelativeLayout) findViewById(R.id.layout_refresh);
		refresh_button_ = (ImageView) findViewById(R.id.layout_refresh_button);
		main_ = (ScrollView) findViewById(R.id.detail_image_main_container);
		name_ = (TextView) findViewById(R.id.detail_image_username);
		time_ = (TextView) findViewById(R.id.detail_image_time);
		avatar_ = (ImageView) findViewById(R.id.detail_image_avatar);
		pic_ = (ImageView) findViewById(R.id.detail_image_pic);
		topic_ = (TextView) findViewById(R.id.detail_image_topic);
		desc_ = (TextView) findViewById(R.id.detail_image_desc);
		praise_ = (TextView) findViewById(R.id.detail_image_praise);
		whisper_ = (TextView) findViewById(R.id.detail_image_whisper);
		comment_ = (TextView) findViewById(R.id.detail_image_comment);
		share_ = (TextView) findViewById(R.id.detail_image_share);
		commentlist_ = (MyListView) findViewById(R.id.detail_image_commentlist);
		inputcomment_ = (EditText) findViewById(R.id.whisper_input_edittext);
		send_ = (Button) findViewById(R.id.whisper_input_send);
		sharePopMenu.initmenu();
		// Built once here and reused for every praise and delete, rather than creating a dialog
		// per task.
		ad = new  AlertDialog.Builder(this).setTitle(getResources().getString(R.string.wait)).setMessage("正在处理...").create();

		title_.setText("图片详细");
		inputcomment_.setHint("添加评论");
		back_.setOnClickListener(this);
		refresh_button_.setOnClickListener(this);
		avatar_.setOnClickListener(this);
		topic_.setOnClickListener(this);
		praise_.setOnClickListener(this);
		whisper_.setOnClickListener(this);
		comment_.setOnClickListener(this);
		share_.setOnClickListener(this);
		send_.setOnClickListener(this);
		// Scrolling near the end of the list calls callBack, which starts another page load only
		// when none is running.
		AutoLoadListener autoLoadListener = new AutoLoadListener(callBack);
		commentlist_.setOnScrollListener(autoLoadListener);
		// Kept so tapping a comment or the comment button can open the keyboard, and sending can
		// close it.
		imm = (InputMethodManager) inputcomment_.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		commentlist_.setAdapter(commentlistAdapter);
	}

	private void loadData() {
		// The first page of comments is not loaded here. MyTask starts that load once imgInfo is
		// known.
		new MyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	class ViewHolder {
		private ImageView avatar_;
		private TextView  name_, time_, content_;
	}

	class CommentlistAdapter extends BaseAdapter {

		/**
		 * Comments in display order. Server pages are appended, a sent comment goes at the end,
		 * and a deleted one is removed by its id.
		 */
		List<Comment> mList = new ArrayList<Comment>();

		/**
		 * A null list is ignored. Otherwise the whole page is appended and the list is told to
		 * redraw.
		 */
		void appendToList(List<Comment> list) {
			if (list != null) {
				mList.addAll(list);
				notifyDataSetChanged();
			}
		}

		void addItem(Comment comment) {
			if (comment != null) {
				mList.add(comment);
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
			// The id is the row position, not the comment's id. Deletion therefore passes the
			// comment id separately.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new row is inflated on each call, with convertView unused. Every row's listeners
			// are therefore bound to the current position.
			final ViewHolder holder = new ViewHolder();
			View view = mInflater.inflate(R.layout.item_comment, null);
			holder.avatar_ = (ImageView) view
					.findViewById(R.id.item_comment_avatar);
			holder.name_ = (TextView) view
					.findViewById(R.id.item_comment_username);
			holder.time_ = (TextView) view.findViewById(R.id.item_comment_time);
			holder.content_ = (TextView) view
					.findViewById(R.id.item_comment_content);

			view.setTag(holder);
			holder.name_.setText(mList.get(position).getFromUserName());
			holder.time_.setText(DateUtil.lastTimeFormat(mList.get(position)
					.getTime()));
			// isReply 0 shows the text as is, and 1 adds the reply prefix. Any other value leaves
			// the row's content text unset.
			if (mList.get(position).getIsReply() == 0) {
				holder.content_.setText(mList.get(position).getContent());
			} else if (mList.get(position).getIsReply() == 1) {
				String str = "回复 " + mList.get(position).getToUserName()
						+ ":" + mList.get(position).getContent();
				SpannableStringBuilder style = new SpannableStringBuilder(str);
				// The prefix is two characters plus a space, so the recipient's name starts at
				// index 3. For a name of length 3 the blue span covers [3, 6), ending just before
				// the colon.
				style.setSpan(new ForegroundColorSpan(getResources().getColor(
						R.color.text_blue)), 3, 3 + mList.get(position)
						.getToUserName().length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.content_.setText(style);
			}
			imageLoader.displayImage(mList.get(position).getFromUserPic(),
					holder.avatar_, avatarOptions, avatarDisplayListener);
			// Only another user's avatar opens a profile. Your own avatar in a row gets no
			// listener.
			if (mList.get(position).getFromUserID() != Integer
					.valueOf(MyApplication.userID)) {
				holder.avatar_.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(DetailImageActivity.this,
								UserDetailActivity.class);
						// The profile screen receives the user id as a String here and in the
						// header avatar handler.
						intent.putExtra("userID",
								String.valueOf(mList.get(position)
										.getFromUserID()));
						intent.putExtra("userName", mList.get(position)
								.getFromUserName());
						startActivity(intent);
					}
				});
			}
			// Tapping another user's comment makes the next send a reply to that user. Tapping
			// your own comment does nothing.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (Integer.valueOf(MyApplication.userID) != mList.get(
							position).getFromUserID()) {
						inputcomment_.requestFocus();
						toUserID = mList.get(position).getFromUserID();
						toUserName = mList.get(position).getFromUserName();
						inputcomment_.setHint("回复 " + toUserName);
						isReply = 1;
						// This flag combination shows the keyboard when it is hidden, after focus
						// has moved to the input.
						imm.toggleSoftInput(0,
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
			
			   // Only your own comments get the long-press menu, whose single item deletes the
			   // comment.
			   if(mList.get(position).getFromUserID() == Integer
						.valueOf(MyApplication.userID))
			    {
			    	view.setLongClickable(true);
			    	view.setOnLongClickListener(new View.OnLongClickListener(){
			    		CharSequence [] items={"删除"};
						@Override
						public boolean onLongClick(View v) {
							new AlertDialog.Builder(DetailImageActivity.this)
									.setTitle("选择操作").setItems(items,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Index 0 is the menu's only item.
													if (which == 0) {
														// The list position and the comment id are both
														// captured now; the task removes the comment by
														// its id when it finishes.
														new DeleteCommentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Integer[]{position,mList.get(position).getId()});
													}
												}
											}).create().show();
									return true;
						}
			    	});
			    }
		     
			
			
			return view;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.detail_image_avatar:
			Intent intent = new Intent(this, UserDetailActivity.class);
			// This case, and the whisper, comment and praise handlers, read imgInfo, which is set
			// only after a successful load.
			intent.putExtra("userID", String.valueOf(imgInfo.getUserID()));
			intent.putExtra("userName", imgInfo.getUserName());
			startActivity(intent);
			break;
		case R.id.detail_image_praise:
			// Each tap starts a new toggle request based on the current praise flag.
			new PraiseTask()
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		case R.id.detail_image_whisper:
			Intent whisperIntent = new Intent(this,ChatActivity.class);
			whisperIntent.putExtra("picUrl", imgInfo.getPicURL());
			whisperIntent.putExtra("userName", imgInfo.getUserName());
			// The chat screen receives the user id as an int, while the profile screens receive it
			// as a String.
			whisperIntent.putExtra("userID", imgInfo.getUserID());
			whisperIntent.putExtra("userPic", imgInfo.getUserPic());
			startActivity(whisperIntent);
			break;
		case R.id.detail_image_comment:
			inputcomment_.requestFocus();
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			// This makes the next send a plain comment to the picture's owner, undoing any reply
			// target chosen by tapping a comment.
			isReply = 0;
			toUserID = imgInfo.getUserID();
			toUserName = imgInfo.getUserName();
			inputcomment_.setHint("添加评论");
			break;
		case R.id.detail_image_share:
			sharePopMenu.showMenu(R.id.base_line);
			break;
		case R.id.layout_refresh_button:
			// The refresh button reloads the whole record. The comment page state is not reset, so
			// comments continue from the current index.
			new MyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		case R.id.whisper_input_send:
			// Empty input sends nothing. The text is passed as a task argument because
			// SendCommentTask.onPreExecute clears the field before the background step runs.
			if (inputcomment_.getText().length() != 0) {
				imm.hideSoftInputFromWindow(inputcomment_.getWindowToken(), 0);
				new SendCommentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,inputcomment_.getText().toString());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Toggles the praise. Flag 0 sends 1 and flag 1 sends 0. Any other flag sends nothing, so the
	 * null result shows the failure toast.
	 */
	class PraiseTask extends AsyncTask<String, String, JsonResult<String>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ad.show();
		}

		@Override
		protected JsonResult<String> doInBackground(String... params) {
			JsonResult<String> jsonResult = null;
			try {
				if (imgInfo.getPraiseFlag() == 0) {
					jsonResult = showAction.praise(imgInfo.getPicID(),
							MyApplication.userID, 1);
				} else if (imgInfo.getPraiseFlag() == 1) {
					jsonResult = showAction.praise(imgInfo.getPicID(),
							MyApplication.userID, 0);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return jsonResult;
		}

		@Override
		protected void onPostExecute(JsonResult<String> result) {
			super.onPostExecute(result);
			// The dialog is dismissed before any branch, so it closes on success, failure and
			// server error alike.
			ad.dismiss();
			if (result == null) {
				Toast.makeText(DetailImageActivity.this, "操作失败",
						Toast.LENGTH_SHORT).show();
			} else if (result.getRet() == Constants.SUCCESS && imgInfo.getPraiseFlag() == 0) {
				praise_.setSelected(true);
				praise_.setText("已赞");
				imgInfo.setPraiseFlag(1);
				imgInfo.setPraiseNum(imgInfo.getPraiseNum() + 1);
			} else if (result.getRet() == Constants.SUCCESS && imgInfo.getPraiseFlag() == 1) {
				praise_.setSelected(false);
				praise_.setText("点赞");
				imgInfo.setPraiseFlag(0);
				imgInfo.setPraiseNum(imgInfo.getPraiseNum() - 1);
			} else {
				// A non-success return code shows the server's message and leaves the praise state
				// unchanged.
				Toast.makeText(DetailImageActivity.this, result.getMsg(),
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	class MyTask extends AsyncTask<String, String, JsonResult<ImgInfo>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only the progress bar shows while loading. This hides any earlier content or refresh
			// button during a reload.
			progressBar.setVisibility(View.VISIBLE);
			refresh_.setVisibility(View.GONE);
			main_.setVisibility(View.GONE);
		}

		@Override
		protected JsonResult<ImgInfo> doInBackground(String... args) {
			JsonResult<ImgInfo> result = null;
			// 向服务器发送需要的参数进行查询
			try {
				// A NullPointerException from the request is caught and leaves result null, which
				// onPostExecute treats as a load failure.
				result = showAction.imgDetail(picID, MyApplication.userID);

			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return result;

		}

		@Override
		protected void onPostExecute(JsonResult<ImgInfo> result) {
			super.onPostExecute(result);
			// A null result means the request threw; a non-zero ret shows the server message. In
			// both the refresh button is shown, so the view is never shown without its picture.
			if (result == null) {
				progressBar.setVisibility(View.GONE);
				refresh_.setVisibility(View.VISIBLE);
				main_.setVisibility(View.GONE);
				Toast.makeText(DetailImageActivity.this, "加载失败",
						Toast.LENGTH_SHORT).show();
			} else {
				progressBar.setVisibility(View.GONE);
				// The refresh button and the main content are exclusive: success shows only the
				// content, and any other code shows only the refresh button.
				refresh_.setVisibility(result.getRet() == Constants.SUCCESS ? View.GONE : View.VISIBLE);
				main_.setVisibility(result.getRet() == Constants.SUCCESS ? View.VISIBLE : View.GONE);
				if (result.getRet() == Constants.SUCCESS) {
					imgInfo = result.getData();
					imageLoader.displayImage(imgInfo.getUserPic(), avatar_,
							avatarOptions, avatarDisplayListener);
					imageLoader.displayImage(imgInfo.getPicURL(), pic_, options,
							displayListener);
					name_.setText(imgInfo.getUserName());
					topic_.setText(imgInfo.getTheme());
					// A null description hides its view. An empty string still shows an empty
					// view.
					if (imgInfo.getDescription() != null)
						desc_.setText(imgInfo.getDescription());
					else
						desc_.setVisibility(View.GONE);
					if (imgInfo.getPraiseFlag() == 1) {
						praise_.setSelected(true);
						praise_.setText("已赞");
					} else {
						praise_.setSelected(false);
						praise_.setText("点赞");
					}
					time_.setText(DateUtil.lastTimeFormat(imgInfo.getTime()));
					// A reload sets the reply target back to the picture's owner as a plain
					// comment.
					toUserID = imgInfo.getUserID();
					toUserName = imgInfo.getUserName();
					isReply = 0;
					// The first page of comments is fetched here for every picture: the list lies
					// at full height in the ScrollView, so its auto-load callback never fires.
					new GetCommentsTask()
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					Toast.makeText(DetailImageActivity.this, result.getMsg(),
							Toast.LENGTH_SHORT).show();
				}
			}

		}

	}

	/**
	 * Index of the next comment to request and the page size; a page holds up to 200 comments.
	 * While a page is on its way no other is asked for.
	 */
	private int commentPageIndex = 0, commentPageSize = 200;
	/**
	 * Set on the UI thread in onPreExecute and cleared in onPostExecute. It is the flag callBack
	 * checks before starting a load.
	 */
	private boolean commentsLoading = false;

	class GetCommentsTask extends
			AsyncTask<String, String, JsonResult<List<Comment>>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			commentsLoading = true;
		}

		@Override
		protected JsonResult<List<Comment>> doInBackground(String... args) {
			JsonResult<List<Comment>> result = null;
			// 向服务器发送需要的参数进行查询
			try {
				// The range runs from the current index to index plus page size: 0 to 200 first,
				// then 200 to 400.
				result = showAction.getCommentList(imgInfo.getPicID(),
						commentPageIndex, commentPageIndex + commentPageSize);

			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return result;

		}

		@Override
		protected void onPostExecute(JsonResult<List<Comment>> result) {
			super.onPostExecute(result);
			// Cleared before checking the result, so a failed or empty load still lets the next
			// scroll try again.
			commentsLoading = false;
			if (result != null) {
				if (result.getRet() == Constants.SUCCESS) {
					// The index advances by the full page size only for a non-empty page. If 37
					// comments come back, the next request still starts at 200. An empty page
					// keeps the index, so the same range is asked for again.
					if (result.getData().size() != 0) {
						commentlistAdapter.appendToList(result.getData());
						commentPageIndex += commentPageSize;
					}
				} else {
					Toast.makeText(DetailImageActivity.this, result.getMsg(),
							Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	class SendCommentTask extends
			AsyncTask<String, String, JsonResult<Comment>> {
		/**
		 * Copied from the argument in the background step so onPostExecute can build the local
		 * comment with the sent text.
		 */
		String content;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The input is cleared as soon as the task starts, before the server answers. A failed
			// send therefore loses the typed text.
			inputcomment_.clearFocus();
			inputcomment_.setText("");
			inputcomment_.setHint("添加评论");
		}

		@Override
		protected JsonResult<Comment> doInBackground(String... args) {
			JsonResult<Comment> result = null;
			// 向服务器发送需要的参数进行查询
			try {
				content = args[0];
				// The user id, reply flag and target id are all sent as strings, read from the
				// fields at the moment the background step runs.
				result = showAction.sendComment(imgInfo.getPicID(),
						MyApplication.userID, String.valueOf(toUserID), content,
						String.valueOf(isReply));
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return result;

		}

		@Override
		protected void onPostExecute(JsonResult<Comment> result) {
			super.onPostExecute(result);
			if (result == null) {
				Toast.makeText(DetailImageActivity.this, "操作失败",
						Toast.LENGTH_SHORT).show();
			} else if (result.getRet() == Constants.SUCCESS) {
				// The new row is built locally from the server's id plus the values just sent, so
				// the list is not reloaded. Its time comes from the device clock.
				Comment comment = new Comment();
				comment.setId(result.getData().getId());
				comment.setContent(content);
				comment.setIsReply(isReply);
				comment.setFromUserPic(MyApplication.userPic);
				comment.setFromUserID(Integer.valueOf(MyApplication.userID));
				comment.setFromUserName(MyApplication.userName);
				comment.setToUserID(toUserID);
				comment.setToUserName(toUserName);
				comment.setTime(System.currentTimeMillis());
				commentlistAdapter.addItem(comment);
				// After a successful send the target goes back to the picture's owner, so the next
				// send is a plain comment again.
				isReply = 0;
				toUserID = imgInfo.getUserID();
				toUserName = imgInfo.getUserName();
				// Scrolls to the bottom so the comment just added at the end of the list is
				// visible.
				main_.fullScroll(ScrollView.FOCUS_DOWN);
				Toast.makeText(DetailImageActivity.this, result.getMsg(),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(DetailImageActivity.this, result.getMsg(),
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	class DeleteCommentTask extends
			AsyncTask<Integer, String, JsonResult<String>> {
		int commentID;
		int position;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ad.show();
		}

		@Override
		protected JsonResult<String> doInBackground(Integer... args) {
			JsonResult<String> result = null;
			// 向服务器发送需要的参数进行查询
			try {
				// Argument 0 is the list position and argument 1 is the comment id. Only the id is
				// used once the request finishes.
				position=args[0];
				commentID=args[1];
				
				result = showAction.deleteComment(commentID);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return result;

		}

		@Override
		protected void onPostExecute(JsonResult<String> result) {
			super.onPostExecute(result);
			ad.dismiss();
			if (result == null) {
				Toast.makeText(DetailImageActivity.this, "操作失败",
						Toast.LENGTH_SHORT).show();
			} else  {
				if(result.getRet()==Constants.SUCCESS){
					// Removal is by comment id, not by the position captured at long-press time,
					// which an append or another delete in between can make stale.
					for (Comment c : commentlistAdapter.mList)
						if (c.getId() == commentID) {
							commentlistAdapter.mList.remove(c);
							// Leaving the for-each right after remove stops iteration over the
							// changed list, which would otherwise throw
							// ConcurrentModificationException.
							break;
						}
					commentlistAdapter.notifyDataSetChanged();
				}
				// The server message is shown for both success and failure codes. The dialog was
				// already dismissed above.
				Toast.makeText(DetailImageActivity.this, result.getMsg(),
						Toast.LENGTH_SHORT).show();
			} 
		}
	}

	
	/**
	 * Handles the main picture. On success it lays the view out at full width and 350 dp tall,
	 * fades the image in the first time its URI is shown, and passes the bitmap to the share menu.
	 * On failure it uses the same layout with the default image.
	 */
	class DisplayListener extends SimpleImageLoadingListener {

		final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(
								DetailImageActivity.this, 350));
				imageView.setLayoutParams(lp);
				imageView.setBackgroundColor(getResources().getColor(
						R.color.img_bg));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// Membership is checked per URI, so reloading the same picture skips the fade.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
				// The share menu's image and caption are set each time the picture finishes
				// loading. The caption is built from the owner's name and imgInfo's glass label,
				// and imgInfo is already assigned because the load starts only after it.
				sharePopMenu.setMenu(loadedImage, imageUri, imgInfo
						.getUserName()
						+ "试戴了"
						+ imgInfo.getGlassLabel() + "，颜值爆表，你打几分？");
			} else {
				ImageView imageView = (ImageView) view;
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(
								DetailImageActivity.this, 350));
				imageView.setLayoutParams(lp);
				imageView.setBackgroundColor(getResources().getColor(
						R.color.img_bg));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setImageResource(R.drawable.img_default);
			}
		}
	}
	/**
	 * Handles the header avatar and every comment row avatar. It gives each a 36 dp square with 10
	 * dp margins. Loaded avatars are center-cropped, and failures show the default portrait.
	 */
	class AvatarDisplayListener extends SimpleImageLoadingListener {

		final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						DensityUtil.dip2px(DetailImageActivity.this, 36),
						DensityUtil.dip2px(DetailImageActivity.this, 36));
				lp.setMargins(DensityUtil.dip2px(DetailImageActivity.this, 10),
						DensityUtil.dip2px(DetailImageActivity.this, 10),
						DensityUtil.dip2px(DetailImageActivity.this, 10),
						DensityUtil.dip2px(DetailImageActivity.this, 10));
				imageView.setLayoutParams(lp);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// One listener instance serves all rows, so an author with several comments gets
				// the fade only on the first avatar that loads.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			} else {
				ImageView imageView = (ImageView) view;
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						DensityUtil.dip2px(DetailImageActivity.this, 36),
						DensityUtil.dip2px(DetailImageActivity.this, 36));
				lp.setMargins(DensityUtil.dip2px(DetailImageActivity.this, 10),
						DensityUtil.dip2px(DetailImageActivity.this, 10),
						DensityUtil.dip2px(DetailImageActivity.this, 10),
						DensityUtil.dip2px(DetailImageActivity.this, 10));
				imageView.setLayoutParams(lp);
				imageView.setImageResource(R.drawable.pic_portrait_default);
			}
		}
	}

	/**
	 * A scroll-triggered load starts no task while a page is still on its way, so two loads never
	 * read the same page index and append the same comments twice.
	 */
	AutoLoadListener.AutoLoadCallBack callBack = new AutoLoadListener.AutoLoadCallBack() {
		@Override
		public void execute() {
			if (!commentsLoading)
				new GetCommentsTask()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	};
}
