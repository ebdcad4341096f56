/*
 * Collects up to MAX_FILES documents and uploads them together. Each document picked through
 * ACTION_GET_CONTENT is copied into the app's cache directory and added to files, and onResume
 * shows their names. The upload button starts UploadTask. It shows progress, sends the files with
 * the saved PIN through upload() on a background thread, and handles the answer. On status 200 it
 * records the names, empties the list and leaves the screen once the success dialog is confirmed.
 * missing only chooses the hint and title texts.
 */
package de.norlalin.htd.android.lib;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;
import de.norlalin.htd.android.lib.network.HttpSender;
import de.norlalin.htd.android.lib.network.MserviceRequest;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Upload of an entitlement proof (YoungTicketPLUS): up to 5 attached files go as one multipart
 * request to the entitlement URL. missing = no proof exists yet (else one is uploaded again).
 */
public class EntitlementFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Checked before the picker opens, so the list grows to at most 5 files.
     */
    private static final int MAX_FILES = 5;

    private boolean missing;
    private final List<File> files = new ArrayList<>();
    private TextView fileList;

    public EntitlementFragment() {
    }

    /** missing is kept in the arguments, so a recreated fragment reads it again. */
    public EntitlementFragment(boolean missing) {
        Bundle args = new Bundle();
        args.putBoolean("missing", missing);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Only the hint text and the header title depend on missing.
        missing = getArguments().getBoolean("missing");
        View view = inflater.inflate(R.layout.purchase_entitlement, container, false);
        ((TextView) view.findViewById(R.id.ent_hint)).setText(missing ? R.string.ent_hint_missing : R.string.ent_hint_again);
        fileList = view.findViewById(R.id.ent_files);
        view.findViewById(R.id.btn_ent_attach).setOnClickListener(this);
        view.findViewById(R.id.btn_ent_upload).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setHeaderTitle(getString(missing ? R.string.ent_upload_title : R.string.ent_upload_again));
        fileList.setText(joinFileNames());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ent_attach) {
            if (files.size() >= MAX_FILES) {
                DialogFactory.MessageDialogs.showFilesLimitDialog(getActivity());
            } else {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE), 1);
            }
        } else if (files.isEmpty()) {
            DialogFactory.MessageDialogs.showAttachFileDialog(getActivity());
        } else {
            new UploadTask().execute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result that carries a Uri is taken as a picked file.
        if (resultCode == android.app.Activity.RESULT_OK && data != null && data.getData() != null) {
            try {
                files.add(copyToCache(data.getData()));
            } catch (Exception e) {
                DialogFactory.MessageDialogs.showAttachFileDialog(getActivity());
            }
        }
    }

    /** Copies the picked document into the cache under the last part of its display name. */
    private File copyToCache(Uri uri) throws Exception {
        // The Uri's last path segment is used as the name when the provider returns no display
        // name.
        String name = uri.getLastPathSegment();
        Cursor cursor = getActivity().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        // new File(name).getName() keeps only the part after the last separator, so the copy sits
        // directly in the cache directory; a later file with the same name overwrites that copy on
        // disk.
        File file = new File(getActivity().getCacheDir(), new File(name).getName());
        InputStream in = getActivity().getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[8192];
        // Copies in 8 KB chunks for as long as read returns a positive count.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.close();
        return file;
    }

    private String joinFileNames() {
        StringBuilder names = new StringBuilder();
        for (File file : files) {
            // Names are separated by ", ", for example "a.pdf, b.jpg".
            names.append(names.length() > 0 ? ", " : "").append(file.getName());
        }
        return names.toString();
    }

    /** Sends the files with the user's alias and PIN; status 200 is success. */
    static Pair<Integer, String> upload(List<File> files, String pin) {
        // The request carries empty data and the PIN; the files travel as attachments in the
        // multipart send.
        MserviceRequest request = new MserviceRequest("web.UploadEntitlementProcess", "", null, null, pin, false);
        request.setAttachments(files);
        return HttpSender.sendMultipart(request);
    }

    private class UploadTask extends AsyncTask<Void, Void, Pair<Integer, String>> {

        @Override
        protected void onPreExecute() {
            onProgress("upload");
        }

        @Override
        protected Pair<Integer, String> doInBackground(Void... voids) {
            // Runs off the UI thread; the PIN comes from the saved preferences and the user is not
            // asked for it.
            return upload(files, PrefsHelper.getSavedPin());
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> result) {
            hideProgress();
            // The fragment may have been detached while the upload ran; in that case nothing is
            // shown.
            if (getActivity() == null) {
                return;
            }
            // A null result counts as a failure, as does any status other than 200.
            if (result != null && result.first == 200) {
                // The names are recorded before files.clear(), because after the clear
                // joinFileNames would return an empty string.
                StringUtils.setFileName(joinFileNames());
                files.clear();
                DialogFactory.ConfirmDialogs.showUploadSuccessDialog(getActivity(), new EmptyDialogListener() {
                    @Override
                    public void onConfirm() {
                        // Confirming the success dialog returns to the previous screen.
                        getFragmentManager().popBackStack();
                    }
                });
            } else {
                DialogFactory.MessageDialogs.showMessageDialog(getActivity(), getString(R.string.ent_upload_failed));
            }
        }
    }

    @Override
    public String getScreenName() {
        return "Entitlement";
    }
}
