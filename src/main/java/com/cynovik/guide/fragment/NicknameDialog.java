/*
 * Builds a name form in code from the host activity's answers; the host must implement
 * NicknameCallback, since it is cast directly. The callback sets the prefilled name and e-mail and
 * whether the name can be edited. It also decides whether the e-mail field, the solo checkbox and
 * a disclaimer appear. OK is accepted only with a non-blank name, and the values are then reported
 * trimmed. Cancelling goes through onCancel to the callback.
 */
package com.cynovik.guide.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cynovik.guide.R;
import com.cynovik.guide.util.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Asks the player's name (and e-mail, and whether to play alone) before an outdoor game; the host
 * activity answers through NicknameCallback.
 */
public class NicknameDialog extends DialogFragment {

    public interface NicknameCallback {
        String getNickName();

        String getEmail();

        String getDisclaimer(NicknameDialog dialog);

        boolean shouldAskForEmail();

        boolean shouldDisableNickname();

        boolean canPlaySolo();

        void onCancel(NicknameDialog dialog);

        void onEnterNickName(NicknameDialog dialog, String nickName, String email, boolean isSolo);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NicknameCallback callback = (NicknameCallback) requireActivity();
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // 20 dp on the sides and top; none at the bottom, where the dialog's buttons follow.
        int padding = Utils.getPixelFromDp(getResources(), 20);
        layout.setPadding(padding, padding, padding, 0);

        final EditText nickName = new EditText(requireContext());
        nickName.setHint(R.string.login_hint_name);
        nickName.setText(callback.getNickName());
        // A disabled name field is still read on OK, so its prefilled value is what gets reported.
        nickName.setEnabled(!callback.shouldDisableNickname());
        layout.addView(nickName);

        final EditText email = new EditText(requireContext());
        email.setHint(R.string.login_hint_email);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setText(callback.getEmail());
        // A hidden e-mail field is still read on OK, giving its prefilled text or an empty string.
        email.setVisibility(callback.shouldAskForEmail() ? View.VISIBLE : View.GONE);
        layout.addView(email);

        final CheckBox solo = new CheckBox(requireContext());
        solo.setText(R.string.play_solo);
        solo.setVisibility(callback.canPlaySolo() ? View.VISIBLE : View.GONE);
        layout.addView(solo);

        String disclaimer = callback.getDisclaimer(this);
        // A null or blank disclaimer adds no text view.
        if (StringUtils.isNotBlank(disclaimer)) {
            TextView text = new TextView(requireContext());
            text.setText(Utils.getTextOrHtml(disclaimer));
            layout.addView(text);
        }

        // The negative button cancels, so onCancel runs and reports to the callback; the positive
        // listener stays null so it can be replaced after show.
        final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.treasure_hunt)
                .setView(layout)
                .setNegativeButton(R.string.cancel, (d, which) -> d.cancel())
                .setPositiveButton(R.string.ok, null)
                .create();
        // Set after show, so that a blank name keeps the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // isBlank rejects a name of only spaces too.
            if (StringUtils.isBlank(nickName.getText())) {
                Toast.makeText(requireContext(), R.string.login_toast_name_required, Toast.LENGTH_SHORT).show();
                return;
            }
            // dismiss, not cancel, so onCancel and the callback's onCancel are not called for an
            // accepted name.
            dismiss();
            callback.onEnterNickName(this, nickName.getText().toString().trim(),
                    email.getText().toString().trim(), solo.isChecked());
        }));
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ((NicknameCallback) requireActivity()).onCancel(this);
    }
}
