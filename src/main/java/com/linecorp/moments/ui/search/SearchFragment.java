/*
 * Builds a search screen with three tabs (people, tags, places), each a ViewPager page that holds
 * a hot-items section, a persisted recent-search list and an autocomplete result list.
 * onCreateView builds the tabs through initTab and an Event callback per tab, then wires the
 * input, the pager and the hot-items request. Typing is debounced, then searchText sends the text
 * to the current tab's endpoint and fills that tab's TagAdapter. Tapping a result opens the item
 * through the tab's Event and records it in that tab's RecentSearchAdapter. fCurrentTab, shared by
 * the tab menu, the pager listener and the search calls, decides which tab a query or result
 * belongs to.
 */
package com.linecorp.moments.ui.search;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvivan.avf.AsyncListener;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.model.AutoComplete;
import com.linecorp.moments.model.Place;
import com.linecorp.moments.model.SearchResult;
import com.linecorp.moments.model.Tag;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.BaseNestedFragment;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.end.view.EndKeyDetectView;
import com.linecorp.moments.ui.profile.UserProfileFragment;
import com.linecorp.moments.ui.search.view.PlaceCell;
import com.linecorp.moments.ui.search.view.SearchCell;
import com.linecorp.moments.ui.search.view.TagCell;
import com.linecorp.moments.ui.search.view.UserCell;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.Constants;
import com.linecorp.moments.util.LocationHelper;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Nested fragment that owns every view of the search screen; all per-tab state is looked up by
 * SearchType.fType through the three maps below.
 */
public class SearchFragment extends BaseNestedFragment {

    /**
     * Handler and Runnable for the pending debounced autocomplete; both are null when nothing is
     * queued, and the Runnable checks the handler to tell whether it was cancelled.
     */
    private Handler fAutoCompleteHandler;
    private Runnable fAutoCompleteRunnable;
    /**
     * fType of the selected tab; selectTabMenu sets it, and searchText and the result click
     * handler read it.
     */
    private String fCurrentTab;

