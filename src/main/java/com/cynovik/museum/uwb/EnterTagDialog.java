/*
 * Asks for a numeric location tag, prefilled from the host's current tag, and reports the result
 * to the host activity, which must implement EnterTagCallback. Skip calls onCancel and closes the
 * dialog. Use is rewired in onStart, so only a valid number calls onEnterTag and dismisses it.
 */
package com.cynovik.museum.uwb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.cynovik.guide.R;

import org.apache.commons.lang3.StringUtils;

public final class EnterTagDialog extends DialogFragment {
  public interface EnterTagCallback{
    void onEnterTag(EnterTagDialog dialog, int tag);
    void onCancel(EnterTagDialog dialog);
    int getTag();
  }

  private EditText mTagInput;
  private EnterTagCallback mCallback;

  public EnterTagDialog() {
    // Back and outside taps do nothing, so Skip or a valid Use are the only ways to close the
    // dialog.
    setCancelable(false);
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // Throws ClassCastException if the host does not implement the callback; this runs before
    // onCreateDialog, which already needs getTag.
    mCallback = (EnterTagCallback) context;
  }

  @Override
  public void onStart() {
    super.onStart();
    final AlertDialog d = (AlertDialog) getDialog();
    if (d != null) {
      // AlertDialog buttons exist only once the dialog is shown, hence onStart; setting a listener
      // here replaces the builder's, which would close the dialog on any click.
      Button positive = d.getButton(Dialog.BUTTON_POSITIVE);
      positive.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String tag = mTagInput.getText().toString();
          // Digits only, so "42" passes while "", "-1" or "4a" leave the dialog open with no
          // message.
          if (StringUtils.isNotEmpty(tag) && StringUtils.isNumeric(tag)){
            int number;
            try {
              number = Integer.parseInt(tag);
            } catch (NumberFormatException e) {
              return; // too big for a tag: ignored like the other invalid input
            }
            mCallback.onEnterTag(EnterTagDialog.this, number);
            d.dismiss();
          }
        }
      });
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    mTagInput = new EditText(getActivity());
    // Starts from the host's current tag, so pressing Use unchanged reports that same value again.
    mTagInput.setText(String.valueOf(mCallback.getTag()));
    mTagInput.setGravity(Gravity.CENTER_HORIZONTAL);
    mTagInput.setInputType(InputType.TYPE_CLASS_NUMBER);
    builder.setTitle(R.string.dialog_title_location_tag)
        .setMessage(R.string.dialog_message_location_tag)
        .setView(mTagInput)
        .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            mCallback.onCancel(EnterTagDialog.this);
          }
        }).setPositiveButton(R.string.use, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // replaced in onStart so the dialog stays open on invalid input
          }
        });
    return builder.create();
  }

  @Override
  public void onDismiss(@NonNull DialogInterface dialog) {
    super.onDismiss(dialog);
    // Drops the view reference; the next onCreateDialog creates a new one.
    mTagInput = null;
  }
}
