/*
 * Shows the clap-to-find help layout. The back arrow and the system back key both go through
 * onBackPressed, so the screen always closes with the same slide-out animation.
 */
package findapp.locateph.myappalert.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import findapp.locateph.myappalert.R;

/**
 * Says how the clap-to-find part is used.
 */
public class FindInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_activity_info);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        // Runs after finish so that the closing screen slides out to the right.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
