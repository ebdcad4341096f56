/*
 * Hosts every screen of the library. It builds the header and the drawer, and hands fragment
 * changes, page navigation and back-stack cleanup to a NavigationManager. When the splash answers
 * request 1 with result 1, the configuration is applied, the header and drawer are refreshed, and
 * the fragment named in the launch intent is shown. A fragment registered through addBackListener
 * handles the back key in place of the default. Location requests go to a LocationFetcher and are
 * retried once the permission is granted.
 */
package de.norlalin.htd.android.lib;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.analytics.AnalyticsHub;
import de.norlalin.htd.android.lib.config.AppConfig2;
import de.norlalin.htd.android.lib.idling.BooleanIdlingResource;
import de.norlalin.htd.android.lib.idling.IdlingHost;
import de.norlalin.htd.android.lib.location.LocationFetcher;
import de.norlalin.htd.android.lib.location.LocationRequester;
import de.norlalin.htd.android.lib.navigation.NavigationManager;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.switch2fragments.Switch2FragmentsArguments;
import de.norlalin.htd.android.lib.navigation.bundledata.ExternalConnectorArguments;
import de.norlalin.htd.android.lib.navigation.model.NavigationConfig;
import de.norlalin.htd.android.lib.system.ActivityCallback;
import de.norlalin.htd.android.lib.system.SystemEventListener;
import de.norlalin.htd.android.lib.system.SystemStateListener;
import de.norlalin.htd.android.lib.ui.view.header.HeaderActions;
import de.norlalin.htd.android.lib.ui.view.header.HeaderClickListener;
import de.norlalin.htd.android.lib.ui.view.header.HeaderView;
import de.norlalin.htd.android.lib.ui.view.navigation.NavigationHandler;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.MenuItemFactory;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The launcher activity and host of every fragment: header, content (main_view_group) and the
 * drawer menu. It starts the splash, which updates the data, and then shows the fragment the
 * launch intent asks for (EXTERNAL_CONNECTOR or startWithFragment).
 */
