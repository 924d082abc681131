/*
 * Lets the user fetch a post's image or video, or a profile's full-size picture, from Instagram
 * pages, then preview, share or copy it into a public gallery folder. A button click checks the
 * input and starts the background task. That task reads the page's HTML, pulls the media address
 * out of a meta tag or an embedded script, and streams the media to a temp file in the cache while
 * reporting progress. When it finishes, showDialog blurs the main screen, shows a draggable card
 * that plays the video or shows the image, and stores the file in downloadedFile. The card's save,
 * share and cancel buttons all work on that field, so they rely on showDialog having run first.
 * isSaved is reset for each dialog and decides whether cancel deletes the temp file.
 */
package com.lorvoro.downloaderapp;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.wasabeef.blurry.Blurry;

/**
 * Serves as the click listener for both download buttons, the link text and the card's three
 * buttons, choosing the action by view id, and as the drag listener for the card.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {

    TextView titleText, subtitelText, openInstagramText, shareTextView, saveTextView, cancelTextView;
    EditText instagramURLEditText, instagramProfileNameEditText, optionalImageNameEditText;
    Button downloadImageButton, downloadProfilePicButton;
    ImageView instaImageDialog;

    /**
     * The card viewDataLayout floats over mainFrame, dialogDarkBackground dims the screen behind
     * it, and either videoLayout or instaImageDialog holds the media inside it.
     */
    FrameLayout mainFrame, controllerAnchor, dialogDarkBackground;
    RelativeLayout videoLayout;
    VideoView videoView;
    CardView viewDataLayout;
    LinearLayout saveToGallaryButton, shareImageButton, cancelDialogButton;
    TextView text;

    ProgressDialog progressDialog;
    /**
     * Temp file of the last finished download, set in showDialog and read by share, save and
     * cancel; it stays null until a download returns a file.
     */
    File downloadedFile;
    /**
     * Vertical offset between the card's top and the finger's raw Y, captured on ACTION_DOWN so
     * that dragging keeps the grab point under the finger.
     */
    float dY = 0;
    /**
     * True once the current temp file has been copied to the gallery; cancel deletes the temp file
     * only while this is false, and showDialog resets it for each new result.
     */
    boolean isSaved = false;

    MediaController media_controller;
    Animation shakeAnim, dialogViewAnim, dialogViewGoingOffAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/ProductSansRegular.ttf");

        // Asks for write access to external storage at start-up, because saving writes into the
        // public Pictures directory; 1 is the request code.
        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        mainFrame = (FrameLayout)findViewById(R.id.mainFrame);
        controllerAnchor = (FrameLayout)findViewById(R.id.controllerAnchor);

        viewDataLayout = (CardView)findViewById(R.id.viewDataLayout);
        viewDataLayout.setOnTouchListener(this);

        saveTextView = (TextView)viewDataLayout.findViewById(R.id.saveTextView);
        cancelTextView = (TextView)viewDataLayout.findViewById(R.id.cancelTextView);
        shareTextView = (TextView)viewDataLayout.findViewById(R.id.shareTextView);

        instaImageDialog = (ImageView)findViewById(R.id.instaImage);

        saveTextView.setTypeface(tf);
        cancelTextView.setTypeface(tf);
        shareTextView.setTypeface(tf);

        saveToGallaryButton = (LinearLayout)viewDataLayout.findViewById(R.id.saveToGallaryButton);
        shareImageButton = (LinearLayout)viewDataLayout.findViewById(R.id.shareImageButton);
        cancelDialogButton = (LinearLayout)viewDataLayout.findViewById(R.id.cancelDialogButton);
        optionalImageNameEditText = (EditText) viewDataLayout.findViewById(R.id.optionalImageNameEditText);

        optionalImageNameEditText.setTypeface(tf);

        saveToGallaryButton.setOnClickListener(this);
        shareImageButton.setOnClickListener(this);
        cancelDialogButton.setOnClickListener(this);

        videoLayout = (RelativeLayout)findViewById(R.id.videoLayout);
        dialogDarkBackground = (FrameLayout) findViewById(R.id.dialogDarkBackground);
        videoView = (VideoView)findViewById(R.id.videoView);

        media_controller = new MediaController(this);
        // The controller draws no background over the video.
        media_controller.setBackgroundColor(Color.TRANSPARENT);

        // The controller positions its playback bar relative to controllerAnchor rather than to
        // the video view itself.
        media_controller.setAnchorView(controllerAnchor);
        videoView.setMediaController(media_controller);

        shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake_edittext_anim);
        dialogViewAnim = AnimationUtils.loadAnimation(this, R.anim.dialog_view_anim);
        dialogViewGoingOffAnim = AnimationUtils.loadAnimation(this, R.anim.dialog_view_going_off);

        text = (TextView)findViewById(R.id.text);

        subtitelText = (TextView)findViewById(R.id.subtitelText);
        openInstagramText = (TextView)findViewById(R.id.openInstagramText);
        // ORing in the underline flag keeps the paint flags the text already has.
        openInstagramText.setPaintFlags(openInstagramText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        instagramURLEditText = (EditText)findViewById(R.id.instagramURLEditText);

        instagramURLEditText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press clears a non-empty field; returning false leaves the event
                // unconsumed, so the normal long-press behaviour still runs.
                if (instagramURLEditText.getText().length()>0){
                    instagramURLEditText.setText("");
                }
                return false;
            }
        });
        instagramProfileNameEditText = (EditText)findViewById(R.id.instagramProfileNameEditText);
        instagramProfileNameEditText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (instagramProfileNameEditText.getText().length()>0){
                    instagramProfileNameEditText.setText("");
                }
                return false;
            }
        });

        instagramURLEditText.setTypeface(tf);
        instagramProfileNameEditText.setTypeface(tf);

        titleText = (TextView)findViewById(R.id.titleText);
        Typeface tf2 = Typeface.createFromAsset(getAssets(), "fonts/forte.ttf");
        titleText.setTypeface(tf2);
        subtitelText.setTypeface(tf2);

        openInstagramText.setTypeface(tf);
        downloadImageButton = (Button)findViewById(R.id.downloadImageButton);
        downloadImageButton.setTypeface(tf);
        downloadProfilePicButton = (Button)findViewById(R.id.downloadProfilePicButton);
        downloadProfilePicButton.setTypeface(tf);

        downloadImageButton.setOnClickListener(this);
        downloadProfilePicButton.setOnClickListener(this);
        openInstagramText.setOnClickListener(this);

        // setStatusBarColor exists only from Lollipop on, so older devices keep the theme's status
        // bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.parseColor("#8700BA"));
        }

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.downloadImageButton:
                // An empty field only shakes, and nothing is downloaded.
                if (instagramURLEditText.getText().length()==0){
                    instagramURLEditText.startAnimation(shakeAnim);
                }else {
                    String imageLink = instagramURLEditText.getText().toString();
                    downloadImage(imageLink);
                }
                break;
            case R.id.downloadProfilePicButton:
                Log.d("Download ProfilePic", "Clicked");
                if (instagramProfileNameEditText.getText().length()==0){
                    instagramProfileNameEditText.startAnimation(shakeAnim);
                }else {
                    String profileName = instagramProfileNameEditText.getText().toString();
                    // Surrounding spaces are trimmed because the name becomes a path segment of
                    // the profile URL.
                    downloadProfilePic(profileName.trim());
                }
                break;
            case R.id.openInstagramText:
                // Opens the installed app through its launch intent, and otherwise falls back to
                // the website in whatever app handles ACTION_VIEW.
                if (appInstalledOrNot("com.instagram.android")){
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
                    startActivity(launchIntent);
                }else {
                    String url = "http://www.instagram.com";
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    startActivity(browserIntent);
                }
                break;
            case R.id.saveToGallaryButton:
                saveFileToGallary();
                break;
            case R.id.shareImageButton:
                // Shares downloadedFile, so this button has something to send only after
                // showDialog has stored a file.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT,"Share with...");
                // The cache is private to the app, so the file goes out as a content address that
                // the receiving app is granted to read.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", downloadedFile));
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("image/*");
                startActivity(Intent.createChooser(shareIntent,"Share Image"));
                break;
            case R.id.cancelDialogButton:
                // The temp file is removed only if it was never copied to the gallery, so a saved
                // download keeps its cache copy.
                if(downloadedFile.exists() && !isSaved) {
                    downloadedFile.delete();
                }
                videoView.stopPlayback();
                media_controller.hide();

                viewDataLayout.startAnimation(dialogViewGoingOffAnim);
                viewDataLayout.setLayoutAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        viewDataLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });


                // Card, dimmer and blur are all hidden here, which returns the screen to its input
                // state.
                viewDataLayout.setVisibility(View.GONE);

                dialogDarkBackground.setVisibility(View.GONE);
                // Removes the blurred overlay that showDialog put onto mainFrame.
                Blurry.delete(mainFrame);
                break;
        }
    }

    /**
     * A NameNotFoundException from the package manager means the package is not installed.
     */
    private boolean appInstalledOrNot(String packageName){
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            // The flag only shapes the returned info; reaching the next line at all is what marks
            // the package as installed.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }catch (PackageManager.NameNotFoundException e){
            app_installed = false;
        }
        return app_installed;
    }

    private void showDialog(File file){
        // Reset first, so every new result starts unsaved even when the file is null.
        isSaved = false;
        if (file==null){
            Toast.makeText(this, "Oh no... something went wrong!", Toast.LENGTH_SHORT).show();
            return;
        }

        dialogDarkBackground.setVisibility(View.VISIBLE);

        // Draws a blurred copy of mainFrame asynchronously, so the card appears over a blurred
        // screen.
        Blurry.with(MainActivity.this).async().onto(mainFrame);

        // Clears any offset left from dragging the card in an earlier dialog, so it reappears at
        // its layout position.
        viewDataLayout.setTranslationY(0f);
        viewDataLayout.setVisibility(View.VISIBLE);
        viewDataLayout.startAnimation(dialogViewAnim);

        downloadedFile = file;

        String path = file.getPath();
        // Extension from the last dot, e.g. a path ending in temp.mp4 gives ".mp4"; the task only
        // ever writes temp.jpg or temp.mp4, so one of the two branches below runs.
        String type = path.substring(path.lastIndexOf("."));

        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());

        if (type.equals(".jpg")){
            videoLayout.setVisibility(View.GONE);
            instaImageDialog.setVisibility(View.VISIBLE);
            instaImageDialog.setImageBitmap(bitmap);
        }else if (type.equals(".mp4")){
            videoLayout.setVisibility(View.VISIBLE);
            instaImageDialog.setVisibility(View.GONE);
            // The video is played straight from the cache file's URI and starts at once, with the
            // controller attached in onCreate.
            videoView.setVideoURI(Uri.fromFile(file));
            videoView.start();
        }
    }
    private void saveFileToGallary(){
        // Target folder Instsave under the public Pictures directory; it is created if missing,
        // both here and again just before writing.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Instsave");
        if(!file.exists()){
            file.mkdirs();
        }

        // Same extension rule as in showDialog: the text from the last dot of the temp file's
        // path.
        String downloadedFileType = downloadedFile.getPath().substring(downloadedFile.getPath().lastIndexOf("."));
        Log.d("Save File", "File Type: "+downloadedFileType);


        String currentFileName;
        // An empty name field gives a timestamp name made of the year, a two-digit month, the day,
        // then the hour (1-24), minute and second without padding; otherwise the typed text is
        // used as the name. Any type other than .jpg is saved with .mp4.
        if (optionalImageNameEditText.getText().toString().equals("")){
            if (downloadedFileType.equals(".jpg")){
                SimpleDateFormat df = new SimpleDateFormat("yyyyLLd_kms");
                Calendar cal = Calendar.getInstance();
                currentFileName = df.format(cal.getTime())+".jpg";
            }
            else {
                SimpleDateFormat df = new SimpleDateFormat("yyyyLLd_kms");
                Calendar cal = Calendar.getInstance();
                currentFileName = df.format(cal.getTime())+".mp4";
            }
        }else {
            if (downloadedFileType.equals(".jpg")){
                currentFileName = optionalImageNameEditText.getText().toString()+".jpg";
            }else {
                currentFileName = optionalImageNameEditText.getText().toString()+".mp4";
            }
        }



        // FileOutputStream truncates an existing file, so a file with the same name in the folder
        // is overwritten.
        File saveFile = new File(file, currentFileName);
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = new FileInputStream(downloadedFile);
            inputStream = new BufferedInputStream(inputStream, 8192);

            if(!file.exists()){
                file.mkdirs();
            }

            outputStream = new FileOutputStream(saveFile);

            int count;
            byte[] data = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((count=inputStream.read(data))>0){
                outputStream.write(data, 0, count);
            }

            outputStream.close();
            inputStream.close();

            // Set only after the whole copy succeeds, so cancel keeps the temp file only when a
            // full copy exists.
            isSaved = true;
            Toast.makeText(this, "Saved to gallary", Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            // Nothing was saved: the download stays unsaved and no scan is asked for.
            Toast.makeText(this, "Oh no... something went wrong!", Toast.LENGTH_SHORT).show();
            return;
        }finally {
            // Closes whatever was opened when the copy failed part-way; after a success the
            // streams were already closed above.
            try {
                if (outputStream != null) outputStream.close();
                if (inputStream != null) inputStream.close();
            }catch (IOException e){}
        }


        // Asks the media scanner to index the new file so that gallery apps list it.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(saveFile);
        intent.setData(contentUri);
        this.sendBroadcast(intent);

        Log.d("Save File", "From File "+downloadedFile.getPath());
        Log.d("Save File", "To File "+  saveFile.getPath());

    }

    private void downloadImage(String imageURL){
        // Only text containing the site's https root is accepted; the empty type makes the task
        // fetch the post's own media.
        if (imageURL.contains("https://www.instagram.com/")){
            DownloadFromInstagram d = new DownloadFromInstagram();
            d.execute(imageURL, "");
        }else {
            instagramURLEditText.startAnimation(shakeAnim);
            Snackbar.make(mainFrame, "Not a valid URL", Snackbar.LENGTH_SHORT).show();
        }
    }
    private void downloadProfilePic(String profileName){
        String rootURL= "https://www.instagram.com/";
        // The profile page address is the site root, the name and a trailing slash, e.g. the name
        // abc ends in /abc/; the profilePicture type picks the profile branch in the task.
        String profileURL = rootURL+profileName;
        profileURL = profileURL+"/";

        Log.d("Download ProfilePic", profileURL);

        DownloadFromInstagram d = new DownloadFromInstagram();
        d.execute(profileURL, "profilePicture");
    }

    /*
     * Params: the Instagram page URL and the download type ("profilePicture" or "").
     * Downloads the linked media into the cache directory.
     */
    private class DownloadFromInstagram extends AsyncTask<String, Integer, File>{
        /**
         * A flag that doInBackground does not read; cancellation is checked through isCancelled().
         */
        boolean cancelled = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by back or outside taps, so its Cancel button is the
            // only way out. That button calls cancel(true), which interrupts the task, and a
            // cancelled AsyncTask gets onCancelled instead of onPostExecute, so no card appears.
            progressDialog = new ProgressDialog(MainActivity.this);
            // A maximum of 100 matches the percent values passed to publishProgress.
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    cancel(true);
                }
            });
            progressDialog.show();
        }

        @Override
        protected File doInBackground(String... params) {
            // Callers always pass two parameters, the page URL and the type, so index 1 exists.
            String downloadType = params[1];
            InputStream inputStream;
            BufferedInputStream bis;
            String instagramURL = null;
            String temp = null;
            String profilePictureUrl = null;
            File f1 = null;
            // Skips all network work if cancel arrived before the task began running.
            if (!isCancelled()){
                try {
                    URL instagramURLConnectionURL = new URL(params[0]);
                    //Open Connection to Instagram URL
                    HttpURLConnection instagramConnection = (HttpURLConnection) instagramURLConnectionURL.openConnection();
                     /* Input Stream of the URL. These data will be processed for
                     * extracting the link of file that needs to be downloaded
                     */
                    InputStream instagramDataStream = instagramConnection.getInputStream();
                    BufferedReader instagramDataStreamReader = new BufferedReader(
                            new InputStreamReader(instagramDataStream));
                    StringBuilder sb = new StringBuilder();
                    // Collects the whole page into one string, one newline per line read, so the
                    // tag searches below can span the full document.
                    while ((temp = instagramDataStreamReader.readLine())!=null){
                        //Read the whole page
                        sb.append(temp + "\n");
                    }
                    temp = sb.toString();
                    instagramDataStreamReader.close();

                    //If instagram url is video
                    if (temp.contains("<meta property=\"og:video\" content=\"")){

                        String whatToFind = "<meta property=\"og:video\" content=\"";
                        String substring = temp.substring(temp.indexOf(whatToFind));
                        // The searched prefix is 35 characters long, so index 35 is where the
                        // address starts. The tag ends like content="ADDR" />, so stopping 3
                        // characters before the first > drops the closing quote, the space and the
                        // slash.
                        instagramURL = substring.substring(35, substring.indexOf(">")-3);

                        URL url = new URL(instagramURL);

                        // The content length from a separate connection serves as the divisor for
                        // the progress percentage.
                        final int fileLength = url.openConnection().getContentLength();

                        inputStream = url.openStream();
                        bis = new BufferedInputStream(inputStream, 8192);


                        // Creates the gallery folder ahead of time; the download itself goes to
                        // the cache.
                        File dataStorageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) +"/Instsave" );
                        if(!dataStorageFile.exists()){
                            dataStorageFile.mkdirs();
                        }
                        // A fixed name in the cache means each new video download replaces the
                        // previous one; deleteOnExit also marks it for removal when the VM exits.
                        f1 = new File(getCacheDir(), "temp.mp4");
                        f1.deleteOnExit();

                        OutputStream outputStream = new FileOutputStream(f1);

                        byte[] data = new byte[1024];
                        long total = 0;
                        int count;


                        while ((count=bis.read(data))>0){
                            outputStream.write(data, 0, count);
                            total += count;
                            // Percent done, e.g. 256 KB read of 1024 KB gives 25; total is a long,
                            // so total*100 does not overflow an int.
                            int percent = (int)((total*100)/fileLength);
                            publishProgress(percent);
                        }

                        outputStream.close();
                        bis.close();
                    }else if (temp.contains("<meta property=\"og:image\" content=\"")){
                        if (downloadType.equals("profilePicture")){
                            // The search starts at the shared-data script, then finds the
                            // profile_pic_url_hd key and takes the text up to the next quote as
                            // the picture address. A missing marker makes indexOf return -1 and
                            // substring throw, which the catch below handles.
                            String substring = temp.substring(temp.indexOf("<script type=\"text/javascript\">window._sharedData = {\""));
                            String substring2 = substring.substring(substring.indexOf("profile_pic_url_hd\":\""));
                            profilePictureUrl = substring2.substring("profile_pic_url_hd\":\"".length());
                            profilePictureUrl = profilePictureUrl.substring(0, profilePictureUrl.indexOf("\""));
                            URL url = new URL(profilePictureUrl);

                            final int fileLength = url.openConnection().getContentLength();

                            inputStream = url.openStream();
                            bis = new BufferedInputStream(inputStream, 1024);


                            File dataStorageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) +"/Instsave" );
                            if(!dataStorageFile.exists()){
                                dataStorageFile.mkdirs();
                            }
                            f1 = new File(getCacheDir(), "temp.jpg");
                            f1.deleteOnExit();

                            OutputStream outputStream = new FileOutputStream(f1);

                            byte[] data = new byte[8192];
                            long total = 0;
                            int count;


                            while ((count=bis.read(data))>0){
                                Log.d("Test", String.valueOf(count));
                                outputStream.write(data, 0, count);
                                total += count;
                                int percent = (int)((total*100)/fileLength);
                                publishProgress(percent);
                            }

                            outputStream.close();
                            bis.close();
                        }else {
                            String substring = temp.substring(temp.indexOf("<meta property=\"og:image\" content=\""));
                            // The og:image prefix also has 35 characters, so the same offsets cut
                            // out the image address.
                            instagramURL = substring.substring(35, substring.indexOf(">")-3);

                            URL url = new URL(instagramURL);

                            final int fileLength = url.openConnection().getContentLength();

                            inputStream = url.openStream();
                            bis = new BufferedInputStream(inputStream, 1024);


                            File dataStorageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) +"/Instsave" );
                            if(!dataStorageFile.exists()){
                                dataStorageFile.mkdirs();
                            }
                            // The same temp.jpg is used as in the profile branch, so image
                            // downloads of either kind replace each other.
                            f1 = new File(getCacheDir(), "temp.jpg");
                            f1.deleteOnExit();

                            OutputStream outputStream = new FileOutputStream(f1);

                            byte[] data = new byte[1024];
                            long total = 0;
                            int count;


                            while ((count=bis.read(data))>0){
                                outputStream.write(data, 0, count);
                                total += count;
                                int percent = (int)((total*100)/fileLength);
                                publishProgress(percent);
                            }

                            outputStream.close();
                            bis.close();
                        }
                    }

                    //Mediascanner
                    if (f1 != null) {
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.fromFile(f1);
                        intent.setData(contentUri);
                        sendBroadcast(intent);
                    }

                    Log.d("Instagram Download", "Data: "+instagramURL);

                    // f1 stays null when the page has neither meta tag, and that also ends as the
                    // error toast in showDialog.
                    return f1;
                } catch (IOException | StringIndexOutOfBoundsException e) {
                    // A page without the expected tag or key ends here too, and is shown as a failure.
                    e.printStackTrace();
                }

                return null;
            }else {

                return null;
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread with the value sent by publishProgress.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            // Progress is forced to 100 and the dialog closed before the result is shown; a null
            // file from any failure becomes the error toast in showDialog.
            progressDialog.setProgress(100);
            progressDialog.dismiss();

                showDialog(file);

        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d("Motion", String.valueOf(event.getAction()));
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Enlarges the card slightly while it is held and records where the finger grabbed
                // it.
                v.setScaleY(1.05f);
                v.setScaleX(1.05f);
                dY = v.getY() - event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                v.setScaleX(1f);
                v.setScaleY(1f);
                // falls through to move the view to the release position
            case MotionEvent.ACTION_MOVE:
                // New top is the raw finger Y plus dY, e.g. a card at 400 grabbed at 600 gives dY
                // -200, and a finger at 650 moves it to 450; a duration of 0 makes it follow the
                // finger at once.
                v.animate().y(event.getRawY()+dY).setDuration(0).start();
                break;
            default:
                // Other actions are left unconsumed for the view's default handling.
                return false;
        }
        // Consuming ACTION_DOWN is what makes the later MOVE and UP events reach this listener.
        return true;
    }
}
