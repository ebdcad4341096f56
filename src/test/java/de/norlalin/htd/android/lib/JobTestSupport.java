package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.config.LibraryConfig;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.logpay.LogPayManager;
import de.norlalin.htd.android.lib.network.EncryptionManager;
import de.norlalin.htd.android.lib.pauswahl.ProduktReadyFragment;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: each test gets a fresh stand-in server (stubs/standin) on a free port with the app
 * pointed at it, a fresh database and state; startApp() starts the program as its host does, the helpers
 * drive the screens and wait for the requests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestSupport {

    /** The region the host starts with (stubs/standin/data/regions.xml). */
    protected static final int REGION = 6013;
    /** A seeded account (users.xml): LogPay customer of the region 6013. */
    protected static final String USER = "01701234567", PIN = "1234";
    /** A region without LogPay and its account (users.xml), who buys with the PIN. */
    protected static final int TALHEIM = 6097;
    protected static final String TALHEIM_USER = "01605550100", TALHEIM_PIN = "2580";

    private static final AtomicInteger TASKS = new AtomicInteger();

    protected StandInServer server;
    protected DatabaseHelper db;
    protected HTDActivity host;

    /** The app context set and a new database (the singleton of an earlier test closed and dropped). */
    public static DatabaseHelper freshDatabase() throws Exception {
        AppContext.setContext(RuntimeEnvironment.getApplication());
        Field field = DatabaseHelper.class.getDeclaredField("instance");
        field.setAccessible(true);
        if (field.get(null) != null) {
            ((DatabaseHelper) field.get(null)).close();
            field.set(null, null);
        }
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Before
    public void startServer() throws Exception {
        db = freshDatabase();
        // FragmentNavigator keeps the context, settings and selection of the process: an earlier test's are gone
        Field field = FragmentNavigator.class.getDeclaredField("appContext");
        field.setAccessible(true);
        field.set(null, null);
        FragmentNavigator.setSettings(null);
        FragmentNavigator.setSelection(null);
        AppState.reset();
        EncryptionManager.getInstance().clear();
        LogPayManager.getInstance().clearCache();
        // AsyncTasks run as usual (one after the other) but are counted from execute() on, so settle() misses none
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            TASKS.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    TASKS.decrementAndGet();
                }
            });
        });
        server = StandInServer.start(0);
        LibraryConfig.setServerUrl(server.getUrl());
        ServerUrls.storeServerUrl(server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        LibraryConfig.setServerUrl(null);
    }

    /** The launcher intent with this start region. */
    protected static Intent launch(int region) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("setInitialKvp", region);
    }

    /** The connector another app hands over with this start function. */
    protected static ExternalConnector connector(int startFunction) {
        ExternalConnector connector = new ExternalConnector();
        connector.setStartFunction(startFunction);
        return connector;
    }

    /** Starts the program with the region REGION: host, splash run to its end, main menu. */
    protected void startApp() throws Exception {
        startApp(launch(REGION));
    }

    /** Starts the program in the region TALHEIM and logs its account in. */
    protected void startTalheim() throws Exception {
        startApp(launch(TALHEIM));
        login(TALHEIM_USER, TALHEIM_PIN);
    }

    protected ActivityController<HTDActivity> controller;

    /** Starts the host with this launch intent, runs the splash it asks for and hands the host its result. */
    protected void startApp(Intent launch) throws Exception {
        controller = Robolectric.buildActivity(HTDActivity.class, launch).setup();
        host = controller.get();
        ShadowActivity.IntentForResult splashIntent = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(SplashActivity.class.getName(), splashIntent.intent.getComponent().getClassName());
        controller.pause().stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent.intent).setup().get();
        onScreen(splash, "splash");
        await(splash::isFinishing);
        controller.restart();
        shadowOf(host).receiveResult(splashIntent.intent, shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());
        controller.resume();
        settle();
        onScreen(host, "main_menu");
    }

    /** Called with each screen startApp shows (nothing here; StartProgram takes pictures). */
    protected void onScreen(Activity activity, String name) throws Exception {
    }

    /** Runs the main looper until no request is running and nothing is due. */
    protected void settle() throws InterruptedException {
        for (int quiet = 0, i = 0; quiet < 3 && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = TASKS.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            Thread.sleep(10);
        }
    }

    protected void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.call());
    }

    /** The fragment in main_view_group. */
    protected Fragment shown() throws InterruptedException {
        settle();
        return host.getSupportFragmentManager().findFragmentById(R.id.main_view_group);
    }

    /** Goes to a page (the ids NavigationManager navigates by). */
    protected Fragment go(int page) throws InterruptedException {
        host.setBackStackMode(page);
        return shown();
    }

    /** The list of the screen (main_listview). */
    protected ListView list() throws InterruptedException {
        return (ListView) shown().getView().findViewById(R.id.main_listview);
    }

    /** The position of the list row whose item (or its "title") is this text, or -1. */
    protected static int row(AdapterView<?> list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (title.equals(String.valueOf(item instanceof Map ? ((Map<?, ?>) item).get("title") : item))) {
                return i;
            }
        }
        return -1;
    }

    protected void longClick(ListView list, int position) throws InterruptedException {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        settle();
    }

    /** The dialog on top, or null. */
    protected Dialog dialog() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** All texts of the dialog on top ("" without one). */
    protected String dialogText() {
        StringBuilder out = new StringBuilder();
        if (dialog() != null) {
            texts(dialog().getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    protected static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    protected View view(int id) {
        View view = dialog() == null ? null : dialog().findViewById(id);
        return view != null ? view : host.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    protected void click(int id) throws InterruptedException {
        assertNotNull("no view " + host.getResources().getResourceEntryName(id), view(id));
        assertTrue(view(id).performClick());
        settle();
    }

    /** Clicks the view or list row that shows this text, in the dialog on top or else on the screen. */
    protected void clickText(String text) throws InterruptedException {
        View view = dialog() == null ? null : find(dialog().getWindow().getDecorView(), text);
        view = view != null ? view : find(host.getWindow().getDecorView(), text);
        if (view == null && (dialog() != null && clickRow(dialog().getWindow().getDecorView(), text)
                || clickRow(host.getWindow().getDecorView(), text))) {
            settle();
            return;
        }
        assertNotNull("no view shows " + text, view);
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /** A list row not laid out (below the screen): the shown list whose item (or its "title") is the text. */
    private static boolean clickRow(View view, String text) {
        if (view instanceof AdapterView && view.isShown()) {
            AdapterView<?> list = (AdapterView<?>) view;
            int i = row(list, text);
            if (i >= 0) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                return true;
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickRow(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Logs the account in through the login page; back at the main menu. */
    protected void login(String msisdn, String pin) throws Exception {
        go(R.id.btn_login);
        type(R.id.inputMob, msisdn);
        type(R.id.inputPin, pin);
        click(R.id.btn_login);
        await(() -> shown() instanceof MainMenuFragment);
        assertTrue(db.isLoggedIn());
    }

    /** Types into the stop input and lets the autocomplete wait run out; the number of rows listed. */
    protected int search(String typed) throws InterruptedException {
        type(R.id.inputOrt, typed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        return ((RecyclerView) view(R.id.point_listview)).getAdapter().getItemCount();
    }

    /** Opens the account page from the main menu: the LogPay settings, or the plain ones without LogPay. */
    protected void openAccount() throws Exception {
        clickText(host.getString(R.string.menu_main_account));
        await(() -> shown().getClass().getSimpleName().equals("SettingsFragment"));
    }

    /** Opens the catalogue from the main menu and taps these rows in turn, closing the information shown. */
    protected void choose(String... rows) throws InterruptedException {
        clickText(host.getString(R.string.menu_TicketErwerb));
        for (String row : rows) {
            clickText(row);
            while (dialog() != null) {
                click(android.R.id.button1);
            }
        }
    }

    /** The price shown on the product-ready screen, e.g. "3,80 EUR". */
    protected String price() throws Exception {
        assertTrue(shown() instanceof ProduktReadyFragment);
        return text(R.id.preis).replace(host.getString(R.string.lbl_Preis), "").trim();
    }

    /** A picture of the activity's window (and of its dialog on top) in target/screens/NAME.png. */
    protected void screenshot(Activity activity, String name) throws Exception {
        settle();
        picture(activity.getWindow().getDecorView(), name);
        if (dialog() != null) {
            picture(dialog().getWindow().getDecorView(), name + "_dialog");
        }
    }

    private static void picture(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