    private View fView;
    private EditText fEditText;
    private View fEditTextHint;
    private View fClear;
    /**
     * Each tab's result, content and recent lists, keyed by fType; they are filled once in initTab
     * and never resized afterwards.
     */
    private HashMap<String /* Tab */, ListView /* Search Result */> fResultListMap;
    private HashMap<String /* Tab */, View /* Tab Content */> fTabContentMap;
    private HashMap<String /* Tab */, ListView /* RecentSearch Result */> fRecentSearchListViewMap;
    private ViewPager fVp;
    private EndKeyDetectView fKeyDetectView;
    private ViewGroup fTabMenu;
    /**
     * Tab pages in creation order, so an index here is both the ViewPager position and the vpIndex
     * stored on the matching tab button.
     */
    private ArrayList<View> fContentList;
    boolean isOpened = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.REQUEST_CODE_LOCATION_CONSENT || requestCode == Constants.REQUEST_CODE_SCAN_ALWAYS) {
            searchCurrentLocation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (fView == null) {
            fView = inflater.inflate(R.layout.fragment_search, container, false);
            fResultListMap = new HashMap<>();
            fTabContentMap = new HashMap<>();
            fRecentSearchListViewMap = new HashMap<>();
            fContentList = new ArrayList<>();

            fEditText = (EditText) fView.findViewById(R.id.edittext);
            fEditTextHint = fView.findViewById(R.id.edittext_hint);
            fTabMenu = (ViewGroup) fView.findViewById(R.id.tab_menu);
            fClear = fView.findViewById(R.id.clear);
            fKeyDetectView = (EndKeyDetectView) fView.findViewById(R.id.detectView);
            fVp = (ViewPager) fView.findViewById(R.id.vp);

            // A limit of 5 covers all three pages, so none are dropped while the user swipes
            // between tabs.
            fVp.setOffscreenPageLimit(5);

            // Tabs are added in order PEOPLE, TAG, PLACE, which gives them pager positions 0, 1
            // and 2.
            initTab(SearchType.PEOPLE, new Event() {

                // Guards against rapid repeated taps starting several async profile loads; it is
                // cleared in the callback even when no fragment comes back.
                private boolean fInProgress;

                @Override
                public void onClickCell(Object data) {
                    if (!fInProgress) {
                        fInProgress = true;

                        hideKeyboard(getActivity());
                        UserProfileFragment.newInstance(String.valueOf(((User) data).getUserId()), null, null, new AsyncListener<UserProfileFragment>() {
                            @Override
                            public void onResult(UserProfileFragment result) {
                                fInProgress = false;
                                if (result != null) {
                                    addFragment(result);
                                }
                            }
                        });
                    }
                }

                @Override
                public SearchCell getCell() {
                    Log.d("test", "people");
                    return new UserCell(getContext());
                }


                // Two users count as the same recent entry when their user ids match, so
                // re-selecting a user moves the entry rather than duplicating it.
                @Override
                public boolean isDuplicated(Object a, Object b) {
                    return ((User) a).getUserId().equals(((User) b).getUserId());
                }


                @Override
                public void afterLoading(ViewGroup content) {

                }

            });

            initTab(SearchType.TAG, new Event() {
                @Override
                public void onClickCell(Object data) {
                    hideKeyboard(getActivity());
                    openTagResultFragment((Tag) data);
                }

                @Override
                public SearchCell getCell() {
                    Log.d("test", "tag");
                    return new TagCell(getContext());
                }

                @Override
                public boolean isDuplicated(Object a, Object b) {
                    // Tags are matched by code when deduplicating recent searches.
                    return ((Tag) a).code.equals(((Tag) b).code);
                }

                @Override
                public void afterLoading(ViewGroup content) {

                }
            });

            initTab(SearchType.PLACE, new Event() {

                @Override
                public void onClickCell(Object data) {
                    hideKeyboard(getActivity());
                    openPlaceResultFragment((Place) data);
                }

                @Override
                public SearchCell getCell() {
                    Log.d("test", "PLACE");
                    return new PlaceCell(getContext());
                }

                @Override
                public boolean isDuplicated(Object a, Object b) {
                    // Places are matched by id when deduplicating recent searches.
                    return ((Place) a).id.equals(((Place) b).id);
                }

                @Override
                public void afterLoading(ViewGroup content) {

                    final Location location = LocationHelper.getInstance().getLastLocation();

                    if (location != null) {
                        ViewGroup wrap = (ViewGroup) content.findViewById(R.id.additional_container);
                        LayoutInflater inflater = (LayoutInflater) getActivity()
                                .getSystemService(
                                        Context.LAYOUT_INFLATER_SERVICE);

                        final View cell = inflater.inflate(R.layout.search_place_current_location_cell, wrap, false);
                        wrap.addView(cell);
                        final TextView locView = (TextView) cell.findViewById(R.id.text_02);
                        // The address line stays hidden until nearPlace returns at least one
                        // place, then shows the first place's address.
                        locView.setVisibility(View.GONE);
                        ApiHelper.nearPlace(getContext(), location, new ApiListener<AutoComplete>() {
                            @Override
                            public void onSuccess(AutoComplete result) {
                                List<Place> placeList = result.getResult().getPlaceList();
                                if (placeList.size() > 0) {
                                    locView.setText(placeList.get(0).address);
                                    locView.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onError(Exception e) {

                            }
                        });

                        cell.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The location alert is shown before the search; onActivityResult
                                // re-runs searchCurrentLocation when the user comes back from the
                                // consent or scan screen.
                                LocationHelper.handleLocationAlert(SearchFragment.this);

                                searchCurrentLocation();
                            }
                        });
                    }
                }
            });

            // Clicking the PEOPLE tab selects it and sets fCurrentTab before any search can run;
            // PEOPLE has a screen id of 0, so no screen view is tracked here.
            fTabMenu.findViewWithTag(SearchType.PEOPLE.fType).callOnClick();
            addEvent();
            // The pager adapter is set only after all three initTab calls, so getCount sees the
            // full fContentList.
            setViewPage();
            getHotInfo();
        }
        return fView;
    }

    public void searchCurrentLocation() {
        ((MainActivity) getActivity()).checkPermission(new Runnable() {
            @Override
            public void run() {

                Location location = LocationHelper.getInstance().getLastLocation();

                // Latitude is passed as y and longitude as x, in that order, to
                // getCurrentLocationPlace.
                final double y = location.getLatitude();
                final double x = location.getLongitude();

                // The adapter is taken from whatever tab is current when the Runnable runs; the
                // results are place data, so this expects the place tab to be selected.
                final TagAdapter adapter = (TagAdapter) fResultListMap.get(fCurrentTab).getAdapter();

                ApiHelper.getCurrentLocationPlace(getContext(), y, x, new ApiListener<AutoComplete>() {
                    @Override
                    public void onSuccess(AutoComplete result) {
                        // Hides the recent and hot sections in every tab so that the location
                        // results are visible.
                        toggleRecentListWrap(false);
                        adapter.setResult(result.getResult());
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void onDestroy() {

        // Detaches each result list's adapter; fResultListMap is null if onCreateView never ran,
        // hence the check.
        if (fResultListMap != null) {

            for (String key : fResultListMap.keySet()) {
                ListView listView = fResultListMap.get(key);
                listView.setAdapter(null);
            }
        }
        super.onDestroy();
    }

    /**
     * vpIndex is the pager position of this tab's page, captured when the button is created so the
     * click can jump straight to it.
     */
    private void addTabMenu(final SearchType searchType, String text, final int vpIndex) {
        final String type = searchType.fType;
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

        View tabView = inflater.inflate(R.layout.search_tab_cell, fTabMenu, false);
        // The type string is the view tag, which lets selectTabMenu and onCreateView find this
        // button with findViewWithTag.
        tabView.setTag(type);

        TextView textViewTab = (TextView) tabView.findViewById(R.id.tab_name);
        textViewTab.setText(text);
        fTabMenu.addView(tabView);

        tabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A screen id of 0 means the tab has no analytics screen; PEOPLE uses 0, TAG and
                // PLACE track a screen view on every click.
                if (searchType.fGaScreenResId != 0) {
                    AnalyticsTrackers.getInstance().trackScreenView(searchType.fGaScreenResId);
                }
                // The button re-selects and pages only when it is not already the current tab;
                // onPageSelected then calls selectTabMenu again for the same type.
                if (fCurrentTab != type) {
                    selectTabMenu(type);
                    fVp.setCurrentItem(vpIndex);
                }
            }
        });


    }

    /**
     * Marks one tab button selected and makes its type current; both the tab click and the pager
     * swipe come through here.
     */
    private void selectTabMenu(String type) {
        fCurrentTab = type;
        for (int i = 0; i < fTabMenu.getChildCount(); i++) {
            fTabMenu.getChildAt(i).setSelected(false);
        }

        fTabMenu.findViewWithTag(fCurrentTab).setSelected(true);
        if (fEditText.getText().equals("")) {
            ((TagAdapter) fResultListMap.get(type).getAdapter()).setResult(null);
            ((TagAdapter) fResultListMap.get(type).getAdapter()).notifyDataSetChanged();
        } else {
            // With text in the box, switching tabs reruns the query against the new tab's
            // endpoint, so each tab shows results for the same input.
            searchText(fEditText.getText().toString());
        }

    }

    /**
     * Creates one tab: its button, its pager page and its two list adapters, all keyed by
     * searchType.fType.
     */
    private void initTab(final SearchType searchType, Event event) {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

        // fContentList.size() is read before the page is appended below, so it equals the index
        // the page will take.
        addTabMenu(searchType, getResources().getString(searchType.fTabStringResId), fContentList.size());
        View tabContent = inflater.inflate(R.layout.search_content, fVp, false);
        tabContent.setTag(searchType.fType);
        fTabContentMap.put(searchType.fType, tabContent);

        fContentList.add(tabContent);

        ListView resultList = (ListView) tabContent.findViewById(R.id.search_result);
        fResultListMap.put(searchType.fType, resultList);
        ((TextView) tabContent.findViewById(R.id.hot_search_txt)).setText(searchType.fHotTabStringResId);
        TagAdapter resultAdapter = new TagAdapter();
        resultAdapter.setType(searchType);
        resultAdapter.setApiUrl(searchType.fUrl);
        resultAdapter.setEvent(event);

        ListView recentList = (ListView) tabContent.findViewById(R.id.recent_result);
        // The recent list must be in fRecentSearchListViewMap before setType, because setType
        // calls updateSize, which looks the list up there.
        fRecentSearchListViewMap.put(searchType.fType, recentList);
        RecentSearchAdapter recentAdapter = new RecentSearchAdapter();
        recentAdapter.setType(searchType);
        recentAdapter.setEvent(event);
        recentList.setAdapter(recentAdapter);

        resultList.setAdapter(resultAdapter);

        // Runs last so the tab's own hook, such as the place tab's location cell, finds a fully
        // built page.
        event.afterLoading((ViewGroup) tabContent);
    }

    /**
     * Loads hot users, places and tags in one request and hands each list to its tab.
     */
    private void getHotInfo() {

        // A logged-in user's content location scopes the request; otherwise an empty string is
        // sent.
        ApiHelper.getHotFeeds(getContext(), "/search/getHotInfo", AccountHelper.isLogin() ? AccountHelper.getCurrentUser().getContentLocation() : "", new ApiListener<AutoComplete>() {
            @Override
            public void onSuccess(AutoComplete result) {

                // getContext is null once the fragment is detached; the cells need a context, so a
                // late response is dropped.
                if (getContext() != null) {
                    addHotCell(SearchType.PEOPLE.fType, result.getResult().getUserList());

                    addHotCell(SearchType.PLACE.fType, result.getResult().getPlaceList());

                    addHotCell(SearchType.TAG.fType, result.getResult().getTagList());
                }
            }

            @Override
            public void onError(Exception e) {
                // On failure the hot-items spinner is hidden in every tab.
                for (View contentView : fTabContentMap.values()) {
                    contentView.findViewById(R.id.hot_search_result_ing).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Appends one cell per hot item to the tab's hot section, using that tab's Event to build the
     * cell and handle taps.
     */
    private void addHotCell(final String type, List list) {

        View contentView = fTabContentMap.get(type);
        contentView.findViewById(R.id.hot_search_result_ing).setVisibility(View.GONE);
        ViewGroup wrap = (ViewGroup) contentView.findViewById(R.id.hot_search);

        // The tab's Event is reached through its recent-list adapter, which holds it in a public
        // field.
        final Event event = ((RecentSearchAdapter) fRecentSearchListViewMap.get(type).getAdapter()).event;
        for (Object cell : list) {
            SearchCell searchCell = event.getCell();
            searchCell.setData(cell);
            wrap.addView(searchCell);
            searchCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard(getActivity());
                    event.onClickCell(((SearchCell) v).getData());
                }
            });
        }

        // The hot section is shown even when the list is empty, in which case it holds no cells.
        wrap.setVisibility(View.VISIBLE);
    }

    /**
     * Binds fContentList to the pager and keeps the tab menu in step with swipes.
     */
    private void setViewPage() {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

        fVp.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return fContentList.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {

                // Pages are added to the container here and then kept alive by the offscreen limit
                // set in onCreateView.
                container.addView(fContentList.get(position));

                return fContentList.get(position);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });

        fVp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The page's tag is its type string, set in initTab, which maps the swiped page
                // back to its tab button.
                View view = fContentList.get(position);
                selectTabMenu((String) view.getTag());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Wires the keyboard detector, the clear and cancel buttons and the debounced text watcher.
     */
    private void addEvent() {

        fKeyDetectView.setLisetner(new EndKeyDetectView.Listener() {
            @Override
            public void onOpen() {

                ((MainActivity) getActivity()).hideGnb();
                fEditTextHint.setVisibility(View.GONE);
            }

            @Override
            public void onClose() {

                ((MainActivity) getActivity()).showGnb();
                // The hint returns on close only when the box is empty, so it never covers typed
                // text.
                if (fEditText.getText().toString().length() == 0) {
                    fEditTextHint.setVisibility(View.VISIBLE);
                }
            }
        });

        fClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the text watcher, which clears the current results and
                // reopens the recent sections.
                fEditText.setText("");
            }
        });

        fView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(getActivity());
                getActivity().onBackPressed();
            }
        });

        // edittext
        fEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                fEditText.setCompoundDrawables(null, null, null, null);
            }
        });

        fEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key down only closes the keyboard and is consumed; the search itself is
                // driven by the text watcher.
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                    hideKeyboard(getActivity());
                    return true;
                }

                return false;
            }
        });
        fEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //s : 입력컬럼에 그동안 실시간으로 입력된 데이터
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                cancelAutoCompleteHandler();

                fAutoCompleteHandler = new Handler();
                fAutoCompleteRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // A null handler means the run was cancelled after being posted; the run
                        // then does nothing.
                        if (fAutoCompleteHandler != null) {

                            // s is the live Editable, so the text read here is the one present
                            // when the delay ends, not when it was queued.
                            if (s.toString().length() == 0) {
                                fClear.setVisibility(View.INVISIBLE);
                            } else {

                                fClear.setVisibility(View.VISIBLE);
                            }
                            searchText(s.toString());
                            // Clearing the handler marks the debounce as finished.
                            fAutoCompleteHandler = null;
                        }
                    }
                };

                fAutoCompleteHandler.postDelayed(fAutoCompleteRunnable, 100);
            }
        });

    }

    /**
     * Removes any queued autocomplete run and resets both fields to null; it is safe to call when
     * nothing is pending.
     */
    private void cancelAutoCompleteHandler() {
        if (fAutoCompleteHandler != null) {
            fAutoCompleteHandler.removeCallbacks(fAutoCompleteRunnable);
        }

        fAutoCompleteRunnable = null;
        fAutoCompleteHandler = null;
    }

    /**
     * Shows or hides the recent and hot scroll area in every tab at once, not just the current
     * one.
     */
    private void toggleRecentListWrap(boolean open) {

        Iterator<String> keyIte = fTabContentMap.keySet().iterator();
        while (keyIte.hasNext()) {

            String key = keyIte.next();
            if (open) {
                fTabContentMap.get(key).findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
            } else {
                fTabContentMap.get(key).findViewById(R.id.scrollView).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Blank or whitespace-only text clears the current tab's results and shows the recent
     * sections; any other text hides them and queries the current tab's endpoint.
     */
    private void searchText(String s) {
        if (s.trim().equals("")) {
            final TagAdapter ap = ((TagAdapter) fResultListMap.get(fCurrentTab).getAdapter());
            if (ap != null) {
                ap.setResult(null);
                ap.notifyDataSetChanged();
                toggleRecentListWrap(true);
            }
        } else {
            toggleRecentListWrap(false);

            final TagAdapter adapter = ((TagAdapter) fResultListMap.get(fCurrentTab).getAdapter());
            if (adapter != null) {
                // The tab is captured now so the spinner that is turned off in the callbacks
                // belongs to the tab that sent the query, even if the user switches tabs first.
                final String tab = fCurrentTab;
                fTabContentMap.get(tab).findViewById(R.id.search_result_ing).setVisibility(View.VISIBLE);
                ApiHelper.getAutoComplete(getContext(), adapter.getApiUrl(), s.toString(), new ApiListener<AutoComplete>() {
                    @Override
                    public void onSuccess(final AutoComplete result) {
                        // The result goes to the adapter that sent the query, so a late response
                        // fills its own tab rather than the one now shown.
                        adapter.setResult(result.getResult());
                        adapter.notifyDataSetChanged();
                        fTabContentMap.get(tab).findViewById(R.id.search_result_ing).setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d("test", "" + e.toString());
                        fTabContentMap.get(tab).findViewById(R.id.search_result_ing).setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Hides the soft keyboard for the focused view; with no focused view, a new View is created so
     * there is still a view to ask for a window token.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);

        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Per-tab settings: the type key, tab label, hot-section label, empty-result text,
     * autocomplete endpoint and analytics screen id.
     */
    public enum SearchType {

        PEOPLE("USER_TYPE", R.string.sch_tab_people, R.string.hot_people, R.string.sch_no_people, "/search/user/autocomplete", 0),
        TAG("TAG_TYPE", R.string.sch_tab_tag, R.string.hot_tag, R.string.sch_no_tag, "/search/hashtag/autocomplete", R.string.screen_hashtag),
        PLACE("PLACE_TYPE", R.string.sch_tab_place, R.string.hot_place, R.string.sch_no_place, "/search/place/autocomplete", R.string.screen_place);

        /**
         * Key shared by the tab button tag, the page tag, every map and the stored recent-search
         * list.
         */
        String fType;
        int fTabStringResId;
        int fHotTabStringResId;
        int fEmptyStringResId;
        String fUrl;
        /**
         * Screen id for analytics; 0 turns tracking off for that tab.
         */
        int fGaScreenResId;

        SearchType(String type, int stringResId, int hotStringResId, int emptyResId, String url, int resId) {
            this.fType = type;
            this.fTabStringResId = stringResId;
            this.fHotTabStringResId = hotStringResId;
            this.fEmptyStringResId = emptyResId;
            this.fUrl = url;
            this.fGaScreenResId = resId;
        }
    }

    /**
     * Lists a tab's recent selections, newest first, stored through PreferenceHelper under the
     * tab's type key.
     */
    public class RecentSearchAdapter extends BaseAdapter {
        private ArrayList<Object> fArray;
        private SearchType fSearchType;
        public Event event;

        @Override
        public int getCount() {
            return fArray == null ? 0 : fArray.size();
        }

        @Override
        public Object getItem(int position) {
            return fArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled cells are reused; a new one comes from the tab's Event, so each tab's list
            // holds only its own cell type.
            SearchCell cell = (SearchCell) convertView;
            if (cell == null) {
                cell = event.getCell();
            }

            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard(getActivity());

                    event.onClickCell(((SearchCell) v).getData());
                }
            });
            cell.setData(getItem(position));
            return cell;
        }

        /**
         * Moves or inserts o at the front and keeps at most five entries. Example: [A,B,C,D,E]
         * plus C removes C, leaving four, then gives [C,A,B,D,E]; plus F removes nothing, drops E
         * at index 4, then gives [F,A,B,C,D].
         */
        public void addRecentSearchKeyword(final Object o) {
            int recntKeywordCount = 5;

            for (Object obj : fArray) {

                if (event.isDuplicated(o, obj)) {
                    fArray.remove(obj);
                    // Stopping after one removal keeps the for-each loop from continuing over a
                    // list it has just changed.
                    break;
                }
            }
            if (fArray.size() >= recntKeywordCount) {
                fArray.remove(recntKeywordCount - 1);
            }

            if (fArray.contains(o)) {
                Log.d("test", "contains");
            }

            fArray.add(0, o);
            // The whole list is saved again after each change, so it survives restarts.
            PreferenceHelper.setObject(fArray, fSearchType.fType);
            notifyDataSetChanged();
            this.updateSize();
        }

        public void setType(SearchType type) {
            this.fSearchType = type;
            // Loads the stored list for this type; when nothing is stored, an empty list is used.
            this.fArray = (ArrayList<Object>) PreferenceHelper.getObject(type.fType);
            if (fArray == null) {
                fArray = new ArrayList<>();
            }
            updateSize();
        }

        /**
         * Hides the recent section's parent when empty; otherwise sets the list height to 60 dp
         * per row, for example 3 entries gives 180 dp, so every row shows without scrolling inside
         * the list.
         */
        public void updateSize() {
            View listView = fRecentSearchListViewMap.get(fSearchType.fType);
            if (fArray.size() == 0) {
                ((View) listView.getParent()).setVisibility(View.GONE);
            } else {
                ((View) listView.getParent()).setVisibility(View.VISIBLE);
                listView.getLayoutParams().height = fArray.size() * UIHelper.dp2px(60);
            }
        }

        public void setEvent(Event event) {
            this.event = event;
        }
    }

    /**
     * Holds one tab's autocomplete result and builds its rows; the SearchResult list is read
     * directly by position.
     */
    public class TagAdapter extends BaseAdapter {
        private SearchType fSearchType;
        private SearchResult result;
        private String apiUrl;
        private View emptyView;
        private Event event;

        /**
         * ListView calls this whenever it lays out, so it also shows the empty message when the
         * count is 0, including before any search has run, and hides it otherwise.
         */
        @Override
        public int getCount() {
            int count = 0;
            if (result == null) {
                count = 0;
            } else if (result.getList() != null) {
                count = result.getList().size();
            }

            if (count == 0) {
                fTabContentMap.get(fSearchType.fType).findViewById(R.id.search_result_empty).setVisibility(View.VISIBLE);
                ((TextView) fTabContentMap.get(fSearchType.fType).findViewById(R.id.empty_txt)).setText(fSearchType.fEmptyStringResId);
            } else {
                fTabContentMap.get(fSearchType.fType).findViewById(R.id.search_result_empty).setVisibility(View.GONE);
            }

            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            SearchCell cell = (SearchCell) convertView;
            if (cell == null) {
                // New cells come from the tab's Event so rows match the tab's data type.
                cell = event.getCell();
            }

            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard(getActivity());

                    // A tapped result is opened and then added to the recent list of the tab that
                    // is current at tap time.
                    event.onClickCell(((SearchCell) v).getData());
                    ((RecentSearchAdapter) fRecentSearchListViewMap.get(fCurrentTab).getAdapter()).addRecentSearchKeyword(((SearchCell) v).getData());
                }
            });
            // getView reads the list directly, relying on getCount having returned a size from the
            // same result.
            cell.setData(result.getList().get(position));
            return cell;
        }

        public void setResult(SearchResult result) {
            this.result = result;
        }

        public void setType(SearchType searchType) {
            this.fSearchType = searchType;
        }

        public String getApiUrl() {
            return apiUrl;
        }

        public void setApiUrl(String apiUrl) {
            this.apiUrl = apiUrl;
        }

        public void setEvent(Event event) {
            this.event = event;
        }

    }

    @Override
    public boolean onBackPressed() {
        hideKeyboard(getActivity());
        return super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resizes the window for the keyboard only while this screen is resumed; onPause puts back
        // the mode that lets the keyboard overlay the window.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * Per-tab behaviour that the shared adapters and hot cells call: open an item, build a cell,
     * compare two items for recent-list deduplication, and add extra views once the tab's page
     * exists.
     */
    public interface Event {
        void onClickCell(Object data);

        SearchCell getCell();

        boolean isDuplicated(Object a, Object b);

        void afterLoading(ViewGroup content);


    }
}
