/*
 * Shows one fragment in a window layout. The fragment class comes from the "fragment" extra, and
 * all intent extras become the fragment's arguments. If any of this setup throws, for example with
 * no extras or with a class that cannot be instantiated, the activity finishes instead.
 */
package com.alnolia.tv.lixian;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.cyvolio.kankan.tv.R;

public class LiXianWindowActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lixian_window);


		try {
			Class fragmentClass = (Class) getIntent().getExtras().getSerializable("fragment");
			Bundle arguments = getIntent().getExtras();

			Fragment fragment = Fragment.instantiate(this, fragmentClass.getName(), arguments);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fl_container, fragment);
			transaction.commit();
		} catch (Exception e) {
			finish();
		}
	}
}
