/*
 * Shows one user's trophies with a progress header and two tabs, upcoming (not claimed) and
 * completed (claimed). The full list is fetched once in onActivityCreated, kept in trophyItems
 * with awarded trophies moved to the front, and each tab builds a fresh adapter from a filtered
 * copy of it. The profile request fills the header separately and is repeated after each claim.
 * Claiming works only for the logged-in user's own awarded trophies; after the claimed dialog
 * reports back, the claimed trophy replaces its old entry and the upcoming tab is rebuilt.
 * Trophies and user ID survive re-creation through the saved instance state.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.TrophyClaimedDialog;
import com.lanravo.fragment.dialog.TrophyTutorialDialog;
import com.lanravo.model.Trophy;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.trophies.TrophyAdapter;
import com.lanravo.trophies.TrophyClaimListener;
import com.lanravo.trophies.TrophyTutorialListener;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoConstants;
import com.lanravo.widget.FontButton;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit.LanravoError;

public class TrophyHomeFragment extends RecyclerViewFragment implements BackStackMonitor, TrophyAdapter.OnTrophyClickListener,
		TrophyClaimListener, TrophyTutorialListener {

	private static final String TROPHIES = ".userTrophies";
	private static final String USER_ID = ".userID";

	/**
	 * Only set when no user ID argument was given; then it is the logged-in user.
	 */
	private User user;
	private String userId;
	private TrophyAdapter trophiesItemAdapter;
	private LanravoUserPreferences prefs;
	private ProgressBar trophiesProgress;
	private FontButton upcomingBtn;
	private FontButton completedBtn;
	private FontTextView progressLbl;
	/**
	 * Master list in display order; null until the first fetch or restore, which the tab clicks
	 * check before filtering.
	 */
	private Trophy[] trophyItems;
	private UserProfile userProfile;

	public TrophyHomeFragment() {
		// Required empty public constructor.
	}

	/**
	 * With false, every trophy whose state is not "CLAIMED" (case-insensitive) is shown, so
	 * awarded and other states share the upcoming tab; with true only claimed ones appear. A new
	 * adapter replaces the old one on each call.
	 */
	private void filterTrophiesCollectionByClaimState(boolean isClaimed) {
		List<Trophy> matchingTrophies = new ArrayList<>();

		for (Trophy trophy : trophyItems) {
			if (isClaimed == trophy.getState().equalsIgnoreCase("CLAIMED")) {
				matchingTrophies.add(trophy);
			}
		}

		Trophy[] filteredTrophies = new Trophy[matchingTrophies.size()];
		matchingTrophies.toArray(filteredTrophies);

		trophiesItemAdapter = new TrophyAdapter(getActivity(), filteredTrophies, this);
		this.setAdapter(trophiesItemAdapter);
	}

	/**
	 * A failed profile request leaves the header as it was; success stores the profile and redraws
	 * the header.
	 */
	private void getUserProfile() {
		ApiClient api = LanravoApplicationDelegate.getApiClient();

		LanravoCallback<UserProfile> userInformationCallback = new LanravoCallback<UserProfile>(getActivity()) {
			@Override
			public void success(UserProfile response) {
				userProfile = response;
				updateHeader();
			}

			@Override
			public void failure(LanravoError error) {
			}
		};

		api.user().getUserProfile(userId, userInformationCallback);
	}

	/**
	 * True when at least one trophy is awarded; an empty list gives false.
	 */
	private boolean hasAvailableTrophiesCollection() {
		for (Trophy trophy : trophyItems) {
			if (trophy.getState().equalsIgnoreCase("AWARDED")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Inserting each awarded trophy at index 0 reverses their order among themselves while others
	 * keep theirs, e.g. [A1 awarded, B, A2 awarded] becomes [A2, A1, B].
	 */
	private Trophy[] moveAwardedTrophiesTop(Trophy[] trophies) {
		// Loop through the trophies and place all awarded trophies on top of
		// collection
		List<Trophy> tempCollection = new ArrayList<Trophy>();
		for (Trophy trophy : trophies) {
			if (trophy.getState().equalsIgnoreCase("AWARDED")) {
				tempCollection.add(0, trophy);
			} else {
				tempCollection.add(trophy);
			}
		}

		Trophy array[] = new Trophy[tempCollection.size()];
		tempCollection.toArray(array);

		return array;
	}

	/**
	 * Swaps in the claimed trophy at the position of the entry with the same ID, compared
	 * case-insensitively, so the list order and length stay the same.
	 */
	private void updateClaimedTrophy(Trophy claimingTrophy) {
		List<Trophy> refreshedTrophyCollection = new ArrayList<>();

		for (Trophy oldTrophy : trophyItems) {
			if (oldTrophy.getId().equalsIgnoreCase(claimingTrophy.getId())) {
				refreshedTrophyCollection.add(claimingTrophy);
			} else {
				refreshedTrophyCollection.add(oldTrophy);
			}
		}

		trophyItems = new Trophy[refreshedTrophyCollection.size()];
		refreshedTrophyCollection.toArray(trophyItems);
	}

	/**
	 * The ratio is taken in float before scaling, e.g. 3 earned of 12 gives 0.25, progress 25 and
	 * label "3/12"; integer division would give 0.
	 */
	private void updateHeader() {
		int claimed = userProfile.getTrophiesEarned();
		int total = userProfile.getTrophiesTotal();

		trophiesProgress.setProgress((int) (100 * ((float) claimed / total)));
		progressLbl.setText(claimed + "/" + total);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getActivity().setTitle(R.string.skz_trophies_title);

		// On re-creation, the saved trophies and adapter state are reused and no fetch is made.
		// Trophies that had not loaded before the re-creation were not saved, so they are fetched.
		if (savedInstanceState != null && savedInstanceState.containsKey(TROPHIES)) {
			// Used on activity re-creation
			trophyItems = (Trophy[]) savedInstanceState.getParcelableArray(TROPHIES);
			userId = savedInstanceState.getString(USER_ID);
			setAdapter(new TrophyAdapter(getActivity(), savedInstanceState, this));
		} else {
			// Get trophies for the given user ID
			ProgressModalDialog.show(getFragmentManager());

			final FragmentManager fragmentManager = getFragmentManager();
			final FragmentActivity activity = getActivity();
			ApiClient api = LanravoApplicationDelegate.getApiClient();
			LanravoCallback<Trophy[]> trophyCallback = new LanravoCallback<Trophy[]>(activity) {
				@Override
				public void failure(LanravoError error) {
					ProgressModalDialog.dismiss(fragmentManager);
				}

				@Override
				public void success(Trophy[] trophies) {
					ProgressModalDialog.dismiss(fragmentManager);
					// A screen re-created since the request (e.g. turned) has fetched for itself.
					if (!isAdded()) {
						return;
					}
					// Sorted before filtering, so the first item shown is awarded whenever any is;
					// the upcoming tab matches the button selected in onCreateView.
					trophyItems = moveAwardedTrophiesTop(trophies);
					filterTrophiesCollectionByClaimState(false);

					// Show tutorial
					if (!prefs.hasSeenTrophies() && hasAvailableTrophiesCollection()) {
						DialogFragment tutorialDialog = TrophyTutorialDialog.newInstance();
						tutorialDialog.setTargetFragment(TrophyHomeFragment.this, 0);
						tutorialDialog.show(fragmentManager, "tutorial");
					}
				}
			};

			api.user().getTrophies(userId, trophyCallback);
		}

		// The profile header is requested on both the restore and fetch paths.
		getUserProfile();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the default user ID to the id of the logged in user
		prefs = LanravoUserPreferences.instance(getActivity());
		// A user ID in the arguments takes priority; otherwise the logged-in user from preferences
		// is required.
		if (getArguments() != null && getArguments().containsKey(USER_ID)) {
			userId = getArguments().getString(USER_ID);
		} else {
			user = prefs.getUser();
			userId = user.getId();
		}

		ContraUtils.log(TrophyHomeFragment.class.getSimpleName(), "d",
				String.format("trackEventForUser: TROPHIES_VIEW"));
		// Tracked on every creation, including re-creation after a configuration change.
		LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("TROPHIES_VIEW");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.skz_fragment_trophy_home, container, false);

		ImageView bgImg = byId(v, R.id.skz_trophy_bg);
		Picasso.get().load(R.drawable.bg_app).fit().into(bgImg);

		trophiesProgress = byId(v, R.id.skz_trophy_progressbar);
		progressLbl = byId(v, R.id.skz_trophy_progress_lbl);

		setRecyclerView(byId(v, R.id.skz_trophy_recyclerview));
		getRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));

		upcomingBtn = byIdWithClick(v, R.id.UPCOMING, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tab clicks before the trophies arrive are ignored, leaving selection unchanged.
				if (trophyItems != null) {
					completedBtn.setSelected(false);
					upcomingBtn.setSelected(true);
					filterTrophiesCollectionByClaimState(false);
				}
			}
		});
		upcomingBtn.setSelected(true);

		completedBtn = byIdWithClick(v, R.id.COMPLETED, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (trophyItems != null) {
					completedBtn.setSelected(true);
					upcomingBtn.setSelected(false);
					filterTrophiesCollectionByClaimState(true);
				}
			}
		});
		completedBtn.setSelected(false);

		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Tells the home screen it is visible again once this fragment leaves.
		HomeActivity.emitRCTDeviceEvent(LanravoConstants.HOME_SCREEN_DID_APPEAR);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing is saved until trophies have loaded, which is why onActivityCreated fetches
		// again when the TROPHIES key is absent.
		if (trophyItems != null) {
			outState.putParcelableArray(TROPHIES, trophyItems);
			outState.putString(USER_ID, userId);
		}
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onTrophyClaim(final Trophy trophy) {
		// API does not allow to claim trophies for users other than the
		// currently logged in one
		if (userId.equalsIgnoreCase(prefs.getUser().getId())) {
			// Make sure that the trophy can be claimed
			if (trophy.getState().equalsIgnoreCase("AWARDED")) {
				UserApi api = LanravoApplicationDelegate.getApiClient().user();
				Trophy claimTrophy = Trophy.createClaimTrophy();

				final FragmentActivity activity = getActivity();
				final FragmentManager fragmentManager = getFragmentManager();

				LanravoCallback<Trophy> claimTrophyCallback = new LanravoCallback<Trophy>(activity) {
					@Override
					public void failure(LanravoError error) {
						ProgressModalDialog.dismiss(fragmentManager);
					}

					@Override
					public void success(Trophy claimedTrophy) {
						ProgressModalDialog.dismiss(fragmentManager);

						// Refreshes the header counts; trophyItems is not changed here but later,
						// in onTrophyClaimClicked.
						getUserProfile();

						claimedTrophy.getState();
						DialogFragment trophyClaimedDialog = TrophyClaimedDialog.newInstance(claimedTrophy);
						trophyClaimedDialog.setTargetFragment(TrophyHomeFragment.this, 0);
						trophyClaimedDialog.show(fragmentManager, "claimed");
						// Lowers the stored unclaimed-trophy count held in preferences.
						prefs.decrementUnclaimedTrophiesCount();
					}
				};

				// The modal is shown before the request and dismissed on both outcomes.
				ProgressModalDialog.show(fragmentManager);
				api.claimTrophy(userId, trophy.getId(), claimTrophy, claimTrophyCallback);
			}
		}
	}

	@Override
	public void onTrophyClaimClicked(Trophy claimedTrophy) {
		// Replaces the claimed entry, lowers the stored unclaimed count by one (for example 3 to
		// 2) and rebuilds the upcoming tab without the claimed trophy.
		LanravoModule.updateUser();
		updateClaimedTrophy(claimedTrophy);
		float unclaimedTrophies = LanravoUserPreferences.instance(getContext()).getUnclaimedTrophies();
		LanravoUserPreferences.instance(getContext()).setUnclaimedTrophies(--unclaimedTrophies);
		filterTrophiesCollectionByClaimState(false);
	}

	@Override
	public void onTrophyTutorialClicked() {
		// Only the first trophy is claimed; because awarded trophies are sorted to the front, it
		// is awarded whenever the fetched list held any awarded trophy.
		if (trophyItems.length > 0 && trophyItems[0].getState().equalsIgnoreCase("AWARDED")) {
			onTrophyClaim(trophyItems[0]);
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public String getTitle() {
		return "TROPHY";
	}

}
