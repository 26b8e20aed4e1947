/*
 * Lets a tester choose a replay recording mode, edit replay encoder settings kept in
 * LanravoPreferences, and see latency to two servers. The three radio buttons are kept exclusive
 * by hand: each click sets every button from an id comparison and saves the matching mode string.
 * The Sync button copies the text fields back into the stored ReplaySettings. Each ping round runs
 * one request on a new thread, then posts the elapsed seconds to the main thread and schedules the
 * next round there. Each round re-checks replayBetaIsBeingPresented, which is what ends the loops.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.model.ReplaySettings;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ContraUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Beta settings screen for replay recording. While this fragment is the one shown in its
 * container, it shows round-trip times to the game server and the Wowza host, refreshed every 5
 * seconds.
 */
public class ReplayBetaFragment extends ThemeableFragment {
    /**
     * Placeholder for the packet-size field, which setupTextFields fills with this text whatever
     * the stored settings hold.
     */
    private static final String UNAVAILABLE = "UNAVAILABLE";

    private int containerId;
    private View rootView;
    private TextView tsPingText;
    /**
     * Start of the latest game-server ping in milliseconds; it is written on the worker thread and
     * read on the main thread when the result is posted.
     */
    private long tsStartPing;
    private TextView wowzaPingText;
    /**
     * Kept apart from tsStartPing, so the two loops never overwrite each other's start time.
     */
    private long wowzaStartPing;


    private View.OnClickListener mRadioOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final LanravoPreferences preferences = LanravoPreferences.instance(getActivity());

            final RadioButton clickedButton = (RadioButton) v;
            final RadioButton serverControlledButton = rootView.findViewById(R.id.radio_server_controlled);
            final RadioButton alwaysOnButton = rootView.findViewById(R.id.radio_always_on);
            final RadioButton alwaysOffButton = rootView.findViewById(R.id.radio_always_off);

            // Each button is set from its own id comparison, so after any click only the clicked
            // one of the three is checked.
            serverControlledButton.setChecked(clickedButton.getId() == R.id.radio_server_controlled);
            alwaysOnButton.setChecked(clickedButton.getId() == R.id.radio_always_on);
            alwaysOffButton.setChecked(clickedButton.getId() == R.id.radio_always_off);

            // Any id other than the first two maps to alwaysOff, which matches the fallback in
            // setupButtons.
            final String replayRecordingSetting = clickedButton.getId() == R.id.radio_server_controlled ? "serverControlled" :
                    clickedButton.getId() == R.id.radio_always_on ? "alwaysOn" :
                            "alwaysOff";

