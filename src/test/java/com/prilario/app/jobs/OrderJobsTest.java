/*
 * Drives the buying flow end to end under Robolectric against the server. A product page's buy
 * button leads through the order screen and the contact page to the payment screen, and the orders
 * are then read back through EcAction off the main thread. The me tab's order list and order
 * detail screens are used to cancel an order and to confirm receipt of one. buyNow chains the shop
 * helpers from ShopJobsTest with saveContact and started, and openOrder builds on orderList. The
 * last test builds the order screen straight from ProductOrder lists and checks its goods,
 * promotion, postage and total figures against what submitOrder charges for the same products.
 */
package com.prilario.app.jobs;

import static com.prilario.app.jobs.ShopJobsTest.next;
import static com.prilario.app.jobs.ShopJobsTest.openProduct;
import static com.prilario.app.jobs.ShopJobsTest.openShop;
import static com.prilario.app.jobs.ShopJobsTest.popupItem;
import static com.prilario.app.jobs.ShopJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.prilario.app.JobSupport;
import com.prilario.app.action.EcAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.entity.Glasses;
import com.prilario.app.entity.Order;
import com.prilario.app.entity.ProductOrder;
import com.prilario.app.ui.ContactInfoActivity;
import com.prilario.app.ui.DetailOrderActivity;
import com.prilario.app.ui.DetailProductActivity;
import com.prilario.app.ui.DetailProductsOrderActivity;
import com.prilario.app.ui.MainActivity;
import com.prilario.app.ui.OrderCheckActivity;
import com.prilario.app.ui.OrderListActivity;
import com.prilario.app.ui.R;
import com.prilario.app.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Issue 8, jobs 4 to 6: the order screen, paying, the orders; and the sums the order screen makes. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

	/**
	 * Returns the order as the server now holds it; the request is run through JobSupport.offMain
	 * and the reply's payload is unwrapped with getData.
	 */
	static Order order(Activity a, int id) throws Exception {
		return JobSupport.offMain(() -> new EcAction(a).getOrderDetail(id)).getData();
	}

	/** Waits for the start of a cls screen; the record also holds the contact page's start for a result. */
	static Intent started(Activity from, Class<?> cls) {
		// A one-slot array lets the lambda below keep the intent it pops, since a lambda cannot
		// assign a local variable.
		Intent[] found = new Intent[1];
		// Each poll pops the next started activity from the shadow's queue, so intents for other
		// screens are consumed and dropped and polling goes on until one names cls.
		JobSupport.waitFor(cls.getSimpleName(), () -> (found[0] = shadowOf(from).getNextStartedActivity()) != null
				&& found[0].getComponent().getClassName().equals(cls.getName()));
		return found[0];
	}

	/** Fills the contact page and saves it; the province comes from its wheel. */
	static void saveContact(ContactInfoActivity contact, String name, String phone, String address, boolean place) {
		((EditText) contact.findViewById(R.id.contact_info_name)).setText(name);
		((EditText) contact.findViewById(R.id.contact_info_phone)).setText(phone);
		((EditText) contact.findViewById(R.id.contact_info_address)).setText(address);
		// The province wheel is read from the application's latest popup window, so the picker
		// must be opened by the click first; without place, no province is chosen here.
		if (place) {
			contact.findViewById(R.id.contact_info_local).performClick();
			((WheelView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
					.findViewById(R.id.province_wheelview)).setCurrentItem(1);
		}
		// The title bar's action button saves; every call sets all three fields again, so one
		// contact page can be reused for each failing attempt in buyNow.
		contact.findViewById(R.id.title_opt).performClick();
	}

	/** Buy now from the product page: the order screen, refused without an address, then submitted. */
	static OrderCheckActivity buyNow(int position, String... taps) throws Exception {
		// position picks the product in the shop grid; taps are popup item labels clicked in order
		// before 确定, e.g. one "+" raises the count to 2 in the first test.
		DetailProductActivity product = openProduct(openShop(), position);
		product.findViewById(R.id.detail_product_buy).performClick();
		for (String tap : taps) {
			popupItem(tap).performClick();
		}
		popupItem("确定").performClick();
		DetailProductsOrderActivity order = next(product, DetailProductsOrderActivity.class);
		order.findViewById(R.id.detail_product_order_ok).performClick();
		// Submitting before any contact is chosen is refused with this toast.
		assertEquals("请完善订单", ShadowToast.getTextOfLatestToast());

		order.findViewById(R.id.detail_product_order_contact_input).performClick();
		// The contact page is started for a result; Robolectric starts nothing itself, so the
		// recorded intent is built into a real activity here.
		Intent intent = shadowOf(order).getNextStartedActivityForResult().intent;
		ContactInfoActivity contact = Robolectric.buildActivity(ContactInfoActivity.class, intent).setup().get();
		// the contact page's own checks, then a good address
		saveContact(contact, "", "13912345678", "长安街1号", true);
		assertEquals("收货人不能为空", ShadowToast.getTextOfLatestToast());
		// A 10-digit phone number fails the length check.
		saveContact(contact, "张三", "1391234567", "长安街1号", true);
		assertEquals("手机号码位数不正确", ShadowToast.getTextOfLatestToast());
		// 长安 alone is refused as an incomplete detail address, while 长安街1号 later passes.
		saveContact(contact, "张三", "13912345678", "长安", true);
		assertEquals("请完善详细地址", ShadowToast.getTextOfLatestToast());
		saveContact(contact, "张三", "13912345678", "长安街1号", true);
		// The save may finish asynchronously, so the test polls until the page is finishing before
		// reading its result code.
		JobSupport.waitFor("the address saved", () -> contact.isFinishing());
		assertEquals(1, shadowOf(contact).getResultCode());
		// Results are not routed between activities here, so code 1 is delivered to the order
		// screen by hand with the same intent and no data; the contact line then shows the saved
		// name.
		shadowOf(order).receiveResult(intent, 1, null);
		assertEquals("联系人：张三", text(order, R.id.detail_product_order_contact_name));

		order.findViewById(R.id.detail_product_order_ok).performClick();
		// The second submit starts OrderCheckActivity; started skips the earlier for-result intent
		// still queued on the shadow, and the screen is built from the started intent so its
		// extras carry orderID and price.
		return Robolectric.buildActivity(OrderCheckActivity.class, started(order, OrderCheckActivity.class)).setup().get();
	}

	@Test
	public void buyNowTakesAnAddressAndSubmitsTheOrderAtTheScreensTotal() throws Exception {
		// 运动偏光墨镜 238 x 2 = 476: over 300 so 9折, and postage free
		OrderCheckActivity check = buyNow(2, "+");
		int id = check.getIntent().getIntExtra("orderID", -1);
		// 238 x 2 = 476, and 476 x 0.9 = 428.4; the price extra and the shown text must both carry
		// the discounted sum, and -1 is only the default for a missing orderID.
		assertEquals(428.4f, check.getIntent().getFloatExtra("price", 0), 0.001f);
		assertEquals("¥428.4", text(check, R.id.order_check_price));
		Order order = order(check, id);
		// A just-submitted order reads status 0, the value the unpaid attempt in the next test
		// must leave unchanged.
		assertEquals(0, order.getStatus());
		assertEquals(2, order.getItems().get(0).getProductNum());
		assertEquals("张三", order.getAddress().getName());
	}

	@Test
	public void payingUnpaidLeavesTheOrderUnpaidAndPaidOpensItsDetail() throws Exception {
		// Position 0 with no taps orders a single item.
		OrderCheckActivity check = buyNow(0);
		int id = check.getIntent().getIntExtra("orderID", -1);
		// With PayTask answering unpaid, the screen toasts 订单未支付 and the server keeps status 0.
		check.findViewById(R.id.order_check_pay_button).performClick();
		JobSupport.waitFor("the payment's answer", () -> "订单未支付".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, order(check, id).getStatus());

		// PayTask is switched to answer paid; the finally block sets it back to false so later
		// tests meet an unpaid answer.
		PayTask.answerPaidForTest(true);
		try {
			check.findViewById(R.id.order_check_pay_button).performClick();
			// A paid answer opens DetailOrderActivity for the same orderID and finishes the
			// payment screen.
			assertEquals(id, started(check, DetailOrderActivity.class).getIntExtra("orderID", -1));
			assertTrue(check.isFinishing());
		} finally {
			PayTask.answerPaidForTest(false);
		}
	}

	/** The me tab's order list, loaded. */
	static OrderListActivity orderList(MainActivity main) {
		// The orders entry exists only once the me tab has loaded, hence the wait before clicking
		// it.
		main.findViewById(R.id.main_tab_me).performClick();
		JobSupport.waitFor("the me tab", () -> main.findViewById(R.id.main_me_orders) != null);
		main.findViewById(R.id.main_me_orders).performClick();
		OrderListActivity list = next(main, OrderListActivity.class);
		JobSupport.waitFor("the orders", () -> list.findViewById(R.id.base_list_listview) != null);
		return list;
	}

	static DetailOrderActivity openOrder(MainActivity main, int id) {
		OrderListActivity list = orderList(main);
		ListView orders = (ListView) list.findViewById(R.id.base_list_listview);
		int row = -1;
		// Footer rows follow the orders in the adapter and are left out; the last matching row
		// wins, and row stays -1 when the id is absent, failing the assertion below.
		for (int i = 0; i < orders.getAdapter().getCount() - orders.getFooterViewsCount(); i++) {
			row = ((Order) orders.getAdapter().getItem(i)).getId() == id ? i : row;
		}
		assertTrue("order " + id + " listed", row >= 0);
		// getChildAt indexes laid-out children, so the matching order must be on screen from the
		// top of the list.
		orders.getChildAt(row).performClick();
		DetailOrderActivity detail = next(list, DetailOrderActivity.class);
		// The detail content turns visible only once the order has loaded.
		JobSupport.waitFor("the order", () -> detail.findViewById(R.id.detail_order_content).getVisibility() == View.VISIBLE);
		return detail;
	}

	@Test
	public void ordersFromTheMeTabCancelAnUnpaidOneAndConfirmReceiptOfAShippedOne() throws Exception {
		// A fresh user has no earlier orders, so the order submitted next is the one opened.
		MainActivity main = JobSupport.logInNewUser("买家").get();
		EcAction ec = new EcAction(main);
		String address = JobSupport.offMain(() -> ec.addAddress(MyApplication.userID, "李四", "13912345678", "北京", "北京", "西单2号", "")).getData();
		// "7|1" asks for one of product 7, in the id|count form the last test also uses; each
		// submitOrder call here passes 0 as its last argument.
		int id = JobSupport.offMain(() -> ec.submitOrder(MyApplication.userID, address, "7|1", 0)).getData().getId();
		DetailOrderActivity detail = openOrder(main, id);
		assertEquals("待支付", text(detail, R.id.detail_order_statue));
		assertEquals("李四", text(detail, R.id.detail_order_contact_name));
		// 218 and postage 15
		assertEquals("¥218.0", text(detail, R.id.detail_order_productprice));
		assertEquals("¥233.0", text(detail, R.id.detail_order_total));
		// On an unpaid order the second option button cancels; the status text changes only after
		// the server answers, and the server then reports status -1.
		detail.findViewById(R.id.detail_order_opt_button2).performClick();
		JobSupport.waitFor("the cancel", () -> "已取消".equals(text(detail, R.id.detail_order_statue)));
		assertEquals("取消订单成功", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, order(detail, id).getStatus());

		// the seeded buyer's order 1 was shipped outside the app
		MainActivity seeded = JobSupport.logIn("13800000000", "123456");
		// Order 1 belongs to the seeded account logged in above, so this part depends on the
		// seeded data and its shipped state.
		DetailOrderActivity shipped = openOrder(seeded, 1);
		// 168 + 2 x 148 = 464, 20 off, postage free
		assertEquals("¥464.0", text(shipped, R.id.detail_order_productprice));
		assertEquals("¥444.0", text(shipped, R.id.detail_order_total));
		assertEquals("待签收", text(shipped, R.id.detail_order_statue));
		// On a shipped order the same button confirms receipt, after which the server reports
		// status 3.
		shipped.findViewById(R.id.detail_order_opt_button2).performClick();
		JobSupport.waitFor("the receipt", () -> "已完成".equals(text(shipped, R.id.detail_order_statue)));
		assertEquals(3, order(shipped, 1).getStatus());
	}

	@Test
	public void anOrderOfFiveProductsListsFourAndMoreAtEachShowingAndKeepsAllFive() throws Exception {
		MainActivity main = JobSupport.logInNewUser("买家").get();
		EcAction ec = new EcAction(main);
		String address = JobSupport.offMain(() -> ec.addAddress(MyApplication.userID, "李四", "13912345678", "北京", "北京", "西单2号", "")).getData();
		// One each of products 1, 2, 3, 4 and 7 makes an order of five lines.
		JobSupport.offMain(() -> ec.submitOrder(MyApplication.userID, address, "1|1,2|1,3|1,4|1,7|1", 0));
		OrderListActivity list = orderList(main);
		ListView orders = (ListView) list.findViewById(R.id.base_list_listview);
		// the row is shown again, as when it scrolls back into view
		View row = orders.getAdapter().getView(0, null, orders);
		assertEquals(View.VISIBLE, row.findViewById(R.id.order_list_item_pic_num).getVisibility());
		// The row's picture grid holds four pictures and shows its count view, while the order
		// itself keeps all five items.
		assertEquals(4, ((GridView) row.findViewById(R.id.order_list_item_pics)).getAdapter().getCount());
		assertEquals(5, ((Order) orders.getAdapter().getItem(0)).getItems().size());
	}

	@Test
	public void theOrdersLoadedWhileLeftShowOnReturnAndOnesBackedOutOfAreDropped() throws Exception {
		MainActivity main = JobSupport.logInNewUser("买家").get();
		// The list's start intent is taken by hand so two separate OrderListActivity instances can
		// be built from it.
		main.findViewById(R.id.main_tab_me).performClick();
		JobSupport.waitFor("the me tab", () -> main.findViewById(R.id.main_me_orders) != null);
		main.findViewById(R.id.main_me_orders).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// one is left for the home screen, one is backed out of, both while loading
		ActivityController<OrderListActivity> left = Robolectric.buildActivity(OrderListActivity.class, intent).setup();
		// The first is paused and stopped right after setup, while its load may still be running.
		left.pause().stop();
		ActivityController<OrderListActivity> backed = Robolectric.buildActivity(OrderListActivity.class, intent).setup();
		backed.get().findViewById(R.id.title_back).performClick();
		// The second leaves through its back button and is destroyed before its load can answer.
		backed.pause().stop().destroy();
		JobSupport.waitFor("the orders", () -> left.get().findViewById(R.id.base_list_listview) != null);
		Thread.sleep(500);
		// The sleep gives late answers time to return, and idling the main looper runs whatever
		// callbacks they posted for both instances before the first is resumed.
		shadowOf(Looper.getMainLooper()).idle();
		left.start().resume();
		// The screen left in the background must show its list once it is back in front.
		assertTrue(left.get().findViewById(R.id.base_list_listview).isShown());
	}

	/** The order screen as DetailProductActivity or the cart start it, for the given products and counts. */
	static DetailProductsOrderActivity orderScreen(int... idAndNum) throws Exception {
		// A bare Activity serves only as the context for EcAction's product requests.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<ProductOrder> list = new ArrayList<ProductOrder>();
		// idAndNum alternates product id and count, e.g. (3, 1, 2, 2) is one of product 3 and two
		// of product 2, so its length must be even.
		for (int i = 0; i < idAndNum.length; i += 2) {
			int id = idAndNum[i];
			ProductOrder line = new ProductOrder();
			// Each product, with its promotions, comes from the server so the screen sums real
			// data.
			line.setGlasses(JobSupport.offMain(() -> new EcAction(a).getProductDetail(id)).<Glasses> getData());
			line.setNum(idAndNum[i + 1]);
			list.add(line);
		}
		return orderScreen(list);
	}

	static DetailProductsOrderActivity orderScreen(ArrayList<ProductOrder> list) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailProductsOrderActivity.class);
		// The screen reads its lines from the productOrders extra, which takes the parcelable
		// ProductOrder list.
		intent.putParcelableArrayListExtra("productOrders", list);
		return Robolectric.buildActivity(DetailProductsOrderActivity.class, intent).setup().get();
	}

	/**
	 * Compares the exact shown text of all four figures, currency sign and one decimal place
	 * included.
	 */
	static void sums(DetailProductsOrderActivity s, String goods, String activity, String postage, String total) {
		assertEquals(goods, text(s, R.id.detail_product_order_products_total));
		assertEquals(activity, text(s, R.id.detail_product_order_activity));
		assertEquals(postage, text(s, R.id.detail_product_order_postage));
		assertEquals(total, text(s, R.id.detail_product_order_total));
	}

	@Test
	public void orderScreenSumsPromotionsPostageAndQuantitiesAsTheServerDoes() throws Exception {
		// no promotion: postage 15
		sums(orderScreen(7, 1), "¥218.0", "无", "¥15.0", "合计：¥233.0");
		// 满200减20 only above 200: 128 x 1 stays, 128 x 2 = 256 takes 20 off
		sums(orderScreen(2, 2), "¥256.0", "满200减20", "¥15.0", "合计：¥251.0");
		// 128 x 1 = 128 is not above 200, so nothing comes off: 128 + 15 postage = 143.
		assertEquals("合计：¥143.0", text(orderScreen(2, 1), R.id.detail_product_order_total));
		// 包邮 and 满300打9折 on 238 + 128 x 2: the later product's discount counts, postage stays free
		DetailProductsOrderActivity mixed = orderScreen(3, 1, 2, 2);
		// 238 + 256 = 494, minus 20 = 474, with no postage.
		sums(mixed, "¥494.0", "满200减20", "¥0.0", "合计：¥474.0");
		// a product listing its discount before its free postage: 238 x 2 = 476, 9折, postage free
		ProductOrder line = mixed.getIntent().<ProductOrder> getParcelableArrayListExtra("productOrders").get(0);
		Collections.reverse(line.getGlasses().getActivity());
		line.setNum(2);
		// 476 x 0.9 = 428.4 with postage 0: the one product's two promotions both apply whichever
		// comes first.
		sums(orderScreen(new ArrayList<ProductOrder>(Collections.singletonList(line))), "¥476.0", "满300打9折", "¥0.0", "合计：¥428.4");

		// the server prices the same products the same way
		String user = JobSupport.register(mixed, JobSupport.newPhone(), "pw1234", "买家").getUserID();
		EcAction ec = new EcAction(mixed);
		String address = JobSupport.offMain(() -> ec.addAddress(user, "王五", "13912345678", "北京", "北京", "东单3号", "")).getData();
		Order order = JobSupport.offMain(() -> ec.submitOrder(user, address, "3|1,2|2", 0)).getData();
		assertEquals(474f, order.getPrice(), 0.001f);
		assertEquals(0f, order.getExpressFee(), 0.001f);
		assertEquals(20f, order.getDiscount(), 0.001f);
	}
}
