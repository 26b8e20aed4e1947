/*
 * Shows the stored user's profile header and the list of shoutouts, and lets the user activate an
 * owned shoutout or start buying one. onAttach loads the cached user and the user API.
 * onActivityCreated then sends the profile and shoutout requests together, and the two requesting
 * flags let whichever reply arrives last hide the progress modal. A click checks the network, then
 * activates the shoutout, shows a not-enough-Z alert, or opens a purchase dialog. A successful
 * activation leads to onShoutoutPicked, which reloads the list, updates the user and pops this
 * screen, blocking back presses while it works.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ShoutoutPurchaseDialog;
import com.lanravo.model.Device;
import com.lanravo.model.Shoutout;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.shoutout.ShoutoutAdapter;
import com.lanravo.shoutout.ShoutoutDividerItem;
import com.lanravo.shoutout.ShoutoutItem;
import com.lanravo.shoutout.ShoutoutListener;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.ContraUtils;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class ShoutoutsFragment
    extends RecyclerViewFragment
    implements ShoutoutListener, BackStackMonitor
{
  private View mRootView;

  private TextView mTaunt;

  /**
   * Set only by a successful profile reply, and initProfile reads it right after.
   */
  private UserProfile mProfile;
  private User mUser;
  private UserApi mUserApi;

  // Disable back button when true
  private boolean mIsBusy;
  /**
   * Each flag is set before its request and cleared on both success and failure, so each callback
   * can tell whether the other request is still pending.
   */
  private boolean mRequestingProfile;
  private boolean mRequestingShoutouts;

  public static ShoutoutsFragment newInstance()
  {
    return new ShoutoutsFragment();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    mRootView = inflater.inflate(R.layout.fragment_shoutouts, container, false);

    ImageView bg = byId(mRootView, R.id.skz_shoutouts_bg);
    Picasso.get().load(R.drawable.bg_app).fit().into(bg);
    mTaunt = byId(mRootView, R.id.skz_shoutout_taunt_text);

    setRecyclerView(byId(mRootView, R.id.shoutout_list));
    getRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));

    // With saved state, the adapter is built from that Bundle at once; otherwise no adapter exists
    // until the shoutouts reply arrives, and that reply then takes the setAdapter branch.
    if(savedInstanceState != null)
    {
      setAdapter(new ShoutoutAdapter(getActivity(), savedInstanceState, this));
    }

    return mRootView;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // Init profile and shoutouts data
    mRequestingProfile = true;
    // Both requests use mUser's id, which onAttach has already loaded.
    mUserApi.getUserProfile(mUser.getId(), mProfileCallback);
    mRequestingShoutouts = true;
    mUserApi.getShoutouts(mUser.getId(), getShoutoutsCallback());
    // Whichever of the two callbacks finishes second hides this modal, as decided through the two
    // flags.
    showProgressModal();
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    // This user supplies the id for every request here; onResume and onShoutoutPicked later
    // replace it with server copies.
    mUser = LanravoUserPreferences.instance(activity).getUser();
    mUserApi = LanravoApplicationDelegate.getApiClient().user();
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Refresh the cached user with the latest data from the server
    mUserApi.getUser(new Callback<User>()
    {
      @Override
      public void success(User user, Response response)
      {
        // Only the field changes and no view is redrawn, but later clicks compare prices against
        // this newer balance.
        mUser = user;
      }

      @Override
      public void failure(RetrofitError error)
      {
        ContraUtils.log("Shoutouts:", "d", "updating the user endpoint failed.");
      }
    });
  }

  @Override
  public void onShoutoutClicked(final Shoutout shoutout)
  {
    // If connected to internet
    if (Device.getNetworkConnectionState(getActivity().getApplicationContext()))
    {
      // If shoutout is owned
      if (shoutout.isOwned())
      {
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("PROFILE_CHANGE_SHOUTOUT");

        // On success the callback hands the server's shoutout to onShoutoutPicked; its failure
        // handler is empty, so a failed activation leaves the screen as it was.
        mUserApi.updateUserShoutout(mUser.getId(), shoutout.getId(), Shoutout.createActivateShoutOut(),
            getUpdateUserShoutoutCallback()
        );

        // If the price is more than the users z balance
      }
      else if (shoutout.getPrice() > mUser.getZBalance())
      {
        // Reached only when the price is strictly above the balance. Example: price 100 with
        // balance 99 lands here, while price 100 with balance 100 goes to the purchase dialog.
        // Both branches log the same purchase-start event.
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("PROFILE_PURCHASE_SHOUTOUT_START");

        GeneralAlertDialog.newInstance(getString(R.string.skz_shoutout_not_enough_z),
                                       getString(R.string.skz_shoutout_earn_more_z),
                                       getString(R.string.skz_sign_in_okay)
        )
            .show(getFragmentManager(), GeneralAlertDialog.TAG);

        // Otherwise the shoutout is unowned and they can afford it
      }
      else
      {
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("PROFILE_PURCHASE_SHOUTOUT_START");

        DialogFragment purchaseDialog = ShoutoutPurchaseDialog.newInstance(shoutout);
        // setTargetFragment gives the dialog a reference to this fragment so it can report back;
        // the request code is 0.
        purchaseDialog.setTargetFragment(ShoutoutsFragment.this, 0);
        purchaseDialog.show(getFragmentManager(), "shoutout_purchase_dialog");
      }

      // No internet connection
    }
    else
    {
      GeneralAlertDialog.NoticeDialogListener noticeDialogListener = new GeneralAlertDialog.NoticeDialogListener()
      {
        @Override
        public void onDialogPositiveClick(DialogFragment dialog)
        {
          // A retry runs the whole click handling again, including the network check, so the
          // dialog comes back if the device is still offline.
          onShoutoutClicked(shoutout);
        }

        @Override
        public void onDialogNegativeClick(DialogFragment dialog)
        {
          // USER CANCELLED, doesn't have internet
        }
      };

      DialogFragment dialog = GeneralAlertDialog.newInstance(getString(R.string.skz_connection_problem),
                                                             getString(R.string.skz_no_internet_connection),
                                                             null);
      GeneralAlertDialog.setListener(noticeDialogListener);
      dialog.show(getFragmentManager(), GeneralAlertDialog.TAG);
    }
  }

  @Override
  public void onShoutoutPicked(Shoutout shoutout)
  {
    // Set first so back presses are reported as handled until the user update below succeeds or
    // fails.
    mIsBusy = true;
    // mTaunt is assigned with the view, so this works even when the profile failed to load.
    mTaunt.setText(shoutout.getText());
    showProgressModal();
    // Update the list
    mRequestingShoutouts = true;
    // Reloads the list so that ownership and the active state reflect the pick.
    mUserApi.getShoutouts(mUser.getId(), getShoutoutsCallback());
    // Update the user/profile
    LanravoModule.updateUser();
    // Sends an empty UserPatch and takes the returned user as the new mUser.
    mUserApi.updateUser(mUser.getId(), new UserApi.UserPatch(), new Callback<User>()
    {
      @Override
      public void success(User user, Response response)
      {
        mUser = user;
        // The reply can arrive after the fragment is detached, when getFragmentManager() is null;
        // otherwise the pop closes this screen.
        if (getFragmentManager() != null)
        {
          getFragmentManager().popBackStack();
        }
        LanravoModule.pushPlayerProfileOTA();
        mIsBusy = false;
      }

      @Override
      public void failure(RetrofitError error)
      {
        // On failure the screen stays open with the new taunt shown, and only the busy flag is
        // cleared.
        mIsBusy = false;
      }
    });
  }

  /**
   * *************************** UI URL Callbacks ****************************
   */

  private Callback<UserProfile> mProfileCallback = new Callback<UserProfile>()
  {
    @Override
    public void success(UserProfile serverProfile, Response response)
    {
      // Clearing this flag first lets the shoutouts callback, if it arrives second, see the
      // profile as done and hide the modal.
      mRequestingProfile = false;
      mProfile = serverProfile;
      initProfile(); // Once data is loaded, init views
      if (!mRequestingShoutouts)
      {
        hideProgressModal();
      }
    }

    @Override
    public void failure(RetrofitError error)
    {
      mRequestingProfile = false;
      if (!mRequestingShoutouts)
      {
        hideProgressModal();
      }
      // The error alert appears even while the shoutouts request is still pending.
      GeneralAlertDialog.newInstance(error, R.string.skz_friendly_error_msg, false, true)
          .show(getFragmentManager());
    }
  };

  private Callback<Shoutout[]> getShoutoutsCallback()
  {
    // Captured when the callback is created, so the adapters are built with the activity from the
    // time of the request.
    final FragmentActivity activity = getActivity();

    return new LanravoCallback<Shoutout[]>(activity)
    {
      @Override
      public void success(Shoutout[] theShoutouts)
      {
        mRequestingShoutouts = false;
        // After a pick the user update may close this screen before the list arrives.
        if (!isAdded())
        {
          return;
        }
        initCollectedShoutouts(theShoutouts);

        // Make list to include dividers
        List shoutoutData = new ArrayList<>();

        // Dividers go only between items: 3 shoutouts give item, divider, item, divider, item (5
        // entries), and an empty array gives an empty list.
        for (int i = 0; i < theShoutouts.length; i++)
        {
          if (i > 0)
          {
            shoutoutData.add(new ShoutoutDividerItem());
          }
          shoutoutData.add(new ShoutoutItem(theShoutouts[i]));
        }

        if (getAdapter() == null)
        {
          setAdapter(new ShoutoutAdapter(activity, shoutoutData, ShoutoutsFragment.this));
          if (!mRequestingProfile)
          {
            hideProgressModal();
          }
        }
        else
        {
          // When an adapter already exists, from saved state or an earlier load, the list is
          // swapped and the modal hidden at once, without waiting for the profile.
          swapAdapter(new ShoutoutAdapter(activity, shoutoutData, ShoutoutsFragment.this));
          hideProgressModal();
        }
      }

      @Override
      public void failure(LanravoError error)
      {
        mRequestingShoutouts = false;
        if (!mRequestingProfile)
        {
          hideProgressModal();
        }
      }
    };
  }

  private Callback<Shoutout> getUpdateUserShoutoutCallback()
  {
    return new LanravoCallback<Shoutout>(getActivity())
    {
      @Override
      public void success(Shoutout shoutout)
      {
        // The shoutout returned by the server, not the one that was clicked, supplies the taunt
        // text.
        onShoutoutPicked(shoutout);
      }

      @Override
      public void failure(LanravoError error)
      {
      }
    };
  }

  /**
   * *************************** UI View Init Methods ****************************
   */

  private void initCollectedShoutouts(Shoutout[] theShoutouts)
  {
    // Counts only the leading run of owned shoutouts: owned, owned, unowned, owned counts 2 of 4.
    int collectedShoutouts = 0;

    for (Shoutout shoutout : theShoutouts)
    {
      if (shoutout.isOwned())
      {
        collectedShoutouts++;
      }
      else
      {
        // Don't continue if one is not owned.
        break;
      }
    }

    TextView collectedTextView = byId(mRootView, R.id.skz_shoutout_collected);
    // The string resource is formatted with the collected count first and the total second.
    collectedTextView.setText(getString(R.string.skz_shoutout_collected,
                                        collectedShoutouts,
                                        theShoutouts.length
    ));
  }

  private void initProfile()
  {
    TextView usernameText = byId(mRootView, R.id.skz_shoutout_username);
    usernameText.setText(mProfile.getUsername());

    ImageView avatarImageView = byId(mRootView, R.id.skz_shoutout_avatar);
    Picasso.get().load(mProfile.getAvatarUrl()).fit().into(avatarImageView);

    TextView joinedText = byId(mRootView, R.id.skz_shoutout_joined);
    // Numeric month, day and two-digit year with no zero padding, in that order whatever the
    // locale.
    SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy", Locale.getDefault());
    joinedText.setText(getString(R.string.skz_profile_joined, sdf.format(mProfile.getJoinedDate())));

    // Same view id as in onCreateView, so this is the same TextView; if the profile arrives after
    // a pick, this overwrites the picked text with the profile's shoutout.
    mTaunt = byId(mRootView, R.id.skz_shoutout_taunt_text);
    mTaunt.setText(mProfile.getShoutout());
  }

  /**
   * *************************** UI Interaction ****************************
   */

  @Override
  public boolean onBackPressed()
  {
    // The press counts as handled only while a pick's user update is pending.
    return mIsBusy;
  }
}
