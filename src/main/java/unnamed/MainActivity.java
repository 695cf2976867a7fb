/*
 * Makes a GameContext its content view and forwards the activity's pause and resume to the game's
 * pauseGame and resumeGame; tests reach the game through the game field.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

/** The start: opens the game view, which runs its loop once its surface exists. */
public class MainActivity extends Activity {
    GameContext game;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        game = new GameContext(this);
        setContentView(game);
    }

    @Override
    protected void onPause() {
        super.onPause();
        game.pauseGame();
    }

    @Override
    protected void onResume() {
        super.onResume();
        game.resumeGame();
    }
}
