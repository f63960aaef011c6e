/*
 * Shows a dialog that cannot be dismissed by back press or outside touch, listing repeat choices
 * for call or SMS announcements, and on save stores the chosen repeat count in FindTinyDB.
 * onCreate styles the window, picks the title from the type, fills a list with a continuous label
 * followed by the numbers one to ten, and hands that list and the type to FindRepeatAdapter. The
 * save listener reads the count from static fields on FindShare, not from the list, so whatever
 * last wrote those fields decides what is stored. For SMS it also updates a static label on
 * FindSMSSettingActivity.
 */
package findapp.locateph.myappalert.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import findapp.locateph.myappalert.R;
import findapp.locateph.myappalert.activity.FindSMSSettingActivity;
import findapp.locateph.myappalert.adapter.FindRepeatAdapter;
import findapp.locateph.myappalert.common.FindShare;
import findapp.locateph.myappalert.custom.FindTinyDB;

import java.util.ArrayList;

public class FindRepeatDialog extends Dialog {

    TextView cancelButton, saveButton;
    Context context;
    RecyclerView recyclerView;
    TextView titleView;
    FindRepeatAdapter adapter;
    /**
     * Filled in onCreate with 11 entries: the continuous label at position 0, then "1" to "10" at
     * positions 1 to 10.
     */
    ArrayList<String> repeatOptions =  new ArrayList<>();
    FindTinyDB tinyDB;
    /**
     * Compared against the literal "CALL"; any other value takes the SMS paths for both the title
     * and the save, and a null value throws when equals is called.
     */
    String type;

    public FindRepeatDialog(@NonNull Context context, String type) {
        super(context);
        this.context =  context;
        tinyDB =  new FindTinyDB(context);
        this.type =  type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key does not close the dialog, so only the two buttons end it.
        setCancelable(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.find_dialog_repeat);

        // Change dialog width
        ViewGroup.LayoutParams params = getWindow().getAttributes();
        params.width  = ViewGroup.LayoutParams.MATCH_PARENT;
        // The cast holds because the window's attributes object is a WindowManager.LayoutParams;
        // the width change takes effect only once it is set back on the window.
        getWindow().setAttributes((android.view.WindowManager.LayoutParams)params);

        // Resize the window for the soft keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Change background dim
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.50f;
        getWindow().setAttributes(lp);

        // Blur what is behind the dialog
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        titleView =  findViewById(R.id.tv_repeat_title);
        saveButton = findViewById(R.id.btn_save);
        cancelButton = findViewById(R.id.btn_cancel);
        recyclerView =  findViewById(R.id.rcy_repeat);
        recyclerView.setLayoutManager(new LinearLayoutManager(context,LinearLayoutManager.VERTICAL  ,false));
        if(type.equals("CALL")){
            titleView.setText(""+context.getText(R.string.repeate_caller_announce));
        }else {
            titleView.setText(""+context.getText(R.string.repeate_sms_announce));
        }

        //Setting repeat option values
        repeatOptions.add(""+context.getText(R.string.anc_continous));
        // Adds the counts as strings, e.g. "1" through "10", so the list reads continuous, 1, 2,
        // …, 10.
        for(int i = 1; i <=10; i++) {
            repeatOptions.add(""+i);
        }

        // The adapter receives the type so it can tell call and SMS lists apart.
        adapter = new FindRepeatAdapter(context,repeatOptions,type);
        recyclerView.setAdapter(adapter);
        cancelButton.setOnClickListener(new RepeatCancelListener(this));
        saveButton.setOnClickListener(new RepeatSaveListener(this));
    }

    class RepeatCancelListener implements View.OnClickListener {
        final FindRepeatDialog dialog;

        RepeatCancelListener(FindRepeatDialog dialog){
            this.dialog =  dialog;
        }

        @Override
        public void onClick(View v) {
            // Closes without writing anything, so the stored repeat values stay as they were.
            dialog.dismiss();
        }
    }

    class RepeatSaveListener implements View.OnClickListener {
        final FindRepeatDialog dialog;

        RepeatSaveListener(FindRepeatDialog dialog){
            this.dialog =  dialog;
        }

        @Override
        public void onClick(View v) {
            // This dialog never sets FindShare.lastRepeat_no or lastRepeat_no_sms itself, so it
            // stores whatever those fields hold when Save is tapped.
            if(dialog.type.equals("CALL")) {
                dialog.tinyDB.putInt("last_repeat", FindShare.lastRepeat_no);
                Log.e("TAG","save....Last repeat--->"+FindShare.lastRepeat_no);
                dialog.dismiss();
            }else {
                dialog.tinyDB.putInt("last_repeat_sms", FindShare.lastRepeat_no_sms);
                Log.e("TAG","save....Last repeat--->"+FindShare.lastRepeat_no_sms);
                // Zero is shown as continuous; any other count, e.g. 3, becomes "Repeat 3 times".
                // This relies on FindSMSSettingActivity's static label having been assigned before
                // Save is tapped.
                if(FindShare.lastRepeat_no_sms ==0)
                    FindSMSSettingActivity.tv_rpt_time_sms.setText("Repeat continuously");
                else
                    FindSMSSettingActivity.tv_rpt_time_sms.setText("Repeat "+FindShare.lastRepeat_no_sms +" times");
                dialog.dismiss();
            }
        }
    }
}
