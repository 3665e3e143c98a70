/*
 * Shows one remote audio file, named by the "fileID" intent extra, and offers to play it, add it
 * to a playlist or download it. When online, onCreate calls getFileInfo, and a successful response
 * goes to parseInfo, which fills the info and ID3 tables, builds the download filename and adds
 * the menu buttons. parseInfo also calls getPreview when no previewUrl came with the file, and
 * setUpThumb when a thumbnailUrl did; setUpThumb hands an image URL to getThumb, which falls back
 * to getThumbSecond, and both end in setThumb. The buttons read the fields that parseInfo and
 * getPreview set. A failed lookup or an unsupported type closes the screen with a toast.
 */
package com.dalravik.music4shared;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.InputStream;
import java.util.Iterator;
import java.util.TreeMap;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ViewMusic extends ActivityHeader{

    private Context context;
    private Activity activity;
    private Preference preference;
    private JUtil jUtil;
    /**
     * Read from the intent only when online. It goes into every request URL and is the key for
     * playlist and download rows.
     */
    private String fileID;
    private String mimeType;
    /**
     * title and thumbnailUrl start empty, so the playlist row and the player get "" rather than
     * null when the response lacks them.
     */
    private String title = "";
    private String thumbnailUrl = "";
    private Resources resources;
    private Toolbar toolbar;
    private DisplayMetrics metrics;
    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appbarLayout;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private ImageView imageThumb;
    private NestedScrollView nestedScroll;
    private CircularProgressBar progressBar;
    private TextView txtTitle;
    private LinearLayout adtop,adbottom;
    private TableLayout tableLayout,tableLayoutid3;
    private TextView id3;
    private TabRow tabRow;
    /**
     * Built in parseInfo only when the response has a "name"; passed to the download record as the
     * saved file's name.
     */
    private String filename;
    /**
     * Stays null until parseInfo copies it from the response or getPreview takes it from a
     * redirect, so every button checks it before use.
     */
    private String previewUrl;
    private FloatingActionMenu optionMenu;
    private NetUtils netUtils;

    /**
     * Both come from SmartUtils in onCreate and are used only to print the "modified" date.
     */
    private DateTimeZone timeZone;
    private DateTimeFormatter formatter;
    private DownloadUtils downloadUtils;
    private DownloadDB downloadDB;
    private PlaylistDB playlistDB;
    private MainPlayListDB mainPlayListDB;

    /**
     * Sets up the toolbar, the views and the helper objects, then looks up the file only if the
     * device is online.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_music);
        context = this;
        activity = this;
        resources = getResources();
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(resources.getString(R.string.view_music_title));
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        netUtils = new NetUtils(this);
        preference = new Preference(this);
        jUtil = new JUtil();

        SmartUtils smartUtils =new SmartUtils(this);
        downloadUtils = new DownloadUtils(this);
        downloadDB = new DownloadDB(this);
        playlistDB = new PlaylistDB(this);
        mainPlayListDB = new MainPlayListDB(this);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        appbarLayout = findViewById(R.id.appbarLayout);
        // The app bar starts collapsed and without animation, and the collapsing title stays off
        // until setThumb has an image to show above it.
        appbarLayout.setExpanded(false,false);
        collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbarLayout.setTitleEnabled(false);
        View connection = findViewById(R.id.connection);
        imageThumb = findViewById(R.id.imageThumb);
        nestedScroll = findViewById(R.id.nestedScroll);
        LinearLayout adView = findViewById(R.id.adView);
        progressBar = findViewById(R.id.progressBar);
        txtTitle = findViewById(R.id.txtTitle);
        adtop = findViewById(R.id.adtop);
        adbottom = findViewById(R.id.adbottom);
        tableLayout = findViewById(R.id.tableLayout);
        tableLayoutid3 = findViewById(R.id.tableLayoutid3);
        id3 = findViewById(R.id.id3);
        ViewGroup cardViewInfo = findViewById(R.id.cardViewInfo);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        optionMenu = findViewById(R.id.optionMenu);
        // The option menu's buttons are added later by parseInfo. Here it only gets its icon and
        // closes on a touch outside it.
        optionMenu.setAnimated(false);
        optionMenu.setClosedOnTouchOutside(true);
        Vector vector = new Vector();
        Drawable drawable = vector.getDrawable(this,resources,R.drawable.option_menu);
        optionMenu.getMenuIconView().setImageDrawable(drawable);

        timeZone = smartUtils.timeZone();
        formatter = smartUtils.formatter(timeZone);
        tabRow = new TabRow(inflater,cardViewInfo);

        // Offline, the connection notice replaces the content and no request is made, so fileID
        // stays null.
        if(!netUtils.isOnline()){
            connection.setVisibility(View.VISIBLE);
            nestedScroll.setVisibility(View.GONE);
        }else{
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();
            fileID = getIntent().getStringExtra("fileID");
            getFileInfo();
        }

    }

    /**
     * Requests the file record and either passes it to parseInfo or closes the screen. The
     * progress bar is shown here and hidden in both callbacks.
     */
    private void getFileInfo(){
        progressBar.setVisibility(View.VISIBLE);
        // addFields asks the server to include the exif and id3 blocks that parseInfo reads.
        final String url = netUtils.serverUrl() + "/v1_1/files/"+ fileID +"?addFields=exif,id3&locale=en-US";

        // The token is computed from this exact URL, so each endpoint needs its own. The
        // interceptor adds these headers to the request.
        String token = netUtils.oauth(url);
        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", token);

        OkHttpClient.Builder builder = netUtils.builder();
        builder.addInterceptor(new NetInterceptor(params));
        builder.followRedirects(false);

        NetInterface net = netUtils.retrofit(netUtils.serverUrl(),builder).create(NetInterface.class);
        net.fourApi(url).enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                String body = netUtils.getBody(response);
                String error = "";
                // isError starts true, so a null body, a JSON parse error and a body without "id"
                // all end in the close branch below.
                boolean isError = true;
                if(body!=null){
                    try{
                        JSONObject jsonObject = new JSONObject(body);
                        // The presence of "id" is the only test for success; parseInfo then checks
                        // the mime type itself.
                        if(jUtil.has(jsonObject,"id")){
                            isError = false;
                            parseInfo(jsonObject);
                            error = "";
                        }else{
                            // The detail is built from whichever fields exist. For example,
                            // message "Not found" and code "404" give "Not found\nCode : 404",
                            // which goes into the view_music_invalid string.
                            if(jUtil.has(jsonObject,"message"))
                                error += jsonObject.getString("message");

                            if(jUtil.has(jsonObject,"code"))
                                error += "\nCode : " + jsonObject.getString("code");
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }

                // Leaving the screen is always paired with the slide-left/slide-right animation,
                // here and at every other exit.
                if(isError){
                    showInfo(resources.getString(R.string.view_music_invalid, error));
                    finish();
                    overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
                }

            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                // A network failure has no server detail, so the formatted message gets an empty
                // string.
                progressBar.setVisibility(View.GONE);
                showInfo(resources.getString(R.string.view_music_invalid, ""));
                finish();
                overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
            }
        });
    }

    /**
     * Only "audio/mpeg" (compared case-insensitively) is shown. Any other type, a missing mimeType
     * or a JSON error closes the screen with a toast. The detail passed in that case is always
     * empty.
     */
    private void parseInfo(JSONObject jsonObject){
        String error = "";
        try {
            if(jUtil.has(jsonObject,"mimeType")){
                mimeType = jsonObject.getString("mimeType");
                if(StringUtils.equalsIgnoreCase(mimeType,"audio/mpeg")){
                    nestedScroll.setVisibility(View.VISIBLE);
                    optionMenu.setVisibility(View.VISIBLE);
                    // The top banner goes in as soon as the content is shown; the bottom banner
                    // waits until the ID3 branch has run.
                    adSakti.fbBanner50(adtop);

                    if(jUtil.has(jsonObject,"name")){
                        title = jsonObject.getString("name");
                        toolbar.setTitle(title);
                        txtTitle.setText(title);
                        tableLayout.addView(tabRow.add(resources.getString(R.string.view_music_name), title));

                        String extension;
                        // The saved name is fileID, an underscore and the cleaned base name,
                        // capped at 100 characters, then the original extension. For example,
                        // fileID "abc" and title "My Song (Live).mp3" give
                        // "abc_My_Song__Live_.mp3", because the spaces and parentheses are outside
                        // letters, digits, dot and hyphen.
                        extension = FilenameUtils.getExtension(title);
                        filename = FilenameUtils.getBaseName(title);
                        filename = filename.replaceAll("[|?*<\":>+\\[\\]/']", "_");
                        filename = filename.replaceAll("[^a-zA-Z0-9.-]", "_");
                        filename = fileID + "_" + filename;
                        // The cap is applied before the extension is added, so the full name can
                        // be 100 characters plus the dot and extension.
                        if(filename.length() > 100)filename = filename.substring(0,100);
                        filename = filename + "." + extension;
                    }

                    // setUpThumb runs only when a thumbnail URL exists, and the URL is kept as the
                    // fallback that setUpThumb and getThumbSecond use.
                    if(jUtil.has(jsonObject,"thumbnailUrl")){
                        thumbnailUrl = jsonObject.getString("thumbnailUrl");
                        setUpThumb();
                    }

                    if(jUtil.has(jsonObject,"modified")){
                        // The "modified" string is parsed by Joda and moved into the device time
                        // zone from SmartUtils before it is formatted.
                        DateTime date = new DateTime(jsonObject.getString("modified"),timeZone);
                        tableLayout.addView(tabRow.add(resources.getString(R.string.view_music_date), formatter.print(date)));
                    }

                    tableLayout.addView(tabRow.add(resources.getString(R.string.view_music_type),mimeType));

                    //id3
                    boolean isID3 = false;
                    // Each key of the id3 object becomes a row, in the order its iterator returns
                    // the keys; the section header and table stay hidden when there is no id3
                    // block.
                    if(jUtil.has(jsonObject,"id3")){
                        isID3 = true;
                        id3.setVisibility(View.VISIBLE);
                        id3.setText(resources.getString(R.string.view_music_id3));
                        tableLayoutid3.setVisibility(View.VISIBLE);
                        JSONObject jinfo = jsonObject.getJSONObject("id3");
                        Iterator<String> iter = jinfo.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String val = jinfo.getString(key);
                            // Empty values and the literal "0" are dropped, so a zero year or
                            // bitrate adds no row.
                            if(val.length() != 0 && !StringUtils.equals(val,"0")){
                                String keyCap = StringUtils.capitalize(key);
                                // Examples: bitrate "320" shows as "320 kbps"; year "99" is
                                // blanked and skipped below; "samplerate" is relabelled "Sample
                                // Rate"; length "215000" is divided by 1000 to 215 seconds and
                                // shows as "3:35". Any other key is only capitalised, so "artist"
                                // becomes "Artist".
                                if("bitrate".equals(key))val += " kbps";
                                if("year".equals(key) && val.length() < 4)val = "";
                                if("samplerate".equals(key))keyCap = "Sample Rate";
                                if("length".equals(key))
                                    val = DateUtils.formatElapsedTime(Long.parseLong(val) / 1000);
                                if(!TextUtils.isEmpty(val)){
                                    tableLayoutid3.addView(tabRow.add(keyCap,val));
                                }
                            }
                        }
                    }

                    // Without ID3 rows the bottom slot gets the 250 banner, and with them the 50
                    // banner.
                    if(!isID3){
                        adbottom.setVisibility(View.VISIBLE);
                        adSakti.fbBanner250(adbottom);
                    }else{
                        adbottom.setVisibility(View.VISIBLE);
                        adSakti.fbBanner50(adbottom);
                    }

                    // If the record has no previewUrl, getPreview fills it later by an async call,
                    // so a button tapped before that call returns still sees it as missing.
                    if(jUtil.has(jsonObject,"previewUrl")){
                        previewUrl = jsonObject.getString("previewUrl");
                    }else{
                        getPreview();
                    }

                    //add playlist
                    Vector vector = new Vector();
                    // Each button runs its action only when showInterstitial returns false; when
                    // an ad is shown, that tap does nothing else and the user must tap again.
                    FloatingActionButton fab_add = new FloatingActionButton(this);
                    fab_add.setImageDrawable(vector.getDrawable(this,resources,R.drawable.playlist_add));
                    fab_add.setButtonSize(FloatingActionButton.SIZE_MINI);
                    fab_add.setColorNormal(ContextCompat.getColor(this,R.color.fab));
                    fab_add.setLabelText(resources.getString(R.string.view_music_add_pls));
                    fab_add.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(!adSakti.showInterstitial()){
                                optionMenu.close(true);
                                if(previewUrl == null || previewUrl.isEmpty()){
                                    showInfo(resources.getString(R.string.view_music_download_url_not_found));
                                }else{
                                    DialogSelectPlaylist selectPlaylist = new DialogSelectPlaylist(context);
                                    // The dialog reports the chosen playlist id, and savePlaylist
                                    // stores this file in it.
                                    selectPlaylist.SelectListener(new DialogSelectPlaylist.SelectListener(){
                                        @Override
                                        public void onSelect(int idpls) {
                                            savePlaylist(idpls);
                                        }
                                    });
                                    selectPlaylist.show();
                                }
                            }
                        }
                    });
                    optionMenu.addMenuButton(fab_add);

                    //play
                    FloatingActionButton fab_play = new FloatingActionButton(this);
                    fab_play.setImageDrawable(vector.getDrawable(this,resources,R.drawable.play));
                    fab_play.setButtonSize(FloatingActionButton.SIZE_MINI);
                    fab_play.setColorNormal(ContextCompat.getColor(this,R.color.fab));
                    fab_play.setLabelText(resources.getString(R.string.view_music_play));
                    fab_play.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(!adSakti.showInterstitial()){
                                optionMenu.close(true);
                                if(previewUrl == null || previewUrl.isEmpty()){
                                    showInfo(resources.getString(R.string.view_music_download_url_not_found));
                                }else{
                                    // The player gets the file id under the key "fileId", not the
                                    // "fileID" key this screen reads, along with the title and
                                    // thumbnail URL.
                                    Intent intent = new Intent(context, MusicPlayer.class);
                                    intent.putExtra("fileId", fileID);
                                    intent.putExtra("title",title);
                                    intent.putExtra("thumbnailUrl",thumbnailUrl);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                }
                            }
                        }
                    });
                    optionMenu.addMenuButton(fab_play);

                    //download
                    if(!preference.isGhost()){
                        FloatingActionButton fab_download = new FloatingActionButton(this);
                        fab_download.setImageDrawable(vector.getDrawable(this,resources,R.drawable.download_white));
                        fab_download.setButtonSize(FloatingActionButton.SIZE_MINI);
                        fab_download.setColorNormal(ContextCompat.getColor(this,R.color.fab));
                        fab_download.setLabelText(resources.getString(R.string.view_music_download));
                        optionMenu.addMenuButton(fab_download);
                        fab_download.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(!adSakti.showInterstitial()){
                                    optionMenu.close(true);
                                    setDownload();
                                }
                            }
                        });
                    }

                    // The menu opens once, after all buttons are in, so the user sees the choices
                    // right away.
                    optionMenu.open(true);
                    new RateMe(this);
                }else{
                    // A different type, such as "audio/flac", is put into the message so the toast
                    // names the type that was rejected.
                    showInfo(resources.getString(R.string.view_music_invalid, mimeType));
                    finish();
                    overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
                }

            }else{
                // No mimeType field: the message gets the still-empty error string.
                showInfo(resources.getString(R.string.view_music_invalid, error));
                finish();
                overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
            }
        } catch (JSONException e) {
            showInfo(resources.getString(R.string.view_music_invalid, error));
            finish();
            overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
        }
    }

    /**
     * Adds this file to the chosen playlist unless playlistDB already has that fileID and playlist
     * id pair. After the first successful insert into a playlist with no cover, this file's
     * thumbnail becomes its cover.
     */
    private void savePlaylist(int idpls){
        boolean exists = playlistDB.exists(fileID,idpls);
        if(exists){
            showInfo(resources.getString(R.string.view_music_exists_in_pls));
        }else{
            boolean insert = playlistDB.add(idpls,fileID,title,thumbnailUrl);
            if(insert){
                showInfo(resources.getString(R.string.view_music_pls_success));
                String thumb = mainPlayListDB.getThumb(idpls);
                // An existing cover is never replaced; only a null or empty one is filled.
                if(thumb == null || thumb.isEmpty()){
                    mainPlayListDB.updateThumb(idpls,thumbnailUrl);
                }
            }else{
                showInfo(resources.getString(R.string.view_music_pls_failed));
            }
        }
    }

    /**
     * If downloadUtils already knows this fileID, only the progress dialog is shown and nothing is
     * added again. Otherwise it needs previewUrl as the source and writes a download row before
     * asking the validator.
     */
    private void setDownload(){
        boolean exists = downloadUtils.exists(fileID);
        if(exists){
            DownloadProgress downloadProgress = new DownloadProgress(this,fileID);
            downloadProgress.show();
        }else{
            if(previewUrl == null || previewUrl.isEmpty()){
                showInfo(resources.getString(R.string.view_music_download_url_not_found));
            }else{
                // The row takes its save folder and tree URI from the current preferences, so
                // changing them later does not move this download.
                downloadDB.add(fileID,filename,previewUrl,preference.getSavePath(),preference.getTreeUri(),0L,thumbnailUrl,mimeType);

                // The service is started only when validator approves this fileID. The progress
                // dialog opens either way, unless validator has dropped the row (missing folder).
                boolean run = downloadUtils.validator(fileID);
                if(run){
                    Intent intent = new Intent(context,DownloadServices.class);
                    intent.setAction(DownloadServices.DOWNLOAD_START);
                    intent.putExtra("fileID",fileID);
                    startService(intent);
                }

                // The dialog opens only if the row still exists after validator, which is checked
                // again rather than assumed from the add above.
                if(downloadDB.exists(fileID)){
                    DownloadProgress downloadProgress = new DownloadProgress(this,fileID);
                    downloadProgress.show();
                }

            }
        }
    }

    /**
     * Asks the preview endpoint for this file and keeps the redirect target as previewUrl. Nothing
     * else is shown or changed, so on failure previewUrl stays null and the buttons report that
     * the URL was not found.
     */
    private void getPreview(){
        progressBar.setVisibility(View.VISIBLE);
        final String url = netUtils.serverUrl() + "/v1_2/files/"+ fileID +"/preview?locale=en-US";

        String token = netUtils.oauth(url);
        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", token);

        OkHttpClient.Builder builder = netUtils.builder();
        builder.addInterceptor(new NetInterceptor(params));
        // Redirects are off, so the response keeps the redirect and its Location header instead of
        // OkHttp following it and returning the media itself.
        builder.followRedirects(false);

        NetInterface net = netUtils.retrofit(netUtils.serverUrl(),builder).create(NetInterface.class);
        net.fourApi(url).enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                String loc = response.headers().get("Location");
                // Only an absolute http or https location is kept; a relative or missing one
                // leaves previewUrl unchanged.
                if(loc != null && !loc.isEmpty() && StringUtils.startsWith(loc,"http")){
                    previewUrl = loc;
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Asks for the small ("sm") thumbnail and uses the redirect target as the image URL. If there
     * is no usable Location header, or the request fails, it falls back to the thumbnailUrl from
     * the file record.
     */
    private void setUpThumb() {
        progressBar.setVisibility(View.VISIBLE);
        final String url = netUtils.serverUrl() + "/v1_2/files/"+ fileID +"/thumbnails/sm";
        String token = netUtils.oauth(url);
        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", token);

        OkHttpClient.Builder builder = netUtils.builder();
        builder.addInterceptor(new NetInterceptor(params));
        builder.followRedirects(false);

        NetInterface net = netUtils.retrofit(netUtils.serverUrl(),builder).create(NetInterface.class);
        net.fourApi(url).enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                String loc = response.headers().get("Location");
                if(loc == null || loc.isEmpty() || !StringUtils.startsWith(loc,"http")){
                    getThumb(thumbnailUrl);
                }else{
                    getThumb(loc);
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                getThumb(thumbnailUrl);
            }
        });
    }

    /**
     * Loads url as a bitmap with Glide, caching both the source and the result on disk, and gives
     * the result to setThumb. A failed load starts getThumbSecond, which fetches thumbnailUrl
     * directly.
     */
    public void getThumb(String url){
        try {
            RequestOptions requestOptions  = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(this).asBitmap().load(url).apply(requestOptions).
                    listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // The fallback always fetches thumbnailUrl, even when url was the
                            // redirect target. Returning false lets Glide go on with its normal
                            // failure handling of the target.
                            getThumbSecond();
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                            setThumb(resource);
                        }
                    });
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }
    }

    /**
     * Downloads thumbnailUrl itself through Retrofit and decodes it with BitmapFactory. It runs
     * only after Glide fails, and it shows nothing if the response fails or the bytes do not
     * decode.
     */
    private void getThumbSecond(){
        Uri uri = Uri.parse(thumbnailUrl);
        String base = uri.getScheme() + "://" + uri.getHost();

        OkHttpClient.Builder builder = netUtils.builder();
        NetInterface netInterface = netUtils.retrofit(base,builder).create(NetInterface.class);
        netInterface.image(thumbnailUrl).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (!response.isSuccessful() || response.body() == null)return;
                InputStream inputStream = response.body().byteStream();
                if(inputStream != null){
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    if(bitmap != null){
                        setThumb(bitmap);
                    }
                }
                response.body().close();
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {}
        });
    }

    /**
     * Shows the bitmap in the header, turns on the collapsing title and expands the app bar. It
     * then tints the status and navigation bars with a color taken from the image.
     */
    private void setThumb(Bitmap bitmap){
        imageThumb.setImageBitmap(bitmap);
        collapsingToolbarLayout.setTitleEnabled(true);
        // For a portrait or square image the app bar is pre-scrolled by a third of the screen
        // height, for example 640 px on a 1920 px display, so the view opens partway down the
        // image. post() delays this until after layout.
        if(bitmap.getWidth() <= bitmap.getHeight()){
            appbarLayout.post(new Runnable() {
                @Override
                public void run() {
                    int h = metrics.heightPixels;
                    int mid = h / 3;
                    AppBarLayout.Behavior behavior = (AppBarLayout.Behavior)
                            ((CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams())
                                    .getBehavior();
                    // A dy of mid is passed as if the user had scrolled that far, so the behavior
                    // moves the bar through its usual offset logic.
                    if (behavior != null) behavior.onNestedPreScroll(coordinatorLayout, appbarLayout, null, 0, mid, new int[]{0, 0},0);
                }
            });
        }
        appbarLayout.setExpanded(true, true);

        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                int defaultColor = ContextCompat.getColor(activity, android.R.color.black);
                // The muted palette color, or black if there is none, is used for the system bars
                // only on API 21 and above, where setStatusBarColor exists.
                int statusbarColor = palette.getMutedColor(defaultColor);
                if (Build.VERSION.SDK_INT >= 21){
                    getWindow().setStatusBarColor(statusbarColor);
                    getWindow().setNavigationBarColor(statusbarColor);
                }
                // A single space hides the collapsing title while the image is visible; an empty
                // string would make the layout fall back to the toolbar title.
                collapsingToolbarLayout.setTitle(" ");
                appbarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    // -1 means not yet read; the range is read on the first offset change and
                    // cached for the listener's life.
                    int scrollRange = -1;
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout1, int verticalOffset) {
                        if (scrollRange == -1)scrollRange = appBarLayout1.getTotalScrollRange();
                        // verticalOffset runs from 0 when expanded to minus the scroll range when
                        // collapsed. With a range of 600, an offset of -450 leaves 150, under 160,
                        // so the title and the primaryDark bar colors appear.
                        if (scrollRange + verticalOffset < 160) {
                            collapsingToolbarLayout.setTitle(title);
                            if (Build.VERSION.SDK_INT >= 21){
                                getWindow().setStatusBarColor(ContextCompat.getColor(activity,R.color.colorPrimaryDark));
                                getWindow().setNavigationBarColor(ContextCompat.getColor(activity,R.color.colorPrimaryDark));
                            }
                        } else {
                            collapsingToolbarLayout.setTitle(" ");
                            if (Build.VERSION.SDK_INT >= 21){
                                getWindow().setStatusBarColor(statusbarColor);
                                getWindow().setNavigationBarColor(statusbarColor);
                            }
                        }
                    }
                });
            }
        });

    }

    /**
     * Every message, errors included, is shown as a long toast.
     */
    private void showInfo(String error){
        Toast.makeText(this,error,Toast.LENGTH_LONG).show();
    }

    /**
     * Back closes the screen only when no interstitial is shown; otherwise the ad is shown and the
     * screen stays open.
     */
    @Override
    public void onBackPressed() {
        if(!adSakti.showInterstitial()){
            finish();
            overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
        }
    }

    /**
     * The toolbar's up arrow acts like Back and is consumed either way, since it returns true even
     * when an ad is shown instead.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                if(!adSakti.showInterstitial()){
                    finish();
                    overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
