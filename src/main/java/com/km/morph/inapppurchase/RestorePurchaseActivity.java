/*
 * Shows the purchase choice screen and hands the chosen product id back to the activity that
 * started it. Each subscribe button puts the id under the extra "purcaseType", sets RESULT_OK and
 * finishes. The close button returns RESULT_CANCELED with an empty intent.
 */
package com.km.morph.inapppurchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import com.km.morph.R;

public class RestorePurchaseActivity extends Activity {
    static {
        // Runs once when the class loads, before onCreate inflates a layout, and turns on vector
        // drawables from resources for the whole process.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_purchase);
    }

    public void onClickSubscribeOneTime(View view) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("purcaseType","picmorph.onetime01");
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    public void onClickFreeTrial(View view) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("purcaseType","picmorph.subscription.freetrial01");
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    public void onClickInAppClose(View view) {
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

}
