/*
 * Holds one tab's stack of nested child fragments in its child FragmentManager, inside
 * R.id.contents_frame. MainActivity passes the root child to start, and onResume commits it once
 * the fragment is running. show and hide attach and detach only the topmost child when tabs
 * switch. onBackPressed offers back to that child first and then to the child back stack.
 */
package com.linecorp.moments.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.linecorp.moments.R;

import java.util.List;

public class MainFragment extends Fragment {

  /**
   * Pending root child; it is cleared after it is committed, so later resumes don't replace the
   * stack the user built.
   */
  private Fragment fStartFragment;

  @Override
  @Nullable
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return View.inflate(getContext(), R.layout.fragment_main, null);
  }

  @Override
  public void onResume() {
    super.onResume();

    if (fStartFragment != null) {
      FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
      transaction.replace(R.id.contents_frame, fStartFragment);
      transaction.commitAllowingStateLoss();
      fStartFragment = null;
    }
  }

  /**
   * Walks getFragments from the end and returns the last non-null entry, cast to
   * BaseNestedFragment; every child added here must therefore be that type.
   */
  public BaseNestedFragment getTopChildFragment() {
    FragmentManager currentManager = getChildFragmentManager();
    List<Fragment> list = currentManager.getFragments();
    if (list != null && list.size() > 0) {
      for (int i = list.size() - 1; i >= 0; i--) {
        Fragment f = list.get(i);
        if (f != null) {
          return (BaseNestedFragment) f;
        }
      }
    }
    return null;
  }

  public void start(Fragment fragment) {
    fStartFragment = fragment;
  }

  public void show() {
    BaseNestedFragment fragment = getTopChildFragment();
    if (fragment != null) {
      FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
      transaction.attach(fragment);
      transaction.commitAllowingStateLoss();
    }
  }

  public void hide() {
    BaseNestedFragment fragment = getTopChildFragment();
    if (fragment != null) {
      FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
      transaction.detach(fragment);
      transaction.commitAllowingStateLoss();
    }
  }

  /**
   * Returns true when back was consumed, either by the top child or by popping one back-stack
   * entry; false lets MainActivity finish.
   */
  public boolean onBackPressed() {
    BaseNestedFragment top = getTopChildFragment();
    if (top == null || !top.onBackPressed()) {
      FragmentManager manager = getChildFragmentManager();
      if (manager.getBackStackEntryCount() > 0) {
        manager.popBackStackImmediate();
        return true;
      } else {
        return false;
      }
    }
    return true;
  }

}
