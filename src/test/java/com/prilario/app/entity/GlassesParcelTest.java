package com.prilario.app.entity;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A product travels to the order screen in a parcel, as the intent's extras do on a device. */
@RunWith(RobolectricTestRunner.class)
public class GlassesParcelTest {

	@Test
	public void aProductWithNoPicturesAndNoActivityListKeepsItsShipAddress() {
		Glasses glasses = new Glasses();
		glasses.setName("墨镜");
		// An empty picture array and an unset activity list are the cases the parcel must survive.
		glasses.setPics(new String[0]);
		glasses.setShipAddress("上海");
		Parcel parcel = Parcel.obtain();
		glasses.writeToParcel(parcel, 0);
		// Rewinds so reading starts at the first field written.
		parcel.setDataPosition(0);
		Glasses back = Glasses.CREATOR.createFromParcel(parcel);
		assertEquals("墨镜", back.getName());
		assertEquals("上海", back.getShipAddress());
		// An activity list never set comes back empty.
		assertEquals(0, back.getActivity().size());
	}
}
