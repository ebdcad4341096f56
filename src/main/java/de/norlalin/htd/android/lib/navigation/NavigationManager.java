/*
 * Turns page ids (view ids, string resource ids, and the plain numbers 660 and 880) into
 * fragments, external activities or browser URLs for the host activity that NavigationConfig
 * supplies. navigateWithArgs first makes sure a region is set, then picks one target per id.
 * Fragment targets pass through showFragmentWithOptions into replaceFragment, which applies
 * backStackMode and the clear-backstack option. initialize must run when the host is first
 * created: it places a MainMenuFragment outside the back stack, and replaceFragment later shows
 * that menu again by emptying the stack. Account and registration targets may first wait for an
 * asynchronous sync-state check and then re-enter navigation from its callback.
 */
package de.norlalin.htd.android.lib.navigation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import de.norlalin.htd.android.lib.AssignTokenFragment;
import de.norlalin.htd.android.lib.ChangePersonalDataFragment;
import de.norlalin.htd.android.lib.FavoritesFragment;
import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.MainMenuFragment;
import de.norlalin.htd.android.lib.NewsListFragment;
import de.norlalin.htd.android.lib.NightTimetableFragment;
import de.norlalin.htd.android.lib.PinForgotFragment;
import de.norlalin.htd.android.lib.BoughtTicketsFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.RegionSelectFragment;
import de.norlalin.htd.android.lib.SettingsFragment;
import de.norlalin.htd.android.lib.SplashActivity;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.config.LibraryConfig;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;
import de.norlalin.htd.android.lib.hsm.AuskunftResponseHandler;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.logpay.LogPayManager;
import de.norlalin.htd.android.lib.logpay.settings.Callback;
import de.norlalin.htd.android.lib.logpay.settings.RegisterUserFragment;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments;
import de.norlalin.htd.android.lib.navigation.bundle.registration.RegistrationArguments;
import de.norlalin.htd.android.lib.navigation.bundle.switch2fragments.Switch2FragmentsArguments;
import de.norlalin.htd.android.lib.navigation.model.NavigationConfig;
import de.norlalin.htd.android.lib.pauswahl.MobilePaymentPurchaseFragment;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.TicketSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.ItemLauncher;
import de.norlalin.htd.android.lib.util.NetworkUtil;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.wswabo.AboMenuFragment;

import java.util.List;

/**
 * Navigiert zwischen den Fragmenten der App.
 */

public final class NavigationManager
{
    /**
     * Source of the activity, container id, navigation options and navigation view; they are read
     * again on each call, not cached.
     */
    private final NavigationConfig navigationHost;
    /**
     * BackEnabled (0) puts each replaced fragment on the back stack, and BackIgnored (1) does not;
     * showFragmentWithOptions can override it for a single call.
     */
    private int backStackMode = 0;

    public NavigationManager( NavigationConfig navigationHost )
    {
        this.navigationHost = navigationHost;
    }

    /**
     * Navigiert zu der Seite mit der angegebenen Id.
     *
     * @param id Seiten-Id
     */
    public void navigate( int id )
    {
        navigateWithArgs(id, null);
    }

