/*
 * Lets the user pick a place for a recording: nearby places, autocomplete suggestions or full
 * search results, with a header row that reports no place at all. On creation it lists places near
 * the last known location; the search button switches to search mode and cancel switches back.
 * Typing schedules a short delayed autocomplete request, while the keyboard search action runs a
 * full search and pauses autocomplete until the field is tapped again. All three result kinds go
 * through one adapter, whose cell taps hand a Place to the listener, fetching details first when
 * needed, and then dismiss the dialog.
 */
package com.linecorp.moments.ui.common;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.model.PlaceDetailResponse;
import com.linecorp.moments.api.model.page.PlaceDetail;
import com.linecorp.moments.model.AutoComplete;
import com.linecorp.moments.model.Place;
import com.linecorp.moments.model.SearchResult;
import com.linecorp.moments.ui.recording.view.PlaceSearchCell;
import com.linecorp.moments.util.LocationHelper;
import com.linecorp.moments.util.UIHelper;

public class PlaceSelectDialog extends BaseDialog {
	private int						LAYOUT = R.layout.place_select_dialog;
	private ListView 				fListView;
	private EditText				fEditText;
	private View					fClear;
	private View					fSearchHeader;
	private View					fNearHeader;
	private View					fLoadingLayer;
	private View					fNoResult;
	private View					fIcGoogle;
	private View					fHeaderListCell;
	private CustomAdapter			fAdapter;
	/**
	 * Nearby results kept after the first successful fetch, so returning from search mode redraws
	 * them without another request.
	 */
	private SearchResult			fNearPlaceResult;
	/**
	 * Pending autocomplete request; null when nothing is scheduled. cancelAutoCompleteHandler and
	 * the runnable itself reset it.
	 */
	public Handler 					fAutoCompleteHandler;
	public Runnable 				fAutoCompleteRunnable;
	/**
	 * When false, text changes trigger no autocomplete and no visibility changes. The keyboard
	 * search action sets it false and tapping the field sets it true again.
	 */
	public boolean 					bIsEditText = true;

	private PlaceSelectListener fListener;
	
	public interface PlaceSelectListener {
		void onSelected(Place place);
	}
	
