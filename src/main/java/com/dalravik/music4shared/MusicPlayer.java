/*
 * Runs a full-screen audio player that plays either one file or a stored playlist through a single
 * ExoPlayer and mirrors playback in a media-style notification. The launch intent picks the mode:
 * a fileId plays one track, a playlistId loads rows from PlaylistDB and steps through them by the
 * position index. Each track's source is tried in order: a downloaded local path, then a preview
 * URL, then a server request whose redirect Location header supplies the stream URL. A player
 * listener and a Runnable that reposts itself on the handler keep the seek bar, time labels and
 * notification in step. Notification buttons send commands to MusicServices, and commands arrive
 * back through an ACTION_UPDATE broadcast receiver; one shared notification builder is changed in
 * place and reposted under one id.
 */
package com.dalravik.music4shared;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Owns one SimpleExoPlayer for its whole life; finishPlaying releases it and nothing recreates it,
 * so each path that calls finishPlaying also finishes the activity straight after.
 */
public class MusicPlayer extends AppCompatActivity {

    static{
        // Runs once when the class loads, before any layout is inflated, so that AppCompat can
        // load vector drawables referenced from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private Context context;
    private Resources resources;
    private Handler handler;
    private NotificationManager notificationManager;
    /**
     * Serves as the notification id, as the channel id in string form, and as the request code of
     * the content PendingIntent; each cancel call depends on it too.
     */
    private int NOTIFICATION_ID = 9595;
    private NotificationCompat.Builder notificationBuilder;
    private MediaSessionCompat mediaSession;
    private Preference preference;
    /**
     * updatePausePlay and updateProgress do nothing while this is true, and the receiver's play
     * command checks it; playPosition clears it before each track.
     */
    private boolean hasFinish = false;
    /**
     * Set in onCreate when a playlist id arrives; it enables next and previous, auto-advance at
     * track end and the shuffle toggle.
     */
    private boolean hasPlaylist = false;
    /**
     * Set in onCreate for single-file launches; a failed source lookup closes the player only in
     * this mode.
     */
    private boolean hasFileId = false;
    /**
     * Index into playArray of the current track, moved by the next and previous buttons,
     * notification commands and track end, and checked against the list size in playPosition.
     */
    private int position = 0;
    /**
     * Records whether playArray currently holds the shuffled order, so setShuffle knows which
     * order to reload next.
     */
    private boolean hasShuffle = false;

    private PlaylistDB playlistDB;
    /**
     * Playlist rows, each a map read with the keys fileID, title and thumb.
     */
    private ArrayList<HashMap<String,String>> playArray;
    private NetUtils netUtils;
    private DownloadUtils downloadUtils;

    private ImageView mPauseButton;
    private ImageView mFfwdButton;
    private ImageView mRewButton;
    private ImageView mNextButton;
    private ImageView mPrevButton;
    private CircularProgressBar progressBar;
    private RotateAnimation animation;
    private TextView nameTrack;
    private ImageView shuffle;
    private ImageView imageTrack;
    private AdSakti adSakti;

    /**
     * Rewind and fast-forward steps in milliseconds, added to the current position when the
     * buttons are pressed.
     */
    public static final int DEFAULT_REWIND_MS      = 5000;
    public static final int DEFAULT_FAST_FORWARD_MS = 15000;
    private SimpleExoPlayer player;
    private SeekBar mProgress;
    private TextView mEndTime;
    private TextView mCurrentTime;
    /**
     * mFormatter writes into this builder; stringForTime empties it before each call so results
     * don't pile up.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;

    private Drawable playIcon;
    private Drawable pauseIcon;
    private Bitmap iconBitmap;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.music_player);

        context = this;
        resources = getResources();
        netUtils = new NetUtils(this);
        preference = new Preference(this);
        downloadUtils = new DownloadUtils(this);
        playlistDB = new PlaylistDB(this);

        // Built once and reused, so starting and clearing it on imageTrack never allocates a new
        // animation.
        animation = rotateAnimation();

        mPauseButton = findViewById(R.id.pause);
        mFfwdButton = findViewById(R.id.ffwd);
        mRewButton = findViewById(R.id.rew);

        mNextButton = findViewById(R.id.next);
        mPrevButton = findViewById(R.id.prev);
        mProgress = findViewById(R.id.mediacontroller_progress);
        // The seek bar counts in thousandths of the track: progress p maps to duration * p / 1000
        // ms, and the buffered percentage is multiplied by 10 to fit the same range.
        mProgress.setMax(1000);
        mEndTime = findViewById(R.id.time);
        mCurrentTime = findViewById(R.id.time_current);
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        LinearLayout adView = findViewById(R.id.adView);
        progressBar = findViewById(R.id.progressBar);
        nameTrack = findViewById(R.id.nameTrack);
        imageTrack = findViewById(R.id.imageTrack);
        shuffle = findViewById(R.id.shuffle);
        ImageView minimize = findViewById(R.id.minimize);

        adSakti = new AdSakti(this);
        adSakti.smartBanner(adView);
        adSakti.getInterstitial();

        // Registered here and unregistered in onDestroy; without it the notification's commands
        // never reach the player.
        initBroadcastReceiver();

        // Must be decoded before notificationBuilder() runs, because the media metadata and the
        // default large icon both read it.
        iconBitmap = BitmapFactory.decodeResource(resources, R.drawable.music_icon);

        playIcon = new Vector().getDrawable(this,resources, R.drawable.play);
        pauseIcon = new Vector().getDrawable(this,resources, R.drawable.pause);

        handler = new Handler();
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(new DefaultBandwidthMeter());
        // Adaptive track selection is driven by a bandwidth meter; the one player built here is
        // used for every track that follows.
        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(videoTrackSelectionFactory));
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O and later require a channel before posting; its id matches the builder's
        // channel id, and low importance keeps updates silent.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(String.valueOf(NOTIFICATION_ID), "MUSIC_PLAYER", NotificationManager.IMPORTANCE_LOW);
            mChannel.enableVibration(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The builder must exist before setTitle, setThumb and updatePausePlay run, since each of
        // them changes it and reposts.
        notificationBuilder = notificationBuilder();
        playerListener();

        // Sends the user to the home screen without finishing the activity, so playback and the
        // notification carry on.
        minimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startActivity(startMain);
            }
        });

        Intent intent = getIntent();
        final String fileId = intent.getStringExtra("fileId");
        String thumbnailUrl = intent.getStringExtra("thumbnailUrl");
        String title = intent.getStringExtra("title");
        String previewUrl = intent.getStringExtra("previewUrl");
        final String playlistId = intent.getStringExtra("playlistId");

        // A non-empty fileId takes priority over playlistId; if neither is given, nothing is
        // loaded.
        if(fileId != null && !fileId.isEmpty()){
            hasFileId = true;
            setTitle(title);
            setThumb(thumbnailUrl);
            getLocalSource(fileId, previewUrl);
        } else if(playlistId != null && !playlistId.isEmpty()){
            hasPlaylist = true;
            // playlistId must parse as an int; a non-numeric value throws NumberFormatException
            // here.
            playArray = playlistDB.playlist(Integer.parseInt(playlistId), false);
            position = 0;
            playPosition();
        }

        // The listener captures playlistId, which is null in single-file mode, and setShuffle
        // rejects that case with a toast.
        shuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setShuffle(playlistId);
            }
        });
    }

    /**
     * Tries the downloaded file path first, then a non-empty preview URL, then a server lookup;
     * playlist tracks pass a null preview, so they go straight from the local path to the lookup.
     */
    private void getLocalSource(String fileId, String previewUrl){
        String path = downloadUtils.path(fileId);
        if(path != null){
            setPlayer(path);
        } else if(previewUrl != null && !previewUrl.isEmpty()){
            setPlayer(previewUrl);
        } else{
            getSources(fileId);
        }
    }

    /**
     * Asks the server for a track's preview location and plays it, showing the spinner while the
     * request is in flight.
     */
    private void getSources(final String fileId){
        progressBar.setVisibility(View.VISIBLE);
        final String serverUrl = netUtils.serverUrl();
        // For fileId "abc" the URL is serverUrl + "/v1_2/files/abc/preview?locale=en-US"; the
        // OAuth header is computed over this full URL.
        final String url = serverUrl + "/v1_2/files/" + fileId + "/preview?locale=en-US";
        final String oauth = netUtils.oauth(url);
        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", oauth);

        OkHttpClient.Builder builder = netUtils.builder();
        builder.addInterceptor(new NetInterceptor(params));
        // Redirects are not followed, so the redirect response itself arrives and its Location
        // header can be read as the stream URL.
        builder.followRedirects(false);
        Retrofit retrofit = netUtils.retrofit(serverUrl, builder);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.fourApi(url);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                String src = response.headers().get("Location");
                // Only the Location header matters here; the response body is ignored.
                if(src != null && !src.isEmpty()){
                    setPlayer(src);
                } else if(hasFileId){
                    showInfo(resources.getString(R.string.music_player_source_url_error));
                    // Periodic updates and the notification are removed before the player is
                    // released, so no scheduled refresh touches the released player.
                    handler.removeCallbacks(updateData);
                    notificationManager.cancel(NOTIFICATION_ID);
                    finishPlaying();
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                if(hasFileId){
                    showInfo(resources.getString(R.string.music_player_source_url_error));
                    handler.removeCallbacks(updateData);
                    notificationManager.cancel(NOTIFICATION_ID);
                    finishPlaying();
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
            }
        });
    }