    /**
     * Navigiert zu der Seite mit der angegebenen Id und uebermittelt dabei die zusaetzlichen Argumente.
     *
     * @param id Seiten-Id
     * @param args benoetigte Argumente
     */
    public void navigateWithArgs( int id, Bundle args )
    {
        Fragment fragment = null;
        boolean itemSelect = true;
        FragmentActivity activity = navigationHost.getActivity();
        int container = navigationHost.getContainerId();

        // With a stored region id of 0, a non-zero host container starts the region switch and
        // navigation continues. With container 0, any target other than the region list opens an
        // information dialog and stops here; dismissing the dialog navigates to the region list.
        if( DatabaseHelper.getInstance(activity).getRegionId() == 0 )
        {
            if( container != 0 )
            {
                new ItemLauncher(activity, navigationHost.getNavigationOptions()).switchRegion( container );
            }
            else if( id != R.id.btn_Regionen )
            {
                showRegionConfirmation();
                return;
            }
        }
        // Active only while ticket purchase is the target, so every other navigation resets it.
        ParamSelector.setActive( id == R.id.btn_TicketKauf );

        if( id == R.id.btn_Home )
        {
            // Both home and "more" produce a main menu. replaceFragment handles that by emptying
            // the back stack instead of adding this instance.
            fragment = new MainMenuFragment();
        }
        else if( id == R.id.btn_Mehr )
        {
            fragment = new MainMenuFragment();
        }
        else if( id == R.id.btn_Auskunft )
        {
            AuskunftResponseHandler.reset();
            fragment = new de.norlalin.htd.android.lib.AuskunftFragment();
        }
        else if( id == R.id.btn_Konto )
        {
            // Null when a sync check is still pending or there is no network; then nothing is
            // shown and no button is marked active.
            fragment = resolveAccountFragment();
        }
        else if( id == R.id.btn_login )
        {
            // itemSelect false leaves the navigation bar's active button unchanged, for pages that
            // have no button of their own.
            itemSelect = false;
            fragment = LoginFragment.newInstance( new LoginArguments.Builder()
                .setMsg( activity.getString(R.string.msg_login_with) )
                .setNavTo( "home" ).build() );
        }
        else if( id == R.id.btn_TicketKauf )
        {
            // Drops an external connector with start function 12 from the activity's intent before
            // the catalog opens.
            clearExternalConnector( activity );

            AuskunftResponseHandler.reset();

            // A configured screen selects the ticket selection page; without one, the product
            // selection page is used.
            if( AppConfig.getInstance(activity).getScreen() != null )
                fragment = new TicketSelectionFragment();
            else
                fragment = new ProductSelectionFragment();

            AnalyticsEvents.logViewItemList("catalog");
        }
        else if( id == R.id.btn_GekaufteTickets )
        {
            fragment = new BoughtTicketsFragment();

            AnalyticsEvents.logViewItemList("bought_tickets_list");
        }
        else if( id == R.id.btn_Favoriten )
        {
            fragment = new FavoritesFragment();
        }
        else if( id == R.id.btn_Hilfe )
        {
            fragment = new de.norlalin.htd.android.lib.HelpFragment();
        }
        else if( id == R.id.btn_Mitteilungen )
        {
            fragment = new NewsListFragment();
        }
        else if( id == R.id.btn_Regionen )
        {
            fragment = new RegionSelectFragment();
        }
        else if( id == R.string.title_Daten_aendern )
        {
            fragment = new ChangePersonalDataFragment();
        }
        else if( id == 660 )
        {
            fragment = new de.norlalin.htd.android.lib.abo.AboFragment();
        }
        else if( id == 880 )
        {
            // While the sync state is unknown, the check is started and this same navigation, with
            // the same args, is repeated from its result callback.
            if( AppState.getSyncState() == AppState.SyncState.UNKNOWN)
            {
                LogPayManager.getInstance().isLogPayEnabled(activity, new Callback<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        navigateWithArgs(880, args);
                    }
                });
                return;
            }
            else if( AppState.getSyncState() == AppState.SyncState.LOGPAY )
            {
                // Pops the top back-stack entry before the registration page replaces it.
                activity.getSupportFragmentManager().popBackStack();
                // Without args a plain instance is created; with args the bundle becomes
                // RegistrationArguments. The same bundle is also read further down as
                // Switch2FragmentsArguments.
                if( args == null )
                    fragment = new RegisterUserFragment();
                else
                    fragment = RegisterUserFragment.newInstance( RegistrationArguments.fromBundle(args) );
            }
            else
            {
                // In any other sync state, registration opens as a browser URL instead of a
                // fragment.
                navigateToAccountSettingsUrl();
                return;
            }
        }
        else if( id == R.string.title_PIN_vergessen )
        {
            itemSelect = false;
            fragment = new PinForgotFragment();
        }
        else if( id == R.string.title_app_cfg )
        {
            itemSelect = false;
            fragment = new de.norlalin.htd.android.lib.ServerChangeFragment();
        }
        else if( id == R.id.btn_Indiv )
        {
            // URL and activity targets return early, so no fragment is shown and no button is
            // selected.
            openIndividualUrl();
            return;
        }
        else if( id == R.string.menu_Facebook )
        {
            // Reuses a web-page fragment with an external link. The id is a string resource, so
            // getString(id) supplies the title.
            fragment = new NightTimetableFragment();
            ((NightTimetableFragment) fragment).setTitleText(activity.getString(id));
            ((NightTimetableFragment) fragment).setUrl(ServerUrls.KvbLinks.getFacebookUrl());
        }
        else if( id == R.string.menu_Twitter )
        {
            fragment = new NightTimetableFragment();
            ((NightTimetableFragment) fragment).setTitleText(activity.getString(id));
            ((NightTimetableFragment) fragment).setUrl(ServerUrls.KvbLinks.getTwitterUrl());
        }
        else if( id == R.string.btn_direktkauf )
        {
            itemSelect = false;
            fragment = new de.norlalin.htd.android.lib.DirectPurchaseFragment();
        }
        else if( id == R.string.pay_credicard_3d )
        {
            itemSelect = false;
            fragment = new de.norlalin.htd.android.lib.CreditCard3dFragment();
        }
        else if( id == R.id.btn_Finish )
        {
            // Starts the configured finish activity, if any, and always finishes this one.
            launchFinishIntent();
            return;
        }
        else if( id == R.id.btn_ExtRegionen )
        {
            openMainActivity();
            return;
        }
        else if( id == R.string.title_assign_token )
        {
            itemSelect = false;
            fragment = new AssignTokenFragment();
        }
        else if( id == R.id.htd_frag_mobilepayment_purchase_btn )
        {
            itemSelect = false;
            fragment = new MobilePaymentPurchaseFragment();
        }
        else if( id == R.string.lbl_abo )
        {
            fragment = new AboMenuFragment();
        }

        // Ids that match no branch leave fragment null, so an unknown id does nothing.
        if( fragment != null )
        {
            if( args != null )
            {
                // The args bundle supplies the back-stack flag and the clear-backstack option for
                // this one display.
                showFragmentWithOptions(fragment, Switch2FragmentsArguments.fromBundle(args));
            }
            else
            {
                showFragment(fragment);
            }
            // Marks the matching button in the navigation view, using the same id the caller
            // passed.
            if( itemSelect )
                navigationHost.getNavigationView().setActiveButton(id);
        }
    }

    public void showFragment(Fragment fragment)
    {
        showFragmentWithOptions(fragment, null);
    }

    public void showFragmentWithOptions( Fragment fragment, Switch2FragmentsArguments arguments )
    {
        // A non-null flag overrides backStackMode just for this display: true gives BackEnabled
        // and false gives BackIgnored. The previous mode is restored afterwards, even if it was
        // set through setBackStackMode.
        if( arguments != null && arguments.getFlag() != null )
        {
            int oldMode = backStackMode;
            backStackMode = arguments.getFlag() ? BackEnabled : BackIgnored;
            showFragment(fragment);
            backStackMode = oldMode;
        }
        else
        {
            replaceFragment( fragment, arguments );
        }
    }

    /**
     * Zeigt ein Fragment im Content an.
     *
     * @param fragment das Fragment
     * @param arguments ein Konfigurationsobjekt fuer die interne Navigation
     */
    private void replaceFragment(Fragment fragment, Switch2FragmentsArguments arguments)
    {
        if( fragment != null )
        {
            // Always the main view group, not the host's container id.
            int container = R.id.main_view_group;
            AppLog.info("NavigationManager", "switch2Next " + fragment.toString());

            if( fragment instanceof MainMenuFragment )
            {
                // Opening the main menu empties the back stack, which shows the main menu that
                // initialize put under it. A new one would be popped with the stack at once.
                cleanupBackstack( MainMenuFragment.class.getSimpleName() );
                return;
            }

            // Clearing pops every back-stack entry before the new fragment is added. The class
            // name is used only as the log tag.
            if (arguments!=null && arguments.isClearBackstack())
            {
                cleanupBackstack( fragment.getClass().getSimpleName() );
            }

            FragmentActivity activity = navigationHost.getActivity();
            FragmentManager manager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(container, fragment);
            transaction.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
            // In BackIgnored mode, Back skips past this page. Otherwise the entry is named after
            // the fragment's full class name.
            if (backStackMode == BackIgnored)
                transaction.disallowAddToBackStack();
            else
                transaction.addToBackStack(fragment.getClass().getName());
            // Allowing state loss lets the switch happen even after the activity has saved its
            // state; the change may then be lost when that state is restored.
            transaction.commitAllowingStateLoss();
        }
    }

    public void cleanupBackstack( String tag )
    {
        FragmentActivity activity = navigationHost.getActivity();
        FragmentManager manager = activity.getSupportFragmentManager();

        AppLog.debug(tag, "cleanupBackstack");
        AppLog.verbose(tag, "backstack = " + manager.getBackStackEntryCount() );

        // Popping with a null name and INCLUSIVE removes every entry. The pop runs asynchronously,
        // so the second log line may still show the old count.
        if( manager.getBackStackEntryCount() > 0 )
        {
            manager.popBackStack( null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        AppLog.verbose(tag, "backstack = " + manager.getBackStackEntryCount() );
    }

    public void initialize(Bundle savedInstanceState)
    {
        // Runs only on a fresh start; after recreation the fragment manager restores the fragments
        // itself.
        if( savedInstanceState == null )
        {
            FragmentActivity activity = navigationHost.getActivity();
            FragmentManager manager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            // Added without a back-stack entry, so it remains underneath once the back stack has
            // been emptied.
            transaction.add( R.id.main_view_group, new MainMenuFragment() );

            if( backStackMode == BackEnabled )
                transaction.disallowAddToBackStack();

            transaction.commitAllowingStateLoss();

            // The splash screen opens after the menu transaction is committed, and only when
            // FragmentNavigator has a drawable.
            startSplashActivity();
        }
    }

    private void startSplashActivity()
    {
        if( FragmentNavigator.getDrawable() != null )
        {
            FragmentActivity activity = navigationHost.getActivity();
            Intent splashIntent = new Intent( activity, SplashActivity.class );
            // Passes the launching intent's extras on to the splash screen; the result comes back
            // with request code 1.
            splashIntent.putExtras( activity.getIntent() );
            activity.startActivityForResult( splashIntent, 1 );
        }
    }

    public void setBackStackMode( int newMode )
    {
        // Only BackIgnored is tested in replaceFragment, so any other value there adds fragments
        // to the back stack.
        backStackMode = newMode;
    }

    /**
     * Frage ob man zu den Einstellungen der Regionsauswahl gehen möchte.
     */
    private void showRegionConfirmation() {
        DialogFactory.MessageDialogs.showNoRegionInfoDialog(navigationHost.getActivity(), new EmptyDialogListener(){
            @Override
            public void onDismiss() {
                // Navigation to the region list resumes only when the dialog is dismissed.
                navigate(R.id.btn_Regionen);
            }
        });
    }

    private Fragment resolveAccountFragment()
    {
        final FragmentActivity activity = navigationHost.getActivity();
        Fragment fragment = null;

        if( NetworkUtil.isNetworkAvailable(activity))
        {
            if( AppState.getSyncState() == AppState.SyncState.UNKNOWN)
            {
                // A result repeats the account navigation, which by then can read the updated sync
                // state; onComplete shows the timeout dialog instead.
                LogPayManager.getInstance().isLogPayEnabled(activity, new Callback<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        navigate(R.id.btn_Konto);
                    }

                    @Override
                    public void onComplete() {
                        DialogFactory.ErrorDialogs.showTimeoutDialog(activity);
                    }
                });
                return null;
            }
            else if( AppState.getSyncState() == AppState.SyncState.LOGPAY )
            {
                // In the LOGPAY state the account page is that package's settings fragment,
                // created with argument 0; any other known state uses the app's own settings page.
                fragment = de.norlalin.htd.android.lib.logpay.settings.SettingsFragment.newInstance(0);
            }
            else
            {
                fragment = new SettingsFragment();
            }
        }
        else
        {
            // Without network only a timeout dialog appears, and null is returned.
            DialogFactory.ErrorDialogs.showTimeoutDialog(activity);
        }
        return fragment;
    }

    private void clearExternalConnector(Activity activity)
    {
        Bundle extras = activity.getIntent().getExtras();
        ExternalConnector externalConnector = getExternalConnector(extras);
        // Only a connector with start function 12 is removed; any other connector stays on the
        // intent.
        if( externalConnector != null && externalConnector.getStartFunction() == 12)
        {
            activity.getIntent().removeExtra( "EXTERNAL_CONNECTOR" );
        }
    }

    private ExternalConnector getExternalConnector( Bundle extras )
    {
        ExternalConnector externalConnector = null;

        if(extras != null )
        {
            if( extras.containsKey("EXTERNAL_CONNECTOR"))
            {
                // The cast expects an ExternalConnector; a different serializable value under this
                // key would throw ClassCastException.
                externalConnector = (ExternalConnector) extras.getSerializable("EXTERNAL_CONNECTOR");
            }
        }
        return externalConnector;
    }

    private void openMainActivity()
    {
        Intent payIntent;
        Activity activity = navigationHost.getActivity();

        final String mainPackageName = "de.norlalin.htd.android";
        final String mainActivity = "de.norlalin.htd.android.MainActivity";

        // Explicit intent to an activity in another package. It carries a connector with start
        // function 4.
        payIntent = new Intent( "de.norlalin.htd.android.MainActivity" );
        payIntent.setClassName( mainPackageName, mainActivity );

        ExternalConnector externalConnector = new ExternalConnector();
        externalConnector.setStartFunction( 4 );
        payIntent.putExtra( "EXTERNAL_CONNECTOR", externalConnector);

        // If no activity matches, the store page opens in a browser instead.
        if( isIntentResolvable(payIntent))
        {
            activity.startActivity(payIntent);
        }
        else
        {
            payIntent = new Intent( Intent.ACTION_VIEW );
            payIntent.setData(Uri.parse( ServerUrls.StoreAndMapUrls.getPlayStoreUrl() ) );
            activity.startActivity( payIntent );
        }
    }

    private void launchFinishIntent()
    {
        Activity activity = navigationHost.getActivity();
        String finishPackage = LibraryConfig.getInstance(activity).getFinishPackage();
        String finishIntentClass = LibraryConfig.getInstance(activity).getFinishIntentClass();

        // Without a configured finish class, the activity just finishes.
        if (StringUtils.isNotEmpty(finishIntentClass))
        {
            AppLog.info("NavigationManager", "finishIntentClass: " + finishIntentClass);
            // ohne Package wird es aus dem Klassennamen abgeleitet
            if (!StringUtils.isNotEmpty(finishPackage))
                finishPackage = finishIntentClass.substring(0, finishIntentClass.lastIndexOf('.'));

            AppLog.info("NavigationManager", "finishPackage: " + finishPackage);

            Intent payIntent = new Intent(finishIntentClass);
            payIntent.setClassName(finishPackage, finishIntentClass);
            // CLEAR_TOP removes the activities above an existing instance of the target, instead
            // of stacking a new one.
            payIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

            ExternalConnector externalConnector = new ExternalConnector();
            externalConnector.setStartFunction(1000);
            payIntent.putExtra("EXTERNAL_CONNECTOR", externalConnector);

            // Checked first so that a missing target is logged instead of throwing from
            // startActivity.
            if (isIntentResolvable(payIntent))
                activity.startActivity(payIntent);
            else
                AppLog.error("NavigationManager", "keine passende Activity gefunden: " + finishIntentClass + " / " + finishPackage);
        }
        // Runs whether or not a finish activity was configured or found.
        activity.finish();
    }

    private void openIndividualUrl()
    {
        AppConfig appConfig = AppConfig.getInstance(navigationHost.getActivity());
        openUrl(appConfig.getIndividualLink().getUrl());
    }

    private void navigateToAccountSettingsUrl()
    {
        openUrl(ServerUrls.getRegistrationUrl());
    }

    public void openUrl(String url)
    {
        Activity activity = navigationHost.getActivity();

        // The string is parsed as given. If no app can handle it, a short toast appears instead of
        // a crash.
        Intent payIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try
        {
            activity.startActivity(payIntent);
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(activity, R.string.msg_no_activity_found, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isIntentResolvable(Intent intent)
    {
        Activity activity = navigationHost.getActivity();
        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity matches the intent under the default-only flag.
        return activities.size() > 0;
    }

    /**
     * The two modes backStackMode takes; setBackStackMode can set other values.
     */
    private static final int BackEnabled = 0, BackIgnored = 1;
}
