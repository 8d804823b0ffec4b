/*
 * Shows glasses products in a paged grid, loading ten items per request through EcAction using the
 * filters held in productOptions. The constructor may seed mList and sets startIndex to its size;
 * onCreateView builds the adapter, image options and EcAction, then installs an AutoLoadListener
 * whose callback runs LoadmoreTask to append the next page at startIndex. searchProductBy swaps in
 * new filters and runs SearchTask, which reloads from offset 0, replaces the list and resets
 * startIndex. mList and startIndex are shared by the adapter and both tasks. searchProductBy needs
 * onCreateView to have run first, since ecAction and myAdapter are only assigned there.
 */
package com.prilario.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilario.app.action.EcAction;
import com.prilario.app.entity.Glasses;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.entity.ProductOptions;
import com.prilario.app.ui.DetailProductActivity;
import com.prilario.app.ui.MainActivity;
import com.prilario.app.ui.R;
import com.prilario.app.util.DensityUtil;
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
 * 商品列表的实现碎片
 *
 */
@SuppressLint("ValidFragment")
public class DemeteProductListFragment extends Fragment {
    private static final String TAG = "DemeteProductListFragment";

    private Activity mActivity;
    private GridView gridView_;
    /**
     * Backing list read directly by MyAdapter; only the adapter's appendToList and refresh change
     * it after construction.
     */
    private List<Glasses> mList = new ArrayList<>();

    private MyAdapter myAdapter;
    private EcAction ecAction;

    /**
     * Default filters used by load-more until searchProductBy replaces them.
     */
    private ProductOptions productOptions = new ProductOptions();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * A single listener serves every row, so its record of shown URIs covers the whole grid.
     */
    private ImageLoadingListener displayListener = new DisplayListener();

    DisplayImageOptions options;

    /**
     * Offset of the next page to request; it starts at the number of seeded items and moves
     * forward by 10 after each non-empty page.
     */
    private int startIndex =0;

    public DemeteProductListFragment() {
    }

    /**
     * Seeds the grid with a list that is already loaded; with 25 items the first load-more asks
     * for offset 25.
     */
    public DemeteProductListFragment(List<Glasses> list) {

        if (list != null) {
            mList.addAll(list);
        }
        startIndex = mList.size();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.list_gridview, null);
        // Must come before initView, which hands myAdapter to the grid.
        initData();
        initView(rootView);
        return rootView;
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

    private void initData() {
        mActivity = getActivity();
        myAdapter = new MyAdapter();

        ecAction = new EcAction(mActivity);
        // Every placeholder case uses img_default, and images are cached in memory and on disk.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_default)
                .showImageForEmptyUri(R.drawable.img_default).showImageOnFail(R.drawable.img_default).cacheInMemory(true)
                .cacheOnDisc(true).build();

    }

    private void initView(View view) {
        gridView_ = (GridView) view.findViewById(R.id.gridview);

        gridView_.setAdapter(myAdapter);

        AutoLoadListener autoLoadListener = new AutoLoadListener(callBack);
        gridView_.setOnScrollListener(autoLoadListener);
    }

    public ProductOptions getProductOptions() {
        return productOptions;
    }

    private void setProductOptions(ProductOptions productOptions) {
        this.productOptions = productOptions;
    }
    /**
     * Runs the query on a background task; the current grid stays until the result arrives.
     */
    public void searchProductBy(ProductOptions productOptions) {
        setProductOptions(productOptions);
        new SearchTask().execute();
    }

    class MyAdapter extends BaseAdapter {

        /**
         * Adds the page to the end and redraws; a null page still triggers a redraw.
         */
        public void appendToList(List<Glasses> list) {
            if (list != null) {
                mList.addAll(list);
            }
            this.notifyDataSetChanged();
        }

