/*
 * Shows the user's or everyone's posts as clustered markers on a map, with a bottom drawer holding
 * a three-column grid of the selected marker's posts. onCreateView builds the Holder view and asks
 * for the map; onMapReady wires the listeners and places the camera. From then on each camera
 * change runs updateFeatures, which fetches clusters for the padded screen area;
 * updateFeatureMarkers then merges overlapping ones on screen and tags markers with a version, and
 * the fFeatureAnimator handler loop fades them in or out. Tapping a marker sets
 * fLastSelectedFeature, which the paging adapter reads to choose its server query. The
 * view-dependent fields live in fHolder, which is null between onDestroyView and the next
 * onCreateView, so callbacks check it first.
 */
package com.linecorp.moments.ui.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LruCache;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.model.ApiResponse;
import com.linecorp.moments.api.model.FeedsResponse;
import com.linecorp.moments.api.model.page.FeaturePage;
import com.linecorp.moments.ui.BaseNestedFragment;
import com.linecorp.moments.ui.common.InfoDrawer;
import com.linecorp.moments.ui.common.adapter.Page;
import com.linecorp.moments.ui.common.adapter.PageResult;
import com.linecorp.moments.ui.common.adapter.PagingAdapter;
import com.linecorp.moments.ui.common.adapter.RecyclerPagingAdapter;
import com.linecorp.moments.ui.common.event.UpdateAutoPlayEvent;
import com.linecorp.moments.ui.common.widget.FeedCell;
import com.linecorp.moments.ui.common.widget.MySupportMapFragment;
import com.linecorp.moments.ui.end.EndAdapter;
import com.linecorp.moments.ui.end.EndFragment;
import com.linecorp.moments.util.Constants;
import com.linecorp.moments.util.LocationHelper;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.UIHelper;
import com.naver.maroon.feature.Feature;
import com.naver.maroon.feature.SimpleFeature;
import com.naver.maroon.referencing.CRSHelper;
import com.naver.maroon.referencing.datum.GeodeticDatum;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class MapFragment extends BaseNestedFragment implements OnMapReadyCallback {
  /**
   * Zoom levels: START_LEVEL is used when there is no user id and no saved state, DEFAULT_LEVEL is
   * the lowest zoom the my-location button keeps, and MAX_LEVEL is the zoom used for the
   * meters-per-pixel estimate in moveToFeatureExtent.
   */
  private static final float START_LEVEL = 5f;
  private static final float DEFAULT_LEVEL = 13f;
  private static final float MAX_LEVEL = 18f;

  /**
   * The user id goes straight into the field, not into fragment arguments. A null id makes
   * onMapReady center on the device location instead of fitting the user's posts, and null is also
   * passed to the feed and cluster requests.
   */
  public static MapFragment newInstance(String userId) {
    MapFragment mf = new MapFragment();
    mf.fUserId = userId;
    return mf;
  }

  /**
   * Renders a marker icon off-screen: it inflates the marker layout, sets the count text, measures
   * and lays out the view at its natural size, and draws it into an ARGB bitmap. Counts of 1000 or
   * more read "999+", so 1000 gives "999+" and 42 gives "42". The view is inflated with
   * UIHelper.CONTEXT rather than a fragment context, so the method can stay static.
   */
  public static Bitmap createFeatureMarkerImage(long clusterCount, boolean selected) {
    View view = View.inflate(UIHelper.CONTEXT, R.layout.feature_marker, null);
    ImageView imageView = (ImageView) view.findViewById(R.id.marker_image);
    if (selected) {
      imageView.setImageResource(R.drawable.map_bg_marker_02);
    } else {
      imageView.setImageResource(R.drawable.map_bg_marker_01);
    }
    TextView textView = (TextView) view.findViewById(R.id.cluster_count);
    if (clusterCount >= 1000) {
      textView.setText("999+");
    } else if (clusterCount == 1) {
      textView.setText("1");
    } else {
      textView.setText(String.valueOf(clusterCount));
    }

    view.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    // UNSPECIFIED specs let the view wrap its content. Without measure and layout, the measured
    // width and height would be 0, and Bitmap.createBitmap throws on a zero size.
    view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

    Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    view.draw(canvas);
    return bitmap;
  }

  /**
   * fLastUpdateTime is the time base for the marker fade animation. clickClose makes onBackPressed
   * skip the drawer-close branch once the close button is used. fLastCameraPosition is the last
   * camera that triggered a fetch, and fFeatureTask is the cluster request still in flight, if
   * any.
   */
  private long fLastUpdateTime;
  private boolean clickClose = false;
  private CameraPosition fLastCameraPosition;
  protected long fUserTouchTime;
  private Request<?> fFeatureTask;

  /**
   * Live markers keyed by feature id. updateFeatureMarkers, the fade animator, fComparator and the
   * marker-click lookup all share this array.
   */
  private LongSparseArray<FeatureMarker> fFeatureMarkers = new LongSparseArray<FeatureMarker>();
  /**
   * Maps up to 200 feature ids to the coordinate of the marker they were merged into. When such a
   * feature later shows on its own, this coordinate becomes its transition start point.
   */
  private LruCache<Long, Coordinate> fOverlapPositions = new LruCache<Long, Coordinate>(200);

  /**
   * Raised by one on each marker update. Markers tagged with an older version fade out and are
   * removed by fFeatureAnimator.
   */
  private int fFeatureVersion = 0;

  private RecyclerPagingAdapter<Feature, FeedCell> fAdapter;
  private boolean fRunAnimator = false;
  private Feature fLastSelectedFeature;
  private State fState;
  private Holder fHolder;
  private String fUserId;
  private int fCellHeight;
  private Marker fMyPositionMarker;

  /**
   * Runs on every camera change and only drops any pending fResetRunnable.
   */
  protected void updateDefaultView(CameraPosition cameraPosition) {

    UIHelper.HANDLER.removeCallbacks(fResetRunnable);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The adapter is created once and outlives view recreation, so loaded pages survive; it is
    // rebound to the new RecyclerView each time.
    if (fAdapter == null) {
      fAdapter = createAdapter();
    }
    fHolder = new Holder(getContext());
    setInfoView();

    FragmentManager fm = getChildFragmentManager();
    // The map fragment lives in the child fragment manager. getMapAsync calls onMapReady later,
    // and that callback does nothing if the view has been destroyed by then.
    fm.beginTransaction().replace(R.id.google_map, fHolder.fSupportMapFragment).commitAllowingStateLoss();

    fHolder.fSupportMapFragment.getMapAsync(this);
    fAdapter.bindView(fHolder.fListView);

    return fHolder;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // After the location consent or always-scan screens return, the my-location marker is
    // refreshed so it shows or hides to match the new location.
    if (requestCode == Constants.REQUEST_CODE_LOCATION_CONSENT || requestCode == Constants.REQUEST_CODE_SCAN_ALWAYS) {
      updateMyLocation();
    }
  }

  private void setInfoView() {
    // Returning false leaves the touch unconsumed, so it still reaches the drawer's children.
    fHolder.infoDrawer.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return false;
      }
    });

    fHolder.infoDrawer.setInfoDrawerListener(new InfoDrawer.InfoDrawerListener() {
      @Override
      public boolean onTouchDown() {
        // Any touch on the drawer stops the cell autoplay loop. A later drag end or open restarts
        // it.
        fRunAnimator = false;
        UIHelper.HANDLER.removeCallbacks(fAnimator);
        return false;
      }

      @Override
      public void onDrawerReady() {
        // Sets up the drawer once it has a size. The middle line sits at 5/11 of the height, so a
        // 1100 px drawer gets a middle line at 500 px. fCellHeight (151dp) is used later by
        // upLayer. A saved state maps 0 to bottom, 1 to middle and any other value to top; with no
        // state, the drawer starts at the bottom.
        if(fHolder != null) {
          int height = fHolder.infoDrawer.getHeight();
          fCellHeight = UIHelper.dp2px(151f);
          int middleLint = (int) (height * 5f / 11);
          fHolder.infoDrawer.updateOffsetPx(UIHelper.dp2px(0), middleLint, UIHelper.dp2px(0));

          fHolder.infoDrawer.updateTargetLine();
          fHolder.infoDrawer.getSkin().setTop(fHolder.infoDrawer.getHeight());
          fHolder.infoDrawer.getSkin().setVisibility(View.VISIBLE);

          if (fState == null) {
            fHolder.infoDrawer.screenIn(InfoDrawer.SKIN_TO_BOTTOM, true);
          } else {
            upLayer();
            if(fState.drawerPosition == 0) {
              fHolder.infoDrawer.screenIn(InfoDrawer.SKIN_TO_BOTTOM, true);
            } else if(fState.drawerPosition == 1) {
              fHolder.infoDrawer.screenIn(InfoDrawer.SKIN_TO_MIDDLE, true);
            } else {
              fHolder.infoDrawer.screenIn(InfoDrawer.SKIN_TO_TOP, true);
            }
          }
        }
      }

      @Override
      public boolean onDrawerDragStart() {
        return false;
      }

      @Override
      public void onDrawerDrag(int skinTop) {

      }

      @Override
      public void onDrawerDragEnd(String value) {
        // Only the "scrolling" drag end restarts autoplay. The fRunAnimator check keeps more than
        // one fAnimator chain from being posted, since each extra chain would play the cells again
        // at every delay.
        if ("scrolling".equals(value)) {
          if(fRunAnimator == false) {
            fRunAnimator = true;
            UIHelper.HANDLER.post(fAnimator);
          }
        }
      }

      @Override
      public void onBeforeTouch() {

      }

      @Override
      public void onDrawerDragComplete(boolean isClose, String event) {
        // A closed drawer stops autoplay, restores the marker's normal icon and clears the
        // selection, which empties the list. An open drawer starts autoplay if it is not already
        // running.
        if (isClose) {
          fRunAnimator = false;
          UIHelper.HANDLER.removeCallbacks(fAnimator);
          unselect();
          resetListview();
        } else {
          if(fRunAnimator == false) {
            fRunAnimator = true;
            UIHelper.HANDLER.post(fAnimator);
          }
        }
      }
    });
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The drawer and camera state are saved before fHolder is dropped. onDrawerReady and
    // onMapReady read fState in the next onCreateView to restore the drawer position and camera.
    fState = fHolder.saveState();
    fAdapter.releaseView();
    fHolder = null;
  }

  private RecyclerPagingAdapter<Feature, FeedCell> createAdapter() {
    return new RecyclerPagingAdapter<Feature, FeedCell>
        (Page.DEFAULT_SIZE) {
      // Keeps a reference to this adapter, because inside the nested EndAdapter below, "this"
      // would refer to that inner class instead.
      public PagingAdapter fSelf = this;
      @Override
      protected void onRequestPageAsync(Page<Feature> page,
                                        final ApiListener<PageResult<Feature>> listener) {
        // Chooses the query from the selected marker. A cluster (clusterCount > 1) loads paged
        // feeds inside its corner polygon from getVisibleCorners; a single post loads that post by
        // its feature id. This relies on fLastSelectedFeature being set.
        long count = fLastSelectedFeature.getLong("clusterCount", 1);
        if (count > 1) {
          String corners = getVisibleCorners(fLastSelectedFeature);
          ApiHelper.getFeeds(getContext(), fUserId, page, corners, new ApiListener<FeedsResponse>() {
            @Override
            public void onSuccess(FeedsResponse result) {
              listener.onSuccess(result.getResult());
            }

            @Override
            public void onError(Exception e) {
              UIHelper.toast(e);
              listener.onError(e);
            }
          });
        } else {
          ApiHelper.getFeed(getContext(), fLastSelectedFeature.getId(), new ApiListener<FeedsResponse>() {
            @Override
            public void onSuccess(FeedsResponse result) {
              listener.onSuccess(result.getResult());
            }

            @Override
            public void onError(Exception e) {
              UIHelper.toast(e);
              listener.onError(e);
            }
          });
        }
      }

      @Override
      public int getItemCount() {
        // With no selected marker the list reports no items, so resetListview empties the grid
        // even if pages are still held.
        return fLastSelectedFeature == null ? 0 : super.getItemCount();
      }

      @Override
      protected FeedCell onCreateView() {
        // Each cell opens an EndFragment on click. The EndAdapter given to it pages through the
        // same two queries and returns this adapter as its base, so the end screen continues the
        // grid's data.
        FeedCell view = new FeedCell(getContext());
        view.setOnClickListener(new View.OnClickListener() {
          public EndAdapter fEndAdapter = new EndAdapter() {
            @Override
            public PagingAdapter getBasePagingAdapter() {
              return fSelf;
            }

            @Override
            public void requestPageAsync(Page<Feature> page, ApiListener<PageResult<Feature>> listener) {
              long count = fLastSelectedFeature.getLong("clusterCount", 1);
              if (count > 1) {
                String corners = getVisibleCorners(fLastSelectedFeature);
                ApiHelper.getFeeds(getContext(), fUserId, page, corners, new ApiListener<FeedsResponse>() {
                  @Override
                  public void onSuccess(FeedsResponse result) {
                    listener.onSuccess(result.getResult());
                  }

                  @Override
                  public void onError(Exception e) {
                    UIHelper.toast(e);
                  }
                });
              } else {
                ApiHelper.getFeed(getContext(), fLastSelectedFeature.getId(), new ApiListener<FeedsResponse>() {
                  @Override
                  public void onSuccess(FeedsResponse result) {
                    listener.onSuccess(result.getResult());
                  }

                  @Override
                  public void onError(Exception e) {
                    UIHelper.toast(e);
                  }
                });
              }
            }
          };

          @Override
          public void onClick(View v) {
            // Autoplay is stopped before leaving the map. The cell's position comes from the tag
            // set in onBindData.
            UIHelper.HANDLER.removeCallbacks(fAnimator);
            Feature data = view.getData();
            int position = (Integer) view.getTag();
            EndFragment fragment = EndFragment.createInstance(fEndAdapter, data, position, fHolder, view);
            FragmentTransaction ft = MapFragment.this.getCurrentFragmentManager().beginTransaction();
            UIHelper.setEndFragmentTransition(view.getImageView(), ft, data, fragment);
            ft.replace(R.id.contents_frame, fragment);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
          }
        });
        return view;
      }

      @Override
      protected void onLoadingView(FeedCell view) {
        // A cell waiting for its page is shown empty by clearing its data.
        view.setData(null);
      }

      @Override
      protected void onBindData(FeedCell view, Feature data, int position) {
        // The position tag is read by the click handler and by fAnimator to tell which cells are
        // fully on screen.
        view.setTag(position);
        view.setData(data);
      }

      @Override
      protected void onTotalCountChange(long totalCount) {

      }
    };
  }

  /**
   * Returns a comma-separated polygon string. The "visibleCorners" value stored by filterFeatures
   * wins; otherwise four corners are built from the cluster bounds in the order (maxX,maxY),
   * (maxX,minY), (minX,minY), (minX,maxY). For minX=1, minY=2, maxX=3, maxY=4 it yields
   * "3.0,4.0,3.0,2.0,1.0,2.0,1.0,4.0". A feature without bounds repeats its own point four times.
   */
  private String getVisibleCorners(Feature feature) {
    String visibleCorners = feature.getString("visibleCorners", null);
    if (visibleCorners == null) {
      if (feature.hasProperty("clusterMinX")) {
        visibleCorners = feature.getDouble("clusterMaxX", 0) + "," +
            feature.getDouble("clusterMaxY", 0) + "," +
            feature.getDouble("clusterMaxX", 0) + "," +
            feature.getDouble("clusterMinY", 0) + "," +
            feature.getDouble("clusterMinX", 0) + "," +
            feature.getDouble("clusterMinY", 0) + "," +
            feature.getDouble("clusterMinX", 0) + "," +
            feature.getDouble("clusterMaxY", 0);
      } else {
        Coordinate c = feature.getDefaultGeometry().getCoordinate();
        visibleCorners = c.x + "," +  c.y + "," +  c.x + "," +  c.y + "," +  c.x + "," +  c.y + "," +  c.x + "," +  c.y;
      }
    }
    return visibleCorners;
  }

  private void updateAndShowFeedList() {
    fAdapter.refresh();
    fAdapter.notifyDataSetChanged();
  }

  /**
   * Opens the drawer to fit the selection. With at most three posts, one row of the three-column
   * grid is enough, so the top line is set to drawer height minus fCellHeight; for example, 1200
   * px minus 453 px leaves a top line at 747 px. Larger clusters open to the middle line at half
   * the height.
   */
  private void upLayer() {
    if (fLastSelectedFeature != null) {
      long clusterCount = fLastSelectedFeature.getLong("clusterCount", 1);
      if (clusterCount <= 3) {
        fHolder.infoDrawer.updateOffsetPx(fHolder.infoDrawer.getHeight() - fCellHeight, InfoDrawer.defaultValue, UIHelper.dp2px(0));
        fHolder.infoDrawer.updateTargetLine();
        fHolder.infoDrawer.screenIn(InfoDrawer.SKIN_TO_TOP);
      } else {
        fHolder.infoDrawer.updateOffsetPx(UIHelper.dp2px(0), fHolder.infoDrawer.getHeight() / 2, UIHelper.dp2px(0));
        fHolder.infoDrawer.updateTargetLine();
        fHolder.infoDrawer.screenIn(InfoDrawer.SKIN_TO_MIDDLE);
      }
    }
  }

  private void addEvent() {
    // Returning true consumes the click, so the map does not run its default marker behavior.
    // Markers not in fFeatureMarkers, such as the my-location marker, give a null id and change
    // nothing.
    fHolder.fMapView.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
      @Override
      public boolean onMarkerClick(Marker marker) {
        fUserTouchTime = 0;
        Long featureId = getFeatureIdFromMarker(marker);
        if (featureId != null) {
          selectFeature(featureId);
          upLayer();
        }
        return true;
      }
    });

    fHolder.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The flag is set before onBackPressed runs, so the override passes straight to super and
        // leaves the screen rather than just closing the drawer.
        clickClose = true;
        getActivity().onBackPressed();
      }
    });

    fHolder.findViewById(R.id.my_location).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        LocationHelper.handleLocationAlert(MapFragment.this);
        // Keeps the current zoom but never goes below DEFAULT_LEVEL: zoom 8 becomes 13, and zoom
        // 15 stays 15. The camera move is animated.
        float zoomLevel = fHolder.fMapView.getCameraPosition().zoom;
        if(zoomLevel < DEFAULT_LEVEL) {
          zoomLevel = DEFAULT_LEVEL;
        }
        moveToMyLocation(fHolder.fMapView, zoomLevel, true);
      }
    });

    ((MySupportMapFragment)fHolder.fSupportMapFragment).addEventListener(new MySupportMapFragment.MySupportMapFragmentListener() {

      @Override
      public void onMapTouchDown(MotionEvent me) {
        // Touching the map restores the selected marker's normal icon and hides the drawer.
        // fLastSelectedFeature stays set.
        unselect();
        fHolder.infoDrawer.screenOut();
      }

      @Override
      public void onMapTouchUp(MotionEvent me) {
      }

      @Override
      public void onMapTouchMove(MotionEvent me) {
      }
    });
  }

  /**
   * Clearing the selection makes getItemCount return 0, so the refreshed list shows nothing.
   */
  private void resetListview() {
    fLastSelectedFeature = null;
    fAdapter.refresh();
    fAdapter.notifyDataSetChanged();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Autoplay is stopped while paused; onResume decides again through updateAnimator, based on
    // the preference.
    fRunAnimator = false;
    UIHelper.HANDLER.removeCallbacks(fAnimator);


  }

  @Override
  public void onResume() {
    super.onResume();
    updateAnimator();
  }

  /**
   * Filters out camera jitter. The first call returns true. After that, any bearing, tilt or zoom
   * change above 0.1 counts, and otherwise the old and new targets are projected to screen points
   * and compared against 2dp. For example, a zoom change from 12.0 to 12.05 with a 1dp pan returns
   * false, and no fetch is made.
   */
  private boolean hasCameraPositionChangedSignificantly(CameraPosition cp) {
    boolean result = true;
    if (fLastCameraPosition != null) {
      float dBearing = Math.abs(fLastCameraPosition.bearing - cp.bearing);
      float dTilt = Math.abs(fLastCameraPosition.tilt - cp.tilt);
      float dZoom = Math.abs(fLastCameraPosition.zoom - cp.zoom);

      if (dBearing > .1f || dTilt > .1f || dZoom > .1f) {
        result = true;
      } else {
        Projection p = fHolder.fMapView.getProjection();
        Point p1 = p.toScreenLocation(fLastCameraPosition.target);
        Point p2 = p.toScreenLocation(cp.target);
        int dx = p2.x - p1.x;
        int dy = p2.y - p1.y;

        result = Math.sqrt(dx * dx + dy * dy) > UIHelper.dp2px(2);
      }
    }
    return result;
  }

  private void cancelFeatureTask() {
    Request<?> task = fFeatureTask;
    // A request is only cancelled if its response has not been delivered yet. The field is cleared
    // in every case.
    if (task != null && !task.hasHadResponseDelivered()) {
      task.cancel();
    }
    fFeatureTask = null;
  }

  /**
   * Fetches clusters for the visible area plus a margin. The screen corners run bottom-left,
   * top-left, top-right, bottom-right, widened by 20dp at the sides and 40dp below the bottom,
   * with the top at 0. On a 1080x1920 container with 60 px padding, they are (-60,2040), (-60,0),
   * (1140,0) and (1140,2040). Any earlier request is cancelled first so an old response cannot
   * overwrite newer markers.
   */
  private void updateFeatures(CameraPosition cp) {
    if (hasCameraPositionChangedSignificantly(cp)) {
      fLastCameraPosition = cp;

      cancelFeatureTask();

      Projection p = fHolder.fMapView.getProjection();
      float zoomLevel = cp.zoom;
      int padding = UIHelper.dp2px(20);

      LatLng[] corners = new LatLng[4];
      Point point = new Point();
      point.x = -padding; point.y = fHolder.fMapContainer.getHeight() + padding * 2;
      corners[0] = p.fromScreenLocation(point);
      point.x = -padding; point.y = 0;
      corners[1] = p.fromScreenLocation(point);
      point.x = fHolder.fMapContainer.getWidth() + padding; point.y = 0;
      corners[2] = p.fromScreenLocation(point);
      point.x = fHolder.fMapContainer.getWidth() + padding; point.y = fHolder.fMapContainer.getHeight()  + padding * 2;
      corners[3] = p.fromScreenLocation(point);

      fFeatureTask = ApiHelper.getClusteringFeatures(getActivity(), corners,
          fUserId, zoomLevel, new ApiListener<FeedsResponse>() {
            @Override
            public void onSuccess(FeedsResponse response) {
              // A response that arrives after the view is destroyed is dropped, because the marker
              // code needs fHolder's map and container.
              if(fHolder != null) {
                FeaturePage result = response.getResult();
                updateFeatureMarkers(result.getItems(), null);
              }
            }

            @Override
            public void onError(Exception e) {
            }
          });
    }
  }

  /**
   * Brings the markers in line with a new feature list. The origin for the distance ordering is
   * the given marker's coordinate or, failing that, the camera target; only a given marker also
   * sets transitionCoordinate, which later limits the transition effect to markers that start from
   * it.
   */
  protected void updateFeatureMarkers(List<Feature> features, FeatureMarker selectedFeatureMarker) {
    Coordinate originCoordinate = null;
    Coordinate transitionCoordinate = null;
    if (selectedFeatureMarker != null) {
      originCoordinate = new Coordinate(selectedFeatureMarker.getFeature().getDefaultGeometry().getCoordinate());
      transitionCoordinate = originCoordinate;
    } else if (fLastCameraPosition != null) {
      originCoordinate = new Coordinate(fLastCameraPosition.target.longitude, fLastCameraPosition.target.latitude);
    }
    // filterFeatures merges features that overlap on screen and records each one's distance; the
    // count it returns excludes the merged-away ones.
    int count = filterFeatures(features, originCoordinate);

    // Markers that this loop does not touch keep the old version, and the animator fades them out.
    int version = ++fFeatureVersion;

    // Indexes the current markers by grid path so new markers can find a parent. saveAlpha
    // snapshots each marker's alpha, presumably as the starting point of its next fade.
    Map<String, FeatureMarker> featureGridPaths = new HashMap<String, FeatureMarker>(fFeatureMarkers.size());
    for (int i = 0; i < fFeatureMarkers.size(); i++) {
      FeatureMarker fm = fFeatureMarkers.valueAt(i);
      fm.saveAlpha();
      featureGridPaths.put(fm.getGridPath(), fm);
    }

    // Nearer features come first, so they get earlier show times in the staggered fade-in.
    Collections.sort(features, fDistanceComparator);
    long next = 0;
    long inc = 0;
    if (count > 0) {
      // Spreads the fade-in starts over about 1.5 s. With 4 visible features, inc is 375 and the
      // show times are 375, 750, 1125 and 1500 ms. Overlapped features are skipped below and do
      // not advance next.
      inc = (long) Math.ceil(1500.0 / count);
    }
    Projection p = fHolder.fMapView.getProjection();
    int padding = UIHelper.dp2px(20);
    Rect rect = new Rect(-padding, -padding, fHolder.fMapContainer.getWidth() + padding, fHolder.fMapContainer.getHeight() + padding);

    Point point = null;
    for (Feature feature : features) {
      if (feature.getBoolean("overlap", false)) {
        continue;
      }
      next += inc;
      MarkerOptions mo = null;
      FeatureMarker featureMarker = fFeatureMarkers.get(feature.getId());
      Marker marker;
      String gridPath = feature.getString("gridPath", null);
      Coordinate coord = feature.getDefaultGeometry().getCoordinate();
      LatLng position = new LatLng(coord.y, coord.x);

      // A new marker starts fully transparent, and fFeatureAnimator fades it in after its show
      // time.
      if (featureMarker == null) {
        mo = new MarkerOptions();
        mo.position(position);
        mo.anchor(0.5f, 1.0f);
        marker = fHolder.fMapView.addMarker(mo);
        marker.setAlpha(0);

        featureMarker = new FeatureMarker(feature, marker, version);

        // Looks for the closest existing ancestor by trimming one trailing character at a time:
        // for "0123" it tries "012", then "01", then "0". The full path and the empty string are
        // never tried. The first hit becomes the parent, and its coordinate becomes the transition
        // start.
        if (gridPath != null) {
          char[] chars = gridPath.toCharArray();
          for (int i = (chars.length - 1); i > 0; i--) {
            FeatureMarker parentMarker = featureGridPaths.get(new String(chars, 0, i));
            if (parentMarker != null) {
              featureMarker.setParentId(parentMarker.getFeature().getId());
              featureMarker.setTransitionPoint(parentMarker.getFeature().getDefaultGeometry().getCoordinate());
              break;
            }
          }
        }
        fFeatureMarkers.put(feature.getId(), featureMarker);
      } else {
        // A reused marker gets the current version so it is kept, takes the fresh feature data,
        // and moves to the new position.
        featureMarker.setVersion(version);
        featureMarker.setFeature(feature);
        marker = featureMarker.getMarker();
        marker.setPosition(position);
      }
      // Without a parent, the marker starts from the cluster it was last merged into, if
      // fOverlapPositions still holds one; otherwise the transition point stays null.
      if (featureMarker.getTransitionPoint() == null) {
        Coordinate tp = fOverlapPositions.get(feature.getId());
        featureMarker.setTransitionPoint(tp);
      }
      featureMarker.setShowTime(next);
      updateFeatureMarkerImage(featureMarker);
    }
    for (int i = 0; i < fFeatureMarkers.size(); i++) {
      FeatureMarker featureMarker = fFeatureMarkers.valueAt(i);
      boolean transition = true;

      Feature feature = featureMarker.getFeature();
      Coordinate tp = featureMarker.getTransitionPoint();
      if (transitionCoordinate != null) {
        if (!transitionCoordinate.equals(tp)) {
          transition = false;
        }
      }
      // Decides per marker, old ones included, whether it animates from its transition point. It
      // does not when a required transitionCoordinate differs, when the marker lies outside the
      // screen widened by 20dp, or when its transition point lies outside that area. The result is
      // stored as the feature's "transition" property, which fFeatureAnimator reads.
      point = p.toScreenLocation(featureMarker.getMarker().getPosition());
      if (transition && !rect.contains(point.x, point.y)) {
        transition = false;
      }

      // overlap marker should not enter screen
      if (transition && tp != null) {
        point = p.toScreenLocation(new LatLng(tp.y, tp.x));
        if (!rect.contains(point.x, point.y)) {
          transition = false;
        }
      }

      ((SimpleFeature) feature).setBoolean("transition", transition);
    }

    // The update time is the base for every show time. Removing before posting keeps a single
    // animator chain running.
    fLastUpdateTime = System.currentTimeMillis();
    UIHelper.HANDLER.removeCallbacks(fFeatureAnimator);
    UIHelper.HANDLER.post(fFeatureAnimator);
  }

  /**
   * Sorts ascending by the "dist" set in filterFeatures, with a missing distance treated as 0.
   */
  private Comparator<? super Feature> fDistanceComparator = new Comparator<Feature>() {
    @Override
    public int compare(Feature lhs, Feature rhs) {
      int comp = -1;
      double lhsDist = lhs.getDouble("dist", 0);
      double rhsDist = rhs.getDouble("dist", 0);
      if (lhsDist < rhsDist) {
        comp = -1;
      } else if (lhsDist == rhsDist) {
        comp = 0;
      } else {
        comp = 1;
      }
      return comp;
    }
  };

  /**
   * Orders features that already have markers before new ones, and within each group higher ids
   * first. In filterFeatures, this lets existing markers claim screen space first, so they tend to
   * stay while newcomers merge into them.
   */
  private Comparator<? super Feature> fComparator = new Comparator<Feature>() {
    @Override
    public int compare(Feature lhs, Feature rhs) {
      int comp = -1;
      long lhsGroup = fFeatureMarkers.get(lhs.getId()) != null ? 0 : 1;
      long rhsGroup = fFeatureMarkers.get(rhs.getId()) != null ? 0 : 1;
      if (lhsGroup < rhsGroup) {
        comp = -1;
      } else if (lhsGroup == rhsGroup) {
        comp = 0;
      } else {
        comp = 1;
      }
      if (comp == 0) {
        long lhsId = lhs.getId();
        long rhsId = rhs.getId();
        if (lhsId > rhsId) {
          comp = -1;
        } else if (lhsId == rhsId) {
          comp = 0;
        } else {
          comp = 1;
        }
      }
      return comp;
    }
  };

  /**
   * Greedily clusters features in screen space. Each feature gets a box 40dp wide and 40dp tall
   * that rises from the marker's bottom anchor, with y flipped so it grows upward. For a container
   * height of 1920, point (500,1000) and 60 px padding, the box is x 440..560, y 920..1040. A
   * feature whose box hits a placed box is merged into it; otherwise it is placed. Features must
   * be SimpleFeature instances because properties are written on them.
   */
  private int filterFeatures(List<Feature> features, Coordinate originCoordinate) {
    int visibleCount = 0;
    Collections.sort(features, fComparator);

    Quadtree quad = new Quadtree();
    Projection p = fHolder.fMapView.getProjection();
    int padding = UIHelper.dp2px(20);
    Coordinate c = null;
    LatLng position = null;
    Point point = null;
    for (Feature currentFeature : features) {
      c = currentFeature.getDefaultGeometry().getCoordinate();
      position = new LatLng(c.y, c.x);
      point = p.toScreenLocation(position);
      Envelope env = new Envelope(point.x - padding, point.x + padding,
          (fHolder.fMapContainer.getHeight() - point.y),
          (fHolder.fMapContainer.getHeight() - (point.y - padding * 2)));

      // A quadtree query can return items whose boxes do not actually intersect, so each candidate
      // is checked with intersects below.
      List list = quad.query(env);
      // Sorting the candidates makes the merge target predictable: placed features that already
      // have markers come first, then higher ids.
      Collections.sort(list, fComparator);

      boolean overlaps = false;
      for (Object obj : list) {
        SimpleFeature placedFeature = (SimpleFeature) obj;
        Envelope e = (Envelope) placedFeature.getObject("envelope", null);
        if (env.intersects(e)) {
          overlaps = true;

          // make a new cluster
          long count = currentFeature.getLong("clusterCount", 1);
          // The counts add up, so a placed count of 3 plus a current 2 gives 5. The corner strings
          // are joined so a later feed query for the merged marker covers every area it absorbed.
          // The merged feature's id maps to the coordinate it merged into.
          placedFeature.setLong("clusterCount", placedFeature.getLong("clusterCount", 1) + count);
          String currentVisibleCorners = getVisibleCorners(currentFeature);
          String visibleCorners = placedFeature.getString("visibleCorners", null);
          if (visibleCorners == null) {
            visibleCorners = getVisibleCorners(placedFeature) + "," + currentVisibleCorners;
          } else {
            visibleCorners = visibleCorners + "," + currentVisibleCorners;
          }
          placedFeature.setString("visibleCorners", visibleCorners);

          fOverlapPositions.put(currentFeature.getId(), placedFeature.getDefaultGeometry().getCoordinate());
          break;
        }
      }

      if (overlaps == false) {
        SimpleFeature sf = (SimpleFeature) currentFeature;
        // The envelope is stored on the feature so later candidates from the quadtree can be
        // tested against it.
        sf.setObject("envelope", env);
        quad.insert(env, currentFeature);
        double dist = 0;
        if (originCoordinate != null) {
          dist = CRSHelper.getDistanceInMeter(GeodeticDatum.WGS84, originCoordinate.y, originCoordinate.x,
              c.y, c.x);
        }
        sf.setDouble("dist", dist);
        ++visibleCount;
      } else {
        currentFeature = (SimpleFeature) currentFeature;
        ((SimpleFeature) currentFeature).setBoolean("overlap", true);
      }
    }
    return visibleCount;
  }

  /**
   * Each run reads the camera position and posts itself again, for as long as the holder and map
   * exist. updateDefaultView removes it on every camera change.
   */
  protected Runnable fResetRunnable = new Runnable() {
    @Override
    public void run() {
      if(fHolder != null && fHolder.fMapView != null) {
        fHolder.fMapView.getCameraPosition();
        UIHelper.HANDLER.post(fResetRunnable);
      }
    }
  };

  /**
   * Handler-driven fade loop with a 700 ms fade time. Markers of the current version wait for
   * their show time and then fade in by elapsed/700; for example, with a show time of 375 ms,
   * checked 1000 ms after the update, inT is 625/700, about 0.89. Older markers fade out, timed
   * from the update. A stale marker at alpha 0 is removed, and i is decreased so the element that
   * shifts into its slot is not skipped. The loop posts itself again while any marker is pending
   * or below full alpha.
   */
  private Runnable fFeatureAnimator = new Runnable() {
    private float alphaTime = 700f;

    @Override
    public void run() {
      int version = fFeatureVersion;
      boolean hasRemain = false;
      long current = System.currentTimeMillis();

      float outT = (float) (current - fLastUpdateTime) / alphaTime;
      for (int i = 0; i < fFeatureMarkers.size(); i++) {
        FeatureMarker fm = fFeatureMarkers.valueAt(i);
        boolean transition = fm.getFeature().getBoolean("transition", false);

        boolean hasParent = false;
        // The parent counts only if its marker is still in the live array.
        if (fFeatureMarkers.get(fm.getParentId()) != null) {
          hasParent = true;
        }

        if (fm.getVersion() >= version) {
          long time = fm.getShowTime() + fLastUpdateTime;
          if (time <= current) {
            float inT = (float) (current - time) / alphaTime;
            fm.fadeIn(inT, transition, hasParent);
          } else {
            hasRemain = true;
          }
        } else {
          fm.fadeOut(outT, transition);
        }
        float alpha = fm.getAlpha();
        if (alpha == 0 && fm.getVersion() < version) {
          fm.remove();
          fFeatureMarkers.removeAt(i);
          i--;
        } else if (alpha < 1f) {
          hasRemain = true;
        }
      }

      if (hasRemain) {
        UIHelper.HANDLER.post(fFeatureAnimator);
      }
    }
  };

  /**
   * Bitmaps are rebuilt only when needToUpdateImage reports a new cluster count. Both the normal
   * and the selected icon are rendered, so selecting a marker later only swaps descriptors.
   */
  public void updateFeatureMarkerImage(FeatureMarker featureMarker) {
    long clusterCount = featureMarker.getFeature().getLong("clusterCount", 1);
    if (featureMarker.needToUpdateImage(clusterCount)) {
      featureMarker.setClusterCount(clusterCount);
      Marker marker = featureMarker.getMarker();
      Bitmap bitmap = createFeatureMarkerImage(clusterCount, false);
      Bitmap selectionBitmap = createFeatureMarkerImage(clusterCount, true);

      featureMarker.setOriginalBitmap(bitmap);
      marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));

      featureMarker.setSelectionIcon(BitmapDescriptorFactory.fromBitmap(selectionBitmap));
    }
  }

  /**
   * Finds a marker's feature id with a linear scan. It returns null for markers not in the array,
   * such as the my-location marker.
   */
  private Long getFeatureIdFromMarker(Marker marker) {
    Long featureId;
    for (int i = 0; i < fFeatureMarkers.size(); i++) {
      FeatureMarker featureMarker = fFeatureMarkers.valueAt(i);
      if (featureMarker.getMarker().equals(marker)) {
        featureId = fFeatureMarkers.keyAt(i);
        return featureId;
      }
    }
    return null;
  }

  /**
   * The marker is created hidden at 0,0; updateMyLocation then moves it and decides whether to
   * show it.
   */
  private void addMyLocationMarker() {
    LocationHelper.handleLocationAlert(this);
    LatLng position = new LatLng(0.0, 0.0);
    MarkerOptions mo = new MarkerOptions();
    mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_ic_current));
    mo.anchor(0.5f, 0.5f);
    mo.position(position);
    mo.visible(false);
    fMyPositionMarker = fHolder.fMapView.addMarker(mo);
    updateMyLocation();
  }

  /**
   * Does nothing if the view was destroyed while the map loaded. With saved state, the Holder has
   * made a new map fragment, so the FeatureMarkers kept from before are given new map markers at
   * alpha 0.9, with the selected one using its selection icon. This happens on the first camera
   * change that reaches the saved zoom with a non-zero target, and the default listener is then
   * put back. Without saved state, a user id fits the camera to that user's posts, and otherwise
   * it centers on the device at START_LEVEL.
   */
  @Override
  public void onMapReady(final GoogleMap googleMap) {
    if (fHolder != null) {
      fHolder.fMapView = googleMap;
      fHolder.fMapContainer = fHolder.fSupportMapFragment.getView();
      addMyLocationMarker();
      addEvent();
      if (fState != null && fState.fCameraPosition != null) {
        fHolder.fMapView.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
          @Override
          public void onCameraChange(CameraPosition cameraPosition) {
            if(fHolder != null && (cameraPosition.target.latitude != 0 || cameraPosition.target.longitude != 0) && cameraPosition.zoom == fState.fCameraPosition.zoom) {
              for (int i = 0; i < fFeatureMarkers.size(); i++) {
                FeatureMarker fm = fFeatureMarkers.valueAt(i);
                MarkerOptions mo = new MarkerOptions();
                mo.position(fm.getMarker().getPosition());
                mo.anchor(0.5f, 1.0f);
                mo.alpha(0.9f);
                if (fLastSelectedFeature == fm.getFeature()) {
                  mo.icon(fm.getSelectionIcon());
                } else {
                  mo.icon(fm.getDefaultIcon());
                }
                Marker marker = fHolder.fMapView.addMarker(mo);
                fm.setMarker(marker);
              }
              UIHelper.HANDLER.removeCallbacks(fFeatureAnimator);
              UIHelper.HANDLER.post(fFeatureAnimator);
              fHolder.fMapView.setOnCameraChangeListener(fDefaultListener);
            }
          }
        });
        fHolder.fMapView.moveCamera(CameraUpdateFactory.newCameraPosition(fState.fCameraPosition));
      } else {
        fHolder.fMapView.setOnCameraChangeListener(fDefaultListener);
        if (fUserId != null) {
          moveToFeatureExtent(fHolder.fMapView);
        } else {
          moveToMyLocation(fHolder.fMapView, START_LEVEL, false);
        }
      }
    }
  }

  /**
   * Fits the camera to the user's post bounds. 156543.03392 m is the Web Mercator ground size of
   * one pixel at zoom 0 on the equator; multiplying by cos(latitude) and dividing by 2^18 gives
   * meters per pixel at zoom 18, about 0.597 at the equator. If the bounds are narrower and
   * shorter than half the padded screen at that zoom, the camera centers at zoom 18 (DEFAULT_LEVEL
   * + 5); otherwise it fits the bounds with 100dp padding. The envelope values must be Doubles for
   * the casts to work.
   */
  private void moveToFeatureExtent(final GoogleMap mapView) {
    mapView.setOnCameraChangeListener(fDefaultListener);
    fMyPositionMarker.setVisible(false);
    ApiHelper.getUserFeedsEnvelope(getContext(), fUserId,
        new ApiListener<ApiResponse>() {
          @Override
          public void onSuccess(ApiResponse apiResponse) {
            if (fHolder != null) {
              Map<String, Object> result = (Map<String, Object>) apiResponse.getResult();
              Map<String, Object> env = (Map<String, Object>) result.get("envelope");
              if (env != null && !env.isEmpty()) {
                double minx = ((Double) env.get("minx")).doubleValue();
                double miny = ((Double) env.get("miny")).doubleValue();
                double maxx = ((Double) env.get("maxx")).doubleValue();
                double maxy = ((Double) env.get("maxy")).doubleValue();

                LatLngBounds bounds = new LatLngBounds(new LatLng(miny, minx), new LatLng(maxy, maxx));
                int padding = UIHelper.dp2px(100);

                LatLng center = bounds.getCenter();
                double mpp = 156543.03392 * Math.cos(bounds.getCenter().latitude * Math.PI / 180) / Math.pow(2,
                    MAX_LEVEL);

                // The integer division comes first: with a width of 1080 and padding of 300,
                // (480/2)*0.597 is about 143 m at the equator.
                double lengthW = ((fHolder.fMapContainer.getWidth() - padding * 2) / 2) * mpp;
                double boundLengthW = SphericalUtil.computeDistanceBetween(center, new LatLng(center.latitude,
                    bounds.northeast.longitude)) * 2.0;
                double lengthH = ((fHolder.fMapContainer.getHeight() - padding * 2) / 2) * mpp;
                double boundLengthH = SphericalUtil.computeDistanceBetween(center, new LatLng(bounds.northeast.latitude, center.longitude)) * 2.0;
                boolean tooSmall = false;
                if (boundLengthW < lengthW && boundLengthH < lengthH) {
                  tooSmall = true;
                }

                if (tooSmall) {
                  mapView.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(bounds.getCenter(), DEFAULT_LEVEL + 5f, 0, 0)));
                } else {
                  mapView.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                }
              }
            }
          }

          @Override
          public void onError(Exception e) {
          }
        });
  }

  /**
   * Relies on LocationHelper returning a last location, since it is dereferenced without a null
   * check. An animated move puts the default listener back through fCancelableCallback when it
   * finishes or is cancelled.
   */
  private void moveToMyLocation(GoogleMap mapView, float defaultLevel, boolean animate) {
    mapView.setOnCameraChangeListener(fDefaultListener);
    updateMyLocation();
    Location location = LocationHelper.getInstance().getLastLocation();
    double y = location.getLatitude();
    double x = location.getLongitude();
    LatLng myPosition = new LatLng(y, x);
    if(animate) {
      mapView.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(myPosition, defaultLevel, 0, 0)), fCancelableCallback);
    } else {
      mapView.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(myPosition, defaultLevel, 0, 0)));
    }
  }

  /**
   * Needs the map to be ready. It restores the previous selection's icon, shows the selection
   * icon, records the feature and refreshes the adapter, which then loads pages through
   * onRequestPageAsync for this feature. It returns false if the id has no marker.
   */
  public boolean selectFeature(Long featureId) {
    boolean result = false;
    if (fHolder.fMapView != null) {
      unselect();
      FeatureMarker featureMarker = fFeatureMarkers.get(featureId);
      if (featureMarker != null) {
        Feature feature = featureMarker.getFeature();
        Log.d("Story", "featureID:" + feature.getId());
        featureMarker.getMarker().setIcon(featureMarker.getSelectionIcon());
        fLastSelectedFeature = feature;
        updateAndShowFeedList();
        result = true;
      }
    }
    return result;
  }

  /**
   * The marker is shown first and then hidden if there is no location, if the location fails
   * isValidLocation, or if its latitude is exactly 0.0.
   */
  public void updateMyLocation() {
    if (fMyPositionMarker != null) {
      fMyPositionMarker.setVisible(true);
      Location loc = LocationHelper.getInstance().getLastLocation();
      if (loc != null && LocationHelper.isValidLocation(loc)) {
        if (loc.getLatitude() == 0.0) {
          fMyPositionMarker.setVisible(false);
        }

        LatLng position = new LatLng(loc.getLatitude(), loc.getLongitude());
        fMyPositionMarker.setPosition(position);
      } else {
        fMyPositionMarker.setVisible(false);
      }
    }
  }

  /**
   * Only the icon is reset. fLastSelectedFeature stays set, so the list keeps its contents until
   * resetListview runs.
   */
  private void unselect() {
    if (fLastSelectedFeature != null) {
      FeatureMarker selectedMarker = fFeatureMarkers.get(fLastSelectedFeature.getId());
      if (selectedMarker != null) {
        selectedMarker.getMarker().setIcon(selectedMarker.getDefaultIcon());
      }
    }
  }

  @Override
  public boolean onBackPressed() {
    boolean result;
    // Back first closes an open drawer and consumes the event, unless the close button started it.
    if (clickClose == false && fHolder.infoDrawer.isOpen()) {
      fHolder.infoDrawer.screenOut();
      result = true;
    } else {
      result = super.onBackPressed();
    }
    return result;
  }

  /**
   * While fRunAnimator is set, and only while the list is idle, it plays every cell that is fully
   * on screen, then runs again after SPRITE_DELAY. While the list scrolls it just reschedules, and
   * once the flag is cleared it stops posting.
   */
  private Runnable fAnimator = new Runnable() {
    @Override
    public void run() {
      if (fRunAnimator) {
        if (fHolder != null && fHolder.fListView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
          int first = fHolder.fLayoutManager.findFirstCompletelyVisibleItemPosition();
          int end = fHolder.fLayoutManager.findLastCompletelyVisibleItemPosition();
          int size = fHolder.fListView.getChildCount();
          for (int i = 0; i < size; i++) {
            FeedCell cell = (FeedCell) fHolder.fListView.getChildAt(i);
            Integer position = (Integer) cell.getTag();
            if (position == null) {
              continue;
            }

            if (first <= position && end >= position) {
              cell.play();
            }
          }
          UIHelper.HANDLER.postDelayed(fAnimator, UIHelper.SPRITE_DELAY);
        } else {
          UIHelper.HANDLER.postDelayed(fAnimator, UIHelper.SPRITE_DELAY);
        }
      }
    }
  };

  /**
   * Finishing or cancelling an animated move both put the default camera listener back.
   */
  private GoogleMap.CancelableCallback fCancelableCallback = new GoogleMap.CancelableCallback() {
    @Override
    public void onFinish() {
      if (fHolder != null) {
        fHolder.fMapView.setOnCameraChangeListener(fDefaultListener);
      }
    }

    @Override
    public void onCancel() {
      if (fHolder != null) {
        fHolder.fMapView.setOnCameraChangeListener(fDefaultListener);
      }
    }
  };

  /**
   * On each zoom change, measures meters per pixel from the distance between the screen center and
   * a point 10 px to its right, divided by 10. Every camera change then runs the feature refresh
   * and updateDefaultView.
   */
  private GoogleMap.OnCameraChangeListener fDefaultListener = new GoogleMap.OnCameraChangeListener() {
    private float fLastZoom = -1f;
    private double fMpp = 1;

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
      if(fHolder != null) {
        float zoom = cameraPosition.zoom;
        if (fLastZoom != zoom) {
          fLastZoom = zoom;
          Projection p = fHolder.fMapView.getProjection();

          Point center = new Point(fHolder.fMapContainer.getWidth() / 2,
              fHolder.fMapContainer.getHeight() / 2);
          LatLng from = p.fromScreenLocation(center);
          center.x += 10;
          LatLng to = p.fromScreenLocation(center);
          fMpp = LocationHelper.getDistance(from, to) / 10;
        }
        updateFeatures(cameraPosition);
        updateDefaultView(cameraPosition);
      }
    }
  };

  /**
   * drawerPosition is 0 for bottom, 1 for middle and 2 for top. It stays -1 when the map was not
   * ready, which onDrawerReady treats as top.
   */
  private static class State {
    public CameraPosition fCameraPosition;
    public int drawerPosition = -1;
  }

  /**
   * Event-bus handler for the autoplay setting: it decides again whether to run the loop and
   * rebinds the cells.
   */
  @Subscribe
  public void onEvent(UpdateAutoPlayEvent event) {
    updateAnimator();
    if (fAdapter != null) {
      fAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Autoplay runs only when the preference allows it and the fragment is resumed; otherwise any
   * pending run is removed.
   */
  private void updateAnimator() {
    if (PreferenceHelper.shouldAutoPlay() && isResumed()) {
      fRunAnimator = true;
      UIHelper.HANDLER.post(fAnimator);
    } else {
      fRunAnimator = false;
      UIHelper.HANDLER.removeCallbacks(fAnimator);
    }
  }

  /**
   * Root view of the fragment. fMapView and fMapContainer stay null until onMapReady fills them,
   * so code reached before that must not rely on them. rows is the span count of the grid.
   */
  private static class Holder extends FrameLayout {
    public static final int rows = 3;
    private InfoDrawer infoDrawer;

    private View fView;
    private GoogleMap fMapView;
    private View fMapContainer;

    private RecyclerView fListView;
    private GridLayoutManager fLayoutManager;

    private SupportMapFragment fSupportMapFragment;

    public Holder(Context context) {
      super(context);
      fView = inflate(context, R.layout.fragment_map, this);
      infoDrawer = (InfoDrawer) fView.findViewById(R.id.jansDrawer);
      fSupportMapFragment = new MySupportMapFragment();
      fListView = (RecyclerView) fView.findViewById(R.id.rv);
      fLayoutManager = new GridLayoutManager(getContext(), rows);
      fListView.setLayoutManager(fLayoutManager);
      fListView.addItemDecoration(UIHelper.ITEM_DECOR_FOR_COL_3);
    }

    /**
     * Top is checked before middle. Without a map, the camera stays null and the drawer position
     * stays -1.
     */
    public State saveState() {
      State state = new State();
      if (fMapView != null) {
        state.fCameraPosition = fMapView.getCameraPosition();

        if(infoDrawer.isTop()) {
          state.drawerPosition = 2;
        } else if(infoDrawer.isMiddle()) {
          state.drawerPosition = 1;
        } else {
          state.drawerPosition = 0;
        }
      }
      return state;
    }
  }
}
