/*
 * Plays one video asset full-screen on a SurfaceView for a GameHost. createSurface makes the
 * surface the activity's content, prepareVideo loads the asset into a MediaPlayer that draws on
 * that surface, and startPlayback starts it and registers this object as the host's videoPlayer;
 * ViewMessageHandler calls the first two. stopOrPause either rewinds or releases the player;
 * releasing it posts message 4 so that the handler hides the surface and restores the game view.
 * The surface callbacks only record the surface's state in flags.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VideoPlayer implements SurfaceHolder.Callback {
    private GameHost gameView;

    public VideoPlayer(GameHost view, String videoPath) {
        this.gameView = view;
        this.videoPath = videoPath;
    }

    /**
     * Must run before prepareVideo, which reads surfaceView; it replaces the activity content, so
     * it belongs on the UI thread.
     */
    protected void createSurface() {
        this.surfaceView = new SurfaceView(this.gameView.getActivity());
        SurfaceHolder holder = this.surfaceView.getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.addCallback(this);
        this.gameView.getActivity().setContentView(this.surfaceView);
    }

    private boolean prepared;

    /**
     * Prepares synchronously from the asset's file-descriptor range. On any failure the player is
     * released, mediaPlayer is left null and the error is only printed. prepared is set in both
     * cases, so it marks that preparation was tried, not that it worked.
     */
    protected void prepareVideo() {
        MediaPlayer player = new MediaPlayer();
        AssetFileDescriptor afd = null;
        try {
            afd = this.gameView.getContext().getAssets().openFd(this.videoPath);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.setDisplay(this.surfaceView.getHolder());
            player.setScreenOnWhilePlaying(true);
            player.prepare();
            afd.close();
            this.mediaPlayer = player;
        } catch (Exception e) {
            player.release();
            try {
                afd.close();
            } catch (Exception closeError) {
            }
            e.printStackTrace();
            System.out.println("create video player error: " + e.toString());
            this.mediaPlayer = null;
        }
        this.prepared = true;
    }

    /**
     * Any error, including a null mediaPlayer, is swallowed.
     */
    public void pausePlayback() {
        try {
            if(this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.pause();
            }
        } catch (Exception e) {}
    }

    /**
     * The host's videoPlayer is set only if start does not throw.
     */
    public void startPlayback() {
        try {
            this.mediaPlayer.start();
            this.gameView.videoPlayer = this;
        } catch (Exception e) {
        }
    }

    private String videoPath;
    private boolean surfaceReady;
    private boolean sizeChanged;
    private SurfaceView surfaceView;
    private MediaPlayer mediaPlayer;

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
                               int w, int h) {
        this.sizeChanged = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.surfaceReady = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.surfaceReady = false;
    }

    /**
     * Sends a Message carrying only what through the host's handler, which acts on it on its own
     * thread.
     */
    private void postMessage(int what) {
        Message message = new Message();
        message.what = what;
        this.gameView.getHandler().sendMessage(message);
    }

    public SurfaceView getSurfaceView() {
        return this.surfaceView;
    }

    /**
     * With stop false, a playing video is paused and rewound to its start, and one not playing is
     * left alone. With stop true, the player is stopped and released, errors are only printed,
     * mediaPlayer is cleared and message 4 is posted. Does nothing once mediaPlayer is null.
     */
    public void stopOrPause(boolean stop) {
        if(this.mediaPlayer != null) {
            if(!stop) {
                boolean isPlaying = this.mediaPlayer.isPlaying();
                if(isPlaying) {
                    try {
                        this.mediaPlayer.pause();
                    } catch(Exception e) {
                    }
                }
                if(isPlaying) {
                    try {
                        this.mediaPlayer.seekTo(0);
                    } catch(Exception e) {
                    }
                }
            } else {
                try {
                    this.mediaPlayer.stop();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                try { this.mediaPlayer.release(); }
                catch(Exception e) {
                    e.printStackTrace();
                }
                this.mediaPlayer = null;
                postMessage(4);
            }
        }
    }
}
