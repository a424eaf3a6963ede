/*
 * Shows the home screen's project list under a header with the user's name, photo and points. The
 * name and photo setters first store each value in the active AppSession and then write it into
 * the header once the fragment has a view. Each onResume, and each login reported through
 * onSessionStateChange, requests widget data through API and WidgetUpdateHandler; without a
 * session key the request is deferred by setting delayWidgetUpdate. Clicks open the profile
 * settings web page, the notifications list or an options dialog, and the chosen option is handled
 * in onOptionMenuItemSelected.
 */
package com.zalvavik.whitelabel.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.API;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.callback.GTWidgetUpdatable;
import com.zalvavik.whitelabel.component.callback.WidgetUpdateHandler;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.ui.adapter.ProjectAdapter;
import com.zalvavik.whitelabel.ui.dialog.OptionMenuDialogFragment;
import com.zalvavik.whitelabel.util.ComponentUtil;
import com.zalvavik.whitelabel.util.DisplayUtil;
import com.zalvavik.whitelabel.util.LogUtil;
import com.zalvavik.whitelabel.util.MenuUtil;

import java.util.List;

/**
 * Displays the list of projects on the home screen, together with the user's details.
 */
public class HomeProjectListFragment extends ProjectListFragment implements OptionMenuDialogFragment.OptionMenuListener, GTWidgetUpdatable
{
    /**
     * Set when fetchWidgetUpdate finds no session key; onSessionStateChange checks it after a
     * login and retries the request once.
     */
    private boolean delayWidgetUpdate;
	@Override
	public void setName(String name)
	{
		setName(name, null);
	}

