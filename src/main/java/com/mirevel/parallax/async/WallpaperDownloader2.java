/*
 * Downloads every image listed for a catalog item, one at a time, into the temp cache folder, then
 * renames them into numbered PNGs, adds a generic background image, zips them into the cache
 * folder and passes the still-open progress dialog on to WallpaperDownloader. Constructing the
 * object starts everything: it shows the dialog, clears the temp folder and requests the URL list
 * through Volley. Each ImageDownloader task fetches one URL and, on success, starts the next one;
 * after the last it calls ProcessDownloadedFiles. The URL list, the two counters, the wake lock
 * and the dialog are shared by all these steps.
 */
package com.mirevel.parallax.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.mirevel.parallax.R;
import com.mirevel.parallax.Utils;
import com.mirevel.parallax.data.CatalogItem;
import com.mirevel.parallax.utils.StorageHelper;
import com.mirevel.parallax.utils.UrlFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class WallpaperDownloader2
{
    private final Context context;
    private final ProgressDialog progressDialog;
    private final CatalogItem catalogItem;
    /**
     * Acquired in each task's onPreExecute and released in its onPostExecute; only one task runs
     * at a time because the next is started from the previous one's onPostExecute.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Image URLs in response order; the task for image n reads index n-1.
     */
    ArrayList<String> myUrls = new ArrayList<>();
    int totalImagesCount = 0;
    /**
     * One-based number of the next image to fetch; it equals totalImagesCount + 1 once every image
     * has downloaded.
     */
    int currentImageCount = 0;
    JSONArray myImages;

    /**
     * The context is cast to MyAsync.MyAsyncInterface for results, so it must implement that
     * interface.
     */
    public WallpaperDownloader2(Context context, CatalogItem catalogItem)
    {
        this.context = context;
        this.catalogItem = catalogItem;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.main_ongoing_download));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Emptying the temp folder matters because ProcessDownloadedFiles renames and zips
        // whatever files it lists there, so leftovers from an earlier item would end up in this
        // zip.
        StorageHelper.deleteFolder(StorageHelper.getTempCacheFolder(context));

        myImages = new JSONArray();
        GetImageUrls(catalogItem);
    }

    public void GetImageUrls(CatalogItem catalogItem)
    {
        progressDialog.setMessage("Initializing Download...");

        String IMAGE_URL = UrlFactory.getDownloadUrl(catalogItem);

        JsonArrayRequest jsonRequest = new JsonArrayRequest(Request.Method.GET, IMAGE_URL, null, new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray response)
            {
                myImages = response;
                // Entries that getString cannot read are logged and skipped, so totalImagesCount
                // counts only usable URLs.
                for (int i = 0; i < myImages.length(); i++)
                {
                    try
                    {
                        myUrls.add(myImages.getString(i));
                    }
                    catch (JSONException e)
                    {
                        Log.d("JSONException: ", e.toString());
                    }
                }

                totalImagesCount = myUrls.size();
                currentImageCount = 1;
                // An empty or fully unreadable array reports failure instead of starting a task.
                if (totalImagesCount == 0)
                {
                    downloadFailed();
                    return;
                }
                ImageDownloader mDownloader = new ImageDownloader();
                mDownloader.execute();
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A request error only dismisses the dialog and shows a toast; the listener's
                // onAsyncFinished is not called on this path.
                progressDialog.dismiss();
                Toast.makeText(context, "Server Down! Try after some time!", Toast.LENGTH_SHORT).show();
            }
        });

        // 5000 ms initial timeout, with Volley's default retry count and backoff multiplier.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        requestQueue.add(jsonRequest);
    }

    /**
     * Called from onPostExecute, so renaming, PNG encoding and zipping all run on the main thread.
     */
    public void ProcessDownloadedFiles()
    {
        progressDialog.setMessage("Processing Downloads...");
        File downloadFolder = StorageHelper.getTempCacheFolder(context);
        File cacheFolder = StorageHelper.getCacheFolder(context);

        String finalFileName = catalogItem.getId() + ".zip";
        File zipFile = new File(cacheFolder.getPath(), finalFileName);

        if (downloadFolder == null)
        {
            progressDialog.dismiss();
            Toast.makeText(context, "Download Folder Not Found!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Renaming
        HashMap<String, String> nameToNumberMap = new HashMap<String, String>();
        // Renamed files follow 0_<id>_<number>.png, with the number counting down as the URL index
        // rises.
        String fileNameFormat = "0_" + catalogItem.getId() + "_";
        int progressValue = 90;
        for (String fileName : myUrls)
        {
            try
            {
                URI uri = new URI(fileName);
                String path = uri.getPath();
                String[] pathArray = path.split("/");
                fileName = pathArray[pathArray.length - 1];
                // The step is integer division of 60 by the URL count: with 3 URLs the step is 20,
                // giving 70, 50 and 30; with 4 it is 15, giving 75, 60, 45 and 30.
                progressValue = Math.round(progressValue - (60 / myUrls.size()));
                // Keys are the last path segment, the same rule doInBackground uses to name the
                // saved file, so each downloaded file can be found here; a URL that fails to parse
                // gets no entry.
                nameToNumberMap.put(fileName, fileNameFormat + progressValue + ".png");
            }
            catch (URISyntaxException e)
            {
            }
        }

        File[] myImagesList = downloadFolder.listFiles();
        for (int i = 0; i < myImagesList.length; i++)
        {
            // Each downloaded file is renamed to the numbered name mapped from its own file name.
            File tempFile = new File(downloadFolder, nameToNumberMap.get(myImagesList[i].getName()));
            myImagesList[i].renameTo(tempFile);
        }

        // Adding Last File
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.genericback);
        // The generic background is saved as number 100, above every number the countdown
        // produces, which never exceeds 90.
        File file = new File(downloadFolder, fileNameFormat + "100" + ".png");

        try
        {
            OutputStream fOut = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
        }
        catch (FileNotFoundException e)
        {
            downloadFailed();
            return;
        }
        catch (IOException e)
        {
            downloadFailed();
            return;
        }

        // Listed again so the new background file is included in the zip.
        myImagesList = downloadFolder.listFiles();

        String[] myZipFileArray = new String[myImagesList.length];

        for (int i = 0; i < myImagesList.length; i++)
        {
            myZipFileArray[i] = myImagesList[i].getAbsolutePath();
        }
        // Every file in the temp folder, by absolute path, goes into <id>.zip in the cache folder.
        Zipper.zip(myZipFileArray, zipFile.getAbsolutePath());

        myImagesList = downloadFolder.listFiles();
        for (int i = 0; i < myImagesList.length; i++)
        {
            Log.d("XXX 4: ", myImagesList[i].getPath());
        }

        // The same dialog is handed on without being dismissed, so it stays visible through the
        // next stage.
        new WallpaperDownloader(context, catalogItem, progressDialog)
                .setListener((MyAsync.MyAsyncInterface) context)
                .execute();
    }

    // Closes the dialog and tells the listener that the wallpaper wasn't downloaded
    private void downloadFailed()
    {
        // Dismisses first, then reports false to the context's onAsyncFinished.
        progressDialog.dismiss();
        ((MyAsync.MyAsyncInterface) context).onAsyncFinished(false);
    }
    
    /**
     * Downloads the single image at position currentImageCount; an AsyncTask runs only once, so
     * each image needs a fresh instance.
     */
    class ImageDownloader extends AsyncTask<Void, Integer, Integer>
    {
        @Override
        protected void onPreExecute()
        {
            // take CPU lock to prevent CPU from going off if the user presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may turn off.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
            progressDialog.setMessage("Downloading file..." + currentImageCount + "/" + totalImagesCount);
        }

        @Override
        protected Integer doInBackground(Void... arg0)
        {
            String urlString = myUrls.get(currentImageCount - 1);

            File downloadFolder = StorageHelper.getTempCacheFolder(context);
            if (downloadFolder == null)
            {
                return 0;
            }

            String fileName = "";

            try
            {
                URI uri = new URI(urlString);
                String path = uri.getPath();
                String[] pathArray = path.split("/");
                // The saved file takes the URL's last path segment as its name; a URL that fails
                // to parse leaves the name empty.
                fileName = pathArray[pathArray.length - 1];
            }
            catch (URISyntaxException e)
            {
            }

            File downloadFile = new File(downloadFolder.getPath(), fileName);
            HttpURLConnection urlConnection = null;
            InputStream input = null;
            OutputStream output = null;
            try
            {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                // 15-second connect and read limits; a timeout is reported as 2.
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);
                urlConnection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    return 0;
                }

                // getContentLength gives -1 when the server sends no length, which is why progress
                // is published only for a positive length.
                int fileLength = urlConnection.getContentLength();
                input = urlConnection.getInputStream();
                output = new FileOutputStream(downloadFile);

                byte data[] = new byte[4096];
                int total = 0;
                int count;
                while ((count = input.read(data)) != -1)
                {
                    // stop if the task was cancelled
                    if (isCancelled())
                    {
                        input.close();
                        return null;
                    }
                    total += count;

                    // publishing the progress
                    if (fileLength > 0) // only if total length is known
                    {
                        // Percent, bytes so far and total: 2048 of 8192 bytes publishes 25, 2048,
                        // 8192.
                        publishProgress(total * 100 / fileLength, total, fileLength);
                    }
                    output.write(data, 0, count);
                }
            }
            catch (SocketTimeoutException ste)
            {
                Log.e("XXX", "Connection timeout");
                // Any non-null result means failure to onPostExecute; 0 and 2 are handled alike
                // there.
                return 2;
            }
            catch (Exception e)
            {
                Log.e("XXX", "IO Exception");
                e.printStackTrace();
                return 0;
            }
            finally
            {
                // Streams are closed here for every exit path, including the early returns; close
                // errors are ignored.
                try
                {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                }
                catch (IOException ignored)
                {
                }

                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            // Reached only after the whole body was copied without error, so the counter advances
            // just on success.
            currentImageCount++;
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(progress[0]);
            progressDialog.setProgressNumberFormat(Utils.bytes2String(progress[1]) + "/" + Utils.bytes2String(progress[2]));
        }

        @Override
        protected void onPostExecute(Integer aInteger)
        {
            super.onPostExecute(aInteger);
            wakeLock.release();
            // A non-null result (0 or 2) stops the chain and reports failure.
            if (aInteger != null)
            {
                downloadFailed();
            }
            else if (currentImageCount != totalImagesCount + 1)
            {
                ImageDownloader mDownloader = new ImageDownloader();
                mDownloader.execute();
                // Clears the bar so the next file's progress starts from zero.
                progressDialog.setProgress(0);
            }
            else
            {
                ProcessDownloadedFiles();
            }
        }
    }
}
