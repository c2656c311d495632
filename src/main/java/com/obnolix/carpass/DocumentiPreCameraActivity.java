/*
 * Lets the user photograph a document with the camera app or pick an image from the gallery, shows
 * a scaled and rotated preview, and uploads the image file for the document id received in the
 * launching Intent. Both pickers return through onActivityResult, which sets mCurrentPhotoPath and
 * the preview bitmap photoUpload. The send button needs both photoUpload and idToUpload. It then
 * starts UploadDocumentiTask in the background, which posts the file at mCurrentPhotoPath with the
 * id and the stored login values. The task's last response line decides whether the screen closes
 * or the preview comes back for another try.
 */
package com.obnolix.carpass;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.obnolix.carpass.config.ConfigurationManager;
import com.obnolix.carpass.util.FileSystemUtil;
import com.obnolix.carpass.util.MultipartUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class DocumentiPreCameraActivity extends AppCompatActivity{

    /**
     * Path of the image file to upload. The camera handler, the gallery copy and the saved
     * instance state all write it, and the upload task reads it when it runs, not when it is
     * created.
     */
    private String mCurrentPhotoPath;

    /**
     * Document id from the launching Intent. If it is null, the send button does nothing.
     */
    private String idToUpload;

    private Button takephoto_button;
    private Button sendphoto_button;
    private Button galleryphoto_button;
    private ImageView preview_photo;
    private LinearLayout buttons_layout;
    private TextView takephoto_text;
    private ImageView landscape_photo;
    private ProgressBar progressBar;
    private TextView loading_text;

    /**
     * Bitmap decoded for the preview. A non-null value is what lets the send button start an
     * upload.
     */
    private Bitmap photoUpload;

    private Res res;

    private ConfigurationManager configurationManager;

    private Hashtable<String,String> localConfiguration;
    private Hashtable<String,String> styleConfiguration;

    /**
     * Creates the Res wrapper around the superclass Resources on the first call, then returns that
     * same instance on every later call, including those made by framework code.
     */
    @Override
    public Resources getResources() {
        if (res == null) {
            res = new Res(super.getResources());
        }
        return res;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This extra has no default, so an Activity started without it can preview photos but
        // never upload them.
        idToUpload = getIntent().getStringExtra("idToUpload");
        // The camera app may outlive this activity, so the photo path comes back from the saved state.
        if (savedInstanceState != null)
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");

        configurationManager = new ConfigurationManager();
        // The configuration must be initialised from the raw resource before getLocalConfiguration
        // is read on the next line, and the upload URL is later taken from it.
        configurationManager.initConfiguration(this, R.raw.config);
        localConfiguration = configurationManager.getLocalConfiguration();

        setContentView(R.layout.documentiprecamera_activity);

        // Default VM policy so that file:// URIs can be handed to the camera app
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        takephoto_button = (Button) findViewById(R.id.takephoto_button);
        sendphoto_button = (Button) findViewById(R.id.sendphoto_button);
        preview_photo = (ImageView) findViewById(R.id.preview_photo);
        buttons_layout = (LinearLayout) findViewById(R.id.buttons_layout);
        takephoto_text = (TextView) findViewById(R.id.takephoto_text);
        landscape_photo = (ImageView) findViewById(R.id.landscape_photo);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Tints the indeterminate spinner with the accent colour, using SRC_IN so only the
        // drawable's own pixels take the colour.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this,R.color.colorAccent), android.graphics.PorterDuff.Mode.SRC_IN);
        loading_text = (TextView) findViewById(R.id.loading_text);
        galleryphoto_button = (Button) findViewById(R.id.galleryphoto_button);

        takephoto_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Every capture writes to the same fixed file, overwriting the previous one.
                    // The upload task deletes this same path once the upload has closed the screen.
                    DocumentiPreCameraActivity.this.mCurrentPhotoPath = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/myfile.jpg";
                    // Builds the output target the camera app will write the full-size image into.
                    File file = new File(DocumentiPreCameraActivity.this.mCurrentPhotoPath);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                    // Request code 1888 must match the camera branch in onActivityResult.
                    startActivityForResult(intent, 1888);

                }
        });

        galleryphoto_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Request code 1889 must match the gallery branch in onActivityResult. Any image
                // type is accepted.
                startActivityForResult(intent, 1889);

            }
        });

        sendphoto_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Guards against sending before a photo is shown or when no document id was
                // supplied.
                if(idToUpload == null || photoUpload == null)
                    return;

                // Hides the whole capture UI and shows the progress views. The error branch of
                // onPostExecute restores them.
                takephoto_text.setVisibility(View.INVISIBLE);
                landscape_photo.setVisibility(View.INVISIBLE);
                buttons_layout.setVisibility(View.INVISIBLE);
                preview_photo.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                loading_text.setVisibility(View.VISIBLE);

                // The login values are read when the button is pressed. Either one may be null if
                // it was never stored, and it is passed to the task as is.
                SharedPreferences prefs = getSharedPreferences("login_detail", MODE_PRIVATE);
                String token = prefs.getString("auth_token", null);
                String username = prefs.getString("username", null);

                // The upload endpoint comes from the local configuration key, and the task
                // receives it as its only argument.
                String url = localConfiguration.get("REMOTE_SERVER_DOCUMENTI_UPLOAD");
                Toast.makeText(getApplicationContext(), getString(R.string.loading),
                        Toast.LENGTH_LONG).show();
                UploadDocumentiTask uploadTask = new UploadDocumentiTask(idToUpload, username, token);
                // Runs the task on the shared thread pool instead of the default serial executor,
                // so it does not wait behind other AsyncTasks.
                uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the read in onCreate, so a result that arrives after the Activity is
        // recreated still finds the file path.
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    private static Bitmap rotateImageIfRequired(Bitmap img, Uri selectedImage) throws IOException {
        ExifInterface ei = new ExifInterface(selectedImage.getPath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);
            // Normal, missing and any other orientation values return the same bitmap unchanged.
            default:
                return img;
        }
    }

    private static Bitmap rotateImage(Bitmap img, int degree) {

        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Draws a new bitmap through the rotation matrix with filtering. For 90 or 270 degrees,
        // width and height swap.
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        // The input is recycled, so callers must use only the returned bitmap afterwards.
        img.recycle();
        return rotatedImg;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

        System.out.println("RESULTCODE: " + resultCode);

        // Each branch decodes the file at mCurrentPhotoPath twice. The camera branch reads the
        // fixed file the camera was told to write.
        if (requestCode == 1888 && resultCode == RESULT_OK) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass only reads the image dimensions into options and returns null. The
            // second decode below uses them to scale the preview down to about 2048 pixels on its
            // longer side; the upload sends the file itself.
            options.inJustDecodeBounds = true;
            Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
            options.inJustDecodeBounds = false;
            // Example: a 4000x3000 photo gives 4000/2048+1 = 2, so the decoder halves it to about
            // 2000x1500. A 1500-pixel image gives 0+1 = 1 and stays full size. The decoder may
            // round larger values down to a power of two.
            options.inSampleSize = Math.max(options.outWidth, options.outHeight) / 2048 + 1;
            options.inPurgeable = true;
            bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
            // Set before the rotation attempt, so if reading EXIF fails, the unrotated bitmap
            // still serves as the preview.
            this.photoUpload = bitmap;

            try {
                // Only the preview bitmap is rotated. The file on disk keeps its orientation tag.
                this.photoUpload = rotateImageIfRequired(bitmap, Uri.fromFile(new File(mCurrentPhotoPath)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.preview_photo.setImageBitmap(this.photoUpload);
            sendphoto_button.setVisibility(View.VISIBLE);

        } else if(requestCode == 1889 && resultCode == RESULT_OK){
            try {
                System.out.println("Selezionata immagine: " + imageReturnedIntent.getData().toString());

                // A gallery usually returns a content URI, which has no file path: the image is
                // copied into the cache folder. Both the upload and the EXIF read later use the copy.
                Uri picked = imageReturnedIntent.getData();
                // The copy is named after the URI's last path segment inside the app cache folder,
                // so picking an image whose URI ends in /42 writes cache/42 and replaces any
                // earlier copy with that name.
                mCurrentPhotoPath = new File(getCacheDir(), picked.getLastPathSegment()).getPath();
                // The copy has to be finished before the decodes below read from
                // mCurrentPhotoPath.
                new FileSystemUtil().writeStreamToFileSystem(getContentResolver().openInputStream(picked), new File(mCurrentPhotoPath));

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
                options.inJustDecodeBounds = false;
                // Same sizing rule as the camera branch: 3000x5000 gives 5000/2048+1 = 3.
                options.inSampleSize = Math.max(options.outWidth, options.outHeight) / 2048 + 1;
                options.inPurgeable = true;
                bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
                this.photoUpload = bitmap;

                try {
                    this.photoUpload = rotateImageIfRequired(bitmap, Uri.fromFile(new File(mCurrentPhotoPath)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.preview_photo.setImageBitmap(this.photoUpload);
                sendphoto_button.setVisibility(View.VISIBLE);

            }catch (Exception e){
                // Any failure in this branch, such as a missing data URI or an unreadable stream,
                // is only printed, and the preview and send button stay as they were.
                e.printStackTrace();
            }
        }else{
            // Any other case lands here, including a cancelled camera or gallery pick. It drops a
            // photo that was already accepted and hides the send button.
            this.photoUpload = null;
            this.preview_photo.setImageBitmap(null);
            sendphoto_button.setVisibility(View.GONE);
        }
    }

    /**
     * Inner, non-static task. It reads the Activity's current mCurrentPhotoPath and touches its
     * views from onPostExecute.
     */
    class UploadDocumentiTask extends AsyncTask<String, Void, String> {
        private String id;
        private String username;
        private String token;

        public UploadDocumentiTask(String id, String username, String token){
            this.id = id;
            this.username = username;
            this.token = token;
        }

        @Override
        protected String doInBackground(String... urls) {


            // Starts as an empty string, not null, so the finally block can call indexOf even when
            // an exception came before any response line.
            String risposta = "";
            try {

                // A missing configuration value or a malformed URL throws here. The task then
                // falls through to return null, which takes the error branch.
                URL url = new URL(urls[0]);

                System.out.print("Percorso foto upload: " + DocumentiPreCameraActivity.this.mCurrentPhotoPath);

                System.out.println("DEBUG - URL INVOCATA PER UPLOAD " + url.toString() + " con parametri username:" + username);

                MultipartUtil multipart = new MultipartUtil(url.toString(), "UTF-8");

                // The file part is read from disk, not from photoUpload, so the server gets the
                // original full-size, unrotated image.
                multipart.addFilePart("file", new File(DocumentiPreCameraActivity.this.mCurrentPhotoPath));
                multipart.addFormField("id",id);
                multipart.addFormField("username", username);
                multipart.addFormField("token",token);


                List<String> response = multipart.finish(); // response from server.

                System.out.println("DEBUG - Stampo response: " + response);
                // Keep the last line of the response
                // Only the last line of the server response is returned. An empty response yields
                // "", which onPostExecute treats as an error.
                for(String line : response)
                    risposta = line;

                return risposta;

            } catch (Exception exception) {
                exception.printStackTrace();
            } finally{

                // This runs after every upload attempt, but removes the fixed camera output file
                // only when the answer closes the screen, so a failed upload can be sent again. It
                // never removes a file picked from the gallery.
                try {
                    //Faccio pulizia file temporanei
                    File myFile = new File(Environment.getExternalStoragePublicDirectory(
                           Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/myfile.jpg");
                    // These two conditions must stay the same as the success tests in
                    // onPostExecute: exact "OK", or any response containing ERRORE_DUPLICATE.
                    if(myFile.exists() && ("OK".equals(risposta) || risposta.indexOf("ERRORE_DUPLICATE") > -1))
                        myFile.delete();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            // Reached only after an exception. A null result takes the error branch of
            // onPostExecute.
            return null;
        }

        /**
         * Runs on the UI thread with the value from doInBackground.
         */
        @Override
        protected void onPostExecute(String result) {


            // Re-enables both buttons before any outcome is handled.
            takephoto_button.setEnabled(true);
            sendphoto_button.setEnabled(true);

            System.out.println("DEBUG - UploadDocumentiTask onPostExecute "+result);

            // Success needs an exact match. For example, "OK " with a trailing space counts as an
            // error.
            if("OK".equals(result)) {
                Toast.makeText(getApplicationContext(), getString(R.string.upload_ok),
                        Toast.LENGTH_LONG).show();
                DocumentiPreCameraActivity.this.finish();
            }else if(result != null && result.indexOf("ERRORE_DUPLICATE") > -1){
                // A duplicate document also closes the screen, but with a fixed message instead of
                // a string resource.
                Toast.makeText(getApplicationContext(), "Documento gi\u00e0 presente, impossibile caricare",
                        Toast.LENGTH_LONG).show();
                DocumentiPreCameraActivity.this.finish();
            }
            else {
                // Shows the failure and restores the views hidden by the send button. photoUpload
                // and mCurrentPhotoPath are kept, so the same image can be sent again.
                Toast.makeText(getApplicationContext(), getString(R.string.upload_err),
                        Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.INVISIBLE);
                loading_text.setVisibility(View.INVISIBLE);
                preview_photo.setVisibility(View.VISIBLE);
                takephoto_text.setVisibility(View.VISIBLE);
                landscape_photo.setVisibility(View.VISIBLE);
                buttons_layout.setVisibility(View.VISIBLE);
            }

        }
    }
}
