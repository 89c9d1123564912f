/*
 * Downloads an APK from a given URL on a background thread and hands the saved file to the system
 * installer. The constructor checks the URL, shows a toast and starts DownloadTask. The task
 * streams the response into a fixed file, then launches an install intent. Any exception in the
 * task is reported to Sentry and announced by broadcast so another component can show an error.
 */
package update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.albetix.albetixConsole.R;

import io.sentry.Sentry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import ssl.Tls12SocketFactory;

class AppUpdater
{

    private final Context context;
    private final String url;

    AppUpdater(Context context, String url)
    {
        this.context = context;
        this.url = url;

        // A download starts only for URLs that URLUtil accepts and that contain ".apk" anywhere,
        // even in a query string; otherwise only the error toast appears and no thread runs.
        if (URLUtil.isValidUrl(url) && url.contains(".apk"))
        {
            Toast.makeText(context, context.getString(R.string.downloading_app_update), Toast.LENGTH_LONG).show();
            Thread thread = new Thread(new DownloadTask());
            thread.setName(getClass().getSimpleName());
            thread.start();
        } else
        {
            Toast.makeText(context, context.getString(R.string.error_downloading_apk), Toast.LENGTH_LONG).show();
        }
    }


    private class DownloadTask implements Runnable
    {

        @Override
        public void run()
        {
            try
            {

                URL url = new URL(AppUpdater.this.url);

                HttpURLConnection c;

                if (url.getProtocol().equals("https"))
                {
                    HttpsURLConnection cs = (HttpsURLConnection) url.openConnection();
                    try
                    {
                        // Only API 19 and lower get the TLS 1.2 socket factory; if setting it
                        // fails, the error is reported and the download goes on with the default
                        // factory.
                        if (Build.VERSION.SDK_INT <= 19)
                        {
                            cs.setSSLSocketFactory(new Tls12SocketFactory());
                        }
                    } catch (Exception e)
                    {
                        Sentry.captureException(e);
                    }
                    c = cs;
                } else
                {
                    c = (HttpURLConnection) url.openConnection();
                }

                c.connect();

                String PATH;

                // From API 29 the file goes under the app-specific external files directory;
                // earlier versions use a download folder at the root of shared external storage.
                if (Build.VERSION.SDK_INT >= 29)
                {
                    PATH = Objects.requireNonNull(context.getExternalFilesDir(null)).getAbsolutePath() + "/download/";
                } else
                {
                    PATH = Environment.getExternalStorageDirectory() + "/download/";
                }

                File file = new File(PATH);
                // The result of mkdirs is not checked; if the folder is missing, opening the
                // output stream throws and the outer catch handles it.
                file.mkdirs();

                // The fixed name means each download overwrites the previous file.
                file = new File(file, "KitchenHub.apk");
                try (FileOutputStream fos = new FileOutputStream(file);
                     InputStream is = c.getInputStream())
                {
                    byte[] buffer = new byte[1024];
                    int len1;
                    while ((len1 = is.read(buffer)) != -1)
                    {
                        fos.write(buffer, 0, len1);
                    }
                } finally
                {
                    // Disconnecting in finally releases the connection even when the copy fails,
                    // while the exception still reaches the outer catch.
                    c.disconnect();
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);

                file = new File(PATH + "KitchenHub.apk");

                // Below API 24 a plain file URI is passed; from 24 on, a FileProvider content URI
                // with a read grant lets the installer open the file.
                if (Build.VERSION.SDK_INT < 24)
                {
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                } else
                {
                    Uri outputFileUri = FileProvider.getUriForFile(context, "com.albetix.albetixConsole.provider", file);
                    intent.setDataAndType(outputFileUri, "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                context.startActivity(intent);

            } catch (Exception e)
            {

                Sentry.captureException(e);

                Intent intent = new Intent();
                intent.setAction("com.albetix.albetixConsole.BROADCAST_SHOW_UPDATE_ERROR");
                context.sendBroadcast(intent);

            }
        }
    }


}
