/*
 * Supplies the device location as one string of latitude, longitude and a UTC time stamp, kept in
 * a static cache shared by both classes here. getLastLocation answers from the cache while its
 * time stamp parses and lies in the past. Otherwise it blocks to read the newest last-known
 * location across providers, falling back to what preferences return. getForceUpdatedLocation
 * first obtains fine-location permission, then subscribes the caller to one live update, requested
 * on a background handler thread and timed out after five seconds. Each path that yields a string
 * writes it back into the cache.
 */
package com.lanravo.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.Rx.RxJavaHelper;

import io.reactivex.MaybeObserver;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LocationUtils {
    private static final String TAG = "LOCATION_UTILS";

    /**
     * Writes UTC time with a literal Z. Formatting and parsing both go through this one instance,
     * so cached strings round-trip; each use holds its lock, as it is not thread-safe.
     */
    private static final SimpleDateFormat ISO_DATE_FORMAT;

    static {
        ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Holds "lat,lng,time", or null when nothing is cached. It is set after every live update and
     * every fallback read, and cleared by getLastLocation when the time stamp check fails.
     */
    private static String sLastLocation;

    @NonNull
    @Inject
    PermissionUtils mPermissions;
    private final LocationUpdateManager mUpdateManager;

    @Inject
    LocationUtils(Context context, PreferencesManager.LanravoManager lanravoPreferences) {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        mUpdateManager = new LocationUpdateManager(locationManager, lanravoPreferences);
    }

    /**
     * A denial hands the consumer null at once; anything the consumer throws is printed and
     * dropped. A grant subscribes the consumer to the shared update stream, so the string arrives
     * later from the handler thread.
     */
    private void deliverLocation(Consumer<String> consumer, String permission, boolean result) {
        if (!result) {
            try {
                consumer.accept(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        mUpdateManager.getLocationUpdateObservable().subscribe(consumer);
    }

    /**
     * Accepts the cache only when it splits into exactly three comma fields and the last field
     * parses to a moment before now. For example, "1.500000,-2.250000,<time>" passes if <time> is
     * past. Any string with an extra comma, or one that fails to parse, gives false.
     */
    private Boolean isValidTimestamp() {
        if (sLastLocation != null) {
            ContraUtils.log(TAG, "d", "Location: " + sLastLocation);
            String[] location = sLastLocation.split(",");
            if (location.length == 3) {
                ContraUtils.log(TAG, "d", "Location timestamp: " + location[location.length - 1]);
                try {
                    Date locationTimeStamp;
                    synchronized (ISO_DATE_FORMAT) {
                        locationTimeStamp = ISO_DATE_FORMAT.parse(location[location.length-1]);
                    }
                    Date now = new Date();
                    ContraUtils.log(TAG, "d", "Location timestamp is past: " + locationTimeStamp.before(now));
                    return locationTimeStamp.before(now);
                } catch (ParseException e) {
                } catch (NumberFormatException e) {
                }
            }
        }
        return false;
    }

    public void getForceUpdatedLocation(@NonNull Consumer<String> consumer) {
        // This two-argument request shows no rationale or settings prompt. If the permission is
        // already held, deliverLocation runs at once on this thread.
        mPermissions.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, (String permission, boolean result) ->
                deliverLocation(consumer, permission, result));
    }

    @Nullable
    public String getLastLocation() {
        // The cache is checked first, so a valid cached value is returned even without the
        // permission.
        if (sLastLocation != null && isValidTimestamp()) {
            return sLastLocation;
        }
        // Clearing first matters: getLocation returns any non-null cache as it is, so a rejected
        // value left here would come straight back.
        sLastLocation = null;

        return mPermissions.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                ? mUpdateManager.getLocation()
                : null;
    }

    /**
     * Lint's permission warning is suppressed. The outer class calls in only after checking or
     * being granted the permission.
     */
    @SuppressLint("MissingPermission")
    static class LocationUpdateManager {

        private final LocationManager mLocationManager;
        private final Observable<String> mUpdateObservable;
        private HandlerThread mHandlerThread = null;
        private final PreferencesManager.LanravoManager mLanravoPreferences;

        private static final String LOCATION_HANDLER_THREAD = "location.handlerThread";
        private static final int LOCATION_UPDATE_TIMEOUT = 5000;

        LocationUpdateManager(LocationManager locationManager, PreferencesManager.LanravoManager preferencesManager) {
            mLanravoPreferences = preferencesManager;
            mLocationManager = locationManager;
            // Built once and reused. share() gives subscribers who arrive during a running request
            // the same result. When the last subscriber leaves, disposal removes the listener, and
            // a later subscription starts a new request. Because onErrorResumeNext comes after
            // share(), a timeout is converted separately for each subscriber.
            mUpdateObservable = Observable.create(getLocationObservableOnSubscribe())
                    .map(locationToString())
                    .timeout(LOCATION_UPDATE_TIMEOUT, TimeUnit.MILLISECONDS)
                    .doOnNext(LocationUpdateManager::saveLocation)
                    .doFinally(this::quitHandlerThreadSafely)
                    .doFinally(logLocation("getLocationUpdateObservable"))
                    .share()
                    .onErrorResumeNext(RxJavaHelper.getNullObservable());
        }

        /**
         * Keeps the location with the larger getTime(). One null yields the other; two nulls yield
         * null. Ties go to b: times 100 and 200 give b, and so do 200 and 200.
         */
        private static Location newerLocation(Location a, Location b) {
            if (a == null || b == null) {
                return a == null && b == null ? null
                        : a == null ? b
                        : a;
            }
            return a.getTime() > b.getTime() ? a : b;
        }

        @NonNull
        private Criteria getCriteria() {
            Criteria criteria = new Criteria();
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            return criteria;
        }

        @NonNull
        private ObservableOnSubscribe<Location> getLocationObservableOnSubscribe() {
            return LocationUpdateManager.this::requestSingleUpdate;
        }

        /**
         * The thread is quit after each update, so a dead thread is replaced by a newly started
         * one; getLooper waits until its looper exists.
         */
        private Looper getLooperSafely() {
            if (mHandlerThread == null || !mHandlerThread.isAlive()) {
                mHandlerThread = new HandlerThread(LOCATION_HANDLER_THREAD);
                mHandlerThread.start();
            }
            return mHandlerThread.getLooper();
        }

        @NonNull
        private  MaybeSource<String> getMaybeStoredLocation() {
            return LocationUpdateManager.this::provideStoredLocation;
        }

        @NonNull
        static Function<Location, String> locationToString() {
            return LocationUpdateManager::formatLocation;
        }

        @NonNull
        private Action logLocation(String function) {
            return () -> logLocationState(function);
        }

        @NonNull
        private BiFunction<Location, Location, Location> compareLocations() {
            return LocationUpdateManager::newerLocation;
        }

        private static void saveLocation(String value) {
            sLastLocation = value;
        }

        @NonNull
        private void quitHandlerThreadSafely() {
            if (mHandlerThread != null) {
                mHandlerThread.quitSafely();
            }
        }

        String getLocation() {
            // Without a cache, each provider with a non-null last-known location contributes it;
            // the lookup runs twice per provider, in filter and in map. Reduce keeps the newest,
            // an empty result falls back to preferences, and blockingGet waits on the caller's
            // thread.
            return sLastLocation != null ?
                    sLastLocation :
                    Observable.fromIterable(mLocationManager.getAllProviders())
                            .filter(LocationUpdateManager.this::hasLastKnownLocation)
                            .map(mLocationManager::getLastKnownLocation)
                            .reduce(compareLocations())
                            .map(locationToString())
                            .switchIfEmpty(getMaybeStoredLocation())
                            .doOnSuccess(LocationUpdateManager::storeLastLocation)
                            .doFinally(logLocation("getLocation"))
                            .blockingGet();
        }

        Observable<String> getLocationUpdateObservable() {
            return mUpdateObservable;
        }

        private static void storeLastLocation(String location) {
            sLastLocation = location;
        }

        private static void logLocationState(String func) {
            ContraUtils.log(TAG, "i", String.format(Locale.getDefault(), "%s: %s", func, sLastLocation));
        }

        private void stopListening(LanravoLocationListener listener) {
            mLocationManager.removeUpdates(listener);

        }


        /**
         * The thread is told to quit safely before emitting, so queued messages still run.
         * onProviderDisabled does nothing, so a disabled provider leaves the stream silent until
         * the timeout error.
         */
        private void requestSingleUpdate(ObservableEmitter<Location> emitter) {
            LanravoLocationListener locationListener = new LanravoLocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    quitHandlerThreadSafely();
                    emitter.onNext(location);
                    emitter.onComplete();
                }

                @Override
                public void onProviderDisabled(String provider) {}
            };
            ContraUtils.log(TAG, "i", "Request Single Location Update");
            emitter.setCancellable(() -> this.stopListening(locationListener));
            mLocationManager.requestSingleUpdate(getCriteria(),
                    locationListener,
                    this.getLooperSafely());
        }

        /**
         * Stamps the formatting time, not the location's own getTime(). A null locale keeps a dot
         * as the decimal mark, so commas only separate fields: 1.5 and -2.25 become
         * "1.500000,-2.250000,".
         */
        private static String formatLocation(Location location) {
            synchronized (ISO_DATE_FORMAT) {
                return String.format((Locale) null, "%.6f,%.6f,%s",
                        location.getLatitude(),
                        location.getLongitude(),
                        ISO_DATE_FORMAT.format(new Date()));
            }
        }

        private boolean hasLastKnownLocation(String provider) {
            return mLocationManager.getLastKnownLocation(provider) != null;
        }

        /**
         * Passes on whatever preferences return; it is used only when no provider had a last-known
         * location.
         */
        private void provideStoredLocation(MaybeObserver<? super String> observer) {
            observer.onSuccess(mLanravoPreferences.getLastLocation());
        }

        /**
         * Empty bodies for two callbacks, so the anonymous listener supplies only the ones it
         * needs.
         */
        abstract static class LanravoLocationListener implements LocationListener {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}
        }

    }
}
