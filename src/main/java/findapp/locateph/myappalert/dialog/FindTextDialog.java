/*
 * Shows a cancelable text-entry dialog for one of four announcement texts: caller before, caller
 * after, SMS before or SMS after. The choice is made by matching the type argument against
 * localized string resources. onCreate sets the title and hint for the matching type, pre-fills
 * the field with the current text and moves the cursor to its end. On save, an empty entry gets an
 * error and the dialog stays open. Otherwise the entry is stored in FindTinyDB under a key for
 * that type, and the two SMS types also copy it into static fields of FindSMSSettingActivity.
 */
package findapp.locateph.myappalert.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import findapp.locateph.myappalert.R;
import findapp.locateph.myappalert.activity.FindSMSSettingActivity;
import findapp.locateph.myappalert.custom.FindTinyDB;

public class FindTextDialog extends Dialog {

    TextView titleView;
    EditText inputText;
    Context context;
    TextView cancelButton, saveButton;
    String type;
    /**
     * The starting text for the field, written into it in onCreate.
     */
    String text;
    FindTinyDB tinyDB;

    public FindTextDialog(@NonNull Context context, String text, String type) {
        super(context);
        this.context =  context;
        this.text =  text;
        this.type = type;
        tinyDB =  new FindTinyDB(context);

        Log.e("TAG","intent_txt-->"+ type);
        Log.e("TAG","txt-->"+ text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key closes the dialog, but a touch outside it does not, so a stray tap cannot
        // discard typed text.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.find_dialog_txt);

        // Change dialog width
        ViewGroup.LayoutParams params = getWindow().getAttributes();
        params.width  = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes((android.view.WindowManager.LayoutParams)params);

        // Resize the window for the soft keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Change background dim
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.50f;
        getWindow().setAttributes(lp);

        // Blur what is behind the dialog
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        //Fetching instances from dialog view by id
        titleView =  findViewById(R.id.tv_dialog_title);
        inputText =  findViewById(R.id.edt_txt);
        cancelButton = findViewById(R.id.btn_cancel_txt);
        saveButton = findViewById(R.id.btn_save_txt);

        //For caller alert before text
        if(type.equals(""+context.getText(R.string.txt_caller_before))){
            inputText.setHint(""+context.getText(R.string.call_from));
            titleView.setText(""+context.getText(R.string.txt_caller_before));

            //For caller alert after text
        }else if(type.equals(""+context.getText(R.string.txt_caller_after))) {
            inputText.setHint(""+context.getText(R.string.thank_you));
            titleView.setText(""+context.getText(R.string.txt_caller_after));
        }
        //For SMS alert before text
        else if(type.equals(""+context.getText(R.string.txt_sms_before))){
            inputText.setHint(""+context.getText(R.string.sms_from));
            titleView.setText(""+context.getText(R.string.txt_sms_before));

            //For SMS alert after text
        }else if(type.equals(""+context.getText(R.string.txt_sms_after))) {
            inputText.setHint(""+context.getText(R.string.thank_you));
            titleView.setText(""+context.getText(R.string.txt_sms_after));
        }

        // String concatenation turns a null text into the four characters "null" in the field.
        inputText.setText(""+text);
        // Puts the cursor after the last character, e.g. position 5 for "Hello", so typing
        // appends.
        inputText.setSelection(inputText.getText().length());

        cancelButton.setOnClickListener(new TextCancelListener(this));
        saveButton.setOnClickListener(new TextSaveListener(this));
    }

    class TextSaveListener implements View.OnClickListener {
        FindTextDialog dialog;

        TextSaveListener(FindTextDialog dialog){
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            String inputTxt = dialog.inputText.getText().toString();
            // Clears any earlier error first, so a message shown for an empty entry disappears
            // once valid text is saved.
            dialog.inputText.setError(null);

            // Only an exactly empty entry is rejected; spaces alone pass. A non-empty entry whose
            // type matches none of the four branches saves nothing and leaves the dialog open.
            if(inputTxt.equals("")){
                dialog.inputText.setError(""+dialog.context.getText(R.string.error_text));
            }
            else if(dialog.type.equals(""+dialog.context.getText(R.string.txt_caller_before))){
                // Caller texts are only persisted; no other screen state is touched here.
                dialog.tinyDB.putString("text_caller_before", inputTxt);
                dialog.dismiss();
            } else if(dialog.type.equals(""+dialog.context.getText(R.string.txt_caller_after))){
                dialog.tinyDB.putString("text_caller_after", inputTxt);
                dialog.dismiss();
            } else if(dialog.type.equals(""+dialog.context.getText(R.string.txt_sms_before))){
                // The SMS branches also refresh the visible label and the activity's static copy,
                // so FindSMSSettingActivity shows the new text without reloading it from
                // FindTinyDB.
                FindSMSSettingActivity.tv_before_sms.setText(""+inputTxt);
                FindSMSSettingActivity.text_before_sms = inputTxt;
                dialog.tinyDB.putString("text_sms_before", inputTxt);
                dialog.dismiss();
            } else if(dialog.type.equals(""+dialog.context.getText(R.string.txt_sms_after))){
                FindSMSSettingActivity.tv_after_sms.setText(""+inputTxt);
                FindSMSSettingActivity.text_after_sms =  inputTxt;
                // The after-SMS key is "text_after_sms", unlike the before key "text_sms_before";
                // anything reading it must use this exact string.
                dialog.tinyDB.putString("text_after_sms", inputTxt);
                dialog.dismiss();
            }
        }
    }

    class TextCancelListener implements View.OnClickListener {
        FindTextDialog dialog;

        TextCancelListener(FindTextDialog dialog){
          this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // Discards the typed text; nothing is stored and the static fields keep their values.
            dialog.dismiss();
        }
    }
}
