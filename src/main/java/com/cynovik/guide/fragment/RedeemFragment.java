/*
 * Sends a code, trimmed, to the catalog manager's redeemCode. On success the first item of the
 * result opens through the host's RedeemCallback; on failure a toast tells an unknown code (HTTP
 * 404) from any other error. The host must implement RedeemCallback and hears onRedeemDetach on
 * detach. The request is tied to the view, so clearing on onDestroyView drops a pending result.
 */
package com.cynovik.guide.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cynovik.guide.R;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.exception.InvalidResponseCodeException;
import com.cynovik.sdk.core.model.LfyCatalogItem;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import org.apache.commons.lang3.StringUtils;

/**
 * Redeems a typed or scanned code on the CMS; the first tour it unlocks goes to the host's
 * RedeemCallback. The scan button of its layout calls the host's openQrScanner.
 */
public class RedeemFragment extends Fragment {

    public interface RedeemCallback {
        void openRedeemGuide(LfyCatalogItem item);

        void onRedeemDetach();
    }

    private RedeemCallback mCallback;
    private EditText mCode;
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallback = (RedeemCallback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_redeem, container, false);
        mCode = view.findViewById(R.id.redeem_code);
        // The raw text is passed; redeem ignores it if blank and trims it before sending.
        view.findViewById(R.id.btn_redeem).setOnClickListener(v -> redeem(mCode.getText().toString()));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mDisposables.clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback.onRedeemDetach();
    }

    /**
     * An unknown code (the CMS answers 404) and a failed request show different messages.
     */
    public void redeem(String code) {
        // isBlank also covers null, so an empty or null code sends nothing.
        if (StringUtils.isBlank(code)) {
            return;
        }
        // The field shows the code given to redeem, also when it was passed in rather than typed.
        mCode.setText(code);
        mDisposables.add(LfyMaster.getInstance().getCatalogManager().redeemCode(code.trim())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> mCallback.openRedeemGuide(result.getItems().get(0)),
                        error -> Toast.makeText(requireContext(), error instanceof InvalidResponseCodeException
                                        && ((InvalidResponseCodeException) error).getCode() == 404
                                        ? R.string.redeem_unknown_code : R.string.redeem_failed,
                                Toast.LENGTH_LONG).show()));
    }
}
