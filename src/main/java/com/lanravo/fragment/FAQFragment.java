/*
 * A help screen that lists FAQ subjects in a spinner and shows the articles of the chosen subject
 * as HTML in a web view. onCreateView asks the API for support info. Its help-categories URL is
 * then downloaded as a JSON array of subjects, which fills two parallel title and id arrays and
 * the spinner adapter. Choosing a subject downloads that URL plus "/" and the subject id, and
 * renders the returned articles. A progress modal is shown before each request and hidden when its
 * result or parse error is handled. setContactLanraVoListener and setInitialPageTitle take effect
 * only if called before the view is built and before the subjects load.
 */
package com.lanravo.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.SupportInfo;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.RetrieveData;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.LanravoError;

public class FAQFragment extends BaseHomeFragment {

    /**
     * Base URL for subject details, stored when the support info arrives; each detail request
     * appends "/" and a subject id to it.
     */
    private String mHelpURL;
    private HelpFragment.ContactLanraVoListener mContactLanraVoListener;

    /**
     * Kept in parallel with mSubjectIDArray: index i in each array describes the same subject, and
     * both are replaced on each successful parse.
     */
    private String[] mSubjectTitleArray;
    private String[] mSubjectIDArray;
    private Spinner mSpinner;
    private WebView mSubjectBody;
    private String initialPageTitle;

    private LanravoApi mLanravoAPI;

    private Callback<SupportInfo> getSupportTicketSubjectsCallback() {
        return new LanravoCallback<SupportInfo>(getActivity(), false) {

            @Override
            public void failure(final LanravoError error) {
                // On API failure only the spinner modal is closed, and the subject list stays
                // empty.
                hideProgressModal();
            }

            @Override
            public void success(SupportInfo supportInfo) {
                mHelpURL = supportInfo.getHelpCategoriesUrl();

                RetrieveData retrieveData = new RetrieveData();
                retrieveData.setListener(new RetrieveData.JsonGetterListener() {
                    @Override
                    public void onJsonStringRetrieved(String result) {
                        try {
                            // Expects an array of objects, each with string "title" and "id" keys.
                            // A missing key throws JSONException, so the adapter is not set and
                            // the spinner keeps its previous contents.
                            JSONArray subjects = new JSONArray(result);

                            mSubjectTitleArray = new String[subjects.length()];
                            mSubjectIDArray = new String[subjects.length()];
                            for (int i = 0; i < subjects.length(); i++) {
                                JSONObject subject = subjects.getJSONObject(i);
                                mSubjectTitleArray[i] = subject.getString("title");
                                mSubjectIDArray[i] = subject.getString("id");
                            }

                            setSpinnerAdapter();

                        } catch (JSONException j) {
                            ContraUtils.log(getClass().getSimpleName(), "e", "Getting subject lists error");
                        }

                        // Runs after both a successful parse and a caught parse error, so the
                        // modal closes in either case.
                        hideProgressModal();
                    }
                });

                retrieveData.execute(supportInfo.getHelpCategoriesUrl());
            }
        };
    }

    private void setSpinnerAdapter() {
        // Each row shows the matching entry of mSubjectTitleArray.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.ticket_subject_spinner_item, mSubjectTitleArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(spinnerArrayAdapter);
        if (initialPageTitle != null) {
            // Matching is by exact title. When nothing matches, getPosition returns -1 and the
            // spinner keeps its default first item.
            int position = spinnerArrayAdapter.getPosition(initialPageTitle);
            if (position != -1) {
                mSpinner.setSelection(position);
            }
        }
    }

    private void setupSpinner(){
        // The modal stays up until the subject list callback chain hides it.
        showProgressModal();
        mLanravoAPI.getSupportTicketSubjects(getSupportTicketSubjectsCallback());

    }