	/**
	 * The name is saved in the session before any view check, so it is kept even when the header
	 * cannot be updated yet; a null nameText means the header's own txtHomeUserName view is looked
	 * up.
	 */
	private void setName(String name, TextView nameText)
    {
        // A null name changes neither the session nor the header.
        if(name == null) return;
		AppSession currentSession = AppSession.getActiveSession();
		if (currentSession!=null) {
			currentSession.setUserName(name);
		}

		// Without a view the name is not shown now; the widget data is requested again after 3
		// seconds instead.
		View rootView = getView();
        if (rootView == null)
        {
            // A Handler built with no arguments posts to the calling thread's Looper, so this path
            // needs a thread that has one, such as the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fetchWidgetUpdate();
                }
            }, 3 * 1000); // 3 sec
            return;
        }
        if (nameText == null)
        {
            nameText = (TextView)rootView.findViewById(R.id.txtHomeUserName);
        }
        if (nameText != null)
        {
            ComponentUtil.setText(nameText, name);
        }
    }

	@Override
    public void setProfilePicture(String photoUrl)
    {
        setProfilePicture(photoUrl, null);
    }

    /**
     * Works like setName, storing the URL in the session first, but with no delayed retry when the
     * fragment has no view.
     */
    private void setProfilePicture(String photoUrl, ImageView imageView)
    {
        if(photoUrl == null) return;
		AppSession currentSession = AppSession.getActiveSession();
		if (currentSession!=null) {
			currentSession.setUserPhoto(photoUrl);
		}

		View rootView = getView();
        if (rootView == null) return;
        // Only the lookup branch binds the image: it clips the photo view to its outline, logs the
        // URL and loads the image with the host activity from getLifecycleActivity.
        if (imageView == null)
        {
            imageView = (ImageView)rootView.findViewById(R.id.imgHomeUserPhoto);
            imageView.setClipToOutline(true);

            LogUtil.log("Profile Pic URL: ", photoUrl);
            DisplayUtil.bindUrlImage(imageView, photoUrl, 0, getLifecycleActivity());
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// The superclass inflates home_project_list and sets up the list inside it; the header
    	// views used below come from the same layout.
    	View rootView = super.createListView(R.layout.home_project_list, inflater, container );
    	// sets up user details
        initUserDetails(rootView);
        
        // sets up other buttons
        ComponentUtil.setOnClickListener(rootView, R.id.btnHomeNotifications, this);
        // The notification, overflow and header clicks all arrive in this fragment's onClick.
        ComponentUtil.setOnClickListener(rootView, R.id.btnHomeOverflow, this);
        ComponentUtil.setOnClickListener(rootView, R.id.ltHomeUserDetails, this);
        
        // The fragment adds no action bar menu; its options come from the dialog opened by
        // btnHomeOverflow.
        setHasOptionsMenu(false);

        // app behaviour bundle id
        if (App.isMaster() || App.isZalvavik()) {
            // The master and Zalvavik builds reset the bundle id whenever home is shown, so a
            // previously opened project does not stay selected.
            App.resetBundleId();
        }

        return rootView;
    }  

    /**
     * Shows the header and, when the points setting is off, hides txtMasterPoints; it returns
     * early when there is no root view or the layout has no header.
     */
    private void initUserDetails(View rootView)
    {
    	if(rootView == null) {
            return;
        }
    	
        if (rootView.findViewById(R.id.ltHomeUserDetails) == null) {
            return;
        }

        // shows the user details and hides the points when disabled
        rootView.findViewById(R.id.ltHomeUserDetails).setVisibility(View.VISIBLE);
        boolean setting = getResources().getBoolean(R.bool.setting_master_points_enable);
        if(!setting)
        {
	        View points = rootView.findViewById(R.id.txtMasterPoints);
	        points.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v)
    {
        // The photo and the header open the same page; ids not handled here go to the superclass.
        switch(v.getId())
        {
            case R.id.imgHomeUserPhoto:
            case R.id.ltHomeUserDetails:
            {
                Bundle bundle = new Bundle();
                bundle.putString("title", getResources().getString(R.string.title_profile_settings));
                bundle.putBoolean("showActionBar", true);
                // The page address is the web base URL followed by the SETTINGS action's path, and
                // the bundle asks the web view to send the authorization header.
                bundle.putString("url", C.connection.url.webbase + APIConnector.ActionType.SETTINGS.getUrlString());
                bundle.putBoolean("useAuthorizationHeader", true);
                gotoActivity(PopupWebviewActivity.class, bundle);
                break;
            }
            case R.id.btnHomeNotifications:
                gotoActivity(NotificationListActivity.class);
                break;
            case R.id.btnHomeOverflow:
                OptionMenuDialogFragment menuFragment = OptionMenuDialogFragment.newInstance(
                        MenuUtil.getMenuBuilderForHomeScreen(getResources(), true, true, false), 0);
                // This fragment, which implements OptionMenuListener, becomes the dialog's target
                // with request code 1.
                menuFragment.setTargetFragment(this, 1);
                parent.showDialog(menuFragment);
                break;
            default: super.onClick(v);
        }
    }

    @Override
    public void onOptionMenuItemSelected(int itemId, int position)
    {
        // Ids other than these three are ignored.
        switch(itemId)
        {
            case R.id.option_search_challenges:
                parent.onSearchRequested();
                break;
            case R.id.option_about:
                Bundle bundle = new Bundle();
                bundle.putBoolean("actionBar", true);
                gotoActivity(TourActivity.class, bundle);
                break;
            case R.id.option_logout:
                // The static logout flag is set before the session logout call runs with the
                // parent activity.
                AppSession.logout = true;
                AppSession.logout(parent);
        }
    }

    @Override
    public void onResume()
    {
        // resets app behaviour bundle id
        if (App.isMaster() || App.isZalvavik()) {
            // The reset happens before super.onResume, so the bundle id is cleared before the
            // superclass's resume work runs.
            App.resetBundleId();
        }
        super.onResume();
        fetchWidgetUpdate();
    }

    /**
     * With a session key the widget data is requested, with this fragment as the update target and
     * the handler's projection; otherwise the request waits for a login.
     */
    private void fetchWidgetUpdate()
    {
        if (AppSession.curSessionKey()!=null)
        {
            new API(new WidgetUpdateHandler(this), WidgetUpdateHandler.PROJECTION).getWidget();
        }
        else {
            delayWidgetUpdate = true;
        }
    }

    @Override
    public void onSessionStateChange(AppSession.State state, Exception exception, AppSession.SessionType type) {
        super.onSessionStateChange(state, exception, type);
        
        // if user is logged in then populate user details (when the fragment has its view)
        if(AppSession.isLoggedIn()) {
            // The header is filled straight from the session here, because the stored name and
            // photo may have arrived before the view existed.
            if (getView() != null) {
                ((TextView) getView().findViewById(R.id.txtHomeUserName)).setText(AppSession.curUserName(true));
                DisplayUtil.bindUrlImage((ImageView) getView().findViewById(R.id.imgHomeUserPhoto),
                        AppSession.curUserPhoto(), 0, getLifecycleActivity());
            }

            // if there was a delayed request
            if (delayWidgetUpdate)
            {
                // Cleared before the retry; fetchWidgetUpdate sets it again if the session key is
                // still missing.
                delayWidgetUpdate = false;
                fetchWidgetUpdate();
            }
        }
    }

    @Override
    protected GTListAdapter getNewAdapter(List<MultiMap> data) {
        return new ProjectAdapter(parent, R.layout.project_list_item, data, getDataProjectionArray(), null);
    }

    @Override
    protected String getAnalyticsScreenName() {
        return null;
    }

    /**
     * Does nothing; the points text is written in displayData from the reply.
     */
    @Override
    public void setPoints(int points) {

    }

    @Override
    public void setPointsRemaining(int pointsRemaining) {

    }

    /**
     * Runs the superclass display first, then updates the header only while a view exists.
     */
    @Override
    public void displayData(MultiMap dataMap)
    {
        super.displayData(dataMap);

        View view = getView();
        if (view == null) {
            return;
        }

        // Points are written only when this setting is on and the header exists and is visible.
        boolean pointsDisplayed = getResources().getBoolean(R.bool.setting_master_points_enable);

        ImageView userImg = (ImageView)view.findViewById(R.id.imgHomeUserPhoto);
        userImg.setClipToOutline(true);

        // assigning values to the respective controls
        if(pointsDisplayed && (view.findViewById(R.id.ltHomeUserDetails) != null) && (view.findViewById(R.id.ltHomeUserDetails).getVisibility() == View.VISIBLE))
        {
            // The user map sits under key_user; its "points" value, a space and the
            // points_lowercase string make the text, so "120" is shown as "120 " followed by that
            // word.
            MultiMap user = dataMap.getMap(getString(R.string.key_user));
            ((TextView)getView().findViewById(R.id.txtMasterPoints)).setText(user.getString("points") + " " + getString(R.string.points_lowercase));
        }
    }
}
