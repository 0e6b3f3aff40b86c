/*
 * Shows a generated GIF whose file path arrives in the "videopath" intent extra, and lets the user
 * share it, delete it or buy a subscription. onCreate binds the Play billing service, decodes a
 * half-screen frame bitmap from the same path, and chooses between a banner ad, an upgrade panel
 * or neither from the purchase state and the stored tier. Every share method builds an ACTION_SEND
 * intent for the file and can pin it to the first installed activity whose package starts with a
 * given prefix. Purchase and restore results come back through onActivityResult. onDestroy
 * recycles the bitmaps and unbinds the billing service only if binding was accepted.
 */
package com.km.morph;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.android.vending.billing.IInAppBillingService;
import com.km.inapppurchase.BillingUtils;
import com.km.morph.inapppurchase.RestorePurchaseActivity;
import com.km.morph.utils.AppPreferences;
import com.km.morph.utils.BitmapUtil;
import com.km.morph.utils.CustomProvider;

import java.io.File;
import java.util.List;

import lib.ads.client.AdManager;
import lib.ads.client.BannerAdLoader;
import lib.dialogs.core.DialogPrompt;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class GifSharingActivity extends AppCompatActivity {

    /**
     * Plays the GIF straight from the file at videoPath and is set once in onCreate.
     */
    private GifImageView imageView;
    /**
     * Screen size in pixels, used only to bound the decoded frameBitmap to half of each dimension.
     */
    private Point displaySize;
    private Toolbar toolbar;
    /**
     * This stays null until onServiceConnected runs, and becomes null again after a disconnect.
     */
    private IInAppBillingService billingService;
    // Whether the billing service was bound, connected or not yet.
    private boolean billingBound;
    private LinearLayout upgradeLayout;
    private FrameLayout adContainer;
    /**
     * The connection callbacks only swap the billingService field, wrapping the received binder
     * with Stub.asInterface, so every billing call reads whatever this field holds at that moment.
     */
    private ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get billing service
            billingService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };
    /**
     * The file path that drives everything else: display, every share intent and deletion all use
     * it.
     */
    private String videoPath;
    private Bitmap decodedBitmap;
    /**
     * Decoded once in onCreate and then handed to MediaStore by the share methods that insert a
     * gallery copy; it is recycled in onDestroy.
     */
    Bitmap frameBitmap;
    private Bitmap tempBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_gif);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        imageView = (GifImageView) findViewById(R.id.drawingView);

        // getDisplaySize falls back to the older width and height getters when Display.getSize is
        // missing.
        displaySize = getDisplaySize(wm.getDefaultDisplay());

        // set toolbar
        toolbar = (Toolbar) findViewById(R.id.sticker_action_bar);
        // setSupportActionBar has to come first, because getSupportActionBar returns null until a
        // toolbar is installed, and the next three lines would then throw.
        setSupportActionBar(toolbar);
        // The title is wrapped in an HTML font tag so it renders in white whatever the toolbar
        // theme says.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.share_label_gif) + "</font>"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The package is set so that the bind intent is explicit, which the platform requires for
        // bindService on newer releases; otherwise binding fails.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        billingBound = bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        videoPath = getIntent().getStringExtra("videopath");
        // Requests a frame bounded to half the screen from the same file; a 1080×1920 screen, for
        // example, passes 540 and 960.
        frameBitmap=BitmapUtil.getBitmap(this, displaySize.x / 2, displaySize.y / 2, false, Uri.parse(videoPath), null);
        // The view gets a file URI built from the raw path, not the parsed URI used for the frame.
        imageView.setImageURI(Uri.fromFile(new File(videoPath)));

         adContainer = (FrameLayout) findViewById(R.id.adViewBottom);
        // Read once here to choose between banner and enlarged share area; updateUpgradeVisibility
        // reads the purchase state again for itself.
        boolean isPurchased = BillingUtils.isPurchased(this);
        upgradeLayout = (LinearLayout) findViewById(R.id.layout_upgrade);
        TextView txtprivacy=(TextView) findViewById(R.id.txt_privacy);
        TextView txtterms=(TextView) findViewById(R.id.txt_terms);
        TextView txt_cancel_subscription=(TextView) findViewById(R.id.txt_cancel_subscription);
        // Each of the three text links opens a fixed web page through a plain ACTION_VIEW intent.
        txtprivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://www.appmaker.example/privacy1android.html"));
                startActivity(browserIntent);
            }
        });
        txt_cancel_subscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid"));
                startActivity(browserIntent);
            }
        });
        txtterms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://www.appmaker.example/iosterms.html"));
                startActivity(browserIntent);
            }
        });

        TextView tvSubscriptionInfo = (TextView) findViewById(R.id.tv_subscription_info);

        // Both labels format the price of the same subscription sku into their string templates.
        tvSubscriptionInfo.setText(String.format(getString(R.string.week_subscription_info), BillingUtils.getPrice(this, "picmorph.subscription.freetrial01")));

        TextView weeklyRate = (TextView) findViewById(R.id.txt_weekly);
        weeklyRate.setText(String.format(getString(R.string.txt_iap_weeklyrate), BillingUtils.getPrice(this, "picmorph.subscription.freetrial01")));

           // arrowView is a field only so it stays reachable after onCreate; its slide-up
           // animation starts right away.
           arrowView = (ImageView) findViewById(R.id.iv_arrow);
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_upgrade);
        arrowView.startAnimation(anim);


        // Taps are ignored until the billing service has connected, because launchPurchase needs a
        // live service.
        findViewById(R.id.button_go_pro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(billingService != null) {
                    BillingUtils.launchPurchase(billingService, GifSharingActivity.this, "picmorph.subscription.freetrial01");
                }
            }
        });

      // This must run after upgradeLayout and adContainer are found, because it sets the
      // visibility of both.
      updateUpgradeVisibility();
        // The banner is loaded whenever nothing has been purchased, even when the tier1 case above
        // has hidden its container.
        if(!isPurchased) {
            BannerAdLoader.loadBanner(adContainer, this);
        } else {
            // When purchased, the ad slot is removed and the share area gets layout weight 6 so it
            // takes over the freed space.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 6.0f);
            adContainer.setVisibility(View.GONE);

            View rlShare = findViewById(R.id.rl_share);
            rlShare.setLayoutParams(params);
        }
        // Both the prompt and a ready interstitial ad are shown on every creation of this screen.
        DialogPrompt.show(this,R.style.Theme_AppCompat_Light_Dialog);
	if(AdManager.isAdReady(getApplication()))
		AdManager.showAd();

    }
    private Bitmap getFrameBitmap()
    {
        return frameBitmap;
    }
    /**
     * Shares through the system chooser, so the intent is never pinned to one app.
     */
    private void shareImage() {
        Bitmap bm=getFrameBitmap();
        // Every call adds a new gallery copy of the frame; the returned path is used only in the
        // older-platform branch.
        String path = MediaStore.Images.Media.insertImage(getContentResolver(), bm,
                "MorphVideo", null);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try {
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.km.morph.fileprovider", new File(videoPath)));
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            Uri screenshotUri = Uri.parse(path);
            screenshotUri = Uri.fromFile((new File(videoPath)));
            shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        }

        // This flag lets the receiving app read the content URI without holding storage permission
        // itself.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("image/gif");

        startActivity(Intent.createChooser(shareIntent, getString(R.string.lbl_share_img)));
    }

    /**
     * Both the back key and the close menu item come here, so an interstitial ad that is ready
     * shows on every exit.
     */
    private void closeActivity() {
        if(AdManager.isAdReady(getApplication()))
            AdManager.showAd();
        finish();

    }

    @Override
    public void onBackPressed() {

        closeActivity();
    }

    /**
     * Checks the ad-free state rather than isPurchased, and passes billingService whatever its
     * current value is.
     */
    public void onClickgoPro(View view) {
        boolean isAdFreeActive = BillingUtils.isAdFreeActive(getApplicationContext());
       if(!isAdFreeActive) {
            BillingUtils.launchPurchase(billingService, this, "picmorph.subscription.freetrial01");
        }
    }

	/**
	 * Three outcomes: purchased hides both the upgrade panel and the ad slot; not purchased with
	 * tier "tier1" shows the panel and hides the ads; any other tier shows the ads. costType must
	 * be non-null, since equals is called on it.
	 */
	private void updateUpgradeVisibility() {


		if(!BillingUtils.isPurchased(this)) {
			String costType = AppPreferences.getTier(this);
			if(costType.equals("tier1")){

				upgradeLayout.setVisibility(View.VISIBLE);
				adContainer.setVisibility(View.GONE);


			}
			else
			{
				upgradeLayout.setVisibility(View.GONE);
				adContainer.setVisibility(View.VISIBLE);

			}

		} else {
			upgradeLayout.setVisibility(View.GONE);
			adContainer.setVisibility(View.GONE);
		}
	}
    /**
     * Builds a GIF share with an install link in the text, then pins it to the first activity
     * whose lower-cased package starts with the target prefix; if none matches, the intent stays
     * implicit.
     */
    public void shareToWhatsapp() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try {
                sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.km.morph.fileprovider", new File(videoPath)));
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            Uri screenshotUri = Uri.parse(videoPath);
            screenshotUri = Uri.fromFile((new File(videoPath)));
            sendIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        }

        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final String packageName = getPackageName();
        // Only the last setType takes effect, so the intent is typed image/gif.
        sendIntent.setType("text/plain");
        sendIntent.setType("image/gif");
        //to append play store link

        final String appUrl = getString(R.string.shared_by_dexati) + " " + getString(R.string.share_link) + packageName
                + "&referrer=utm_source%3Dsocialshare%26utm_medium%3Dwhatsapp";

        sendIntent.putExtra(Intent.EXTRA_TEXT, " " + appUrl);

        final PackageManager pm = getPackageManager();
        // Only activities able to receive this exact intent are returned, so the prefix match
        // below can only pick a real receiver.
        final List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        for (final ResolveInfo info : resInfo) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.whatsapp")) {
                sendIntent.setPackage(info.activityInfo.packageName);
                break;
            }
        }
        startActivity(sendIntent);
    }

    /**
     * Request code 2001 carries purchase results whatever the result code; any other request is
     * handled only on RESULT_OK, and only code 104 is acted on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check if result is from purchase
        if (requestCode == 2001){
                        if (resultCode == RESULT_OK){
                            try {
                                String results = "Second Purchase result :" + data;

                                if (data != null) {
                                    // A missing response code is reported as 0.
                                    int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                                    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");


                                    try {

                                        JSONObject jo2 = new JSONObject(purchaseData);
                                        String sku = jo2.getString("productId");
                                        // The purchased flag is stored before the report goes out.
                                        // jo2 then gains the RESULT, RESPONSE_CODE and
                                        // launchNumber fields and is posted with
                                        // ServerRequestTask, after which the main screen opens and
                                        // this one finishes.
                                        BillingUtils.setPurchased(this, true);
                                        jo2.put("RESULT","SUCCESS");
                                        jo2.put("RESPONSE_CODE",responseCode);
                                        jo2.put("launchNumber",MainScreen.launchNumber);
                                        new BillingUtils.ServerRequestTask(jo2).execute();
                                        Intent intent = new Intent(GifSharingActivity.this, MainScreen.class);
                                        startActivity(intent);
                                        finish();

                                        String ss = "Success in purcahsing :" + sku;

                                    } catch (JSONException e) {
                                        // malformed purchase data is ignored
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            try {
                                // If data or its extras are null, this line or the next throws,
                                // the Throwable catch swallows it and no failure report is sent.
                                String results = "Second Purchase failed result :" + resultCode + ", data=" + data.getExtras();
                                JSONObject jo=new JSONObject();
                                jo.put("RESPONSE_CODE",data.getExtras().getInt("RESPONSE_CODE"));
                                jo.put("RESULT","FAIL");
                                jo.put("launchNumber",MainScreen.launchNumber);
                                new BillingUtils.ServerRequestTask(jo).execute();
                            }catch(Throwable ex){

                            }
                        }
        } else if (resultCode == RESULT_OK) {
            // Result of RestorePurchaseActivity. A failed restore starts that activity again with
            // the same code, so this loops until the user leaves it without RESULT_OK.
            if(requestCode == 104) {
                try {
                    if (data == null) return;
                    // The extra key is spelled "purcaseType" and must match the sender exactly;
                    // when it is absent, the monthly sku is bought.
                    String purchaseType = data.getStringExtra("purcaseType");// this will have sku.name of that produt
                    if (purchaseType == null)
                        purchaseType = "picmorph.subscription.monthly01";
                    if (purchaseType.equals("picmorph.restore")) {
                        boolean restored = BillingUtils.restoreIfOwned(billingService, this);
                        if (restored) {
                            Intent intent = new Intent(this, MainScreen.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(this, RestorePurchaseActivity.class);
                            startActivityForResult(intent, 104);
                        }
                    } else {
                        BillingUtils.launchPurchase(billingService, this, purchaseType);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
		}
    }

    /**
     * Each share item is shown only when its target package is installed, so the menu never offers
     * an app that the pinned intent cannot reach.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_share_screen, menu);
        if (menu != null) {
            if(isFacebookInstalled()) {
                menu.findItem(R.id.share_facebook).setVisible(true);
            } else {
                menu.findItem(R.id.share_facebook).setVisible(false);
            }
            if(isWhatsappInstalled()) {
                menu.findItem(R.id.share_whatsapp).setVisible(true);
            } else {
                menu.findItem(R.id.share_whatsapp).setVisible(false);
            }
            if(isInstagramInstalled()) {
                menu.findItem(R.id.share_insta).setVisible(true);
            } else {
                menu.findItem(R.id.share_insta).setVisible(false);
            }
            if(isSnapchatInstalled()) {
                menu.findItem(R.id.share_snap).setVisible(true);
            } else {
                menu.findItem(R.id.share_snap).setVisible(false);
            }
            if(isTwitterInstalled()) {
                menu.findItem(R.id.share_twitter).setVisible(true);
            } else {
                menu.findItem(R.id.share_twitter).setVisible(false);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Recycling runs inside a catch-all so that a failure there still lets the service unbind and
     * super.onDestroy run.
     */
    @Override
    protected void onDestroy() {
        try{
            if(decodedBitmap!=null )
            {
                if(!decodedBitmap.isRecycled())
                    decodedBitmap.recycle();
            }
            decodedBitmap=null;
            if(frameBitmap!=null )
            {
                if(!frameBitmap.isRecycled())
                    frameBitmap.recycle();
            }
            frameBitmap=null;
            if(tempBitmap!=null )
            {
                if(!tempBitmap.isRecycled())
                    tempBitmap.recycle();
            }
            tempBitmap=null;

        }
        catch(Throwable t)
        {

        }
        if (billingBound) {
            unbindService(billingConnection);
        }

        super.onDestroy();

    }
	private ImageView arrowView;
    public void onFbClick(View view) {
        shareToFacebook();
    }

    public void onInstaClick(View view) {
        shareToInstagram();
    }

    /**
     * Handlers are called with a null View, since none of them reads it; super's result is
     * returned even for items handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int i = item.getItemId();
        if (i == R.id.action_close) {
            onBackPressed();

        } 
        else if (i == R.id.share_whatsapp) {
            onWhatsappClick(null);
        } 
        else if (i == R.id.share_facebook) {
            onFbClick(null);
        } 
        else if (i == R.id.share_twitter) {
            onTwitterClick(null);
        } 
        else if (i == R.id.share_insta) {
            onInstaClick(null);
        } 
        else if (i == R.id.share_snap) {
            onSnapchatClick(null);
        } 
        else if (i == R.id.share_all) {
            onShareClick(null);
        } 
        else if (i == R.id.action_delete) {
            showDeleteDialog();
        } 
        else if (i == android.R.id.home) {
            onBackPressed();
        } 
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onShareClick(View view) {
        shareImage();
    }

    public void onSnapchatClick(View view) {
        shareToSnapchat();
    }

    public void onTwitterClick(View view) {
        shareToTwitter();
    }

    public void onWhatsappClick(View view) {
        shareToWhatsapp();
    }


    /**
     * Each install check is a fixed-package lookup through isPackageInstalled.
     */
    public boolean isFacebookInstalled() {
       return isPackageInstalled("com.facebook.katana");
    }

    public boolean isInstagramInstalled() {
        return isPackageInstalled("com.instagram.android");
    }

    public boolean isSnapchatInstalled() {
        return isPackageInstalled("com.snapchat.android");
    }

    public boolean isTwitterInstalled() {
        return isPackageInstalled("com.twitter.android");
    }

    public boolean isWhatsappInstalled() {
        return isPackageInstalled("com.whatsapp");
    }

    /**
     * On confirmation the file is deleted, its MediaStore row is removed by matching the DATA
     * column to videoPath and observers are notified. The row removal and notify run even if the
     * file delete failed, but the toast and finish happen only on success.
     */
    public void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.main_AlertDialogStyle);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setTitle(getString(R.string.share_activity_delete_dialog_title));
        builder.setMessage(getString(R.string.share_activity_delete_dialog_delete_msg));
        builder.setPositiveButton(getString(R.string.share_activity_delete_dialog_yes), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                File imageFile = new File(videoPath);

                boolean deleted = imageFile.delete();
                ContentResolver resolver = getApplicationContext().getContentResolver();
                resolver.delete(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.ImageColumns.DATA + "=?",
                        new String[]{videoPath}
                );
                Uri url = CustomProvider.getUri(imageFile);
                resolver.notifyChange(url, null);
                if (deleted) {
                    Toast.makeText(GifSharingActivity.this, getString(R.string.share_activity_delete_dialog_delete_confirmation), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.share_activity_delete_dialog_no), null);

        builder.show();
    }

    /**
     * Same flow as shareToWhatsapp, with a different package prefix and referrer medium, but it
     * first inserts the frame into MediaStore as shareImage does.
     */
    public void shareToFacebook() {
        Bitmap bm=getFrameBitmap();
        String path = MediaStore.Images.Media.insertImage(getContentResolver(), bm,
                "MorphVideo", null);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try {
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.km.morph.fileprovider", new File(videoPath)));
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            Uri screenshotUri = Uri.parse(path);
            screenshotUri = Uri.fromFile((new File(videoPath)));
            shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        }

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final String packageName = getPackageName();
        shareIntent.setType("text/plain");
        shareIntent.setType("image/gif");
        //to append play store link

        final String appUrl = getString(R.string.shared_by_dexati) + " " + getString(R.string.share_link) + packageName
                + "&referrer=utm_source%3Dsocialshare%26utm_medium%3Dfacebook";

        shareIntent.putExtra(Intent.EXTRA_TEXT, " " + appUrl);

        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
        for (final ResolveInfo info : resInfo) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                shareIntent.setPackage(info.activityInfo.packageName);
                break;
            }
        }
        startActivity(shareIntent);
    }

    /**
     * Same as shareToFacebook except for the package prefix and the referrer medium.
     */
    public void shareToInstagram() {
        Bitmap bm=getFrameBitmap();
        String path = MediaStore.Images.Media.insertImage(getContentResolver(), bm,
                "MorphVideo", null);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try {
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.km.morph.fileprovider", new File(videoPath)));
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            Uri screenshotUri = Uri.parse(path);
            screenshotUri = Uri.fromFile((new File(videoPath)));
            shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        }

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final String packageName = getPackageName();
        shareIntent.setType("text/plain");
        shareIntent.setType("image/gif");
        //to append play store link

        final String appUrl = getString(R.string.shared_by_dexati) + " " + getString(R.string.share_link) + packageName
                + "&referrer=utm_source%3Dsocialshare%26utm_medium%3Dinstagram";

        shareIntent.putExtra(Intent.EXTRA_TEXT, " " + appUrl);

        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
        for (final ResolveInfo info : resInfo) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.instagram.android")) {
                shareIntent.setPackage(info.activityInfo.packageName);
                break;
            }
        }
        startActivity(shareIntent);
    }

    /**
     * Same as shareToFacebook except for the package prefix and the referrer medium.
     */
    public void shareToSnapchat() {
        Bitmap bm=getFrameBitmap();
        String path = MediaStore.Images.Media.insertImage(getContentResolver(),bm,
                "MorphVideo", null);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try {
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.km.morph.fileprovider", new File(videoPath)));
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            Uri screenshotUri = Uri.parse(path);
            screenshotUri = Uri.fromFile((new File(videoPath)));
            shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        }

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final String packageName = getPackageName();
        shareIntent.setType("text/plain");
        shareIntent.setType("image/gif");
        //to append play store link

        final String appUrl = getString(R.string.shared_by_dexati) + " " + getString(R.string.share_link) + packageName + "&referrer=utm_source%3Dsocialshare%26utm_medium%3Dsnapchat";

        shareIntent.putExtra(Intent.EXTRA_TEXT, " " + appUrl);

        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
        for (final ResolveInfo info : resInfo) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.snapchat.android")) {
                shareIntent.setPackage(info.activityInfo.packageName);
                break;
            }
        }
        startActivity(shareIntent);
    }

    /**
     * Unlike the other targeted shares, this one inserts no gallery copy, and its text is the bare
     * link with no label in front.
     */
    public void shareToTwitter() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try {
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.km.morph.fileprovider", new File(videoPath)));
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            Uri screenshotUri = Uri.parse(videoPath);
            screenshotUri = Uri.fromFile((new File(videoPath)));
            shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        }

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final String packageName = getPackageName();
        shareIntent.setType("text/plain");
        shareIntent.setType("image/gif");
        //to append play store link

        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_link) + packageName
                + "&referrer=utm_source%3Dsocialshare%26utm_medium%3Dtwitter");

        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
        for (final ResolveInfo info : resInfo) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
                shareIntent.setPackage(info.activityInfo.packageName);
                break;
            }
        }
        startActivity(shareIntent);
    }

    /**
     * Display.getSize is missing on very old platforms; calling it there throws NoSuchMethodError,
     * which switches to the deprecated width and height getters.
     */
    @Deprecated
    @SuppressLint("NewApi")
    private static Point getDisplaySize(final Display display) {
        final Point point = new Point();
        try {
            display.getSize(point);
        } catch (NoSuchMethodError ignore) {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }

    /**
     * getPackageInfo throws when the package is absent, and any exception here, not just that one,
     * gives false.
     */
    public boolean isPackageInstalled(String packagename) {
        try {

        getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);

        return true;
        } catch (Exception e) {
            return false;
        }
    }
}
