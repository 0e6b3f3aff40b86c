/*
 * Hosts an image web search screen. onCreate builds an ImageSearchFragment with this activity as
 * its result listener, sets its provider from the launching intent, and passes queries typed into
 * the search field on to it. When the fragment reports a chosen image through returnResult, the
 * path and an optional licence go back to the caller as the activity result. Purchase state from
 * BillingUtils and the stored licence expiry decide whether the search controls or an upgrade
 * prompt are shown. The go-pro button and the purchase and restore flows in onActivityResult all
 * use one bound in-app billing connection, held in billingService.
 */
package com.km.morph.imagesearch;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.android.vending.billing.IInAppBillingService;
import com.km.gallerywithstickerlibrary.gallery.GalleryPermissionHelper;
import com.km.inapppurchase.BillingUtils;
import com.km.morph.MainScreen;
import com.km.morph.R;
import com.km.morph.imagesearch.fragment.ImageSearchFragment;
import com.km.morph.inapppurchase.RestorePurchaseActivity;
import com.km.morph.imagesearch.listener.SearchResultListener;
import com.km.morph.utils.AppPreferences;
import com.km.morph.utils.ConfigFetchTask;
import com.km.morph.utils.DataStore;
import com.km.morph.utils.LicenceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class FlickerSearchActivity extends AppCompatActivity implements SearchResultListener {
    /**
     * Intent extra key for the provider string passed to ImageSearchFragment.setProvider; onCreate
     * reads it once.
     */
    public static String EXTRA_SEARCH_TYPE = "extra_search_type";
    /**
     * Intent extra key for an initial query; when it is present, onCreate runs that search
     * immediately.
     */
    public static String EXTRA_SEARCH_VALUES = "extra_search_values";
    /**
     * Created in onCreate before addFragment attaches it; every search trigger calls its search
     * method.
     */
    private ImageSearchFragment presenter;
    private EditText searchEditText;
    private TextView iapTextView;
    /**
     * Holds the last query sent to the fragment; EXTRA_SEARCH_VALUES sets it first and each search
     * trigger overwrites it.
     */
    private String searchQuery;
    private String searchType;

    static {
        // Runs once at class load, before any layout of this activity is inflated, so AppCompat
        // can use vector drawables referenced from resources such as the back indicator.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Null until the billing connection reports onServiceConnected, and null again after a
     * disconnect; BillingUtils calls made while it is null receive null.
     */
    private IInAppBillingService billingService;
    private ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;

        }
    };

    /**
     * Attaches the presenter to the flickrFragmentContainer view, so it must run after
     * setContentView has created the container and after presenter exists.
     */
    private void addFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.flickrFragmentContainer, presenter);
        transaction.commit();
    }

    /**
     * Each tap starts the free-trial subscription purchase with whatever billingService holds at
     * that moment.
     */
    private void setupProButton() {
        AppCompatButton button = (AppCompatButton) findViewById(R.id.button_go_pro);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BillingUtils.launchPurchase(billingService, FlickerSearchActivity.this, "picmorph.subscription.freetrial01");
            }
        });
    }

    /**
     * Requests a licence only when none is stored under DataStore.LICENCE_KEY and the gallery
     * permissions are granted; the listener takes no action with the result here.
     */
    private void checkLicence() {
        LicenceInfo info = (LicenceInfo) DataStore.readObject(this, DataStore.LICENCE_KEY);
        if (info == null && GalleryPermissionHelper.hasPermissions(this)) {
            // THREAD_POOL_EXECUTOR lets the fetch run alongside other AsyncTasks instead of
            // waiting behind them on the default serial executor.
            new ConfigFetchTask(this, new ConfigFetchTask.LicenceFetchListener() {
                @Override
                public void onLicenceFetched(LicenceInfo licenceInfo) {
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ConfigFetchTask.LICENCE_REQUEST);
        }
    }

    /**
     * Handles two request codes. 104 returns a chosen purchase type, and 2001 returns a purchase
     * outcome whose fields are reported through ServerRequestTask. Any other code, and 104 without
     * RESULT_OK, is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 104) {
                try {
                    if (data == null) {
                        return;
                    }
                    String pcType = data.getStringExtra("purcaseType");
                    if (pcType == null) {
                        // A result with no "purcaseType" extra is treated as the monthly
                        // subscription SKU.
                        pcType = "picmorph.subscription.monthly01";
                    }
                    if (pcType.equals("picmorph.restore")) {
                        // If restoreIfOwned returns true, the user goes to MainScreen and this
                        // screen closes. Otherwise RestorePurchaseActivity opens again with code
                        // 104, so its result comes back into this same branch.
                        if (BillingUtils.restoreIfOwned(billingService, this)) {
                            startActivity(new Intent(this, MainScreen.class));
                            finish();
                        } else {
                            startActivityForResult(new Intent(this, RestorePurchaseActivity.class), 104);
                        }
                    } else {
                        BillingUtils.launchPurchase(billingService, this, pcType);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 2001) {
                try {
                    String logInfo = "Second Purchase result :" + data;

                    if (data != null) {
                        // RESPONSE_CODE defaults to 0 when the extra is missing.
                        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                        try {
                            // productId is read before setPurchased. Purchase data that fails to
                            // parse or lacks productId therefore throws JSONException: the
                            // purchased flag is not set, no report is sent and the screen stays
                            // open.
                            JSONObject jo = new JSONObject(purchaseData);
                            String sku = jo.getString("productId");
                            BillingUtils.setPurchased(this, true);

                            // The purchase JSON itself becomes the report body, with RESULT,
                            // RESPONSE_CODE and launchNumber added to its own fields.
                            jo.put("RESULT", "SUCCESS");
                            jo.put("RESPONSE_CODE", responseCode);
                            jo.put("launchNumber", MainScreen.launchNumber);
                            new BillingUtils.ServerRequestTask(jo).execute();

                            Intent intent = new Intent(this, MainScreen.class);
                            startActivity(intent);
                            finish();
                            logInfo = "Success in purcahsing :" + sku;
                        } catch (JSONException e) {
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A non-OK result for 2001 is reported as FAIL, with the response code taken from the
            // extras; any exception while building the report, including missing data or extras,
            // is caught and dropped.
            if (requestCode == 2001) {
                try {

                    String logInfo = "Second Purchase failed result :" + resultCode + ", data=" + data.getExtras();

                    JSONObject jo = new JSONObject();
                    jo.put("RESPONSE_CODE", data.getExtras().getInt("RESPONSE_CODE"));
                    jo.put("RESULT", "FAIL");
                    jo.put("launchNumber", MainScreen.launchNumber);
                    new BillingUtils.ServerRequestTask(jo).execute();

                } catch (Throwable e) {
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The order matters: presenter must exist before addFragment and before any search call, and
     * the toolbar must be set before getSupportActionBar is used.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flickr);
        searchType = getIntent().getStringExtra(EXTRA_SEARCH_TYPE);
        presenter = ImageSearchFragment.newInstance(this);
        presenter.setProvider(searchType);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // The title text is wrapped in an HTML font tag so Html.fromHtml renders it white.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#ffffff\">" + getString(R.string.flicker_txtx_search_web_for_photos) + "</font>"));

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_button);

        checkLicence();
        addFragment();
        setupProButton();
        searchEditText = (EditText) findViewById(R.id.edittext_search);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's search action is consumed; other editor actions return false
                // and fall back to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard(FlickerSearchActivity.this);
                    searchQuery = searchEditText.getText().toString();
                    presenter.search(searchQuery);
                    return true;
                }
                return false;
            }
        });

        iapTextView = (TextView) findViewById(R.id.txt_iap_flickr);

        AppCompatImageView searchBtn = (AppCompatImageView) findViewById(R.id.imageview_search);

        // Three states are possible. An expired licence without a purchase hides the search field
        // and button and shows iapTextView. A purchase hides both the IAP text and the free-trial
        // layout. An active licence without a purchase leaves the layout as inflated.
        if (AppPreferences.isLicenceExpired(this) && !BillingUtils.isPurchased(this)) {
            searchEditText.setVisibility(View.GONE);
            searchBtn.setVisibility(View.GONE);
            iapTextView.setVisibility(View.VISIBLE);
        } else if (BillingUtils.isPurchased(FlickerSearchActivity.this)) {
            iapTextView.setVisibility(View.GONE);
            findViewById(R.id.layout_flickr_free_trial).setVisibility(View.GONE);
        }

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(FlickerSearchActivity.this);
                searchQuery = searchEditText.getText().toString();
                presenter.search(searchQuery);
            }
        });

        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter triggers a search, so one press searches once;
                // returning false lets the EditText still receive the key.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    hideKeyboard(FlickerSearchActivity.this);
                    searchQuery = searchEditText.getText().toString();
                    presenter.search(searchQuery);
                }
                return false;
            }
        });
        // An initial query from the launching intent is searched right away, without waiting for
        // user input.
        searchQuery = getIntent().getStringExtra(EXTRA_SEARCH_VALUES);
        if (searchQuery != null) {
            presenter.search(searchQuery);
        }

        // Binds to the Google Play in-app billing service by explicit package. BIND_AUTO_CREATE
        // starts the service if needed, and billingConnection fills billingService asynchronously.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);


    }

    @Override
    protected void onDestroy() {
        // Unbinds only while a service is held; after a disconnect billingService is null and the
        // unbind is skipped.
        if (billingService != null) {
            unbindService(billingConnection);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back, and the item is still passed to super afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing for a null activity, when no view has focus, or when the input method service
     * is unavailable; otherwise it hides the keyboard using the focused view's window token.
     */
    public static void hideKeyboard(Activity context) {
        if (context != null) {
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (context.getCurrentFocus() != null && inputManager != null) {
                inputManager.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
            }

        }
    }

    /**
     * Called by the fragment with the chosen image. "path" is always set and "licence" only when
     * it is non-null, and the activity finishes with RESULT_OK so the caller receives both.
     */
    @Override
    public void returnResult(String imagePath, String licence) {
        Intent intent = new Intent();
        intent.putExtra("path", imagePath);
        if (licence != null) {
            intent.putExtra("licence",licence);
        }

        setResult(RESULT_OK,intent);
        finish();
    }
}
