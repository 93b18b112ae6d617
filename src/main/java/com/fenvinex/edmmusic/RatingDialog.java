/*
 * Shows a two-button rating prompt tied to a CategoryActivity, and both buttons dismiss the dialog
 * and then finish that activity. Cancel only closes. OK first calls the activity's okClickSave,
 * then tries to open this app's store page.
 */
package com.fenvinex.edmmusic;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.fenvinex.edmmusic.activity.CategoryActivity;

public class RatingDialog extends Dialog {
    public Button btnOk;
    public Button btnCancel;
    /**
     * Both click handlers dereference this without a check, so the constructor must be given a
     * non-null activity.
     */
    public CategoryActivity categoryActivity;
    public RatingDialog(Context context,CategoryActivity categoryActivity) {
        super(context);
        this.categoryActivity=categoryActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rating_dialog_layout);
        // The button lookups only find views after setContentView has inflated the layout, so they
        // must come after it.
        btnCancel=findViewById(R.id.button_dialog_cancel);
        btnOk=findViewById(R.id.button_dialog_ok);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                categoryActivity.finish();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // okClickSave runs before dismiss and finish, so it is called while the activity
                // is not yet finishing.
                categoryActivity.okClickSave();
                dismiss();
                categoryActivity.finish();
                // Opens the store listing for this app's own package name. A toast is shown if no
                // app handles market URIs.
                Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+categoryActivity.getPackageName()));
                try {
                    // This launch happens after finish() was requested. finish only schedules the
                    // teardown, so the activity can still start the store activity here.
                    categoryActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(categoryActivity, " unable to find market app", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

}
