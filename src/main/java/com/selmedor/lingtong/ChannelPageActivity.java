/*
 * Shows the channel-subscription and customization fragments as two swipeable pages of one
 * ViewPager. The pages are handed over through getSupportFragmentManager, which comes from
 * FragmentActivity.
 */
package com.selmedor.lingtong;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.priratix.lingtong.R;
import com.selmedor.lingtong.adapter.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 推送分类：频道订阅页与定制页
 */
public class ChannelPageActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pag_view);
		// List order is page order: ChannelFragment is page 0 and CustFragment is page 1.
		List<Fragment> list = new ArrayList<Fragment>();
		list.add(new ChannelFragment());
		list.add(new CustFragment());
		((ViewPager) findViewById(R.id.viewPager)).setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), list));
	}
}
