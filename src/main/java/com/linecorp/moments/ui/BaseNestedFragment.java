package com.linecorp.moments.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.linecorp.moments.R;
import com.linecorp.moments.model.Place;
import com.linecorp.moments.model.Tag;
import com.linecorp.moments.ui.search.PlaceResultFragment;
import com.linecorp.moments.ui.search.TagResultFragment;
import com.linecorp.moments.util.MyLog;
import com.linecorp.moments.util.UIHelper;

/**
 * <pre>
 * Parent Fragment 위에서 닫혀야되고 열려야하는 Fragment 들을 위해 이 클래스를 Child Fragment로 사용한다.
 * </pre>
 */
public class BaseNestedFragment extends Fragment {

    protected static final String TAG = BaseNestedFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.i(TAG, String.format("%s.onCreateView()", getClass().getSimpleName()));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The exit transition is reassigned on every resume.
        setExitTransition(UIHelper.DEFAULT_FADE);

        setLayout();

        int flag = getActivity().getWindow().getAttributes().flags;
        MyLog.i(TAG, String.format("%s.onResume()", getClass().getSimpleName()));
        // The toast view is looked up again on each resume, so UIHelper toasts attach to the
        // current activity's view.
        View toastView = getActivity().findViewById(R.id.toast_view);
        if (toastView != null) {
            UIHelper.setToastView(toastView);
        }
    }

    
    /**
     * Clears system UI flags and leaves no-limits layout, so content sits below the status bar.
     * The cast requires the host activity to be MainActivity. Subclasses may override this for
     * full-screen screens.
     */
    public void setLayout() {
        getActivity().getWindow().getDecorView().setSystemUiVisibility(0);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        ((MainActivity) getActivity()).showGnb();
    }
    
    @Override
    public void onPause() {
        super.onPause();

        MyLog.i(TAG, String.format("%s.onPause()", getClass().getSimpleName()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        MyLog.i(TAG, String.format("%s.onSaveInstanceState()", getClass().getSimpleName()));
    }

    @Override
    public void onStop() {
        super.onStop();

        MyLog.i(TAG, String.format("%s.onStop()", getClass().getSimpleName()));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MyLog.i(TAG, String.format("%s.onDestroy()", getClass().getSimpleName()));
    }

    public void openTagResultFragment(Tag data) {
        addFragment(TagResultFragment.createInstance(data.name));
    }

    public void openPlaceResultFragment(Place data) {
        addFragment(PlaceResultFragment.createInstance(data));
    }

    /**
     * Replaces the content of contents_frame in the manager from getCurrentFragmentManager and
     * records it on the back stack, so Back returns to the previous screen. That manager's view
     * tree must contain contents_frame.
     */
    public void addFragment(BaseNestedFragment fragment) {
        FragmentManager fragmentManager = getCurrentFragmentManager();
        FragmentTransaction fragmentTransactiont = fragmentManager.beginTransaction();
        fragmentTransactiont.replace(R.id.contents_frame, fragment);
        fragmentTransactiont.addToBackStack(null);
        fragmentTransactiont.commit();
    }

    /**
     * 필요 시 상속 받은 Fragment에서 Overriding한다.
     */
    public void showProgressLayer() {
    }

    /**
     * 필요 시 상속 받은 Fragment에서 Overriding한다.
     */
    public void hideProgressLayer() {
    }

    /**
     * 필요 시 상속 받은 Fragment에서 Overriding한다.
     */
    public void onTransitionStart() {
    }

    /**
     * 필요 시 상속 받은 Fragment에서 Overriding한다.
     */
    public void onTransitionEnd() {
    }

    /**
     * 현재 보여지고 있는 Child Fragment를 기준으로 FragmentManager를 얻는다. 이 메서드는 Child fragment의 child
     * fragment 에게도 사용 가능한 정상동작 메서드이다.
     *
     * @return current fragment's child fragment manager
     */
    public FragmentManager getCurrentFragmentManager() {
        // Nested fragments share their parent's child manager, so siblings replace each other in
        // the same container.
        Fragment parent = getParentFragment();

        if (parent == null) {
            /** top level fragment: use its own child fragment manager */
            return getChildFragmentManager();
        }

        /**
         * nested fragment: use the parent's child fragment manager.
         */
        return parent.getChildFragmentManager();
    }

    /**
     * 필요 시 상속 받은 Fragment에서 Overriding한다.
     */
    public void scrollToTop() {

    }

    /**
     * called when user presses back.
     *
     * @return false: 처리되어야하는 BackStack이 하나도 없는 경우. true: BackStack을 완료하였거나 처리하였다.
     */
    public boolean onBackPressed() {
        // Only a top-level fragment handles Back; a nested one always returns false.
        boolean handled = false;
        Fragment parent = getParentFragment();
        if (parent == null) {
            FragmentManager currentManager = getChildFragmentManager();
            int entryCount = currentManager.getBackStackEntryCount();

            if (entryCount != 0) {
                // The fragment at position entryCount - 1 of the manager's list is taken as the
                // current one. For example, with 2 entries it is index 1.
                Fragment f = currentManager.getFragments().get(entryCount - 1);
                // The child gets the first chance. The stack pops only when the child reports
                // nothing handled, and the result is true either way.
                if (f instanceof BaseNestedFragment && !((BaseNestedFragment) f).onBackPressed()) {
                    // Pops synchronously, so the stack is already updated when this returns.
                    currentManager.popBackStackImmediate();
                }

                handled = true;
            }
        }
        return handled;
    }
}
