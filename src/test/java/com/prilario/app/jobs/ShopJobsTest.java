/*
 * Drives the logged-in main screen's shop tab under Robolectric, against the server the helpers
 * talk to, and checks what a buyer sees. It covers per-category product grids that grow on a
 * scroll to the end, spinner filters followed by a sort tap, a product page with its pictures and
 * linked screens, and the cart reached from the product page and from the me tab. Static helpers
 * find views by id, by pager position or by exact text. Each step waits on a condition through
 * JobSupport instead of assuming a load is done. openShop comes first in most tests: grid,
 * openProduct and the cart helpers rely on the shop's first page already holding items.
 */
package com.prilario.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.prilario.app.JobSupport;
import com.prilario.app.action.PublishAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.entity.FileInfo;
import com.prilario.app.entity.ImgInfo;
import com.prilario.app.entity.OrderItem;
import com.prilario.app.entity.ProductOrder;
import com.prilario.app.ui.CartListActivity;
import com.prilario.app.ui.DetailProductActivity;
import com.prilario.app.ui.DetailProductCommentsActivity;
import com.prilario.app.ui.DetailProductMoreActivity;
import com.prilario.app.ui.DetailProductsOrderActivity;
import com.prilario.app.ui.TryGlassesListActivity;
import com.prilario.app.entity.Glasses;
import com.prilario.app.ui.MainActivity;
import com.prilario.app.ui.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Issue 8, job 1: the shop tab's product lists per category, more at the end, sort and filter. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {

	/** The grid on the shop pager's page. */
	static GridView grid(MainActivity main, int page) {
		// The pager keeps its page views as children, laid out side by side, so the page at index
		// `page` is the child whose left edge equals page * pager width. For example, page 1 on a
		// 480-wide pager sits at left 480. The method returns null until that page is created and
		// laid out, and callers treat null as "not yet" inside their waits.
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_prilario_viewpager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			GridView grid = (GridView) pager.getChildAt(i).findViewById(R.id.gridview);
			if (grid != null && pager.getChildAt(i).getLeft() == page * pager.getWidth()) {
				return grid;
			}
		}
		return null;
	}

	/** The shop tab's own view (the show tab has tabs with the same ids). */
	static View shop(MainActivity main) {
		// Goes two parents up from the shop pager so that lookups of tab ids shared with the show
		// tab, such as above_tab_text_left and above_tab_text_right, land on the shop's own tabs.
		return (View) main.findViewById(R.id.main_prilario_viewpager).getParent().getParent();
	}

	static Glasses item(GridView grid, int i) {
		return (Glasses) grid.getAdapter().getItem(i);
	}

	/** Scrolls the grid to its last item and lets the scroll come to rest, as a finger does. */
	static void scrollToEnd(GridView grid) throws Exception {
		// setSelection only asks for the last item. The wait covers the layout pass that must run
		// before getLastVisiblePosition reports it.
		grid.setSelection(grid.getCount() - 1);
		JobSupport.waitFor("the grid at its end", () -> grid.getLastVisiblePosition() == grid.getCount() - 1);
		// AbsListView keeps its scroll listener in a private field, so it is read by reflection
		// and told the scroll went idle. setSelection on its own raises no idle state, and the
		// next-page load the tests wait for comes after this call.
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		((AbsListView.OnScrollListener) f.get(grid)).onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Picks the spinners' positions, taps a sort label and waits for the ids listed. */
	static void search(MainActivity main, int color, int material, int crowd, int sort, GridView grid, int... ids) {
		((Spinner) main.findViewById(R.id.main_prilario_color)).setSelection(color);
		((Spinner) main.findViewById(R.id.main_prilario_material)).setSelection(material);
		((Spinner) main.findViewById(R.id.main_prilario_crowd)).setSelection(crowd);
		// the spinners hand their choice to the page
		shadowOf(Looper.getMainLooper()).idle();
		// The tap comes after the looper has run, so the sort runs with the spinners' new values.
		// The wait needs the count and the id at every position to match, so the right items in
		// the wrong order keep it waiting.
		main.findViewById(sort).performClick();
		JobSupport.waitFor("the list of " + java.util.Arrays.toString(ids), () -> {
			if (grid.getCount() != ids.length) {
				return false;
			}
			for (int i = 0; i < ids.length; i++) {
				if (item(grid, i).getId() != ids[i]) {
					return false;
				}
			}
			return true;
		});
	}

	static MainActivity openShop() throws Exception {
		// 买家 is the name given to the new user. Only the activity is kept, because this entry
		// point never tears the screen down.
		MainActivity main = JobSupport.logInNewUser("买家").get();
		main.findViewById(R.id.main_tab_shop).performClick();
		// Both checks are needed. grid(main, 0) is null until the first page is laid out, and an
		// empty grid means the first fetch has not come back yet.
		JobSupport.waitFor("the shop's first pages", () -> grid(main, 0) != null && grid(main, 0).getCount() > 0);
		return main;
	}

	@Test
	public void shopListsEachCategoryLoadsMoreAtTheEndAndSortsAndFilters() throws Exception {
		MainActivity main = openShop();
		GridView sun = grid(main, 0);
		// The first sunglasses page holds 10 items. The end-of-grid load brings the total to 12,
		// so the second page carries the last 2 and the list is then complete.
		assertEquals(10, sun.getCount());
		scrollToEnd(sun);
		JobSupport.waitFor("the next page", () -> sun.getCount() > 10);
		assertEquals(12, sun.getCount());
		for (int i = 0; i < sun.getCount(); i++) {
			// The appended items are checked too, so the second page must stay inside the 墨镜
			// category.
			assertEquals("墨镜", item(sun, i).getCategory());
		}

		shop(main).findViewById(R.id.above_tab_text_right).performClick();
		// The myopia page loads only when its tab is first shown. Its 8 items are fewer than a
		// page of 10, so that list is already complete.
		JobSupport.waitFor("the myopia page", () -> grid(main, 1) != null && grid(main, 1).getCount() > 0);
		GridView myopia = grid(main, 1);
		assertEquals(8, myopia.getCount());
		assertEquals("近视镜", item(myopia, 0).getCategory());

		// each filter on its own, then a sort: 颜色 蓝色 by price, 材料 玻璃 by price, 人群 女 by sales
		search(main, 3, 0, 0, R.id.main_prilario_order_price, myopia, 13, 16);
		// The spinner arguments are color, material and crowd, in that order, and position 0
		// leaves a filter unset. Each call therefore sets one filter and clears the other two. The
		// ids given are the exact list expected in display order.
		search(main, 0, 2, 0, R.id.main_prilario_order_price, myopia, 14, 16, 20);
		search(main, 0, 0, 2, R.id.main_prilario_order_sell, myopia, 19, 14, 15);

		// the sunglasses page kept its own (empty) filters
		shop(main).findViewById(R.id.above_tab_text_left).performClick();
		// The crowd spinner was left at 2 on the myopia page, so reading 0 here shows that the
		// sunglasses page brought back its own spinner state. The unchanged count of 12 shows its
		// list was not refiltered.
		JobSupport.waitFor("the page's own filters", () -> ((Spinner) main.findViewById(R.id.main_prilario_crowd)).getSelectedItemPosition() == 0);
		assertEquals(12, sun.getCount());
	}

	@Test
	public void aSortTapWhileTheShopLoadsAndAnEmptyPageAfterLeavingDoNoHarm() throws Exception {
		// The controller is kept so the activity can be paused, stopped and destroyed while a
		// request is still in flight.
		ActivityController<MainActivity> controller = JobSupport.logInNewUser("买家");
		MainActivity main = controller.get();
		main.findViewById(R.id.main_tab_shop).performClick();
		// Runs the tab's fragment transaction at once, so the sort label exists and can be tapped
		// before any page has loaded. The test passes as long as that early tap and the loads that
		// follow throw nothing.
		main.getSupportFragmentManager().executePendingTransactions();
		main.findViewById(R.id.main_prilario_order_price).performClick();
		JobSupport.waitFor("the shop's first pages", () -> grid(main, 0) != null && grid(main, 0).getCount() > 0);
		GridView sun = grid(main, 0);
		scrollToEnd(sun);
		// Waiting for exactly 12 pins the second page's arrival before the next scroll asks for
		// the page after the last one.
		JobSupport.waitFor("the next page", () -> sun.getCount() == 12);
		// the user leaves while the (empty) page after the last is on its way
		scrollToEnd(sun);
		// The activity is destroyed right after a third page has been requested, so the empty
		// answer arrives after the screen is gone. letTasksEnd lets that pending work finish
		// inside the test, so a failure in its callback shows up here.
		controller.pause().stop().destroy();
		JobSupport.letTasksEnd();
	}

	/** The activity the given one started last, created as the system would. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Only the most recently started intent is checked. The activity is then built from that
		// same intent, so it gets the extras the source screen put in.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static View popupItem(String label) {
		// Needs a popup to be showing, because it searches the latest popup window's content. It
		// returns null when no text view has the label.
		return find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), label);
	}

	/**
	 * Depth-first search in child order, with the view itself checked first. The first TextView
	 * whose text equals the label exactly is returned, and null means no match anywhere below.
	 */
	static View find(View v, String label) {
		if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Opens the product at position i of the shop's sunglasses page and waits for it. */
	static DetailProductActivity openProduct(MainActivity main, int i) {
		GridView sun = grid(main, 0);
		sun.setSelection(i);
		// setSelection does not lay the row out at once. getChildAt counts only the rows on
		// screen, so position i must lie inside the visible range before the offset i - first
		// visible position can be used.
		JobSupport.waitFor("the row", () -> sun.getFirstVisiblePosition() <= i && i <= sun.getLastVisiblePosition());
		sun.getChildAt(i - sun.getFirstVisiblePosition()).findViewById(R.id.item_glasses_img).performClick();
		DetailProductActivity product = next(main, DetailProductActivity.class);
		// The content view turns visible once the product's details have loaded, which is the sign
		// the page can be read.
		JobSupport.waitFor("the product", () -> product.findViewById(R.id.detail_product_content).getVisibility() == View.VISIBLE);
		return product;
	}

	@Test
	public void productPageShowsPicturesPricePromotionsDescriptionCommentsAndBuyerShow() throws Exception {
		MainActivity main = openShop();
		// the buyer's own show picture with product 1, which its comments and buyer show list
		File png = File.createTempFile("show", ".png");
		// A plain 40x40 PNG is enough as an uploadable photo.
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The nanoTime suffix makes the words unique to this run, so a comment or show left over
		// from an earlier run cannot satisfy the waits below.
		String words = "戴着很合适 " + System.nanoTime();
		// Uploads and posts off the main thread. The posted picture ties the words to product 1,
		// which is the product opened at position 0 below.
		FileInfo file = JobSupport.offMain(() -> new PublishAction(main).uploadPhoto(new File[] { png }, 1)).getData();
		JobSupport.offMain(() -> new PublishAction(main).postImg(MyApplication.userID, 1, 100, 40, 10, 10,
				file.getRelativePath(), file.getFileName(), words, 1));

		DetailProductActivity product = openProduct(main, 0);
		assertEquals("飞行员太阳镜", text(product, R.id.detail_product_name));
		assertEquals("¥168.0", text(product, R.id.detail_product_price));
		assertEquals("包邮", text(product, R.id.detail_product_postage));
		ViewPager slides = (ViewPager) ((ViewGroup) product.findViewById(R.id.detail_product_pics)).getChildAt(0);
		// The picture slider is the first child of the pics container, and its adapter count is
		// the number of product pictures.
		assertEquals(3, slides.getAdapter().getCount());

		product.findViewById(R.id.detail_product_description).performClick();
		DetailProductMoreActivity more = next(product, DetailProductMoreActivity.class);
		// A 320x480 picture scaled to width w gets height w * 480 / 320 = 1.5w, for example 720 on
		// a 480-wide screen. So its height goes over the screen width only once the scaling has
		// been applied.
		ImageView desc = (ImageView) more.findViewById(R.id.detail_product_more_descpic);
		// the 320x480 description picture, scaled to the screen's width
		JobSupport.waitFor("the description picture", () -> desc.getLayoutParams().height > desc.getResources().getDisplayMetrics().widthPixels);

		product.findViewById(R.id.detail_product_comments).performClick();
		Activity comments = next(product, DetailProductCommentsActivity.class);
		// Searches the whole comments window for a text view with exactly the unique words.
		JobSupport.waitFor("the buyer's words", () -> find(comments.getWindow().getDecorView(), words) != null);

		product.findViewById(R.id.detail_product_show).performClick();
		Activity show = next(product, TryGlassesListActivity.class);
		GridView shows = (GridView) show.findViewById(R.id.tryglasses_list_grid);
		// The newest buyer show is expected at position 0, so the fresh post must head the list.
		JobSupport.waitFor("the buyer show", () -> shows.getCount() > 0 && words.equals(((ImgInfo) shows.getAdapter().getItem(0)).getDescription()));

		// Checked last, which gives the slide's picture time to load. The wait holds until the
		// first slide's drawable is a bitmap 120 wide.
		JobSupport.waitFor("the first picture", () -> ((ImageView) slides.getChildAt(0)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) slides.getChildAt(0)).getDrawable()).getBitmap().getWidth() == 120);
	}

	/** Adds to the cart through the quantity menu of the product's page, after tapping its buttons. */
	static void addToCart(DetailProductActivity product, String... taps) {
		// Each string in taps is a popup label such as + or -, tapped in order before 确定 confirms
		// the quantity.
		product.findViewById(R.id.detail_product_addtocart).performClick();
		for (String tap : taps) {
			popupItem(tap).performClick();
		}
		popupItem("确定").performClick();
		JobSupport.waitFor("the cart's answer", () -> "添加购物车成功".equals(ShadowToast.getTextOfLatestToast()));
		// Clearing the latest toast keeps the next addToCart from matching this call's success
		// message.
		ShadowToast.reset();
	}

	static ListView cartList(CartListActivity cart) {
		// Both the bottom bar and the inner list must exist. The list sits in an included layout,
		// so it is found in two steps.
		JobSupport.waitFor("the cart", () -> cart.findViewById(R.id.cart_list_bottom_bar).getVisibility() == View.VISIBLE
				&& cart.findViewById(R.id.cart_list_listview_layout).findViewById(R.id.base_list_listview) != null);
		return (ListView) cart.findViewById(R.id.cart_list_listview_layout).findViewById(R.id.base_list_listview);
	}

	static int lines(ListView list) {
		// The adapter's count includes footer views, so they are subtracted to leave only cart
		// lines.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	static OrderItem line(ListView list, int i) {
		return (OrderItem) list.getAdapter().getItem(i);
	}

	@Test
	public void cartTakesQuantitiesListsFromProductAndMeTabRemovesALineAndChecksOutTheChosen() throws Exception {
		MainActivity main = openShop();
		// Product 1 is added once with the default quantity of 1.
		addToCart(openProduct(main, 0));
		DetailProductActivity second = openProduct(main, 1);
		addToCart(second, "+");
		// the menu keeps its 2; the minus stops at 1, and the same product again adds to its line
		addToCart(second, "-", "-");

		second.findViewById(R.id.title_opt).performClick();
		CartListActivity cart = next(second, CartListActivity.class);
		ListView list = cartList(cart);
		JobSupport.waitFor("two lines", () -> lines(list) == 2);
		assertEquals(1, line(list, 0).getProductID());
		assertEquals(2, line(list, 1).getProductID());
		// The second product's line is 2 from the first add plus 1 from the second add (the minus
		// stopped at 1), so 3.
		assertEquals(3, line(list, 1).getProductNum());

		// tick both, untick the first and delete it: the line left stays ticked and counted once
		CheckBox first = (CheckBox) list.getChildAt(0).findViewById(R.id.item_cart_list_check);
		first.performClick();
		((CheckBox) list.getChildAt(1).findViewById(R.id.item_cart_list_check)).performClick();
		// Both lines ticked: 168 + 128 x 3 = 168 + 384 = 552.
		assertEquals("合计：¥552.00", text(cart, R.id.cart_list_total));
		first.performClick();
		list.getChildAt(0).findViewById(R.id.item_cart_list_delete).performClick();
		JobSupport.waitFor("the line removed", () -> lines(list) == 1);
		assertEquals(2, line(list, 0).getProductID());
		assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.item_cart_list_check)).isChecked());
		// Only the second line is left, and it is still ticked, so the total is 128 x 3 = 384.
		assertEquals("合计：¥384.00", text(cart, R.id.cart_list_total));
		cart.findViewById(R.id.cart_list_accounts).performClick();
		// Checkout passes the ticked lines as the productOrders parcelable list, and only one line
		// is ticked.
		assertEquals(1, shadowOf(cart).getNextStartedActivity().getParcelableArrayListExtra("productOrders").size());

		main.findViewById(R.id.main_tab_me).performClick();
		JobSupport.waitFor("the me tab", () -> main.findViewById(R.id.main_me_shoppingcart) != null);
		main.findViewById(R.id.main_me_shoppingcart).performClick();
		CartListActivity again = next(main, CartListActivity.class);
		ListView lines = cartList(again);
		// A new cart screen loads the cart from the server. This shows the delete and the quantity
		// of 3 were stored there, not only on the first cart screen.
		JobSupport.waitFor("the server's cart", () -> lines(lines) == 1 && line(lines, 0).getProductNum() == 3);

		CheckBox check = (CheckBox) lines.getChildAt(0).findViewById(R.id.item_cart_list_check);
		check.performClick();
		// The first tap ticks the line (384). The second unticks it (0.00). The third ticks it
		// again, so checkout carries exactly this line.
		assertEquals("合计：¥384.00", text(again, R.id.cart_list_total));
		check.performClick();
		assertEquals("合计：¥0.00", text(again, R.id.cart_list_total));
		check.performClick();
		again.findViewById(R.id.cart_list_accounts).performClick();
		Intent order = shadowOf(again).getNextStartedActivity();
		assertEquals(DetailProductsOrderActivity.class.getName(), order.getComponent().getClassName());
		ArrayList<ProductOrder> chosen = order.getParcelableArrayListExtra("productOrders");
		assertEquals(1, chosen.size());
		assertEquals(2, chosen.get(0).getGlasses().getId());
		assertEquals(3, chosen.get(0).getNum());
		// Built from the checkout intent, so the order screen works from the same productOrders
		// list.
		DetailProductsOrderActivity screen = Robolectric.buildActivity(DetailProductsOrderActivity.class, order).setup().get();
		// 128 x 3 = 384, over 200 so 20 off, plus postage 15
		assertEquals("合计：¥379.0", text(screen, R.id.detail_product_order_total));
	}
}
