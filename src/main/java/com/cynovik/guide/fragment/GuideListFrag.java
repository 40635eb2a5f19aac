/*
 * Shows the guide catalog as a searchable list grouped under sticky section headers. reloadGuides
 * reads the catalog items and puts each one under a downloaded, nearby or category header. It then
 * sorts them, hands them to the FlexibleAdapter and reapplies any search text. Reloads run on
 * resume, on each catalog-update or cache-status event while the fragment is resumed, and when a
 * location arrives. The location arrives through the permissions dispatcher, which calls
 * getLastLocation. Clicks, redeem-bar changes and pending deep-link guide ids or invitations kept
 * in GuideApp statics are handed to the host activity, which must implement GuideListFragCallback.
 */
package com.cynovik.guide.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.manager.EventUtil;
import com.cynovik.guide.twinck.RedeemActivity;
import com.cynovik.guide.util.LocationUtil;
import com.cynovik.guide.util.Log;
import com.cynovik.museum.view.AdminClickListener;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.util.StringUtil;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.FlexibleViewHolder;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GuideListFrag extends Fragment implements FlexibleAdapter.OnItemClickListener,
        FlexibleAdapter.OnItemLongClickListener {
    private static final String TAG = "GuideList";
    /**
     * These shared headers all use id -1, so their equality rests on the title resource alone.
     * Their order values sort downloaded (0) before nearby (2), tours (3) and games (4).
     */
    private static HeaderItem sDownloaded = new HeaderItem(-1, R.string.section_title_downloaded, 0);
    private static HeaderItem sDownloadedTours = new HeaderItem(-1, R.string.section_title_downloaded_tours, 0);
    private static HeaderItem sDownloadedGames = new HeaderItem(-1, R.string.section_title_downloaded_games, 1);
    private static HeaderItem sNearby = new HeaderItem(-1, R.string.section_title_nearby, 2);
    private static HeaderItem sTours = new HeaderItem(-1, R.string.section_title_tours, 3);
    private static HeaderItem sGames = new HeaderItem(-1, R.string.section_title_games, 4);
    /**
     * Stays null until getLastLocation delivers a fix, and is passed as is to getDistance in
     * reloadGuides.
     */
    private Location mLastLocation;
    private FusedLocationProviderClient mFusedLocationClient;
    protected FlexibleAdapter<AbstractFlexibleItem> mAdapter;
    /**
     * Holds the resume-time subscriptions and the location request, and is disposed and replaced
     * in onPause.
     */
    private CompositeDisposable mDisposable = new CompositeDisposable();
    /**
     * The emitted value is ignored: any catalog or cache event triggers a full reload.
     */
    private final Consumer mConsumer = o -> reloadGuides();
    protected SearchView mSearchView = null;
    /**
     * Lower-cased search text, null until the query first changes; a blank value skips refiltering
     * in reloadGuides.
     */
    private String mSearchText;
    private final Handler handler = new Handler();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The client must exist before the dispatcher runs, because with permission already
        // granted it calls getLastLocation at once.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        GuideListFragPermissionsDispatcher.getLastLocationWithPermissionCheck(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads before subscribing, so the list is current even if no update event follows;
        // hideKeyboard needs the view created in onViewCreated.
        reloadGuides();
        hideKeyboard();
        // Both subscriptions only live until onPause disposes mDisposable.
        mDisposable.addAll(LfyMaster.getInstance().getCatalogManager().observeUpdates().subscribe(mConsumer),
                LfyMaster.getInstance().getDownloadManager().observeCacheStatus().subscribe(mConsumer));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to the dispatcher
        GuideListFragPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onPause() {
        super.onPause();
        mDisposable.dispose();
        // A disposed CompositeDisposable disposes anything added to it later, so a fresh one is
        // needed for the next onResume.
        mDisposable = new CompositeDisposable();
    }

    /**
     * Package-private so GuideListFragPermissionsDispatcher can call it once location permission
     * is held or granted.
     */
    void getLastLocation() {
        mDisposable.add(LocationUtil.currentLocation(mFusedLocationClient)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lastLocation -> {
                    mLastLocation = lastLocation;
                    // Scrolls to the top only when the reload placed at least one item, so the
                    // re-sorted sections are seen from the start.
                    if (reloadGuides()) {
                        mAdapter.smoothScrollToPosition(0);
                    }
                }, error -> Log.e(TAG, "get last location error", error)));
    }

    /**
     * Clearing the search view's focus and handing focus to the focus_clean view dismisses the
     * keyboard; when the query field had focus, the focus listener below then shows the redeem bar
     * again.
     */
    protected void hideKeyboard() {
        View view = getView();
        View searchView = view.findViewById(R.id.search_view);
        searchView.clearFocus();
        view.findViewById(R.id.focus_clean).requestFocus();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts empty; the items come from reloadGuides in onResume.
        mAdapter = new FlexibleAdapter<>(null);
        mAdapter.addListener(this);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(
                new FlexibleItemDecoration(getActivity()).withOffset(1).withBottomEdge(true));
        // Headers are never added directly: the adapter builds sections from each GuideItem's
        // getHeader, and they stick to the top while scrolling.
        mAdapter.setLongPressDragEnabled(false).setDisplayHeadersAtStartUp(true).setStickyHeaders(true);

        mSearchView = view.findViewById(R.id.search_view);
        // Hides the redeem bar while the query field has focus and shows it again when focus
        // leaves; the host activity must implement GuideListFragCallback or this cast fails.
        mSearchView.setOnQueryTextFocusChangeListener((view1, hasFocus) -> {
            if (hasFocus) {
                ((GuideListFragCallback) getActivity()).hideRedeemBar();
            } else {
                ((GuideListFragCallback) getActivity()).showRedeemBar();
            }
        });
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                hideKeyboard();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Stored lower-cased, then applied straight away as the adapter filter.
                mSearchText = newText.toLowerCase();
                updateGuideList();
                return true;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onPause has already disposed the subscriptions that call reloadGuides, which depends on
        // mAdapter being non-null.
        mAdapter.removeListener(this);
        mAdapter = null;
        mSearchView = null;
    }

    /**
     * The list source for reloadGuides; subclasses may return a different list.
     */
    protected List<LfyCatalogItem> getItems() {
        return LfyMaster.getInstance().getCatalogManager().getCatalogItems();
    }

    protected boolean reloadGuides() {
        // Converts 100 dp to pixels (density 2.0 gives 200) and passes it as the requested square
        // image size for each row.
        int itemHeight = (int) (100 * getResources().getDisplayMetrics().density);
        LfyMaster.LfyCatalogManager catalogManager = LfyMaster.getInstance().getCatalogManager();
        List<LfyCatalogItem> items = getItems();
        // A null list leaves the adapter unchanged and returns false, so getLastLocation does not
        // scroll.
        if (items == null) return false;

        ArrayList<GuideItem> guideItems = new ArrayList<>();
        Map<Integer, HeaderItem> headerMap = new HashMap<>();
        // Downloaded wins over nearby. Nearby means a distance strictly between 0 and 9000 from
        // mLastLocation, so 4500 goes to sNearby, while 12000, 0 or a negative value falls through
        // to the category header.
        for (LfyCatalogItem item : items) {
            float distance = item.getDistance(mLastLocation);
            if (LfyMaster.getInstance().getDownloadManager().isDownloadedItem(item)) {
                guideItems.add(new GuideItem(item, itemHeight, sDownloaded));
            } else if (distance > 0 && distance < 9000) {
                guideItems.add(new GuideItem(item, itemHeight, sNearby));
            } else {
                // Builds one header per category id per reload, so all items in a category share
                // one instance. When the manager has no category, the first item seen picks the
                // shared games or tours header by its isGame flag. Known categories get a
                // string-titled header with UNDEFINED_ORDER, which sorts after every fixed
                // section.
                if (!headerMap.containsKey(item.getCategory())) {
                    LfyCatalogItem.Category category = catalogManager.getCategory(item.getCategory());
                    if (category == null) {
                        headerMap.put(item.getCategory(), item.isGame() ? sGames : sTours);
                    } else {
                        headerMap.put(item.getCategory(), new HeaderItem(category.getId(), category.getTitle(), HeaderItem.UNDEFINED_ORDER));
                    }
                }
                guideItems.add(new GuideItem(item, itemHeight, headerMap.get(item.getCategory())));
            }
        }
        try {
            // Orders by header, then distance, then title. An IllegalArgumentException, which
            // TimSort throws when comparisons contradict each other, is logged and reported, and
            // the list is still shown in whatever order the sort left it.
            Collections.sort(guideItems, (lhs, rhs) -> lhs.compareTo(rhs));
        } catch (IllegalArgumentException iae) {
            // The location is logged because distances derived from it feed the comparison.
            Log.e(TAG, "sort guides failed, location: " + (mLastLocation != null ? mLastLocation.toString() : "null"), iae);
            FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException("sort failed, location: " + (mLastLocation != null ? mLastLocation.toString() : "null"), iae));
        }

        // The raw List cast is needed because ArrayList<GuideItem> is not a
        // List<AbstractFlexibleItem>.
        mAdapter.updateDataSet((List) guideItems);

        if (mSearchView != null) {
            mSearchView.setVisibility(View.VISIBLE);
        }
        // With search text present, the new data set must be filtered again.
        if (StringUtils.isNotBlank(mSearchText)) {
            try {
                // Clears the adapter's private stored previous filter through reflection, so the
                // following filterItems treats the current text as new and applies it to the fresh
                // items. A failure only prints a stack trace and filtering still runs.
                Field f = mAdapter.getClass().getDeclaredField("mOldFilterEntity");
                f.setAccessible(true);
                f.set(mAdapter, null);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
            }
            updateGuideList();
        }

        // A pending deep-link guide id takes precedence and is acted on only if the catalog
        // contains that guide. Otherwise the id is kept for a later reload and any pending
        // invitation is redeemed instead. Each static is cleared after use so it fires once.
        if (StringUtils.isNotBlank(GuideApp.sBranchOpenGuideId)
                && catalogManager.findGuideById(GuideApp.sBranchOpenGuideId) != null) {
            ((GuideListFragCallback) getActivity()).
                    openGuide(catalogManager.findGuideById(GuideApp.sBranchOpenGuideId));
            GuideApp.sBranchOpenGuideId = null;
        } else if (StringUtils.isNotBlank(GuideApp.sBranchInvitation)) {
            ((GuideListFragCallback) getActivity())
                    .redeemCode(GuideApp.sBranchInvitation);
            GuideApp.sBranchInvitation = null;
        }

        // True when at least one item was placed, even if the search filter then hides it.
        return guideItems.size() > 0;
    }

    private void updateGuideList() {
        // Only non-empty queries are logged; a null or empty filter still reaches the adapter and
        // filterItems runs with it.
        if (StringUtils.isNotEmpty(mSearchText)) {
            EventUtil.logSearch(getContext(), mSearchText);
        }
        mAdapter.setFilter(mSearchText);
        mAdapter.filterItems();
    }

    @Override
    public boolean onItemClick(View view, int position) {
        // Headers are built disabled, and the instanceof check skips anything that is not a guide
        // row.
        AbstractFlexibleItem item = mAdapter.getItem(position);
        if (item instanceof GuideItem) {
            ((GuideListFragCallback) getActivity()).openGuide(((GuideItem) item).mItem);
        }
        // Reports the click as handled in every case.
        return true;
    }

    @Override
    public void onItemLongClick(int position) {
        // Any long press opens RedeemActivity, including the one BannerLogoItem fires at position
        // 0.
        startActivity(new Intent(requireContext(), RedeemActivity.class));
    }

    /**
     * Implemented by the host activity; each call site casts getActivity() to this type.
     */
    public interface GuideListFragCallback {
        void openGuide(LfyCatalogItem item);

        void hideRedeemBar();

        void showRedeemBar();

        void redeemCode(String referringParams);
    }

    /**
     * Section header built disabled, and its filter returns false so it never matches a query
     * itself.
     */
    static class HeaderItem extends AbstractHeaderItem<HeaderItem.ViewHolder> implements IFilterable, Comparable<HeaderItem> {
        /**
         * Headers with this order sort after all fixed-order headers, then by id or title.
         */
        static final int UNDEFINED_ORDER = -1;

        final int mId;
        final String mTitle;
        final int mTitleRes;
        final int mOrder;

        /**
         * Resource-titled variant with mTitle null; bindViewHolder picks this title because
         * mTitleRes is non-zero.
         */
        public HeaderItem(int id, int title, int order) {
            setEnabled(false);
            mId = id;
            mTitle = null;
            mTitleRes = title;
            mOrder = order;
        }

        /**
         * String-titled variant; mTitleRes 0 tells bindViewHolder to use mTitle.
         */
        public HeaderItem(int id, String title, int order) {
            setEnabled(false);
            mId = id;
            mTitle = title;
            mTitleRes = 0;
            mOrder = order;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.guide_list_header;
        }

        @Override
        public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new ViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ViewHolder holder, int position, List<Object> payloads) {
            if (mTitleRes != 0) {
                holder.title.setText(mTitleRes);
            } else {
                holder.title.setText(mTitle);
            }
        }

        @Override
        public boolean filter(Serializable constraint) {
            return false;
        }

        /**
         * Compares title resource and id only, so two category headers (both mTitleRes 0) are
         * equal exactly when their ids match, whatever their titles.
         */
        public boolean equals(Object o) {
            return o instanceof HeaderItem && mTitleRes == ((HeaderItem) o).mTitleRes && mId == ((HeaderItem) o).mId;
        }

        /**
         * Fixed orders compare by difference: sDownloaded against sNearby gives 0 - 2 = -2. A
         * fixed header always precedes an UNDEFINED_ORDER one. Two category headers compare by id
         * under isLauschtour (5 against 3 gives 2), otherwise by title ignoring case, and as 0
         * when either title is null.
         */
        @Override
        public int compareTo(HeaderItem another) {
            if (mOrder != UNDEFINED_ORDER && another.mOrder != UNDEFINED_ORDER) {
                return mOrder - another.mOrder;
            } else if (mOrder != UNDEFINED_ORDER) {
                return -1;
            } else if (another.mOrder != UNDEFINED_ORDER) {
                return 1;
            }

            if (GuideApp.isLauschtour()) {
                return mId - another.mId;
            }

            if (mTitle != null && another.mTitle != null) {
                return mTitle.compareToIgnoreCase(another.mTitle);
            } else {
                return 0;
            }
        }

        static class ViewHolder extends FlexibleViewHolder {
            TextView title;

            public ViewHolder(View view, FlexibleAdapter adapter) {
                // The true argument makes this holder usable as a sticky header; the root view of
                // the inflated layout is cast to the title TextView.
                super(view, adapter, true);
                title = (TextView) view;
            }
        }
    }

    /**
     * One catalog row, tied at construction to the header that groups it, filterable by its texts.
     */
    static class GuideItem extends AbstractFlexibleItem<GuideItem.ViewHolder> implements
            ISectionable<GuideItem.ViewHolder, HeaderItem>, IFilterable, Serializable, Comparable<GuideItem> {
        private static final long serialVersionUID = -2034431947462326195L;

        final LfyCatalogItem mItem;
        final int mItemHeight;
        /**
         * Fixed at construction; setHeader below does not change it.
         */
        final HeaderItem mHeader;

        public GuideItem(LfyCatalogItem item, int itemHeight, HeaderItem header) {
            mItem = item;
            mItemHeight = itemHeight;
            mHeader = header;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.guide_list_item;
        }

        @Override
        public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new ViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ViewHolder holder, int position, List<Object> payloads) {
            // Requests a square image at the row height, matching the aspect ratio of 1 set in
            // ViewHolder.
            holder.image.setImageURI(Uri.parse(mItem.getImageUrl(mItemHeight, mItemHeight)));

            LfyCatalogItem.LocaleResource locale = mItem.getDefaultLocale();
            holder.title.setText(locale.getTitle());
            if (StringUtils.isNotEmpty(locale.getLocationName())) {
                holder.subtitle.setText(locale.getLocationName());
            } else {
                holder.subtitle.setText(locale.getSubtitle());
            }
            // A negative distance shows nothing. Under 1000 it prints whole meters, up to 3000 one
            // decimal km, and beyond that whole km: 850 gives "850 m", 2345 gives "2.3 km" and
            // 12600 gives "13 km".
            float distanceMeter = mItem.getDistance(null);
            if (distanceMeter < 0) {
                holder.distance.setText("");
            } else if (distanceMeter < 1000) {
                holder.distance.setText(String.format(Locale.US, "%.0f m", distanceMeter));
            } else if (distanceMeter < 3000) {
                holder.distance.setText(String.format(Locale.US, "%.1f km", distanceMeter / 1000));
            } else {
                holder.distance.setText(String.format(Locale.US, "%.0f km", distanceMeter / 1000));
            }

            LfyMaster.LfyPaymentManager paymentManager = LfyMaster.getInstance().getPaymentManager();
            // The red price tag shows only when the guide is not downloaded, not free and not
            // bought.
            if (!LfyMaster.getInstance().getDownloadManager().isDownloadedItem(mItem)
                    && !mItem.isFree() && !paymentManager.isGuideBought(mItem)) {
                holder.tag.setVisibility(View.VISIBLE);
                holder.tag.setTextColor(Color.RED);
                holder.tag.setText(paymentManager.getPriceDisplay(mItem));
            } else {
                holder.tag.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean filter(Serializable constraint) {
            // Matches when the title, subtitle or location name contains the query ignoring case;
            // a null text field simply does not match.
            String query = (String) constraint;
            LfyCatalogItem.LocaleResource locale = mItem.getDefaultLocale();
            return StringUtils.containsIgnoreCase(locale.getTitle(), query)
                    || StringUtils.containsIgnoreCase(locale.getSubtitle(), query)
                    || StringUtils.containsIgnoreCase(locale.getLocationName(), query);
        }

        /**
         * Section membership is decided in reloadGuides; calls from the adapter leave mHeader as
         * it is.
         */
        @Override
        public void setHeader(HeaderItem header) {

        }

        @Override
        public HeaderItem getHeader() {
            return mHeader;
        }

        /**
         * Rows from separate reloads are equal when they wrap equal catalog items.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof GuideItem && mItem.equals(((GuideItem) o).mItem);
        }

        /**
         * Orders by header first, then by ascending distance with unknown (negative) distances
         * after known ones, then by title when both are unknown. For example, 300 against 1200 is
         * negative, while -1 against 500 returns 1.
         */
        @Override
        public int compareTo(GuideItem o) {
            int headerCompare = mHeader.compareTo(o.mHeader);
            if (headerCompare != 0) {
                return headerCompare;
            }

            float ldis = mItem.getDistance(null);
            float rdis = o.mItem.getDistance(null);
            if (ldis < 0 && rdis < 0) {
                return StringUtil.compareIgnoreCase(mItem.getDefaultLocale().getTitle(),
                        o.mItem.getDefaultLocale().getTitle());
            } else if (ldis < 0) {
                return 1;
            } else if (rdis < 0) {
                return -1;
            } else {
                return Float.compare(ldis, rdis);
            }
        }

        static class ViewHolder extends FlexibleViewHolder {
            final SimpleDraweeView image;
            final TextView title;
            final TextView subtitle;
            final TextView distance;
            final TextView tag;

            public ViewHolder(View view, FlexibleAdapter adapter) {
                super(view, adapter);
                // LOCATE VIEW ELEMENTS
                image = view.findViewById(R.id.guide_image);
                image.setAspectRatio(1);
                title = view.findViewById(R.id.guide_title);
                subtitle = view.findViewById(R.id.guide_subtitle);
                distance = view.findViewById(R.id.guide_distance);
                tag = view.findViewById(R.id.guide_tag);
            }
        }
    }

    /**
     * List entry that passes every filter and is equal only to itself; once its click is
     * confirmed, it calls the adapter's long-click listener with position 0.
     */
    public static class BannerLogoItem extends AbstractFlexibleItem<RecyclerView.ViewHolder> implements IFilterable<Serializable> {

        @Override
        public int getLayoutRes() {
            return R.layout.layout_banner_logo;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            // A bare holder is enough because binding only sets a click listener on itemView.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
            holder.itemView.setOnClickListener(new AdminClickListener() {
                @Override
                protected void onClickConfirmed(View v) {
                    adapter.mItemLongClickListener.onItemLongClick(0);
                }
            });
        }

        @Override
        public boolean equals(Object o) {
            return this == o;
        }

        @Override
        public boolean filter(Serializable constraint) {
            return true;
        }
    }
}