public class HTDActivity extends BaseActivity implements HeaderActions, HeaderClickListener, Navigator,
        ActivityCallback, SystemEventListener, SystemStateListener, IdlingHost, NavigationHandler, LocationRequester {

    /**
     * The tag that clearBackStack passes to cleanupBackstack.
     */
    private static final String TAG = "HTDActivity";

    /**
     * Pages of the drawer actions 0 to 10 (DrawerItemClickListener), to mark the active row.
     */
    private static final int[] ACTION_PAGES = {R.id.btn_Home, R.id.btn_TicketKauf, R.id.btn_Favoriten,
            R.id.btn_GekaufteTickets, R.id.btn_Indiv, R.id.btn_Auskunft, R.id.btn_Regionen, R.id.btn_Konto,
            R.id.btn_Mitteilungen, R.id.btn_Hilfe, R.id.btn_ExtRegionen};

    /**
     * The object returned by getIdle for the IdlingHost interface.
     */
    private final BooleanIdlingResource idle = new BooleanIdlingResource();
    private NavigationManager navigationManager;
    private HeaderView header;
    private DrawerLayout drawer;
    private ListView drawerList;
    private ArrayList<HashMap<String, Object>> drawerItems;
    /**
     * At most one fragment handles back presses; a later addBackListener replaces the earlier one.
     */
    private BaseFragment backListener;
    private LocationFetcher locationFetcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.setContext(this);
        AnalyticsHub.init(this);

        setContentView(R.layout.activity_htd);
        header = (HeaderView) findViewById(R.id.header_view);
        header.setHeaderClickListener(this);
        // Only a hideHeader value of 1 hides the header.
        if (ExternalConnectorArguments.fromBundle(getIntent().getExtras()).getHideHeader() == 1) {
            header.setVisibility(View.GONE);
        }
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        // The drawer is filled now and rebuilt after the splash, when the region and login may
        // have changed.
        refreshNavigation();

        locationFetcher = new LocationFetcher(this);
        FragmentNavigator.setDrawable(ContextCompat.getDrawable(this, R.drawable.shell_splash));

        navigationManager = new NavigationManager(new NavigationConfig.Builder()
                .setActivity(this)
                .setNavigationView(this)
                .build());
        navigationManager.initialize(savedInstanceState);
    }

    /**
     * The splash (request 1) answers 1 when the data are up to date.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For any other result the current screen stays and no start fragment is shown.
        if (requestCode == 1 && resultCode == 1) {
            // the splash read the brand before it loaded the region's data: read it again
            AppConfig2.apply(this);
            refreshBrand();
            refreshNavigation();

            ExternalConnectorArguments args = ExternalConnectorArguments.fromBundle(getIntent().getExtras());
            // An EXTERNAL_CONNECTOR extra takes precedence over startWithFragment.
            Fragment fragment = args.getExternalConnector() != null
                    ? FragmentNavigator.fragmentFor(this, args.getExternalConnector())
                    : FragmentNavigator.fragmentForCode(this, args.getStartWithFragment());
            // Either lookup may return null, and then no fragment is shown.
            if (fragment != null) {
                showFragment(fragment);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A registered fragment takes the back key completely; the activity's default back
        // handling runs only when none is registered.
        if (backListener != null) {
            backListener.handleBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    // ActivityCallback

    @Override
    public void addBackListener(BaseFragment fragment) {
        backListener = fragment;
    }

    @Override
    public void removeBackListener() {
        backListener = null;
    }

    // SystemEventListener: a stopped input screen leaves no keyboard behind

    @Override
    public void onFragmentStopped() {
        // The keyboard is hidden only when a view still has focus, since its window token is what
        // hideSoftInputFromWindow needs.
        View focus = getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    @Override
    public BooleanIdlingResource getIdle() {
        return idle;
    }

    @Override
    public void deliverLocation(LocationFetcher.LocationListener locationListener) {
        locationFetcher.requestLocation(locationListener);
    }

    /**
     * The location permission (request 1 of LocationFetcher): once granted, the parked listeners get the next fix.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial or any other request code does nothing.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationFetcher.requestLocation(null);
        }
    }

    // HeaderActions

    @Override
    public void refreshBrand() {
        header.refreshBrand();
    }

    @Override
    public void showLogo() {
        header.showLogo();
    }

    @Override
    public void clearTitle() {
        header.clearTitle();
    }

    @Override
    public void setTitle(String title) {
        header.setTitle(title);
    }

    @Override
    public void hideBottom() {
        header.hideBottom();
    }

    @Override
    public void onHeaderClick(int id) {
        // Every header click opens the drawer, whatever the id.
        drawer.openDrawer(drawerList);
    }

    // Navigator

    @Override
    public void navigate(int page, Bundle args) {
        navigationManager.navigateWithArgs(page, args);
    }

    @Override
    public void showFragment(Fragment fragment) {
        navigationManager.showFragment(fragment);
    }

    @Override
    public void showFragmentWithOptions(Fragment fragment, Switch2FragmentsArguments arguments) {
        navigationManager.showFragmentWithOptions(fragment, arguments);
    }

    /**
     * Goes to the page: the fragments call it with page ids.
     */
    @Override
    public void setBackStackMode(int page) {
        navigationManager.navigate(page);
    }

    @Override
    public void openUrl(String url) {
        navigationManager.openUrl(url);
    }

    @Override
    public void cleanupBackstack(String tag) {
        navigationManager.cleanupBackstack(tag);
    }

    // NavigationHandler

    @Override
    public void navigateTo(int destinationId) {
        navigationManager.navigate(destinationId);
    }

    @Override
    public void popBackStack() {
        // Pops the support fragment manager directly, not through NavigationManager.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void setActiveButton(int buttonId) {
        // Each drawer item stores its action number under "action", and ACTION_PAGES maps that
        // number to a page id; each row whose page equals buttonId is checked. For example, action
        // 3 maps to btn_GekaufteTickets. Action numbers beyond the table are skipped.
        for (int i = 0; i < drawerItems.size(); i++) {
            int action = (Integer) drawerItems.get(i).get("action");
            if (action < ACTION_PAGES.length && ACTION_PAGES[action] == buttonId) {
                drawerList.setItemChecked(i, true);
            }
        }
    }

    /**
     * Rebuilds the drawer: its items depend on the region and the login.
     */
    @Override
    public void refreshNavigation() {
        // The item list, adapter and click listener are replaced together, so setActiveButton and
        // the listener work on the same items.
        drawerItems = MenuItemFactory.createMainMenuItems(this);
        drawerList.setAdapter(new SimpleAdapter(this, drawerItems, android.R.layout.simple_list_item_activated_1,
                new String[]{"title"}, new int[]{android.R.id.text1}));
        drawerList.setOnItemClickListener(new DrawerItemClickListener(this, drawerItems, drawer, drawerList));
    }

    @Override
    public void clearBackStack() {
        navigationManager.cleanupBackstack(TAG);
    }
}
