/*
 * Home screen with two product pages, SUNGLASS at page 0 and SHORTGLASS at page 1, plus sort
 * buttons and colour, material and crowd spinners. onCreateView resets state in initData, wires
 * the widgets in initView, and then loadData starts MyTask. The task hides the pager, fetches each
 * category in the background, and on success fills the adapter, collects the two page fragments
 * into fragmentList and installs the page listener. On failure it shows a refresh button, which
 * runs the task again. productOptionsList keeps one options object per page, indexed by
 * viewpagerItem; spinners and sort buttons write into the current page's entry, sort clicks run a
 * search on that page's fragment, and a page switch copies the stored options back onto the
 * widgets through setOpt.
 */
package com.prilario.app.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prilario.app.action.EcAction;
import com.prilario.app.adapter.PrilarioPageAdapter;
import com.prilario.app.entity.CategorysEntity;
import com.prilario.app.entity.Glasses;
import com.prilario.app.entity.ProductOptions;
import com.prilario.app.ui.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页界面显示
 * */
@SuppressLint("ValidFragment")
public class PrilarioFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "PrilarioFragment";
	/**
	 * Category names used both in the fetch and in each page's options; page 0 always pairs with
	 * SUNGLASS and page 1 with SHORTGLASS.
	 */
	private final String SUNGLASS = "墨镜";
	private final String SHORTGLASS = "近视镜";
	private FragmentActivity mActivity;
	private EcAction ecAction;
	private PrilarioPageAdapter prilarioPageAdapter;
	private ProgressBar progressBar;
	/**
	 * 加载失败后的刷新界面
	 * */
	private RelativeLayout refresh_layout_;
	private ImageView refresh_button_;

	private ViewPager viewPager;
	private TextView order_all_, order_sell_, order_price_;// 排序：所有，销量，价格
	private Spinner opt_color_, opt_material_, opt_crowd_;
	/**
	 * Index 0 of each array is the spinner's placeholder label and stands for no filter; the
	 * listeners store "" for it and the array text for any other position.
	 */
	private String[] colors = { "颜色", "黄色", "红色", "蓝色", "绿色" };
	private String[] material = { "材料", "树脂", "玻璃" };
	private String[] crowd = { "人群", "男", "女", "情侣" };
	/**
	 * One entry per page, added in initData in page order, so viewpagerItem must stay 0 or 1 when
	 * it indexes this list.
	 */
	private List<ProductOptions> productOptionsList = new ArrayList<ProductOptions>();
	/**
	 * Stays empty until a load succeeds; after that, index i is the list fragment of page i.
	 */
	private List<DemeteProductListFragment> fragmentList = new ArrayList<DemeteProductListFragment>();
	private int viewpagerItem = 0;// 当前所处页
	/**
	 * 上面tab栏显示
	 * */
	private Button tab_text_left_, tab_text_right_;
	private View tab_bar_left_, tab_bar_right_;

	private boolean colorInit = false, materialInit = false, crowdInit = false;

	/**
	 * The framework re-creates fragments through a public no-argument constructor.
	 */
	public PrilarioFragment() {

	}

	@Override   
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.fragment_prilario, container, false);
		// mActivity is set in initData and used by initView's spinner adapters, and
		// MyTask.onPreExecute touches views found in initView, so these three steps must run in
		// this order.
		initData();
		initView(view);
		loadData();
		return view;
	}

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

	private void loadData() {
		Log.d(TAG, "loadData");
		// The thread-pool executor lets this task run alongside other AsyncTasks instead of
		// queuing behind them on the serial executor.
		new MyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void initData() {
		mActivity = getActivity();
		// A recreated view starts again on page 0 with unfiltered options and, until its load
		// ends, no page fragments.
		viewpagerItem = 0;
		productOptionsList.clear();
		fragmentList.clear();
		ecAction = new EcAction(mActivity);
		prilarioPageAdapter = new PrilarioPageAdapter(mActivity);

		ProductOptions productOptions1 = new ProductOptions();
		productOptions1.setCategory(SUNGLASS);
		productOptionsList.add(productOptions1);
		ProductOptions productOptions2 = new ProductOptions();
		productOptions2.setCategory(SHORTGLASS);
		productOptionsList.add(productOptions2);
	}

	private void initView(View view) {
		order_all_ = (TextView) view.findViewById(R.id.main_prilario_order_all);
		order_sell_ = (TextView) view.findViewById(R.id.main_prilario_order_sell);
		order_price_ = (TextView) view
				.findViewById(R.id.main_prilario_order_price);
		opt_color_ = (Spinner) view.findViewById(R.id.main_prilario_color);
		opt_material_ = (Spinner) view.findViewById(R.id.main_prilario_material);
		opt_crowd_ = (Spinner) view.findViewById(R.id.main_prilario_crowd);
		viewPager = (ViewPager) view.findViewById(R.id.main_prilario_viewpager);
		progressBar = (ProgressBar) view.findViewById(R.id.load_progress);
		refresh_layout_ = (RelativeLayout) view
				.findViewById(R.id.layout_refresh);
		refresh_button_ = (ImageView) view
				.findViewById(R.id.layout_refresh_button);
		// The refresh layout appears only after a failed load.
		refresh_layout_.setVisibility(View.GONE);

		tab_text_left_ = (Button) view.findViewById(R.id.above_tab_text_left);
		tab_text_right_ = (Button) view.findViewById(R.id.above_tab_text_right);
		tab_bar_left_ = view.findViewById(R.id.above_tab_bar_left);
		tab_bar_right_ = view.findViewById(R.id.above_tab_bar_right);

		tab_text_left_.setText("太阳镜");
		tab_text_right_.setText("近视镜");
		// Starting look with the left tab active; changeTab takes over once a page change is
		// reported.
		tab_text_left_.setTextColor(Color.BLACK);
		tab_bar_left_.setVisibility(View.VISIBLE);

		refresh_button_.setOnClickListener(this);
		tab_text_left_.setOnClickListener(this);
		tab_text_right_.setOnClickListener(this);
		order_all_.setOnClickListener(this);
		order_sell_.setOnClickListener(this);
		order_price_.setOnClickListener(this);

		ArrayAdapter<String> colorAdapter = new ArrayAdapter<String>(mActivity,
				android.R.layout.simple_spinner_item, colors);
		opt_color_.setAdapter(colorAdapter);
		opt_color_
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Example: picking position 2 stores colors[2] as the current page's
						// colour, and position 0 stores "". Picking an item only saves it; no
						// search runs until a sort button is clicked.
						String colorOpt = "";
						if (position != 0) {
							colorOpt = colors[position];
						}
						productOptionsList.get(viewpagerItem).setColor(
								colorOpt);
						Log.d(TAG, "selected");
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		ArrayAdapter<String> materialAdapter = new ArrayAdapter<String>(
				mActivity, android.R.layout.simple_spinner_item, material);
		opt_material_.setAdapter(materialAdapter);
		opt_material_
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						String materialOpt = "";
						if (position != 0) {
							materialOpt = material[position];
						}
						productOptionsList.get(viewpagerItem).setMateral(
								materialOpt);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		ArrayAdapter<String> crowdAdapter = new ArrayAdapter<String>(mActivity,
				android.R.layout.simple_spinner_item, crowd);
		opt_crowd_.setAdapter(crowdAdapter);
		opt_crowd_
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						String crowdOpt = "";
						if (position != 0) {
							crowdOpt = crowd[position];
						}
						productOptionsList.get(viewpagerItem).setCrowd(crowdOpt);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
	}

	/**
	 * Inner class, so it can reach the fragment's views and fields. Its result is the page-0 list
	 * followed by the page-1 list, or null when the fetch failed.
	 */
	class MyTask extends AsyncTask<String, String, List<List<Glasses>>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the fetch, for the first load and for every retry; it
			// puts the screen into the loading state.
			viewPager.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			refresh_layout_.setVisibility(View.GONE);
		}

		@Override
		protected List<List<Glasses>> doInBackground(String... params) {
			List<List<Glasses>> list = new ArrayList<List<Glasses>>();

			List<Glasses> sunglass = new ArrayList<Glasses>();
			List<Glasses> shortglass = new ArrayList<Glasses>();
			try {
				// If getData returns null, addAll throws NullPointerException, which the catch
				// turns into a null result; onPostExecute treats that as failure. No other
				// exception type is caught here.
				sunglass.addAll(ecAction.getProducesList(0, SUNGLASS, "", "",
						"", 0, 10).getData());
				shortglass.addAll(ecAction.getProducesList(0, SHORTGLASS, "",
						"", "", 0, 10).getData());
				list.add(sunglass);
				list.add(shortglass);
				Log.d(TAG, "list.size = " + list.size());
				Log.d(TAG, "list.sunglass.size = " + list.get(0).size());
				Log.d(TAG, "list.shortglass.size = " + list.get(1).size());
			} catch (NullPointerException e) {
				e.printStackTrace();
				list = null;
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<List<Glasses>> lists) {
			super.onPostExecute(lists);
			Log.d(TAG, "onPostExecute");
			List<CategorysEntity> mList = new ArrayList<CategorysEntity>();
			new CategorysEntity().setName(SUNGLASS);
			new CategorysEntity().setName(SHORTGLASS);
			// Failure: hide the pager and progress bar and show the refresh layout with its retry
			// button.
			if (lists == null) {
				Toast.makeText(mActivity, "加载数据失败", Toast.LENGTH_SHORT).show();
				viewPager.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				refresh_layout_.setVisibility(View.VISIBLE);
				Log.d(TAG, "result is null");
			} else {

				viewPager.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				refresh_layout_.setVisibility(View.GONE);
				// The adapter is filled first, then attached to the pager and notified, so the
				// pager builds its pages from the loaded lists.
				prilarioPageAdapter.addGlassFragment(mList, lists);
				viewPager.setAdapter(prilarioPageAdapter);
				prilarioPageAdapter.notifyDataSetChanged();

				// 当fragmentPage加载完了之后可以通过fragmentAdapter获得实例化的fragment
				fragmentList.add((DemeteProductListFragment) prilarioPageAdapter
						.getItem(0));
				// The casts need the adapter to return DemeteProductListFragment items. Adding
				// item 0 and then item 1 keeps fragmentList indexes the same as page indexes,
				// which searchProduct depends on.
				fragmentList.add((DemeteProductListFragment) prilarioPageAdapter
						.getItem(1));
				// Also sets each fragment's own options to its category, so their searches match
				// the page.
				fragmentList.get(0).getProductOptions().setCategory(SUNGLASS);
				fragmentList.get(1).getProductOptions().setCategory(SHORTGLASS);

				// Installed only after a successful load, so page changes before that never reach
				// setOpt or changeTab. setOpt runs before changeTab, so the widgets show the new
				// page's options.
				viewPager
						.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
							@Override
							public void onPageScrolled(int position,
									float positionOffset,
									int positionOffsetPixels) {

							}

							@Override
							public void onPageSelected(int position) {
								Log.d(TAG, "current page = " + position);
								viewpagerItem = position;
								setOpt(productOptionsList.get(viewpagerItem));
								changeTab();
							}

							@Override
							public void onPageScrollStateChanged(int state) {

							}
						});
			}
		}
	}

	/**
	 * Any page other than 0 counts as the right tab.
	 */
	private void changeTab() {
		if (viewpagerItem == 0) {
			tab_bar_left_.setVisibility(View.VISIBLE);
			tab_text_left_.setTextColor(Color.BLACK);
			tab_bar_right_.setVisibility(View.GONE);
			tab_text_right_.setTextColor(getResources().getColor(
					R.color.light_gray));
		} else {
			tab_bar_left_.setVisibility(View.GONE);
			tab_text_left_.setTextColor(getResources().getColor(
					R.color.light_gray));
			tab_bar_right_.setVisibility(View.VISIBLE);
			tab_text_right_.setTextColor(Color.BLACK);
		}
	}

	/**
	 * Runs the search on the list fragment of the current page with that page's saved options;
	 * fragmentList is filled only after a successful load, so before that it does nothing.
	 */
	private void searchProduct() {
		if (fragmentList.isEmpty()) return;
		fragmentList.get(viewpagerItem).searchProductBy(
				productOptionsList.get(viewpagerItem));
	}

	/**
	 * Copies one page's stored options onto the widgets. Order 0, 1 or 2 highlights all, sales or
	 * price in dark orange and the others black; any other value leaves the colours unchanged. For
	 * each spinner, "" selects the placeholder at 0, and otherwise the array is searched from
	 * index 1 for matching text. If no text matches, the selection stays as it is. Any selection
	 * callback this causes writes the same value back into the current page's entry.
	 */
	private void setOpt(ProductOptions opts) {
		Log.d(TAG, "setOpt");
		switch (opts.getOrder()) {
		case 0:
			order_all_.setTextColor(getResources().getColor(R.color.dark_orange));
			order_sell_.setTextColor(Color.BLACK);
			order_price_.setTextColor(Color.BLACK);
			break;
		case 1:
			order_all_.setTextColor(Color.BLACK);
			order_sell_.setTextColor(getResources().getColor(R.color.dark_orange));
			order_price_.setTextColor(Color.BLACK);
			break;
		case 2:
			order_all_.setTextColor(Color.BLACK);
			order_sell_.setTextColor(Color.BLACK);
			order_price_.setTextColor(getResources().getColor(R.color.dark_orange));
			break;
		}

		colorInit = false;
		if (opts.getColor().equals("")) {
			opt_color_.setSelection(0);
		} else {
			for (int i = 1; i < colors.length; i++) {
				if(opts.getColor().equals(colors[i])){
					opt_color_.setSelection(i);
				}
			}
		}

		materialInit = false;
		if (opts.getMateral().equals("")) {
			opt_material_.setSelection(0);
		} else {
			for (int i = 1; i < material.length; i++) {
				if(opts.getMateral().equals(material[i])){
					opt_material_.setSelection(i);
				}
			}
		}

		crowdInit = false;
		if (opts.getCrowd().equals("")) {
			opt_crowd_.setSelection(0);
		} else {
			for (int i = 1; i < crowd.length; i++) {
				if(opts.getCrowd().equals(crowd[i])){
					opt_crowd_.setSelection(i);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.above_tab_text_left:
			// Ignored while the pager is hidden, that is, during a load or after a failure;
			// otherwise the page listener does the restyling.
			if (viewPager.getVisibility() == View.VISIBLE)
				viewPager.setCurrentItem(0);
			break;
		case R.id.above_tab_text_right:
			if (viewPager.getVisibility() == View.VISIBLE)
				viewPager.setCurrentItem(1);
			break;
		case R.id.main_prilario_order_all:
			// Stores order 0 in the current page's options, shows the highlight, then searches.
			// The search is skipped until a load has succeeded, but the stored order is kept and
			// setOpt shows it later.
			productOptionsList.get(viewpagerItem).setOrder(0);
			order_all_.setTextColor(getResources().getColor(R.color.dark_orange));
			order_sell_.setTextColor(Color.BLACK);
			order_price_.setTextColor(Color.BLACK);
			searchProduct();
			break;
		case R.id.main_prilario_order_sell:
			productOptionsList.get(viewpagerItem).setOrder(1);
			order_all_.setTextColor(Color.BLACK);
			order_sell_.setTextColor(getResources().getColor(R.color.dark_orange));
			order_price_.setTextColor(Color.BLACK);
			searchProduct();
			break;
		case R.id.main_prilario_order_price:
			productOptionsList.get(viewpagerItem).setOrder(2);
			order_all_.setTextColor(Color.BLACK);
			order_sell_.setTextColor(Color.BLACK);
			order_price_.setTextColor(getResources().getColor(R.color.dark_orange));
			searchProduct();
			break;
		case R.id.layout_refresh_button:
			// Retries the load; onPreExecute hides the refresh layout and shows the progress bar
			// again.
			new MyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		default:
			break;
		}
	}
}
