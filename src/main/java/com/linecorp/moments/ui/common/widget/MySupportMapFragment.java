/*
 * A SupportMapFragment that wraps the map's content view in a TouchableWrapper and forwards the
 * wrapper's touch down, move and up callbacks to one registered listener. onCreateView builds the
 * wrapper and returns it as the fragment's root view, while getView returns the unwrapped map
 * view.
 */
package com.linecorp.moments.ui.common.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
  Map Fragment에서 터치 이벤트를 받기 위한 설정
**/
public class MySupportMapFragment extends SupportMapFragment
{
	public View mOriginalContentView;
	public TouchableWrapper mTouchView;

	/**
	 * Holds a single listener. addEventListener replaces it, and while it is null, touches are not
	 * forwarded.
	 */
	private MySupportMapFragmentListener customListener;
	public interface MySupportMapFragmentListener
	{
		public void onMapTouchMove(MotionEvent e);
		public void onMapTouchUp(MotionEvent e);
		public void onMapTouchDown(MotionEvent e);

	}
	public void addEventListener(MySupportMapFragmentListener e)
	{
		customListener = e;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		mOriginalContentView = super.onCreateView(inflater, parent,savedInstanceState);
		mTouchView = new TouchableWrapper(getActivity());
		mTouchView.addView(mOriginalContentView);
		mTouchView.addEventListener(new TouchableWrapper.TouchableWrapperListener()
		{
			@Override
			public void onMapTouch(MotionEvent me) {
				// The wrapper's onMapTouch is delivered to the listener as a down event.
				if(customListener != null)
					customListener.onMapTouchDown(me);
			}

			@Override
			public void onMapTouchUp(MotionEvent me) {
				if(customListener != null)
					customListener.onMapTouchUp(me);
			}

			@Override
			public void onMapTouchMove(MotionEvent ev) {
				if(customListener != null)
					customListener.onMapTouchMove(ev);
			}
		});
		return mTouchView;
	}

	/**
	 * Returns the map's own view rather than the wrapper that onCreateView returned, so callers
	 * get the view created by SupportMapFragment.
	 */
	@Override
	public View getView()
	{
		return mOriginalContentView;
	}
}
