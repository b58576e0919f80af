/*
 * Shows the guest's card image full screen once Helper.getCardImage delivers it, switching the
 * screen to landscape and revealing the close button. Each failure callback moves back to portrait
 * and shows either the no-connection dialog or a translated invalid-card alert. The Helper and
 * Translator instances are created in onCreate before the request starts, because the callbacks
 * use them.
 */
package com.evvitia.guestcard;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evvitia.guestcard.utils.Helper;
import com.evvitia.guestcard.utils.Translator;

public class ActCard extends AppCompatActivity {

    private Translator translator = null;
    Helper helper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((App) getApplication()).getDefaultTracker();

        setContentView(R.layout.activity_act_card);
        // Set after the layout is inflated, so the card is shown without the status bar.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        helper = new Helper(this);
        translator = new Translator(this);

        final ImageView img_close = (ImageView) findViewById(R.id.img_close);
        final ImageView imageView = (ImageView) findViewById(R.id.image);
        // Exactly one of the result callbacks below is expected per request; onStart needs no
        // action here.
        helper.getCardImage(new Helper.CardCacheCallback() {
            @Override
            public void onCardReady(Bitmap bitmap) {
                // Landscape is requested only once a bitmap exists, so the failure paths never
                // rotate into landscape first.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                imageView.setImageBitmap(bitmap);
                // The close button becomes visible only here, after the image has been set.
                img_close.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onCardFailed() {
                // The failure callbacks wrap their work in runOnUiThread, so the orientation
                // change and dialog run on the main thread.
                ActCard.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        helper.showNoIntenetDialog(true);
                    }
                });
            }

            @Override
            public void onCardNotAvailable() {
                ActCard.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        // A missing card gets the same no-connection dialog as a failed download.
                        helper.showNoIntenetDialog(true);
                    }
                });
            }

            @Override
            public void onCardNotValid() {
                ActCard.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        // The invalid-card case is the only one with its own translated message,
                        // under the key "cardInvalidata".
                        Helper.showAlertDialog(ActCard.this, translator.get("cardInvalidata", false), true);
                    }
                });
            }
        });
    }

    /**
     * The View parameter fits the signature Android requires for a click handler named in a
     * layout's onClick attribute.
     */
    public void closeAct(View v){
        finish();
    }
}