	/**
	 * The context is cast to Activity for keyboard hiding, so a non-Activity context throws
	 * ClassCastException here.
	 */
	public PlaceSelectDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		activity = (Activity)context;
	}

	/**
	 * Only one listener is kept, and a later call replaces it. Every selection path calls it
	 * directly, so it must be set before the user can pick anything.
	 */
	public void addEventListener(PlaceSelectListener listener) {
		fListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		int color = ContextCompat.getColor(getContext(), R.color.black50);
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0;
		getWindow().setAttributes(lpWindow);
		
		setContentView(LAYOUT);
		
		fListView 		= (ListView)findViewById(R.id.lw);
		fEditText		= (EditText)findViewById(R.id.et);
		fSearchHeader	= findViewById(R.id.search_header_wrap);
		fNearHeader		= findViewById(R.id.near_header_wrap);
		fLoadingLayer	= findViewById(R.id.loading_layer);
		fNoResult		= findViewById(R.id.no_result_layer);
		fIcGoogle		= findViewById(R.id.ic_google);

		fAdapter =  new CustomAdapter();
		
		fClear	= findViewById(R.id.clear);
		bIsEditText = true;
		// The location-off header is added before the adapter is attached in the steps below, and
		// the dialog starts in nearby mode.
		addLocationOffCell(true);
		setView();
		addEvent();

		fListView.setAdapter(fAdapter);
		searchNearPlace();
	}
	
	private void addLocationOffCell(boolean add) {
		if (add) {
			// A new header view is inflated on every add, and the field tracks only the latest
			// one, which is the one that removal later takes out.
			fHeaderListCell = View.inflate(getContext(), R.layout.place_select_loc_off_cell, null);
			fHeaderListCell.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIHelper.dp2px(48.0f)));
			fListView.addHeaderView(fHeaderListCell);
			fHeaderListCell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Choosing this row reports a null place rather than a Place object.
					fListener.onSelected(null);
					PlaceSelectDialog.this.dismiss();
				}
			});
		} else {
			fListView.removeHeaderView(fHeaderListCell);
		}
	}
	
	private void setView() {
		ViewGroup g = (ViewGroup)findViewById(R.id.cell_container);
	}
	
	private void addEvent() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fSearchHeader.setVisibility(View.VISIBLE);
				fNearHeader.setVisibility(View.GONE);
				// Clearing the text goes through the text watcher, which shows the no-result layer
				// and hides the clear button while bIsEditText is true.
				fEditText.setText("");
				// A null result gives a count of zero, so the list starts empty in search mode.
				fAdapter.setSearchResult(null, null);
				fAdapter.notifyDataSetChanged();
				addLocationOffCell(false);

				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(fEditText, InputMethodManager.SHOW_FORCED);
				
				fIcGoogle.setVisibility(View.VISIBLE);
			}
		});
		
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A pending autocomplete is dropped first so that it cannot fill the list after
				// the switch back to nearby mode.
				cancelAutoCompleteHandler();
				hideKeyboard(activity);
				fSearchHeader.setVisibility(View.GONE);
				fNearHeader.setVisibility(View.VISIBLE);
				fEditText.setText("");
				
				// Uses the cached nearby result if one exists; otherwise it starts a new request.
				searchNearPlace();
				addLocationOffCell(true);
				
				fIcGoogle.setVisibility(View.GONE);
			}
		});

		fEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bIsEditText = true;
			}
		});
		
		fEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// After a keyboard search this is false, so later edits do nothing until the field
				// is tapped again.
				if (bIsEditText) {
					if (s.toString().length() == 0) {
						fNoResult.setVisibility(View.VISIBLE);
						fLoadingLayer.setVisibility(View.GONE);
						fClear.setVisibility(View.GONE);
					} else {
						fClear.setVisibility(View.VISIBLE);
						cancelAutoCompleteHandler();
						Log.d("test", "afterTextChanged : " + s.toString() + " : " + count + " : "  + start + " : " + before);
						// Each keystroke cancels the earlier request and schedules a new one. If
						// "ca" and then "caf" are typed within 50 ms, only "caf" is sent.
						fAutoCompleteHandler = new Handler();
						// Debounce: search only after typing pauses briefly
						fAutoCompleteRunnable = new Runnable() {
						    @Override
						    public void run() {
						    	// Clearing the field here marks the request as no longer pending.
						    	if (fAutoCompleteHandler != null) {
						    		searchAutoCompleteText(s.toString());
						    		fAutoCompleteHandler = null;
						    	}
						    }
						};
						fAutoCompleteHandler.postDelayed(fAutoCompleteRunnable, 50);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		fClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fEditText.setText("");
			}
		});
		
		fEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Other editor actions return false, so the default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					bIsEditText = false;
					searchText(fEditText.getText().toString());
					return true;
				}
				return false;
			}
		});
	}

	private void cancelAutoCompleteHandler() {
		if (fAutoCompleteHandler != null) {
			fAutoCompleteHandler.removeCallbacks(fAutoCompleteRunnable);
		}
		fAutoCompleteRunnable = null;
		fAutoCompleteHandler = null;
	}

	private Activity activity;
	public void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		//Find the currently focused view, so we can grab the correct window token from it.
		View view = this.getWindow().getCurrentFocus();
		//If no view currently has focus, create a new one, just so we can grab a window token from it
		if (view == null) {
		    view = new View(activity);
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private void searchText(String s) {
		// Blank or whitespace-only text sends no request and keeps the keyboard open.
		if (!s.trim().equals("")) {
			cancelAutoCompleteHandler();
			Location location = LocationHelper.getInstance().getLastLocation();
			fLoadingLayer.setVisibility(View.VISIBLE);
			ApiHelper.getSearchPlace(getContext(), location.getLatitude(), location.getLongitude(), s.toString(), new ApiListener<AutoComplete>() {
				@Override
				public void onSuccess(AutoComplete result) {
					// A reply that arrives after cancel has hidden the search header leaves the
					// nearby list in place. The loading layer is hidden either way.
					if (fSearchHeader.getVisibility() == View.VISIBLE) {
						fAdapter.setSearchResult(result.getResult(), null);
						fAdapter.notifyDataSetChanged();
					}
					fLoadingLayer.setVisibility(View.GONE);
				}
				
				@Override
				public void onError(Exception e) {
					if (fSearchHeader.getVisibility() == View.VISIBLE) {
						fAdapter.setSearchResult(null, null);
						fAdapter.notifyDataSetChanged();
					}
					fLoadingLayer.setVisibility(View.GONE);
				}
			});
			hideKeyboard(activity);
		}
	}

	private void searchAutoCompleteText(final String s) {
		if (!s.trim().equals("")) {
			Location location = LocationHelper.getInstance().getLastLocation();
			fLoadingLayer.setVisibility(View.VISIBLE);
			ApiHelper.getSearchPlaceAutoComplete(getContext(), location.getLatitude(), location.getLongitude(), s.toString(), new ApiListener<AutoComplete>() {
				@Override
				public void onSuccess(AutoComplete result) {
					// Replies for text that no longer matches the field are dropped, and the
					// loading layer is left for the newer request to hide.
					if (s.equals(fEditText.getText().toString())) {
						// Only autocomplete results pass the typed text through to each cell.
						// Nearby and full search results pass null.
						fAdapter.setSearchResult(result.getResult(), s.toString());
						fAdapter.notifyDataSetChanged();
						fLoadingLayer.setVisibility(View.GONE);
					}
				}
				
				@Override
				public void onError(Exception e) {
					if (s.equals(fEditText.getText().toString())) {
						fAdapter.setSearchResult(null, null);
						fAdapter.notifyDataSetChanged();
						fLoadingLayer.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	private void getPlaces() {
		Location location = LocationHelper.getInstance().getLastLocation();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	private void searchNearPlace() {
		if (fNearPlaceResult != null) {
			fAdapter.setSearchResult(fNearPlaceResult, null);
			fAdapter.notifyDataSetChanged();
		} else {
			Location location = LocationHelper.getInstance().getLastLocation();
			// Without a last known location no request is made, and the list keeps its current
			// contents.
			if (location != null) {
				fLoadingLayer.setVisibility(View.VISIBLE);
				ApiHelper.nearPlace(getContext(), location, new ApiListener<AutoComplete>() {
					@Override
					public void onSuccess(AutoComplete result) {
						SearchResult sr = result.getResult();
						fNearPlaceResult = sr;
						fAdapter.setSearchResult(sr, null);
						fAdapter.notifyDataSetChanged();
						fLoadingLayer.setVisibility(View.GONE);
					}
					
					@Override
					public void onError(Exception e) {
						// On failure nothing is cached, so the next entry into nearby mode
						// retries.
						fLoadingLayer.setVisibility(View.GONE);
					}
				});
			}
		}
	}
	
    public class CustomAdapter extends BaseAdapter {
        private SearchResult result;
        private String fSearchText;

        /**
         * The no-result layer follows the new count: it is shown for a null or empty list and
         * hidden otherwise.
         */
        public void setSearchResult(SearchResult r, String searchText) {
        	result = r;
        	fSearchText = searchText;
        	
        	if (getCount() == 0) {
        		fNoResult.setVisibility(View.VISIBLE);
        	} else {
        		fNoResult.setVisibility(View.GONE);
        	}
        }
        
        @Override
        public int getCount() {
            // A null result counts as empty, which keeps getView and getItem from being called
            // before data arrives.
            return result == null ? 0 : result.getPlaceList().size();
        }

        @Override
        public Place getItem(int position) {
            return result.getPlaceList().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// Recycled cells already carry their click listener. The listener reads the place from
        	// the tapped cell, so it stays correct after reuse.
        	PlaceSearchCell cell = (PlaceSearchCell)convertView;
        	if (null == cell) {
        		cell = new PlaceSearchCell(getContext());
        		cell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Place data = ((PlaceSearchCell)v).getData();
						// Places without coordinates need a detail lookup first
						if (data.x != 0) {
							fListener.onSelected(data);
							PlaceSelectDialog.this.dismiss();
						} else {
							ApiHelper.getDetailPlace(getContext(), data.id, new ApiListener<PlaceDetailResponse>() {
								@Override
								public void onSuccess(PlaceDetailResponse result) {
									PlaceDetail data = result.getResult();
									fListener.onSelected(data.place);
									PlaceSelectDialog.this.dismiss();
								}
								
								@Override
								public void onError(Exception e) {
								}
							});
						}
					}
				});
        	}
        	// Binding runs on both new and recycled cells, so each one shows the place for its
        	// current position.
        	cell.setData(getItem(position), fSearchText);
        	return cell;
        }
    }
}
