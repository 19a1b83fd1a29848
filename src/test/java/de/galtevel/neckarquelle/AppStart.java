package de.galtevel.neckarquelle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.Button;
import android.widget.Gallery;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import de.galtevel.neckarquelle.application.DownloadQueue;
import de.galtevel.neckarquelle.application.FileSystem;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.application.P2PContext;
import de.galtevel.neckarquelle.application.SearchProvider;
import de.galtevel.neckarquelle.classes.session.P2PSession;
import de.galtevel.neckarquelle.ui.kiosk.KioskFragment;
import de.galtevel.neckarquelle.ui.root.RootActivity;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.backend.BackendStandIn;
import stubs.billing.BillingStandInService;

/**
 * Starts the app as the device would under Robolectric: the backend stand-in, the manifest's
 * providers (Robolectric creates none), the store's billing service, then RootActivity.
 */
public final class AppStart
{
    public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    private AppStart()
    {
    }

    public static void prepare() throws Exception
    {
        prepare(BillingStandInService.class);
    }

    /**
     * Static state of the libraries and of the app outlives a test's Application, so it is reset
     * first; then the stand-ins and providers are put in place.
     */
    public static void prepare(Class<? extends BillingStandInService> billingService) throws Exception
    {
        Map<?, ?> cache = (Map<?, ?>) staticField(FileProvider.class, "sCache").get(null);
        synchronized (cache)
        {
            cache.clear();
        }
        staticField(Picasso.class, "singleton").set(null, null);
        java.lang.reflect.Constructor<P2PContext> context = P2PContext.class.getDeclaredConstructor();
        context.setAccessible(true);
        staticField(P2PApplication.class, "currentContext").set(null, context.newInstance());
        P2PApplication.setCurrentFragment(new KioskFragment());
        ((Map<?, ?>) staticField(DownloadQueue.class, "mDownloadListener").get(null)).clear();
        ((Collection<?>) staticField(DownloadQueue.class, "downloadID").get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        P2PSession.currentSession().kill(new Button(app));

        BackendStandIn.ensureRunning();

        Robolectric.setupContentProvider(PicassoProvider.class, "de.galtevel.neckarquelle.com.squareup.picasso");
        Robolectric.setupContentProvider(de.galtevel.neckarquelle.application.FileProvider.class,
                "de.galtevel.android.localfile");
        Robolectric.setupContentProvider(SearchProvider.class, "de.galtevel.android.search");
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager()
                .resolveContentProvider("de.nq-online.app.fileprovider", PackageManager.GET_META_DATA));

        ComponentName store = new ComponentName("com.android.vending", billingService.getName());
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addServiceIfNotPresent(store);
        packageManager.addIntentFilterForService(store, new IntentFilter(BILLING_BIND));
        Intent bind = new Intent(BILLING_BIND).setPackage("com.android.vending");
        IBinder binder = Robolectric.setupService(billingService).onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, store, binder);
    }

    /**
     * Builds the launcher activity and waits until the kiosk shows the backend's issues.
     */
    public static RootActivity start()
    {
        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        idleUntil(() -> gallery() != null && gallery().getAdapter() != null && gallery().getCount() > 0);
        return activity;
    }

    /**
     * Logs in as the abo holder, loads the issue through the kiosk and waits until it is on the
     * device.
     */
    public static void download(String id)
    {
        KioskFragment kiosk = (KioskFragment) P2PApplication.getCurrentFragment();
        Object loggedOutIssues = gallery().getAdapter();
        P2PSession.getSession(new Button(kiosk.getActivity()), "abo", "abo123", kiosk);
        // the login reloads the kiosk; its answer must be in before the issue is opened
        idleUntil(() -> gallery().getAdapter() != loggedOutIssues && kiosk.getKioskIssue(id) != null);
        kiosk.loadIssueWithProductIdentification(id);
        idleUntil(() -> FileSystem.fileSystem().isIssueOnDevice(id) && !kiosk.getKioskIssue(id).isInDownloadQueue());
    }

    /**
     * Starts the app, loads the issue and opens it: the categories screen is current.
     */
    public static RootActivity openIssue(String id) throws Exception
    {
        prepare();
        RootActivity activity = start();
        download(id);
        activity.openCategories(id);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static Gallery gallery()
    {
        if (P2PApplication.getCurrentFragment().getView() == null)
        {
            return null;
        }
        return (Gallery) P2PApplication.getCurrentFragment().getView().findViewById(R.id.galleryKiosk);
    }

    /**
     * Runs the main looper until the condition holds; background threads post their results to it.
     */
    public static void idleUntil(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return;
            }
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("condition not met in time");
            }
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    private static Field staticField(Class<?> type, String name) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