    private void setupSubjectDetail(String id){
        showProgressModal();
        RetrieveData retrieveData = new RetrieveData();
        retrieveData.setListener(new RetrieveData.JsonGetterListener() {
            @Override
            public void onJsonStringRetrieved(String result) {
                try {
                    StringBuilder sb = new StringBuilder();
                    JSONArray articles = new JSONArray(result);
                    // Each article needs string "title" and "body" keys, and they are placed into
                    // the skz_faq_subject_format resource in that order.
                    for (int i = 0; i < articles.length(); i++) {
                        JSONObject article = (JSONObject) articles.get(i);
                        // getString needs an attached fragment, so once the fragment is detached
                        // articles are skipped and an empty page is loaded.
                        if (isAdded()) {
                            String formattedText = String.format(getString(R.string.skz_faq_subject_format), article.getString("title"), article.getString("body"));
                            sb.append(formattedText);
                        }
                    }
                    mSubjectBody.getSettings().setDefaultTextEncodingName("utf-8");
                    // The HTML is loaded with a null base URL as UTF-8.
                    mSubjectBody.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);

                } catch (JSONException j) {
                    ContraUtils.log(getClass().getSimpleName(), "e", "Getting subject detail error");
                }
                hideProgressModal();
            }
        });

        retrieveData.execute(mHelpURL + "/" + id);
    }

    private AdapterView.OnItemSelectedListener mTicketSubjectSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // indexOf returns -1 when no subject is titled "Fairness", and a selected position is
            // never -1, so the event is tracked only for that exact title. With titles ["General",
            // "Fairness"], position 1 is tracked.
            if (position == Arrays.asList(mSubjectTitleArray).indexOf("Fairness")) {
                LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("HELP_CENTER_FAQS_FAIRNESS");
            }

            // The position indexes the ID array too, because both arrays are filled together in
            // the same loop.
            setupSubjectDetail(mSubjectIDArray[position]);

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_help);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);
        // Must be set before setupSpinner runs at the end of this method, which uses it for the
        // request.
        mLanravoAPI = LanravoApplicationDelegate.getApiClient().api();
        View rootView = inflater.inflate(R.layout.skz_new_faq_dialog, container, false);

        mSpinner = byId(rootView, R.id.skz_faq_spinner);
        mSpinner.setOnItemSelectedListener(mTicketSubjectSelectedListener);
        mSubjectBody = byId(rootView, R.id.skz_faq_context_body);

        Button contactCustomerSupport = byId(rootView, R.id.skz_contact_custom_service);
        // The listener must be set before the view is created. Without one, the contact button is
        // disabled and its layout hidden.
        if (mContactLanraVoListener != null) {
            contactCustomerSupport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calls the listener after a one-second delay rather than straight away.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mContactLanraVoListener.onContactLanraVo();
                        }
                    }, 1000);
                }
            });
        } else {
            contactCustomerSupport.setClickable(false);
            byId(rootView, R.id.contact_lanravo_layout).setVisibility(View.GONE);
        }

        byId(rootView, R.id.skz_home_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });

        setupSpinner();

        return rootView;
    }

    public void setContactLanraVoListener(HelpFragment.ContactLanraVoListener listener) {
        mContactLanraVoListener = listener;
    }

    private void showDialog() {
        // Skipped when the fragment has no context or isn't added, since the dialog needs a
        // fragment manager and resources.
        if (getContext() != null && isAdded()) {
            GeneralAlertDialog alert = GeneralAlertDialog.newInstance(R.string.skz_title_leave_app, R.string.skz_view_page_in_browser, R.string.skz_ok);
            // The listener is set on GeneralAlertDialog itself, not on this instance, so both
            // buttons clear it after dismissing to drop the reference to this fragment.
            GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {

                @Override
                public void onDialogPositiveClick(DialogFragment dialog) {
                    // Opens the home page URL resource with ACTION_VIEW, handing it to whatever
                    // app can view it.
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.skz_home_page_url)));
                    startActivity(i);
                    dialog.dismiss();
                    GeneralAlertDialog.setListener(null);
                }

                @Override
                public void onDialogNegativeClick(DialogFragment dialog) {
                    dialog.dismiss();
                    GeneralAlertDialog.setListener(null);
                }

            });
            GeneralAlertDialog.setShowOkButton(true);
            GeneralAlertDialog.setShowCancelButton(true);
            alert.show(getFragmentManager());
        }
    }

    /**
     * Read only when the spinner adapter is built, so it must be set before the subject list
     * loads.
     */
    public void setInitialPageTitle(String initialPageTitle) {
        this.initialPageTitle = initialPageTitle;
    }
}
