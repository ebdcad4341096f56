/*
 * Shows the main menu as a list. Once the view exists, it checks whether the stored "pkvp" region
 * id is a special one that needs an account migration. The menu rows come from MenuItemFactory and
 * are routed by a DrawerItemClickListener without a drawer. For a special region, a migration
 * dialog is shown at most once per view. Confirming it starts an account closing request, whose
 * result either shows a success message and resets the session or redirects to another portal
 * server.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.kvp.KvpHelper;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DeviceIdentifier;
import de.norlalin.htd.android.lib.util.MenuItemFactory;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class MainMenuFragment extends BaseFragment implements NetworkCallback {

    private ListView listView;
    /**
     * Holds the migration dialog while it is shown. A non-null value stops onFinished from opening
     * a second one, and onDestroyView dismisses and clears it.
     */
    private Dialog closeAccountDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.frag_list, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list view is looked up here so that it is available when onActivityCreated fills it.
        listView = (ListView) view.findViewById(R.id.main_listview);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null && listView != null) {
            ArrayList<HashMap<String, Object>> items = MenuItemFactory.createMainMenuItems(getActivity());
            ListAdapter menuAdapter = new SimpleAdapter(getActivity(), items, R.layout.menu_row,
                    new String[]{"title", "icon"}, new int[]{R.id.txt_title, R.id.img_user});
            listView.setAdapter(menuAdapter);

            // The drawer and its list are passed as null, so the listener navigates without trying
            // to close a drawer. The hosting activity must implement Navigator for this cast to
            // succeed.
            listView.setOnItemClickListener(new DrawerItemClickListener((Navigator) getActivity(), items, null, null));
        }
        // Runs even when the menu could not be filled, because the migration check depends only on
        // the database.
        onFinished();
    }

    @Override
    public void onResume() {

        super.onResume();
        setHeaderTitle(getString(R.string.title_HT));
    }

    @Override
    protected String getScreenName() {
        return "MainMenu";
    }

    private void onFinished() {

        // Skips the check until the database is ready, and also while a migration dialog is
        // already showing.
        if (!isDatabaseReady() || closeAccountDialog != null) {
            return;
        }
        Context context = getContext();
        String pkvp = DatabaseHelper.getInstance(context).getValue("pkvp");

        try {
            // A "pkvp" value that is not a number ends in the empty catch below, so no dialog is
            // shown; "12" is checked, "abc" is not.
            int pkvpInt = Integer.parseInt(pkvp);

            if (KvpHelper.isSpecialKvp(pkvpInt)) {
                closeAccountDialog = DialogFactory.MessageDialogs.KvbMigrationDialog.showKvbMigrationDialog(context, new EmptyDialogListener() {
                    @Override
                    public void onConfirm() {
                        // MainMenuFragment.this is required because this code runs inside the
                        // anonymous listener. The result arrives in onResult under the process
                        // name "web.CloseAccountProcess".
                        HttpRequestStarter.start(new RequestParams.RequestBuilder()
                                .setCallback(MainMenuFragment.this)
                                .setProcess("web.CloseAccountProcess")
                                .setDeviceId(DeviceIdentifier.getDeviceId())
                                .build());
                    }
                });
            }
        } catch (NumberFormatException ignored) {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissing here keeps the dialog from outliving its view. Clearing the field lets the
        // next created view show the dialog again.
        if (closeAccountDialog != null) {
            closeAccountDialog.dismiss();
            closeAccountDialog = null;
        }
    }

    @Override
    public void onResult(String procedure) {

        // Only the account closing process is handled; results for other procedure names are
        // ignored.
        if (procedure.equals("web.CloseAccountProcess")) {
            Context context = getContext();
            String error = AppState.getLastError();

            if (StringUtils.isEmpty(error)) {
                if (AppState.isAccountDeleted()) {

                    DialogFactory.MessageDialogs.showMessageDialog(context, getString(R.string.ent_delete_success), new EmptyDialogListener() {
                        @Override
                        public void onConfirm() {
                            PrefsHelper.clearSession();
                            Navigator navigator = getNavigationHost();
                            if (navigator != null) {
                                // After the user confirms the success message, the session is
                                // cleared and the back stack mode is set to the home target.
                                navigator.setBackStackMode(R.id.btn_Home);
                            }
                        }
                    });

                } else {
                    // When the account was not deleted, the account timestamp is reset to zero.
                    // The back stack is then cleaned up with the portal URL built from the
                    // redirect server held in AppState.
                    PrefsHelper.setAccountTimestamp(0L);
                    Navigator navigator = getNavigationHost();
                    if (navigator != null) {
                        String newServer = ServerUrls.buildPortalUrl(AppState.getRedirectServer());
                        navigator.cleanupBackstack(newServer);
                    }
                }
            } else {
                DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
                        .setContext(context)
                        .setMessage(error)
                        .setTitle(procedure)
                        .build());
            }
        }
    }
}
