/*
 * Runs video-screen steps for a GameHost on this Handler's thread. Message 0 builds the video
 * surface, message 1 prepares the video, and message 4 hides the surface, clears the host's
 * videoPlayer and sets the host view back as the activity's content.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class ViewMessageHandler extends Handler {
    final GameHost gameView;

    ViewMessageHandler(GameHost view) {
        super();
        this.gameView = view;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 0:
                // This case has no null check, so videoPlayer must be set before message 0
                // arrives.
                gameView.videoPlayer.createSurface();
                break;
            case 1:
                if (gameView.videoPlayer != null) {
                    gameView.videoPlayer.prepareVideo();
                    break;
                }
                break;
            case 4:
                if (gameView.videoPlayer != null) {
                    gameView.videoPlayer.getSurfaceView().setVisibility(View.GONE);
                    gameView.videoPlayer = null;
                }
                gameView.getActivity().setContentView(this.gameView);
                break;
        }
        super.handleMessage(message);
    }
}