        /**
         * Replaces all rows; a null or empty list leaves the grid empty.
         */
        public void refresh(List<Glasses> list) {
            mList.clear();
            if (list != null) {
                mList.addAll(list);
            }
            this.notifyDataSetChanged();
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
            // The row position doubles as its id, so ids are not stable across refreshes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row and caches its child views only when there is no recycled view to
            // reuse.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_prilario_glasses, null);
                // 获取并保存viewHolder
                holder.name_ = (TextView) convertView.findViewById(R.id.item_glasses_name);
                holder.model_ = (TextView) convertView.findViewById(R.id.item_glasses_model);
                holder.price_ = (TextView) convertView.findViewById(R.id.item_glasses_price);
                holder.oldprice_ = (TextView) convertView.findViewById(R.id.item_glasses_oldprice);
                holder.pic_ = (ImageView) convertView.findViewById(R.id.item_glasses_img);

                holder.buy_ = (Button) convertView.findViewById(R.id.item_glasses_buy);
                holder.try_ = (Button) convertView.findViewById(R.id.item_glasses_try);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            //接下来给相应控制赋值
            Glasses glasses = mList.get(position);
            holder.name_.setText(glasses.getName());
            holder.model_.setText("型号:" + glasses.getModel());
            holder.price_.setText("\u00a5" + String.valueOf(glasses.getPrice()));
            holder.oldprice_.setText("原价:" + String.valueOf(glasses.getOriginalPrice()));
            //显示图片
            imageLoader.displayImage(glasses.getPicURL(), holder.pic_, options, displayListener);

            // Listeners are set again on every bind because a recycled view still holds the
            // listener of its previous row.
            holder.pic_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, DetailProductActivity.class);
                    // Reads mList when the click happens, so it opens whatever product is at this
                    // position at that time.
                    intent.putExtra("productID",mList.get(position).getId());
                    startActivity(intent);
                }
            });

            holder.try_.setClickable(true);
            // Assumes the host activity is a MainActivity; any other host would throw a
            // ClassCastException on click.
            holder.try_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).showMenu();
                }
            });
            return convertView;
        }
    }

    class ViewHolder {
        // 存放控件
        TextView name_;
        TextView model_;
        TextView price_;
        TextView oldprice_;
        ImageView pic_;
        Button try_;
        Button buy_;

    }

    /**
     * 图片加载第一次显示监听器
     *
     */
    class DisplayListener extends SimpleImageLoadingListener {

        /**
         * Remembers URIs that have already faded in, so each image animates only the first time;
         * entries are never removed.
         */
        final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Stops if the fragment is detached, because dip2px needs a context.
            if (getActivity() == null) return;
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(getActivity(), 150));
                imageView.setLayoutParams(linearParams);

                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // Checked before adding, so a URI loaded again later, for example after scrolling
                // back, shows without the fade.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);// 设置图片淡入的动画
                    displayedImages.add(imageUri);// 将图片uri添加到集合中
                }
            } else {
                // A null bitmap gets the same 150 dp sizing with the default drawable.
                ImageView imageView = (ImageView) view;
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(getActivity(), 150));
                imageView.setLayoutParams(linearParams);
                imageView.setImageResource(R.drawable.img_default);
            }
        }
    }
    AutoLoadListener.AutoLoadCallBack callBack = new AutoLoadListener.AutoLoadCallBack() {

        @Override
        public void execute() {
            // Uses the thread-pool executor, so this task does not wait behind other AsyncTasks on
            // the default serial executor.
            new LoadmoreTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    class LoadmoreTask extends AsyncTask<String, String, List<Glasses>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Glasses> doInBackground(String... params) {

            List<Glasses> glassesList = null;
            try {
                // Asks for up to 10 products from startIndex using the current filters.
                JsonResult<List<Glasses>> result = ecAction.getProducesList(productOptions.getOrder(),
                        productOptions.getCategory(), productOptions.getColor(), productOptions.getMateral(),
                        productOptions.getCrowd(), startIndex, 10);
                glassesList = result.getData();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return glassesList;
        }

        @Override
        protected void onPostExecute(List<Glasses> glasses) {
            super.onPostExecute(glasses);
            // Skips UI work if the fragment left its activity while the request ran.
            if (getActivity() == null) return;
            Log.d(TAG, "startIndex = "+startIndex);
            if (glasses != null) {
                if (glasses.size() != 0) {
                    myAdapter.appendToList(glasses);
                    //设置新的IndexStart
                    startIndex = startIndex + 10;
                } else {
                    // An empty page is read as the end of the results; startIndex does not change.
                    Toast.makeText(getActivity(), "没有更多", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(getActivity(), "加载错误", Toast.LENGTH_SHORT).show();
            }

        }
    }

    class SearchTask extends AsyncTask<String, String, List<Glasses>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Glasses> doInBackground(String... params) {

            // Always fetches the first page, offset 0, for the new filters.
            JsonResult<List<Glasses>> result = ecAction.getProducesList(productOptions.getOrder(),
                    productOptions.getCategory(), productOptions.getColor(), productOptions.getMateral(),
                    productOptions.getCrowd(), 0, 10);
            return result.getData();
        }

        @Override
        protected void onPostExecute(List<Glasses> glasses) {
            super.onPostExecute(glasses);
            if (getActivity() == null) return;
            if (glasses != null) {
                if (glasses.size() != 0) {
                    myAdapter.refresh(glasses);
                    //设置新的IndexStart
                    startIndex = 10;
                } else {
                    // An empty result still clears the grid so old products are not left beside
                    // the new filters.
                    myAdapter.refresh(glasses);
                    Toast.makeText(getActivity(), "没有商品", Toast.LENGTH_SHORT).show();
                }

            } else {
                // A null result keeps the previous list and startIndex.
                Toast.makeText(getActivity(), "查询失败", Toast.LENGTH_SHORT).show();
            }

        }
    }

}
