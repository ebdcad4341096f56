/*
 * Lists the line plan documents stored in the local database for the active region id, refreshes
 * that list from the server, and opens or downloads a chosen plan. Resuming the screen, the
 * refresh menu item and a long click on the placeholder each send a file list request. A click on
 * a plan not yet stored locally, or any long click on a plan, sends a download request. Both
 * requests use the same network process, so pendingRequestType records which one is outstanding,
 * and onResult uses it either to rebuild the list or to open the downloaded file in an external
 * viewer chosen by MIME type.
 */
package de.norlalin.htd.android.lib;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Document;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class LinePlanListFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, NetworkCallback {

    private ListView listView;
    private ArrayList<HashMap<String, Object>> planItems = new ArrayList<>();
    private Document selectedPlan = null;
    /**
     * 1 means a file list request is pending and 2 means a single file download.
     * buildFileListRequest sets 1, and the download paths set 2 just before they start.
     */
    private int pendingRequestType = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.frag_list, container, false);
        listView = (ListView) view.findViewById(R.id.main_listview);

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Every resume asks the server for the current file list; the rows themselves are drawn
        // only once onResult calls onFinished.
        HttpRequestStarter.start(new RequestParams.RequestBuilder()
                .setCallback(this)
                .setProcess("generic.DownloadProzess")
                .setData(buildFileListRequest())
                .setIdlingHost(getIdlingHost())
                .build());
    }

    /**
     * Rebuilds the rows from the database and picks one of two adapters. With no plans, the shared
     * placeholder rows are shown and flagEnabled is set, so clicks are ignored. Otherwise the plan
     * rows bind "title" and "icon", and item clicks are handled.
     */
    private void onFinished() {

        buildPlanItems();

        if (planItems.size() == 0) {
            ensureEntriesPlaceholder();

            flagEnabled = true;
            ListAdapter adapter = new SimpleAdapter(getActivity(), entries,
                    R.layout.menu_row_text_only,
                    new String[]{"title"}, new int[]{R.id.txt_title});
            listView.setAdapter(adapter);
        } else {
            ListAdapter adapter = new SimpleAdapter(getActivity(), planItems,
                    R.layout.doc_listitem,
                    new String[]{"title", "icon"}, new int[]{
                    R.id.text1, R.id.imageView1});
            flagEnabled = false;
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }

        // The long click listener is set in both modes, because in placeholder mode a long click
        // reloads the file list.
        listView.setOnItemLongClickListener(this);
        setHeaderTitle(getString(R.string.menu_Linienplaene));
    }

    private void openSelectedPlan() {

        String fileName = selectedPlan.buildFileName();
        String mimeType;

        // The MIME type comes from the lowercased file name suffix, so "Netz.PDF" opens as
        // application/pdf. Any name ending neither in pdf nor png is treated as HTML.
        if (fileName.toLowerCase(locale).endsWith("pdf")) {
            mimeType = "application/pdf";
        } else if (fileName.toLowerCase(locale).endsWith("png")) {
            mimeType = "image/png";
        } else {
            mimeType = "text/html";
        }

        // This intent carries only the type and serves only to ask whether any installed app can
        // view it; the real viewer intent is built in startViewerIntent with the content URI.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType(mimeType);

        // Check if a viewer for this type exists
        if (getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            try {
                File file = UiUtils.getLocalFile(getActivity(), fileName);

                // check whether file exists
                if (file.exists()) {
                    // If the file is not present locally, nothing is opened and no message is
                    // shown. The FileProvider authority is formed from the package name plus
                    // ".htdfileprovider" and must match the provider declared for the app.
                    Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".htdfileprovider", file);
                    AppLog.info("LinienPlanList", "Uri: " + uri.toString());

                    // Start viewer application
                    startViewerIntent(mimeType, uri);
                }
            } catch (Exception e) {
                // Failures while resolving the file or building the URI are only printed, and the
                // user gets no feedback.
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getActivity(),
                    getText(R.string.err_kein_pdf_viewer),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void startViewerIntent(String mimeType, Uri uri) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // setFlags replaces all flags, so this intent carries only the read grant for the content
        // URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // On versions below KitKat, the read permission is also granted explicitly to every
        // package that can handle the intent, in addition to the flag.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        // Check if there is an application to handle that intent before calling startActivity(intent)
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            // The resolveActivity check above guards this call, because startActivity throws
            // ActivityNotFoundException when no app handles the URI and type.
            getActivity().startActivity(intent);
        }
    }

    private void buildPlanItems() {

        planItems = new ArrayList<>();

        // -1 is used when no active region id is stored, and it is passed to the database query
        // unchanged.
        int activeKvp = PrefsHelper.getPreferences().getInt("ACTIVE_KVP", -1);
        List<Document> plans = DatabaseHelper.getInstance(getActivity()).getLinePlans(activeKvp);

        for (Document plan : plans) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(plan.getCreated());
            String date = DateFormatter.formatDate(cal);

            int ic_plan = R.drawable.ic_plan;

            HashMap<String, Object> item = new HashMap<>();
            item.put("icon", ic_plan);
            // Strip a leading two-digit prefix like "01_" from the plan name.
            String planName = plan.getBaseName();
            // Strips a prefix only when the first two characters parse as an integer and the third
            // is an underscore. For example, "07_Nachtnetz" becomes "Nachtnetz", while "AB_Nord"
            // and "07" are kept.
            if (planName.length() > 2 && planName.charAt(2) == '_') {
                try {
                    Integer.parseInt(planName.substring(0, 2));
                    planName = planName.substring(3);
                } catch (NumberFormatException e) {
                    // Do nothing, leave planName unchanged
                }
            }
            // The umlaut codes are replaced before plain underscores, because the later "_" to
            // space step would otherwise break them up; "Br__uecke_Nord" becomes "Brücke Nord".
            // The patterns contain no regex metacharacters, so replaceAll acts as a literal
            // replace here.
            item.put("title", planName
                    .replaceAll("__ae", "\u00e4")
                    .replaceAll("__oe", "\u00f6")
                    .replaceAll("__ue", "\u00fc")
                    .replaceAll("__Ae", "\u00c4")
                    .replaceAll("__Oe", "\u00d6")
                    .replaceAll("__Ue", "\u00dc")
                    .replaceAll("__ss", "\u00df")
                    .replaceAll("_", " ").trim());
            // "datum" and "plan_obj" are not bound by the adapter. The click handlers read
            // "plan_obj" back to find the Document for a position.
            item.put("datum", date);
            item.put("plan_obj", plan);

            planItems.add(item);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // In placeholder mode the rows are not plans, so clicks do nothing.
        if (!flagEnabled) {
            selectedPlan = (Document) planItems.get(position).get("plan_obj");

            if (selectedPlan.isAvailable()) {

                // open local file
                openSelectedPlan();
            } else {

                // download it...
                String request = "<downloadFile kvpId=\""
                        + selectedPlan.getOrgId() + "\""
                        + " fileName=\""
                        + selectedPlan.getBaseName() + "\""
                        + " fileType=\""
                        + selectedPlan.getExtension() + "\" />";

                // Set before starting the request, so that onResult opens selectedPlan once the
                // download finishes instead of rebuilding the list.
                pendingRequestType = 2;
                HttpRequestStarter.start(new RequestParams.RequestBuilder()
                        .setCallback(this)
                        .setProcess("generic.DownloadProzess")
                        .setData(request)
                        .setIdlingHost(getIdlingHost())
                        .build());
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {

        // A long click on a plan always downloads it again, even when a local copy is available.
        // In placeholder mode it reloads the file list instead.
        if (!flagEnabled) {
            selectedPlan = (Document) planItems.get(position)
                    .get("plan_obj");

            String request = "<downloadFile kvpId=\""
                    + selectedPlan.getOrgId() + "\""
                    + " fileName=\"" + selectedPlan.getBaseName() + "\""
                    + " fileType=\"" + selectedPlan.getExtension() + "\" />";

            pendingRequestType = 2;
            HttpRequestStarter.start(new RequestParams.RequestBuilder()
                    .setCallback(this)
                    .setProcess("generic.DownloadProzess")
                    .setData(request)
                    .setIdlingHost(getIdlingHost())
                    .build());

        } else {
            HttpRequestStarter.start(new RequestParams.RequestBuilder()
                    .setCallback(this)
                    .setProcess("generic.DownloadProzess")
                    .setData(buildFileListRequest())
                    .setIdlingHost(getIdlingHost())
                    .build());
        }

        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    @Override
    public void onResult(String procedure) {

        // An error from the last request is shown in a dialog, and the list is still rebuilt from
        // whatever the database holds.
        String error = AppState.getLastError();
        if (error.length() != 0) {
            DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setTitle(procedure)
                    .setMessage(error)
                    .build());
            onFinished();
        } else {
            // Which process is active?
            switch (pendingRequestType) {
                case 1: // file list
                    onFinished();
                    break;
                case 2: // file download
                    openSelectedPlan();
                    break;
                default:
            }
        }
    }

    @Override
    protected String getScreenName() {
        return "LinienPlanList";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu_update, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isHandled = super.onOptionsItemSelected(item);

        // The superclass gets the first chance. This fragment starts a new file list request only
        // if the refresh item is left unhandled.
        if (!isHandled && item.getItemId() == R.id.menu_item_UpdateList) {
            isHandled = true;
            HttpRequestStarter.start(new RequestParams.RequestBuilder()
                    .setCallback(this)
                    .setProcess("generic.DownloadProzess")
                    .setData(buildFileListRequest())
                    .setIdlingHost(getIdlingHost())
                    .build());
        }

        return isHandled;
    }

    private String buildFileListRequest() {

        int activeKvp = PrefsHelper.getPreferences().getInt("ACTIVE_KVP", -1);
        // Because the request type is set here, every caller of this builder marks the upcoming
        // request as a file list request.
        pendingRequestType = 1;
        return "<downloadFileList kvpId=\"" + activeKvp + "\" fileType=\"*\"/>";
    }

}
