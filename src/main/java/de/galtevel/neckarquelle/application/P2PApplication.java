/*
 * Application subclass that holds process-wide static state: the instance, resources, the current
 * and last fragment, the active activity and a P2PContext. onCreate sets the instance and
 * resources and constructs FileSystem and FactoryHTML, whose constructors register their own
 * singletons. app(), ressources(), getURLString and those singletons are therefore only usable
 * after onCreate has run. Helpers post work or toasts to the UI thread through the current
 * fragment's activity and convert between dp and pixels.
 */
package de.galtevel.neckarquelle.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import de.galtevel.neckarquelle.classes.structs.Size;
import de.galtevel.neckarquelle.target.TargetProperties;
import de.galtevel.neckarquelle.ui.base.AbstractBaseActivity;
import de.galtevel.neckarquelle.ui.kiosk.KioskFragment;
import de.galtevel.neckarquelle.ui.kiosk.Regions;
import de.galtevel.neckarquelle.ui.root.AbstractBaseFragment;

public class P2PApplication extends Application {
	private static final String SHARED_PREFS_DEFAULT_FILE_NAME = "ui.root.RootActivity";

	private static P2PApplication instance;

	/**
	 * Created when the class loads, so getCurrentFragment is non-null until setCurrentFragment is
	 * passed null.
	 */
	private static AbstractBaseFragment currentFragment = new KioskFragment();

	private static AbstractBaseFragment lastFragment;

	public static AbstractBaseActivity activity;
	
	private static P2PContext currentContext = new P2PContext();
	private static Resources ressource;

	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// densityDpi / 160 is the dp scale factor; at 320 dpi, 10 dp gives 20 px.
		// convertPixelsToDp divides by the same factor.
		return dp * (metrics.densityDpi / 160f);
	}

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return px / (metrics.densityDpi / 160f);
	}
	
	public static void setActivity(AbstractBaseActivity act){
	    activity = act;
	}
	   public static Size getScreenResolution() {
           DisplayMetrics dm = new DisplayMetrics();
           // Requires setActivity to have been called with a non-null activity, and measures the
           // default display in pixels.
           activity.getWindowManager().getDefaultDisplay().getMetrics(dm);


           int height = dm.heightPixels;
           int width = dm.widthPixels;

           return new Size(width, height);
       }
	
        public static void postSafely (Runnable runnable )
        {
            // The runnable is dropped without notice when there is no current fragment or the
            // fragment is not attached to an activity.
            AbstractBaseFragment frag = P2PApplication.getCurrentFragment();
            if (frag != null)
            {
                Activity act = frag.getActivity();
                if (act != null)
                {
                    act.runOnUiThread(runnable);
                }
            }
        }

        @Override
        public void onCreate() {
		super.onCreate();

		instance = this;

                // Both constructors store themselves as static singletons, and FactoryHTML also
                // reads its template from assets at this point. Paths and page HTML can only be
                // requested after these lines run.
                new FileSystem();
		new FactoryHTML(this);

		ressource = getResources();
                
                Regions.init(instance);

                android.util.Log.e ("P2PApplication.onCreate", String.format("Process ID: %d ", android.os.Process.myPid()));
	}

	/**
	 * Singleton Instance for the application
	 * 
	 * @return the application instance
	 */
	public static P2PApplication app() {
		return instance;
	}

	public static SharedPreferences getPreferences(int mode) {
		// All callers share one preferences file, named by SHARED_PREFS_DEFAULT_FILE_NAME, opened
		// with the given mode.
		return instance.getSharedPreferences(SHARED_PREFS_DEFAULT_FILE_NAME, mode);
	}

	public static AbstractBaseFragment getCurrentFragment() {
		return currentFragment;
	}

	public static void setCurrentFragment(AbstractBaseFragment fragment) {
		P2PApplication.currentFragment = fragment;
	}

	/**
	 * Returns the current P2P Context
	 * 
	 * @return the current context
	 */
	public static P2PContext context() {
		return currentContext;
	}

	/**
	 * Returns ressources
	 * 
	 * @return the application resources
	 */
	public static Resources ressources() {
		return ressource;
	}

	/**
	 * Returs a new URL String
	 * 
	 * @param id
	 * @return the root URL joined with the string resource
	 */
	public static String getURLString(int id) {
		// Joins the target's root URL and the string resource with a single slash, so root R and
		// resource S give "R/S".
		String target = String.format("%s/%s", TargetProperties.getTargetValue(TargetProperties.ROOT_URL), ressource.getString(id));
		Log.i("P2PApplication.getURLS", String.format("Target URL: %s ", target));
		return target;
	}

	public static void setLastFragment(AbstractBaseFragment last) {
		// A null argument keeps the previous last fragment.
		if (last != null) {
			P2PApplication.lastFragment = last;
		}
	}




    public static void showToast(final int id) {
        AbstractBaseFragment fragment = P2PApplication.getCurrentFragment();
        // The string resource is resolved on the UI thread from the activity's resources, and
        // nothing is shown when the fragment has no activity.
        final Activity a = fragment.getActivity();
        if ( a != null) {
            a.runOnUiThread(new Runnable() {


                @Override
                public void run() {
                    Toast.makeText(a, a.getResources().getString(id), Toast.LENGTH_LONG).show();

                }
            });
            
        }
    }


    public static void showToast(final String text) {
        AbstractBaseFragment fragment = P2PApplication.getCurrentFragment();
        // Same flow as the resource-ID variant, except the literal text is shown as given.
        final Activity a = fragment.getActivity();
        if ( a != null) {
            a.runOnUiThread(new Runnable() {


                @Override
                public void run() {
                    Toast.makeText(a, text, Toast.LENGTH_LONG).show();

                }
            });
            
        }
    }

}
