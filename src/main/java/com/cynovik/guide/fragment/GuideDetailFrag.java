/*
 * Shows one catalog guide, looked up again by the id in its arguments, and keeps the price text,
 * action button and progress bar in step with the host's GuideDetailCallback. The host activity
 * must implement ActivityCallback, because onAttach casts the context to it. Each stream of
 * download events is subscribed on the main thread into one CompositeDisposable, which is cleared
 * when the view goes. These streams come from view creation, a button click or gameStarted.
 * updateViews re-reads the guide from the catalog each time, so the page follows the catalog's
 * current instance.
 */
package com.cynovik.guide.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cynovik.guide.R;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.facebook.drawee.view.SimpleDraweeView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * The page of one guide: image, title, description, price or free, and one button that buys,
 * downloads (with progress) or starts it through the host's GuideDetailCallback.
 */
public class GuideDetailFrag extends Fragment {

    /**
     * Only the guide's id is stored, so getGuide can always look up the catalog's current item.
     */
    private static final String ARG_GUIDE_ID = "guide_id";

    /**
     * Must be implemented by the host activity; this fragment calls only getCallback on it.
     */
    public interface ActivityCallback {
        GuideDetailCallback getCallback();

        int indexOfGuide(LfyCatalogItem guide);

        LfyCatalogItem getGuide(int index);

        GuideDetailFrag getCurrentFrag();
    }

    private ActivityCallback mActivityCallback;
    private TextView mPrice;
    private Button mAction;
    private ProgressBar mProgress;
    /**
     * Holds the download subscriptions of the current view; it is cleared, not disposed, so a
     * later view of the same fragment can add to it again.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    public static GuideDetailFrag newInstance(String guideId) {
        GuideDetailFrag frag = new GuideDetailFrag();
        Bundle args = new Bundle();
        args.putString(ARG_GUIDE_ID, guideId);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The catalog's current instance of the guide; it works before the page is created.
     */
    public LfyCatalogItem getGuide() {
        // requireArguments throws IllegalStateException if the fragment was not built through
        // newInstance.
        return LfyMaster.getInstance().getCatalogManager().findGuideById(requireArguments().getString(ARG_GUIDE_ID));
    }

    /**
     * A redeemed code started this game: the page goes on as its button would (download or join).
     */
    public void gameStarted(boolean started) {
        // getView is null before onCreateView and after onDestroyView, when the price, button and
        // bar belong to no live layout; started false does nothing.
        if (started && getView() != null) {
            observeDownload(mActivityCallback.getCallback().onAction(getGuide()));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement ActivityCallback fails here with a ClassCastException.
        mActivityCallback = (ActivityCallback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide_detail, container, false);
        LfyCatalogItem guide = getGuide();
        LfyCatalogItem.LocaleResource locale = guide.getDefaultLocale();
        ((SimpleDraweeView) view.findViewById(R.id.guide_image))
                .setImageURI(guide.getImageUrl(getResources().getDisplayMetrics().widthPixels, 0));
        ((TextView) view.findViewById(R.id.guide_title)).setText(locale.getTitle());
        TextView description = view.findViewById(R.id.guide_description);
        description.setText(Utils.getTextOrHtml(locale.getSubtitle()));
        description.setMovementMethod(LinkMovementMethod.getInstance());
        mPrice = view.findViewById(R.id.guide_price);
        mProgress = view.findViewById(R.id.download_progress);
        mAction = view.findViewById(R.id.btn_action);
        // Each click subscribes to a new stream from onAction; earlier subscriptions stay until
        // the view is destroyed.
        mAction.setOnClickListener(v -> observeDownload(mActivityCallback.getCallback().onAction(getGuide())));
        // Joins a download already under way when the page opens; the updateViews call inside
        // observeDownload also sets the first price and label.
        observeDownload(mActivityCallback.getCallback().observeDownload(guide));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mDisposables.clear();
    }

    private void observeDownload(Observable<? extends LfyMaster.DownloadEvent> events) {
        // Refreshing before subscribing disables the button at once when the callback has just
        // started a download.
        updateViews();
        mDisposables.add(events.observeOn(AndroidSchedulers.mainThread()).subscribe(event -> {
            if (event instanceof LfyMaster.DownloadEventProgress) {
                // Turns the event's fraction into a percent, for example 0.456 times 100 is 45.6,
                // rounded to 46.
                mProgress.setProgress(Math.round(((LfyMaster.DownloadEventProgress) event).progress * 100));
            } else if (event instanceof LfyMaster.DownloadEventError) {
                // An error event only shows a toast; the views are refreshed only when the stream
                // ends, by error or completion.
                Toast.makeText(requireContext(), R.string.download_failed, Toast.LENGTH_SHORT).show();
            }
        }, error -> updateViews(), this::updateViews));
    }

    private void updateViews() {
        LfyCatalogItem guide = getGuide();
        GuideDetailCallback callback = mActivityCallback.getCallback();
        mPrice.setText(callback.getPriceText(guide));
        // A running download hides the button's action and shows the bar; otherwise the bar is
        // gone and the button is enabled.
        boolean downloading = callback.isDownloading(guide);
        mProgress.setVisibility(downloading ? View.VISIBLE : View.GONE);
        mAction.setEnabled(!downloading);
        mAction.setText(callback.getActionLabel(guide));
    }
}
