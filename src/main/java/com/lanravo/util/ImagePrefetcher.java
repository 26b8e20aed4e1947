/*
 * Downloads a JSON-listed set of source images into Glide's disk cache ahead of a game and reports
 * progress through a Callback. prefetchImages parses the list, builds each URL from the
 * preference-supplied source image URL plus the asset path, and issues one preload per entry. Each
 * request's listener counts it as finished, whether it succeeded or failed, and reports completion
 * when the count reaches the list size. The list, base URL and counter are instance fields shared
 * by every in-flight request of this singleton.
 */
package com.lanravo.util;

import android.app.Activity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.lanravo.storage.LanravoPreferences;

import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ImagePrefetcher {

  /**
   * Listeners read this list's size as each request finishes, so it defines the completion target
   * for the batch in flight.
   */
  private ArrayList<String> parsedList;
  private String baseURL;
  /** endpoint of source images */
  private static final String ASSET_ENDPOINT = "/assets/source_images/";
  /** callbacks for the prefetcher */
  public interface Callback {
    void onInitialize(int imageCount);
    void onImageDownloaded();
    void onCompletion();
    void onError(Exception e);
  }

  /**
   * Counts finished requests, successful or failed, in the current batch. For a list of three, the
   * third finish calls onCompletion and resets the count to zero, ready for another batch.
   */
  private int attemptedImageDownload = 0;

  /** constructor used for injection
   */
  @Inject
  public ImagePrefetcher() {
  }

  /* parses the string into an arraylist
  *
  * */
  private ArrayList parseList(String imagePrefetchJson) {
    Gson gson = new Gson();
    // Gson turns a JSON array into an ArrayList, and prefetchImages iterates it as Strings, so the
    // array is expected to hold strings. Malformed JSON or non-string elements throw, and the
    // outer catch reports the exception through onError.
    ArrayList list = gson.fromJson(imagePrefetchJson, ArrayList.class);
    ContraUtils.log("ImagePrefetcher", "d", "Parsed Json: " + list);
    return list;
  }

  /**
   * @param imagePrefetchJson string of list of images
   * @param activity the activity we are prefetching for
   * @param callback callbacks
   * This function prefetches images before the game starts
   */
  public void prefetchImages(String imagePrefetchJson, Activity activity, final Callback callback) {
    try{
      // A null list goes only to onError. onInitialize and onCompletion are not called.
      if(imagePrefetchJson == null) {
        callback.onError(new IllegalArgumentException("imagePrefetchJson is null"));
      } else {
        parsedList = parseList(imagePrefetchJson);
        // get the base URL for fetching and add the asset extension
        baseURL = LanravoPreferences.instance(activity).getSourceImageUrl() + ASSET_ENDPOINT;
        String currentURL;
        ContraUtils.log("ImagePrefetcher", "d", "Prefetching images");
        // An empty array gives onInitialize(0) and starts no requests, so onCompletion is not
        // called.
        callback.onInitialize(parsedList.size());

        for(String image : parsedList) {
          ContraUtils.log("ImagePrefetcher", "d", "image loaded: " + image);
          // Each entry is appended to the base URL: an entry a.png loads from the source image URL
          // followed by /assets/source_images/a.png.
          currentURL = baseURL + image;

          // load image and setup listener
          Glide.with(activity)
            .load(currentURL)
            .listener(new RequestListener<String, GlideDrawable>() {
              @Override
              public boolean onResourceReady(GlideDrawable glideDrawable, String model, Target<GlideDrawable> glideDrawableTarget, boolean isFromMemoryCache, boolean isFirstResource) {
                // Returning false lets Glide handle the loaded resource as usual.
                attemptedImageDownload++;
                callback.onImageDownloaded();
                ContraUtils.log("ImagePrefetcher", "d","Download Success - Number Attempted: " + attemptedImageDownload + " Number of Images: " + parsedList.size());
                if (attemptedImageDownload == parsedList.size()) {
                  attemptedImageDownload = 0;
                  callback.onCompletion();
                }
                // should return false, unless it handled the display of the resource
                return false;
              }

              @Override
              public boolean onException(Exception e, String model, Target<GlideDrawable> glideDrawableTarget, boolean isFirstResource) {
                // Failures count toward completion the same way, so onCompletion means every
                // request finished, not that every download succeeded. Returning true marks the
                // failure as handled.
                attemptedImageDownload++;
                callback.onImageDownloaded();
                ContraUtils.log("ImagePrefetcher", "d","Download Fail - Number Attempted: " + attemptedImageDownload + " Number of Images: " + parsedList.size());
                if (attemptedImageDownload == parsedList.size()) {
                  attemptedImageDownload = 0;
                  callback.onCompletion();
                }
                return true;
              }
            }).diskCacheStrategy(DiskCacheStrategy.SOURCE).preload();
        }
      }
    } catch (Exception e) {
      // Only exceptions thrown while parsing or setting up requests reach here; a failed download
      // goes to onException instead.
      callback.onError(e);
    }
  }
}