    /**
     * Toggles between the stored and shuffled order by reloading the playlist, with true as the
     * second argument for shuffled, and restarting from index 0. A white tint marks shuffle on;
     * the off colour marks it off.
     */
    private void setShuffle(String playlistId){
        if(playlistId != null){
            if(hasPlaylist){
                if(hasShuffle){
                    position = 0;
                    playArray = playlistDB.playlist(Integer.parseInt(playlistId), false);
                    playPosition();
                    hasShuffle = false;
                    shuffle.setColorFilter(ContextCompat.getColor(context, R.color.off), PorterDuff.Mode.SRC_IN);
                } else{
                    position = 0;
                    playArray = playlistDB.playlist(Integer.parseInt(playlistId), true);
                    playPosition();
                    hasShuffle = true;
                    shuffle.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN);
                }
            } else{
                showInfo(resources.getString(R.string.music_player_shuffle_invalid));
            }
        } else{
            showInfo(resources.getString(R.string.music_player_shuffle_invalid));
        }
    }

    private void setPlayer(String url){
        setNextPrev();

        MediaSource mediaSource = null;
        boolean isLocal = url.startsWith("file://") || url.startsWith("content://");

        Uri uri = Uri.parse(url);
        // If opening fails, mediaSource stays null, initPlayer skips preparing, and the previous
        // playback state remains.
        if(isLocal) {
            try {
                DataSpec dataSpec = new DataSpec(uri);
                final FileDataSource fileDataSource = new FileDataSource();
                fileDataSource.open(dataSpec);
                // Opened only to find out that it can be; the player opens it again.
                fileDataSource.close();
                // Hands back the one FileDataSource opened and closed above, not a fresh instance
                // per call.
                DataSource.Factory factory = new DataSource.Factory() {
                    @Override
                    public DataSource createDataSource() {
                        return fileDataSource;
                    }
                };
                ExtractorsFactory factoryExtractor = new DefaultExtractorsFactory();
                mediaSource = new ExtractorMediaSource(uri, factory, factoryExtractor, null, null);
            } catch (FileDataSource.FileDataSourceException e) {
                e.printStackTrace();
            }
        } else{
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            // Arguments are a user agent built from the app and "Android", 50000 ms connect and
            // read timeouts, and permission for redirects that switch between http and https.
            DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(this, "Android"), bandwidthMeter, 50000, 50000, true);
            ExtractorsFactory factoryExtractor = new DefaultExtractorsFactory();
            mediaSource = new ExtractorMediaSource(uri, dataSourceFactory, factoryExtractor, null, null);
        }

        // Single-file and playlist tracks both go through this call.
        initPlayer(mediaSource);
    }

    /**
     * prepare replaces whatever source was playing, and setPlayWhenReady(true) starts playback
     * once enough is buffered. The seek controls and the pause button and notification action are
     * then rewired for the new track.
     */
    private void initPlayer(final MediaSource mediaSource){
        if(mediaSource != null){
            player.prepare(mediaSource);
            player.setPlayWhenReady(true);
            RewFfwd();
            updatePausePlay();
        }
    }

    private void setThumb(final String thumbnailUrl){
        // Only URLs starting with "http" are loaded, which covers https; anything else gets the
        // disc image and app icon.
        if(thumbnailUrl != null && !thumbnailUrl.isEmpty() && StringUtils.startsWith(thumbnailUrl, "http")){
            try{
                // Circle-cropped and cached on disk for both source and transformed images.
                RequestOptions requestOptions = new RequestOptions().circleCrop().diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(this).asBitmap().load(thumbnailUrl).apply(requestOptions).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // The loaded bitmap goes to both the on-screen image and the
                        // notification's large icon, and the notification is reposted to show it.
                        if(resource != null){
                            imageTrack.setImageBitmap(resource);
                            notificationBuilder.setLargeIcon(resource);
                        } else{
                            imageTrack.setImageResource(R.drawable.disc);
                            notificationBuilder.setLargeIcon(iconBitmap);
                        }
                        setNotif(notificationBuilder);
                    }
                });
            } catch(IllegalArgumentException e){
                imageTrack.setImageResource(R.drawable.disc);
                notificationBuilder.setLargeIcon(iconBitmap);
                setNotif(notificationBuilder);
            }
        } else{
            imageTrack.setImageResource(R.drawable.disc);
            notificationBuilder.setLargeIcon(iconBitmap);
            setNotif(notificationBuilder);
        }
    }

    /**
     * Enables next and previous from position in the playlist: with 3 tracks, position 0 allows
     * only next, position 2 only previous, and position 1 both. A single-track playlist and
     * single-file mode disable both.
     */
    private void setNextPrev(){
        if(hasPlaylist){
            if(playArray.size() > 1){
                if(position == 0){
                    mNextButton.setClickable(true);
                    mNextButton.setEnabled(true);
                    mPrevButton.setClickable(false);
                    mPrevButton.setEnabled(false);
                } else if(position == playArray.size() - 1){
                    mNextButton.setClickable(false);
                    mNextButton.setEnabled(false);
                    mPrevButton.setClickable(true);
                    mPrevButton.setEnabled(true);
                } else{
                    mNextButton.setClickable(true);
                    mNextButton.setEnabled(true);
                    mPrevButton.setClickable(true);
                    mPrevButton.setEnabled(true);
                }
            } else{
                mNextButton.setClickable(false);
                mNextButton.setEnabled(false);
                mPrevButton.setClickable(false);
                mPrevButton.setEnabled(false);
            }
        } else{
            mNextButton.setClickable(false);
            mNextButton.setEnabled(false);
            mPrevButton.setClickable(false);
            mPrevButton.setEnabled(false);
        }

        // Listeners are replaced on every call; reaching past the last row is handled by
        // playPosition, which closes the player.
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                position = position + 1;
                playPosition();
            }
        });

        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                position = position - 1;
                playPosition();
            }
        });
    }

    /**
     * Registered once in onCreate; its callbacks keep the UI and notification in step with the
     * player.
     */
    private void playerListener(){
        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object o) {
                updateProgress();
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}

            @Override
            public void onLoadingChanged(boolean isLoading) {}

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                updatePausePlay();
                updateProgress();

                if(playWhenReady){
                    // Starts the rotation only when none is running, so repeated state callbacks
                    // while playing don't restart the disc from 0 degrees.
                    if(imageTrack.getAnimation() == null){
                        imageTrack.startAnimation(animation);
                    }
                } else{
                    imageTrack.clearAnimation();
                }

                switch (playbackState) {
                    // At the end of a track, playlists advance to the next row, while a single
                    // file closes the player unless showAds shows an interstitial, in which case
                    // the activity stays open and paused.
                    case ExoPlayer.STATE_ENDED:
                        imageTrack.clearAnimation();
                        if(hasPlaylist){
                            position = position + 1;
                            playPosition();
                        } else{
                            if(!showAds()){
                                finishPlaying();
                                finish();
                                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                            }
                        }
                        break;
                    case ExoPlayer.STATE_READY:
                        // The spinner is shown only while buffering and hidden once the player is
                        // ready.
                        progressBar.setVisibility(View.GONE);
                        break;
                    case ExoPlayer.STATE_BUFFERING:
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                    case ExoPlayer.STATE_IDLE:
                        imageTrack.clearAnimation();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {}

            @Override
            public void onPlayerError(ExoPlaybackException error) {}

            @Override
            public void onPositionDiscontinuity() {
                updateProgress();
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
        });
    }

    /**
     * Syncs the on-screen button and the notification's middle action with playWhenReady. While
     * playing, it shows pause and pressing it pauses; otherwise it shows play and pressing it
     * resumes.
     */
    private void updatePausePlay(){
        if(player != null && !hasFinish){
            boolean playWhenReady = player.getPlayWhenReady();
            // Index 1 is the play/pause action, because notificationBuilder adds prev, play and
            // next in that order; it is changed in place and reposted.
            NotificationCompat.Action playAction = notificationBuilder.mActions.get(1);
            if(playWhenReady){
                mPauseButton.setImageDrawable(pauseIcon);
                mPauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        player.setPlayWhenReady(false);
                    }
                });

                playAction.icon = R.drawable.pause_nofication;
                // Code 1 builds the pause PendingIntent and code 0 the play one, as mapped in
                // playbackAction.
                playAction.actionIntent = playbackAction(1);
                playAction.title = "pause";
            } else{
                mPauseButton.setImageDrawable(playIcon);
                mPauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        player.setPlayWhenReady(true);
                    }
                });

                playAction.icon = R.drawable.play_nofication;
                playAction.actionIntent = playbackAction(0);
                playAction.title = "play";
            }

            setNotif(notificationBuilder);
        }
    }

    /**
     * Wires rewind, fast-forward and seek bar listeners to the current player; called from
     * initPlayer each time a track is prepared.
     */
    private void RewFfwd(){
        if(player != null){
            mRewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Seeks relative to the current position, then refreshes labels right away
                    // instead of waiting for the next tick.
                    player.seekTo(player.getCurrentPosition() - DEFAULT_REWIND_MS);
                    updateProgress();
                }
            });

            mFfwdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    player.seekTo(player.getCurrentPosition() + DEFAULT_FAST_FORWARD_MS);
                    updateProgress();
                }
            });

            if (mProgress instanceof SeekBar) {
                mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                        // Progress set by updateProgress is not from the user and must not seek
                        // back, or playback would jump on every tick.
                        if (!fromuser) {
                            return;
                        }

                        // Duration 200000 ms and progress 250 give 200000 * 250 / 1000 = 50000 ms;
                        // the long product keeps large durations from overflowing.
                        long newposition = (player.getDuration() * progress) / 1000;
                        player.seekTo(newposition);

                        mCurrentTime.setText(stringForTime((int) newposition));

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
            }
        }
    }

    /**
     * A null or empty title falls back to the app name, and the title is shown both on screen and
     * in the notification.
     */
    private void setTitle(String title){
        if(title == null || title.isEmpty()){
            title = resources.getString(R.string.app_name);
        }
        nameTrack.setText(title);
        notificationBuilder.setContentTitle(title);
        setNotif(notificationBuilder);
    }

    /**
     * When position is inside the list, clears hasFinish and loads title, thumbnail and source for
     * that row. When it has run past the end, for example position 3 in a 3-row list after the
     * last track ends, playback is over and the activity closes unless an interstitial is shown.
     */
    private void playPosition(){
        if(playArray.size() > position){
            hasFinish = false;
            final HashMap<String, String> hashMap = playArray.get(position);
            String fileId = hashMap.get("fileID");
            String title = hashMap.get("title");
            String thumb = hashMap.get("thumb");
            setTitle(title);
            setThumb(thumb);
            getLocalSource(fileId, null);
        } else{
            if(!showAds()){
                finishPlaying();
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
        }
    }

    /**
     * Refreshes times, seek bar and notification text, then schedules the next refresh through
     * updateData.
     */
    private void updateProgress() {
        if(player != null && !hasFinish){
            int state = player.getPlaybackState();
            // This local shadows the field, so the playlist index is left untouched here.
            long position;
            // An unknown duration (C.TIME_UNSET while a track loads) counts as 0.
            int duration = (int) Math.max(player.getDuration(), 0);
            int bufferpos = player.getBufferedPercentage();
            int curpos = (int) player.getCurrentPosition();
            mEndTime.setText(stringForTime(duration));
            // A 37% buffer becomes secondary progress 370 on the 0–1000 scale.
            mProgress.setSecondaryProgress(bufferpos * 10);

            if (duration > 0) {
                // The 1000L forces long math: a three-hour track at 10800000 ms times 1000 would
                // overflow int. With curpos 60000 and duration 240000, progress is 250.
                position = curpos * 1000L / duration;
                mProgress.setProgress((int) position);
            }
            mCurrentTime.setText(stringForTime(curpos));

            notificationBuilder.setContentInfo(stringForTime(duration));
            notificationBuilder.setContentText(stringForTime(curpos));

            // Removing before posting keeps at most one pending refresh, even when the listener
            // and the Runnable both call this.
            handler.removeCallbacks(updateData);
            if (state != ExoPlayer.STATE_IDLE && state != ExoPlayer.STATE_ENDED) {
                long delayMs;
                if (player.getPlayWhenReady() && state == ExoPlayer.STATE_READY) {
                    notificationBuilder.setOngoing(true);
                    // Aligns the next tick to the next whole second of playback: curpos 12300
                    // gives 700 ms, while curpos 12850 gives 150, which is under 200 and becomes
                    // 1150.
                    delayMs = 1000 - (curpos % 1000);
                    if (delayMs < 200) {
                        delayMs += 1000;
                    }
                } else {
                    notificationBuilder.setOngoing(false);
                    delayMs = 1000;
                }
                handler.postDelayed(updateData, delayMs);
            } else {
                // Idle or ended: no refresh is scheduled, so updates stop until a state change
                // calls this again.
                notificationBuilder.setOngoing(false);
            }

            setNotif(notificationBuilder);
        }
    }

    /**
     * Creates an active media session whose metadata shows the app icon and name, and returns the
     * notification builder that every later update changes.
     */
    private NotificationCompat.Builder notificationBuilder(){
        mediaSession = new MediaSessionCompat(this, "MusicServices");
        mediaSession.setActive(true);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        MediaMetadataCompat mediaMetadataCompat = new MediaMetadataCompat.Builder()
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, iconBitmap)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, resources.getString(R.string.app_name))
                .build();
        mediaSession.setMetadata(mediaMetadataCompat);

        // Actions 0, 1 and 2 (prev, play/pause, next) all appear in the compact view, and the
        // session token links the notification to the session.
        MediaStyle mediaStyle = new MediaStyle().setShowActionsInCompactView(0, 1, 2).setMediaSession(mediaSession.getSessionToken());
        Intent intent = new Intent(this, SplashScreen.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification opens SplashScreen as a launcher entry.
        final PendingIntent clickIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, 0);

        return new NotificationCompat.Builder(this, String.valueOf(NOTIFICATION_ID))
                .setShowWhen(false)
                .setStyle(mediaStyle)
                .setLargeIcon(iconBitmap)
                .setSmallIcon(R.drawable.music_notif)
                .setContentTitle(resources.getString(R.string.app_name))
                .setContentText(stringForTime(0))
                .setContentInfo(stringForTime(0))
                .setContentIntent(clickIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(R.drawable.prev_notification, "prev", playbackAction(3))
                .addAction(R.drawable.play_nofication, "play", playbackAction(0))
                .addAction(R.drawable.next_notification, "next", playbackAction(2));
    }

    /**
     * Each call rebuilds the notification and posts it under the same id, replacing the one shown.
     */
    private void setNotif(final NotificationCompat.Builder builder){
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Drives the periodic refresh; updateProgress reposts it with a delay computed from playback
     * position.
     */
    private Runnable updateData = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Maps codes 0 play, 1 pause, 2 next and 3 previous to service intents for MusicServices. The
     * code doubles as request code, so each action has its own PendingIntent; any other code
     * returns null.
     */
    private PendingIntent playbackAction(int action){
        Intent intent = new Intent(this, MusicServices.class);
        switch (action){
            case 0:
                // play
                intent.setAction(MusicServices.ACTION_PLAY);
                return PendingIntent.getService(this, action, intent, 0);
            case 1:
                // pause
                intent.setAction(MusicServices.ACTION_PAUSE);
                return PendingIntent.getService(this, action, intent, 0);
            case 2:
                // next
                intent.setAction(MusicServices.ACTION_NEXT);
                return PendingIntent.getService(this, action, intent, 0);
            case 3:
                // previous
                intent.setAction(MusicServices.ACTION_PREVIOUS);
                return PendingIntent.getService(this, action, intent, 0);
            default:
                break;
        }
        return null;
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to ACTION_UPDATE broadcasts; the command is carried in the "action"
            // string extra.
            if(intent != null && intent.getAction() != null && intent.getAction().equals(MusicServices.ACTION_UPDATE)){
                String action = intent.getStringExtra("action");
                if(player != null){
                    if(action.equals(MusicServices.ACTION_PAUSE)){
                        player.setPlayWhenReady(false);
                    } else if(action.equals(MusicServices.ACTION_PLAY)){
                        // play
                        if(hasFinish){
                            // After a finish, a single file simply resumes, while a playlist
                            // reloads the row at the current position.
                            if(hasFileId){
                                // single file
                                player.setPlayWhenReady(true);
                            } else {
                                // playlist
                                playPosition();
                            }
                        } else{
                            player.setPlayWhenReady(true);
                        }
                    } else if(action.equals(MusicServices.ACTION_NEXT)){
                        // next
                        if(hasPlaylist){
                            position = position + 1;
                            playPosition();
                        }
                    } else if(action.equals(MusicServices.ACTION_PREVIOUS)){
                        // previous, ignored on the first track
                        if(hasPlaylist && position > 0){
                            position = position - 1;
                            playPosition();
                        }
                    }
                }
            }
        }
    };

    private void initBroadcastReceiver(){
        // Listens for ACTION_UPDATE only; matched by the unregisterReceiver call in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MusicServices.ACTION_UPDATE);
        registerReceiver(broadcastReceiver, intentFilter);
    }


    /**
     * Formats milliseconds as mm:ss, or h:mm:ss from one hour up: 65000 gives "01:05" and 3725000
     * gives "1:02:05".
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        // The shared formatter appends to this builder, so it is emptied first or earlier results
        // would be prefixed.
        mFormatBuilder.setLength(0);

        return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * One full turn about the view's centre every 10 seconds at constant speed, repeating until
     * cleared.
     */
    private RotateAnimation rotateAnimation(){
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(10000);
        rotate.setRepeatCount(Animation.INFINITE);
        return rotate;
    }

    private void showInfo(String text){
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Pause, stop and release in that order; after release the player must not be touched, and
     * each caller finishes the activity right after.
     */
    private void finishPlaying(){
        player.setPlayWhenReady(false);
        player.stop();
        player.release();
    }

    /**
     * If an interstitial was shown, playback is paused and true is returned, so callers keep the
     * activity open rather than releasing the player.
     */
    private boolean showAds(){
        boolean hasAds = adSakti.showInterstitial();
        if(hasAds){
            player.setPlayWhenReady(false);
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed(){
        // Updates and the notification are removed first, even when an ad is shown and the
        // activity stays open.
        handler.removeCallbacks(updateData);
        notificationManager.cancel(NOTIFICATION_ID);
        if(!showAds()){
            finishPlaying();
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    @Override
    public void onDestroy(){
        // Pairs with initBroadcastReceiver; the media session and ad resources are freed before
        // the superclass call.
        unregisterReceiver(broadcastReceiver);
        handler.removeCallbacks(updateData);
        notificationManager.cancel(NOTIFICATION_ID);
        mediaSession.release();
        adSakti.onDestroy();
        super.onDestroy();
    }
}
