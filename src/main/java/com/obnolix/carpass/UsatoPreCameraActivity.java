/*
 * Lets the user attach a photo to the plate number received in the launching intent, taken with
 * the camera or picked from the gallery, and uploads it as a multipart form. Both pickers leave
 * the image in a file whose path is kept in mCurrentPhotoPath. onActivityResult decodes a scaled,
 * EXIF-rotated preview from that file into photoUpload and shows the send button. Sending hides
 * the form and starts UploadUsatoTask, which posts the same file with the plate and stored login
 * details to the configured server. On an "OK" reply the activity closes; on any other reply the
 * form comes back.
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
import java.util.List;

public class UsatoPreCameraActivity extends AppCompatActivity {

    /**
     * Read once from the "plateToUpload" intent extra; if the extra is absent, the send button
     * does nothing.
     */
    private String plateToUpload;
    /**
     * Path of the file that is both previewed and uploaded. It is shared by the camera click, the
     * result handler and the background upload, which reads it when the task runs.
     */
    private String mCurrentPhotoPath;
    private Button takephoto_button;
    private Button galleryphoto_button;
    private Button sendphoto_button;
    /**
     * Holds the decoded preview. Its being non-null is what lets the send button start an upload.
     */
    private Bitmap photoUpload;
    private ImageView preview_photo;
    private TextView takephoto_text;
    private ProgressBar progressBar;
    private LinearLayout buttons_layout;
    private TextView loading_text;
    private ImageView landscape_photo;
    /**
     * Built lazily by getResources and reused by every later call.
     */
    private Res res;

    private ConfigurationManager configurationManager;
    /**
     * Key/value settings loaded from the raw config resource; the upload URL is read from it under
     * "REMOTE_SERVER_PHOTO_UPLOAD".
     */
    private Hashtable<String, String> localConfiguration;
    private Hashtable<String, String> styleConfiguration;

    @Override
    public Resources getResources() {
        // Wraps the framework Resources only once, so every resource lookup made by this activity
        // goes through the same Res object.
        if (res == null) {
            res = new Res(super.getResources());
        }
        return res;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        plateToUpload = getIntent().getStringExtra("plateToUpload");
        // The camera app may outlive this activity, so the photo path comes back from the saved state.
        if (savedInstanceState != null)
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");

        // Configuration is loaded before any click listener can run, because the send listener
        // reads localConfiguration.
        configurationManager = new ConfigurationManager();
        configurationManager.initConfiguration(this, R.raw.config);
        localConfiguration = configurationManager.getLocalConfiguration();

        setContentView(R.layout.usatoprecamera_activity);
        // Installing a VM policy built with no settings replaces the default one, so the file Uri
        // given to the camera below is not rejected by StrictMode.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        takephoto_button = findViewById(R.id.takephoto_button);
        sendphoto_button = findViewById(R.id.sendphoto_button);
        preview_photo = findViewById(R.id.preview_photo);
        buttons_layout = findViewById(R.id.buttons_layout);
        takephoto_text = findViewById(R.id.takephoto_text);
        landscape_photo = findViewById(R.id.landscape_photo);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        loading_text = findViewById(R.id.loading_text);

        galleryphoto_button = findViewById(R.id.galleryphoto_button);

        takephoto_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The capture target is a fixed path in public Downloads, so each new photo
                // overwrites the previous one, and the upload task deletes this same path once the
                // upload succeeds.
                mCurrentPhotoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/myfile.jpg";
                File imageFile = new File(mCurrentPhotoPath);
                Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                // 1888 marks a camera result in onActivityResult; 1889 marks a gallery result.
                startActivityForResult(pictureIntent, 1888);
            }
        });

        galleryphoto_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, 1889);
            }
        });

        sendphoto_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both values must be present; a missing plate extra or a cleared or undecoded
                // photo turns the click into a no-op.
                if(plateToUpload!=null && photoUpload != null) {
                    takephoto_text.setVisibility(View.INVISIBLE);
                    landscape_photo.setVisibility(View.INVISIBLE);
                    buttons_layout.setVisibility(View.INVISIBLE);
                    preview_photo.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    loading_text.setVisibility(View.VISIBLE);
                    SharedPreferences pref = getSharedPreferences("login_detail", MODE_PRIVATE);
                    String token = pref.getString("auth_token", null);
                    String userCF = pref.getString("username", null);
                    // If the key is missing this is null, new URL(null) throws
                    // MalformedURLException inside the task, and the user gets the error toast.
                    String serverUrl = localConfiguration.get("REMOTE_SERVER_PHOTO_UPLOAD");
                    Toast.makeText(getApplicationContext(), getString(R.string.loading), Toast.LENGTH_LONG).show();
                    // The server URL travels as the task's single argument and arrives as urls[0];
                    // the thread pool executor lets this upload run without waiting behind other
                    // AsyncTasks.
                    new UploadUsatoTask(plateToUpload, userCF, token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serverUrl);
                }
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the restore in onCreate so the result handler can still find the camera's
        // output file after the activity is recreated.
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    /**
     * Reads the EXIF orientation from the Uri's path as a plain file path, so it only works for
     * file Uris, which is all this class passes. Only the three pure rotations are corrected;
     * mirrored or unknown orientations return img unchanged.
     */
    private static Bitmap rotateImageIfRequired(Bitmap img, Uri selectedImage) throws IOException {
        ExifInterface ei = new ExifInterface(selectedImage.getPath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        Bitmap rotatedImg = null;

        switch (orientation)
        {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotatedImg = rotateImage(img, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotatedImg = rotateImage(img, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotatedImg = rotateImage(img, 270);
                break;
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                rotatedImg = img;
                break;
        }
        return rotatedImg;
    }

    private static Bitmap rotateImage(Bitmap source, int rotation)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // The filter flag smooths the resampled pixels; for 90 and 270 degrees the result has
        // width and height swapped.
        Bitmap rotatedImg = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // The input bitmap is recycled here, so callers must use only the returned bitmap
        // afterwards.
        source.recycle();
        return rotatedImg;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        Bitmap bitmap;
        System.out.println("RESULTCODE: " + resultCode);
        // Cancelling either picker drops into the else branch, which clears the current photo.
        if (requestCode == 1888 && resultCode == RESULT_OK) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this pass only fills in the size fields of options and
            // returns no bitmap. The second decode uses those sizes to scale the preview down to
            // about 2048 pixels on its longer side; the upload sends the file itself.
            BitmapFactory.decodeFile(mCurrentPhotoPath, options);

            options.inJustDecodeBounds = false;
            // For a 4000x3000 photo: 4000 / 2048 = 1, plus 1 gives 2, so the preview is decoded at
            // 2000x1500. If the bounds pass fails, the sizes stay 0 and the sample size is 1.
            options.inSampleSize = Math.max(options.outWidth, options.outHeight) / 2048 + 1;
            options.inPurgeable = true;

            bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
            photoUpload = bitmap;

            try {
                // If reading EXIF fails, the unrotated bitmap decoded above stays in photoUpload.
                photoUpload = rotateImageIfRequired(photoUpload, Uri.fromFile(new File(mCurrentPhotoPath)));

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The preview shows the rotated bitmap; the file on disk is uploaded as it is, EXIF
            // tag included.
            preview_photo.setImageBitmap(photoUpload);

            sendphoto_button.setVisibility(View.VISIBLE);
        }else if(requestCode == 1889 && resultCode == RESULT_OK){
            try {
                // A result with no data throws here, and the outer catch leaves the previous photo
                // and button state untouched.
                System.out.println("Selezionata immagine: " + data.getData().toString());

                // A gallery usually returns a content Uri, which has no file path, so the image is
                // copied into the cache folder and the decode, the EXIF read and the upload use
                // the copy.
                Uri picked = data.getData();
                // The copy is named after the Uri's last path segment, so picking the same item
                // again overwrites the earlier copy in the cache folder.
                mCurrentPhotoPath = new File(getCacheDir(), picked.getLastPathSegment()).getPath();
                new FileSystemUtil().writeStreamToFileSystem(getContentResolver().openInputStream(picked), new File(mCurrentPhotoPath));

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mCurrentPhotoPath, options);

                options.inJustDecodeBounds = false;
                // Same sizing rule as the camera branch: a 3000x5000 image gives 5000 / 2048 + 1 =
                // 3, decoding at about 1000x1666.
                options.inSampleSize = Math.max(options.outWidth, options.outHeight) / 2048 + 1;
                options.inPurgeable = true;

                bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
                photoUpload = bitmap;

                try {
                    photoUpload = rotateImageIfRequired(photoUpload, Uri.fromFile(new File(mCurrentPhotoPath)));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                preview_photo.setImageBitmap(photoUpload);

                sendphoto_button.setVisibility(View.VISIBLE);

            }catch (Exception e){
                e.printStackTrace();
            }

        }else{
            // Clearing photoUpload also stops the send button from uploading, because of the null
            // check in its click listener.
            photoUpload = null;
            preview_photo.setImageBitmap(photoUpload);
            sendphoto_button.setVisibility(View.GONE);
        }

    }

    /**
     * Runs one upload off the main thread. It is an inner class, so it reads mCurrentPhotoPath and
     * touches the activity's views from onPostExecute.
     */
    class UploadUsatoTask extends AsyncTask<String, Void, String> {
        private String plate;
        private String username;
        private String token;

        public UploadUsatoTask(String plate, String username, String token){
            this.plate = plate;
            this.username = username;
            this.token = token;
        }

        @Override
        protected String doInBackground(String... urls) {
            URL url;
            String responseString = "";
            try {
                url = new URL(urls[0]);
                System.out.print("Percorso foto upload: "+ mCurrentPhotoPath);
                System.out.println( "DEBUG - URL INVOCATA PER UPLOAD " +url.toString());
                // Form fields: the photo file as "file", then plate, username and token from the
                // constructor, plus empty "title" and "text".
                MultipartUtil multipart = new MultipartUtil(url.toString(), "UTF-8");
                multipart.addFilePart("file", new File(mCurrentPhotoPath));
                multipart.addFormField("plate", plate);
                multipart.addFormField("username", username);
                multipart.addFormField("token", token);
                multipart.addFormField("title", "");
                multipart.addFormField("text", "");
                List<String> response = multipart.finish();
                System.out.println("DEBUG - Stampo response: " + response);
                // Only the last line of the server's reply is kept; an empty reply leaves
                // responseString as "", which counts as a failure.
                for(String ret : response){
                    responseString = ret;
                }
            }catch (Exception e){
                e.printStackTrace();
                // Returning null from this catch still runs the finally block, which keeps the
                // temp capture file, since only an "OK" answer deletes it; the photo can be sent again.
                return null;
            }finally {
                try {
                    // The check uses the fixed camera path, not mCurrentPhotoPath, so a gallery
                    // copy in the cache folder is not deleted after an upload.
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/myfile.jpg");
                    if (file.exists() && "OK".equals(responseString)) {
                        file.delete();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String responseString) {
            takephoto_button.setEnabled(true);
            sendphoto_button.setEnabled(true);
            System.out.println("DEBUG - UploadUsatoTask onPostExecute " + responseString);
            // a failed upload yields null
            if("OK".equals(responseString)) {
                Toast.makeText(getApplicationContext(), getString(R.string.upload_ok), Toast.LENGTH_LONG).show();
                finish();
            }else{
                Toast.makeText(getApplicationContext(), getString(R.string.upload_err), Toast.LENGTH_LONG).show();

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
