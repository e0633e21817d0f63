/*
 * Serves a list of fragments to a ViewPager, one page per entry, in list order. Only the
 * two-argument constructor sets the list, and both getItem and getCount dereference it.
 */
package com.selmedor.lingtong.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class ViewPagerAdapter extends FragmentPagerAdapter {
	private List<Fragment> listData;

	public ViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public ViewPagerAdapter(FragmentManager fm, List<Fragment> listData) {
		super(fm);
		this.listData = listData;
	}

	@Override
	public Fragment getItem(int postion) {
		return listData.get(postion);
	}

	@Override
	public int getCount() {
		return listData.size();
	}

}
