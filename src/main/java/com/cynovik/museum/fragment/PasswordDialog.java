/*
 * Shows a text field in a dialog and acts on what was typed when OK is pressed. One fixed code
 * shares the most recently modified file from the beacon folder in external cache. Another passes
 * success to the host activity through PasswordCallback, or opens ConfigActivity if the host does
 * not implement it, and anything else shows a toast.
 */
package com.cynovik.museum.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cynovik.guide.R;
import com.cynovik.guide.provider.UploadPictureProvider;
import com.cynovik.guide.util.Log;
import com.cynovik.museum.ConfigActivity;
import com.cynovik.sdk.core.LfyMaster;

import java.io.File;

public final class PasswordDialog extends DialogFragment {

  /**
   * Implemented by a host activity that wants to handle a correct code itself instead of having
   * ConfigActivity opened.
   */
  public interface PasswordCallback{
    void onPasswordValid();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final EditText password = new EditText(requireContext());
    AlertDialog dialog = new AlertDialog.Builder(requireContext()).setTitle("Password").setView(password)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            String pass = password.getText().toString();
            if("share".equals(pass)){
              File folder = new File(requireContext().getExternalCacheDir(), "beacon");
              if(folder.exists()){
                File[] files = folder.listFiles();
                // Keeps the newest file by modification time; if there are no files, or every
                // timestamp is 0, file stays null and nothing is shared.
                long time = 0;
                File file = null;
                for(File f : files){
                  Log.i("PasswordDialog", "File: " + f.getName() + " " + f.lastModified());
                  if(f.lastModified() > time){
                    time = f.lastModified();
                    file = f;
                  }
                }
                if(file != null){
                  final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  // Shares a content URI from the provider whose authority is the package name
                  // plus ".fileprovider", not the raw file path.
                  Uri uri = UploadPictureProvider.getUriForFile(requireContext(), LfyMaster.getInstance().getPackageName() + ".fileprovider", file);
                  shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                  startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                }
              }
            }else if("2009".equals(pass)){
              if(requireActivity() instanceof PasswordCallback){
                ((PasswordCallback)requireActivity()).onPasswordValid();
              }else{
                startActivity(new Intent(getActivity(), ConfigActivity.class));
              }
            }else{
              Toast.makeText(getActivity(), "Wrong Password", Toast.LENGTH_SHORT).show();
            }
          }
        }).create();
    // A stray tap outside does not close the dialog; the buttons do.
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }
}