            preferences.setReplayRecordingSetting(replayRecordingSetting);
        }
    };

    private View.OnClickListener mButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v){
            final LanravoPreferences preferences = LanravoPreferences.instance(getActivity());
            final ReplaySettings replaySettings = preferences.getReplaySettings();

            // With no stored ReplaySettings, Sync does nothing. The three numeric fields must hold
            // integer text, or nothing is saved. Scale is stored as text.
            if(replaySettings != null){
                EditText bitRateEditText = rootView.findViewById(R.id.edit_bit_rate);
                EditText frameRateEditText = rootView.findViewById(R.id.edit_frame_rate);
                EditText keyFrameEditText = rootView.findViewById(R.id.edit_key_frame);
                EditText scaleEditText = rootView.findViewById(R.id.edit_scale);

                // A bad later field returns after earlier setters have run. Example: bit rate
                // "800" and frame rate "30fps" run setBitRate(800), then parseInt throws, so the
                // object is partly changed but updateReplaySettings is skipped.
                try {
                    replaySettings.setBitRate(Integer.parseInt(bitRateEditText.getText().toString()));
                    replaySettings.setFrameRate(Integer.parseInt(frameRateEditText.getText().toString()));
                    replaySettings.setKeyFrameInterval(Integer.parseInt(keyFrameEditText.getText().toString()));
                } catch (NumberFormatException e) {
                    return;
                }
                // Scale is stored as raw text with no check of its content.
                replaySettings.setScale(scaleEditText.getText().toString());

                preferences.updateReplaySettings(replaySettings);
            }
        }
    };


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_replay_beta, container, false);

        tsPingText = rootView.findViewById(R.id.text_ts_ping);
        wowzaPingText = rootView.findViewById(R.id.text_wowza_ping);

        // getId() is used later to look this fragment up again. Once that lookup no longer finds
        // this fragment, both ping loops stop.
        containerId = getId();

        // The setup calls read views from rootView, so they must follow inflation; the pings start
        // last because they need containerId.
        setFragmentOverlayBackground();
        setupTextFields();
        setupButtons();
        startAPIPings();

        return rootView;
    }

    private void startAPIPings(){
        // Each call starts its own self-rescheduling loop, so another call while the loops run
        // would start a second pair.
        pingTS();
        pingWowza();
    }


    /**
     * One round: time a GET to the game server's status path, show the result, and schedule the
     * next round on the main thread, but only while this fragment is presented.
     */
    private void pingTS() {
        if (replayBetaIsBeingPresented()) {
            ContraUtils.log("Replay Beta", "d", "Replay beta fragment is up and ping TS started");

            // Bound to the main looper so the TextView update and the next round run on the UI
            // thread; the isAdded check above ensures getActivity() is non-null here.
            final Handler mainHandler = new Handler(getActivity().getMainLooper());

            // A new thread for each round keeps the blocking network call off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Do network action in this function
                    tsStartPing = System.currentTimeMillis();

                    String tsURLString = LanravoPreferences
                            .instance(getActivity())
                            .getLanravoGameUrl();

                    try {
                        URL base = new URL(tsURLString);
                        // Resolving an absolute path against base replaces any path in base and
                        // keeps only its scheme, host and port.
                        URL status = new URL(base, "/status/available");


                        executeRequest(status, "GET");

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Elapsed milliseconds become seconds, e.g. 250 ms gives 0.25, shown
                            // as "0.25".
                            float timeDiff = ((float) (System.currentTimeMillis() - tsStartPing)) / 1000.0f;
                            tsPingText.setText(String.valueOf(timeDiff));
                            // The next round is scheduled 5000 ms after this result is shown, so
                            // the real period is 5 s plus the request time. pingTS re-checks
                            // presentation then and ends the loop once this fragment is gone.
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pingTS();
                                }
                            }, 5000);
                        }
                    });

                }
            }).start();

        }
    }

    /**
     * Same round as pingTS, but sends a HEAD to the host and port in the stored ReplaySettings.
     */
    private void pingWowza() {
        if (replayBetaIsBeingPresented()) {
            if(getActivity() == null)
                return;
            ContraUtils.log("Replay Beta", "d", "Replay beta fragment is up and ping Wowza started");
            final Handler mainHandler = new Handler(getActivity().getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Do network action in this function
                    wowzaStartPing = System.currentTimeMillis();

                    ReplaySettings replaySettings = LanravoPreferences.instance(getActivity())
                            .getReplaySettings();
                    String wowzaURLString;

                    // With no stored ReplaySettings, the round shows no time and schedules no
                    // further round, so the Wowza loop stops until the view is created again.
                    if (replaySettings != null) {
                        wowzaURLString = "http://" + replaySettings.getHost()
                                + ":" + replaySettings.getPort();

                        try {
                            URL wowza = new URL(wowzaURLString);

                            // HEAD asks only for headers, which keeps the probe small.
                            executeRequest(wowza, "HEAD");
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                float timeDiff = ((float)(System.currentTimeMillis() - wowzaStartPing)) / 1000.0f;
                                wowzaPingText.setText(String.valueOf(timeDiff));
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        pingWowza();
                                    }
                                }, 5000);
                            }
                        });

                    }
                }
            }).start();
        }
    }

    /**
     * Returns after connect() and closes the connection without reading the response. Timeouts of
     * 30 s each surface as IOException, which the ping loops log before still reporting the
     * elapsed time.
     */
    private void executeRequest(URL url, String requestType) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        urlConnection.setReadTimeout(30000);
        urlConnection.setConnectTimeout(30000);
        // Caching is off so each round reaches the server instead of a cached reply.
        urlConnection.setUseCaches(false);
        urlConnection.setDoInput(true);
        urlConnection.setRequestMethod(requestType);
        urlConnection.connect();
        urlConnection.disconnect();
    }

    private boolean replayBetaIsBeingPresented() {
        // Both parts are needed: isAdded() guards getFragmentManager(), which is null while
        // detached, and the identity check stops the loops once another fragment takes this
        // container.
        return isAdded() && getFragmentManager().findFragmentById(containerId) == this;
    }

    private void setFragmentOverlayBackground() {
        setupBackground(rootView, R.id.skz_fragment_replay_beta_background);
    }

    private void setupButtons(){
        LanravoPreferences preferences = LanravoPreferences.instance(getActivity());
        RadioButton serverControlledButton = rootView.findViewById(R.id.radio_server_controlled);
        RadioButton alwaysOnButton = rootView.findViewById(R.id.radio_always_on);
        RadioButton alwaysOffButton = rootView.findViewById(R.id.radio_always_off);
        Button syncButton = rootView.findViewById(R.id.button_sync_settings);

        serverControlledButton.setOnClickListener(mRadioOnClickListener);
        alwaysOnButton.setOnClickListener(mRadioOnClickListener);
        alwaysOffButton.setOnClickListener(mRadioOnClickListener);

        syncButton.setOnClickListener(mButtonOnClickListener);

        // Any stored value other than the two known strings checks the always-off button.
        String replayRecordingSetting = preferences.getReplayRecordingSetting();

        if(replayRecordingSetting.equals("serverControlled")){
            serverControlledButton.setChecked(true);
        }else if(replayRecordingSetting.equals("alwaysOn")){
            alwaysOnButton.setChecked(true);
        }else{
            alwaysOffButton.setChecked(true);
        }
    }

    private void setupTextFields(){
        EditText bitRateEditText = rootView.findViewById(R.id.edit_bit_rate);
        EditText frameRateEditText = rootView.findViewById(R.id.edit_frame_rate);
        EditText keyFrameEditText = rootView.findViewById(R.id.edit_key_frame);
        EditText packetSizeEditText = rootView.findViewById(R.id.edit_packet_size);
        EditText scaleEditText = rootView.findViewById(R.id.edit_scale);

        packetSizeEditText.setText(UNAVAILABLE);

        ReplaySettings replaySettings = LanravoPreferences.instance(getActivity())
                .getReplaySettings();

        // With no stored settings every field shows 0, and Sync still does nothing, because its
        // handler also needs stored settings.
        if(replaySettings != null){
            bitRateEditText.setText(String.valueOf(replaySettings.getBitRate()));
            frameRateEditText.setText(String.valueOf(replaySettings.getFrameRate()));
            keyFrameEditText.setText(String.valueOf(replaySettings.getKeyFrameInterval()));
            scaleEditText.setText(replaySettings.getScale());
        }else{
            bitRateEditText.setText("0");
            frameRateEditText.setText("0");
            keyFrameEditText.setText("0");
            scaleEditText.setText("0");
        }
    }
}
