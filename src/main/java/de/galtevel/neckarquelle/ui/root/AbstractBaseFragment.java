package de.galtevel.neckarquelle.ui.root;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.service.NetworkStateReceiver;
import de.galtevel.neckarquelle.ui.base.IBaseFragment;
import de.galtevel.neckarquelle.ui.base.IFragmentEventListener;
import de.galtevel.neckarquelle.ui.base.IToolbarBottom;
import de.galtevel.neckarquelle.ui.base.IToolbarTop;

/**
 * Base class for all fragments. Provides common functions.
 */
public abstract class AbstractBaseFragment extends Fragment implements IBaseFragment {

    public static final int BTN_FAVORITES = 1;
    public static final int BTN_HOME = 2;

    protected IFragmentEventListener fragmentEventListener;

    protected RootActivity rootActivity;

    /**
     * Top toolbar of newly selected fragment
     */
    private IToolbarTop toolbarTop;
    /**
     * Bottom toolbar of newly selected fragment
     */
    private IToolbarBottom toolbarBottom;

    /**
     * Contains the online flag.
     * @return true if device is online, false if it is offline.
     */
    protected boolean isOnline() {
        return NetworkStateReceiver.isConnected(getActivity());
    }

    /**
     * Called when the Fragment is attached to a new activity (or to the initial one at time of creation).
     * If the new activity is a IFragmentEventListener the local member is set.
     * Otherwise is a default handler created, which will ignore the event signal.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof IFragmentEventListener) {
            fragmentEventListener = (IFragmentEventListener) activity;
        } else {
            fragmentEventListener = new IFragmentEventListener() {
                @Override
                public void receiveEvent() {

                }
            };
        }
    }

    /**
     * Assign the root activity.
     * @param activity the new root activity.
     */
    void assignRootActivity( RootActivity activity )
    {
        // Package-private, so only ui.root code sets rootActivity. onAttach does not set it.
        rootActivity = activity;
    }


    /**
     * Assign the new toolbars to the fragment.
     * @param top new top toolbar
     * @param bottom new bottom toolbar
     */
    void assignToolbars( IToolbarTop top, IToolbarBottom bottom ) {
        // Package-private. Assigning does not configure anything; onActivityCreated or
        // reConfigToolbars applies the toolbars later.
        toolbarTop = top;
        toolbarBottom = bottom;
    }

    /**
     * Configure the toolbars
     */
    public void reConfigToolbars() {
        // Both toolbars are required. If either is missing, this is a no-op.
        if( toolbarTop == null || toolbarBottom == null )
            return;
        configToolbars(toolbarTop, toolbarBottom);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance is retained across activity recreation. onCreate and onDestroy are skipped
        // then, while onAttach and onActivityCreated run again with the new activity. Assigned
        // toolbars and rootActivity therefore survive.
        setRetainInstance(true);

    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Toolbars assigned before the activity was created are applied here. Otherwise
        // reConfigToolbars must be called once both are set.
        if( toolbarTop != null && toolbarBottom != null ) {
            configToolbars( toolbarTop, toolbarBottom );
        }

        // Runs on every activity creation, so after recreation this fragment registers itself as
        // current again.
        P2PApplication.setCurrentFragment( this );
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Implemented by subclasses of AbstractBaseFragment.
     * Create the view for the current Fragment.
     * @return the inflated Layout.
     */
    @Override
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Action for the back Button, implemented by subclasses.
     */
    abstract public boolean actionBack();
}
