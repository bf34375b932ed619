/*
 * Shows the declaration page and closes it from a single button. When the host is a
 * KankanActivity, its prepareLayout is called before the layout is inflated. Once the activity
 * exists, the close button takes focus, and clicking it finishes the whole host activity.
 */
package com.alnolia.tv.setting;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alnolia.tv.BaseFragment;
import com.alnolia.tv.KankanActivity;
import com.cyvolio.kankan.tv.R;

public class DeclareFragment extends BaseFragment {
	
	private Button mCloseButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();
		if(activity instanceof KankanActivity){
			((KankanActivity)activity).prepareLayout();
		}
		View view = inflater.inflate(R.layout.fragment_declare, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mCloseButton = (Button) getView().findViewById(R.id.declare_close);
		mCloseButton.requestFocus();
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
	}
	
}
