/*
 * Launcher screen that wires three buttons to three screens. Each button gets its own
 * OpenListener, which holds the activity class to open and starts it with a right-in, left-out
 * slide.
 */
package findapp.locateph.myappalert.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import findapp.locateph.myappalert.R;

/**
 * Launcher menu: clap to find, SMS announce settings, and the don't-touch countdown.
 */
public class FindSplashMenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_activity_splash_menu);
        findViewById(R.id.btn_clap_to_find).setOnClickListener(new OpenListener(FindToFindActivity.class));
        findViewById(R.id.btn_sms_setting).setOnClickListener(new OpenListener(FindSMSSettingActivity.class));
        findViewById(R.id.btn_dont_touch).setOnClickListener(new OpenListener(FindCountDownActivity.class));
    }

    /**
     * An inner class rather than a static one, so that onClick can use the enclosing activity to
     * build the Intent and set the transition. Each instance stays fixed to the screen class it
     * was built with.
     */
    class OpenListener implements View.OnClickListener {
        final Class<?> screen;

        OpenListener(Class<?> screen) {
            this.screen = screen;
        }

        @Override
        public void onClick(View v) {
            startActivity(new Intent(FindSplashMenuActivity.this, screen));
            // Called right after startActivity so the new screen slides in from the right while
            // this one leaves to the left.
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    }
}
