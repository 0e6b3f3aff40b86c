/*
 * Shows a finished morph video looping in a player and lets the user share it, delete it, or buy
 * an ad-free subscription. onCreate reads the video path from the launching intent, binds the Play
 * Store in-app billing service, and chooses between a banner ad and an upgrade promo. The bound
 * service reaches mService asynchronously, so purchase calls use whatever it holds at that moment.
 * Every share method turns videoPath into a FileProvider content URI and sends an ACTION_SEND
 * video intent, in most cases pinned to one installed app found by package prefix. Purchase and
 * restore results come back through onActivityResult, which reports outcomes to a server and moves
 * on to MainScreen.
 */
package com.km.morph;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.android.vending.billing.IInAppBillingService;
import com.km.inapppurchase.BillingUtils;
import com.km.morph.inapppurchase.RestorePurchaseActivity;
import com.km.morph.utils.AppPreferences;
import com.km.morph.utils.CustomProvider;

import lib.ads.client.AdManager;
import lib.ads.client.BannerAdLoader;
import lib.dialogs.core.DialogPrompt;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends AppCompatActivity {
    /**
     * Bottom banner container; it is hidden for purchased users and for the "tier1" tier, where
     * the upgrade promo takes its place.
     */
    private FrameLayout adViewBottom;
    /**
     * Billing service stub; it is null until onServiceConnected runs and becomes null again after
     * a disconnect, and purchase calls pass it on as it is.
     */
    private IInAppBillingService mService;
    // Whether the billing service was bound, connected or not yet.
    private boolean billingBound;
    /**
     * Path from the "videopath" extra, used as a URI for playback and as a File for sharing and
     * deleting; it stays null when the intent has no extras, and then every share method does
     * nothing.
     */
    private String videoPath;
    private VideoView videoView;
    private LinearLayout upgradePromoLayout;
    private String BRAND = "KM";

    /**
     * Callback for the billing bind made in onCreate; it only swaps mService, so no other code is
     * blocked waiting for the connection.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            ShareActivity.this.mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ShareActivity.this.mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Shows at most one of promo and banner: purchased users see neither, unpurchased users in
     * tier "tier1" see the promo with the banner hidden, and every other tier sees the banner.
     * Both views must already be looked up, so onCreate calls this after its findViewById calls.
     */
    private void updateUpgradeView() {
        if (!BillingUtils.isPurchased(this)) {
            String countryCode = AppPreferences.getTier(this);
            if (countryCode.equals("tier1")) {
                this.upgradePromoLayout.setVisibility(View.VISIBLE);
                this.adViewBottom.setVisibility(View.GONE);
            } else {
                this.upgradePromoLayout.setVisibility(View.GONE);
                this.adViewBottom.setVisibility(View.VISIBLE);
            }
        } else {
            this.upgradePromoLayout.setVisibility(View.GONE);
            this.adViewBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Shares the video with no text body and pins the intent to the first resolved activity whose
     * package matches this method's prefix; with no match the intent goes out unpinned and the
     * system resolves it as usual.
     */
    public void shareViaWhatsapp() {
        if (this.videoPath != null) {
            try {
                File requestFile = new File(this.videoPath);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The authority is the app package plus ".fileprovider" and must match a
                // FileProvider declared for the app; getUriForFile throws for paths outside the
                // provider's configured roots, and the catch below then ends the share silently.
                Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", requestFile);
                // Gives the receiving app read access to the content URI; without this grant the
                // target could not open the file behind it.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType("video/*");
                PackageManager pm = getPackageManager();
                List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(shareIntent, 0);
                for (ResolveInfo resolveInfo : pkgAppsList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    // The match uses a prefix on the lower-cased name, so packages that extend the
                    // prefix also match; the first match in resolver order wins.
                    if (packageName.toLowerCase().startsWith("com.whatsapp")) {
                        shareIntent.setPackage(resolveInfo.activityInfo.packageName);
                        break;
                    }
                }
                startActivity(shareIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 104: result of the upgrade/restore screen, 2001: result of the billing purchase flow
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is RESULT_OK. Successful results branch on the request code, a non-OK result is
        // reported only when it comes from the purchase flow (2001), and all other cancellations
        // are ignored.
        if (resultCode == -1) {
            if (requestCode == 104) {
                // An OK result without data carries no SKU choice, so nothing is launched.
                if (data == null) {
                    return;
                }
                try {
                    String stringExtra = data.getStringExtra("purcaseType");
                    String sku = stringExtra;
                    // When the "purcaseType" extra is missing, the monthly subscription SKU string
                    // is used instead.
                    if (sku == null) {
                        sku = "picmorph.subscription.monthly01";
                    }
                    // The restore value asks BillingUtils whether the purchase is already owned.
                    // On success the user goes straight to MainScreen; otherwise the restore
                    // screen reopens under 104, so its result comes back to this branch.
                    if (sku.equals("picmorph.restore")) {
                        boolean success = BillingUtils.restoreIfOwned(this.mService, this);
                        if (success) {
                            startActivity(new Intent(this, MainScreen.class));
                            finish();
                            return;
                        }
                        Intent restoreIntent = new Intent(this, RestorePurchaseActivity.class);
                        startActivityForResult(restoreIntent, 104);
                        return;
                    }
                    // Any other SKU starts the billing purchase flow, whose result comes back
                    // under 2001.
                    BillingUtils.launchPurchase(this.mService, this, sku);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            else if (requestCode == 2001) {
                try {
                    String TAG = "Second Purchase result :" + data;
                    if (data == null) {
                        return;
                    }
                    // Reads the standard billing result extras; RESPONSE_CODE defaults to 0 when
                    // it is absent.
                    int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                    try {
                        // Parsing the purchase data acts as the success test: if it throws, the
                        // method returns before anything is marked purchased or reported.
                        JSONObject jo = new JSONObject(purchaseData);
                        String sku2 = jo.getString("productId");
                        // The purchase is saved locally before the server report is queued, so the
                        // local flag does not depend on how that report turns out.
                        BillingUtils.setPurchased(this, true);
                        // The parsed purchase JSON, extended with the result, the response code
                        // and MainScreen.launchNumber, is the payload sent to the server.
                        jo.put("RESULT", "SUCCESS");
                        jo.put("RESPONSE_CODE", responseCode);
                        jo.put("launchNumber", MainScreen.launchNumber);
                        // The report runs asynchronously; the activity opens MainScreen and
                        // finishes without waiting for it.
                        new BillingUtils.ServerRequestTask(jo).execute(new Void[0]);
                        Intent mainIntent = new Intent(this, MainScreen.class);
                        startActivity(mainIntent);
                        finish();
                        String TAG2 = "Success in purcahsing :" + sku2;
                        return;
                    } catch (JSONException e3) {
                        return;
                    }
                } catch (Exception e4) {
                    e4.printStackTrace();
                    return;
                }
            } else {
                return;
            }
        } else if (requestCode == 2001) {
            // A non-OK purchase result sends a FAIL report that carries the response code from the
            // result extras; the catch-all swallows any throwable raised while building or sending
            // it.
            try {
                String TAG3 = "Second Purchase failed result :" + resultCode + ", data=" + data.getExtras();
                JSONObject jo3 = new JSONObject();
                jo3.put("RESPONSE_CODE", data.getExtras().getInt("RESPONSE_CODE"));
                jo3.put("RESULT", "FAIL");
                jo3.put("launchNumber", MainScreen.launchNumber);
                new BillingUtils.ServerRequestTask(jo3).execute(new Void[0]);
            } catch (Throwable th2) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Unpurchased users see a ready ad on the way out; navigation continues in either case
        // once showAd returns.
        boolean isPurchased = BillingUtils.isPurchased(this);
        if (AdManager.isAdReady(getApplication()) && !isPurchased) {
            AdManager.showAd();
        }
        super.onBackPressed();
    }

    /**
     * Click handler bound from the layout. It starts the free-trial subscription purchase only
     * when BillingUtils reports that ad-free is not active.
     */
    public void onClickgoPro(View view) {
        boolean isAdFreeActive = BillingUtils.isAdFreeActive(getApplicationContext());
        if (!isAdFreeActive) {
            BillingUtils.launchPurchase(this.mService, this, "picmorph.subscription.freetrial01");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is given as HTML so the font tag colours it white.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.share_label_video) + "</font>"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Binds the Play Store billing service by action and package; the returned flag is stored
        // so onDestroy unbinds only after a bind that was accepted.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        billingBound = bindService(serviceIntent, this.mServiceConn, Context.BIND_AUTO_CREATE);
        this.videoView = (VideoView) findViewById(R.id.video_view_morph);
        // Playback is set up only when extras exist; otherwise videoPath stays null and the share
        // methods do nothing.
        if (getIntent() != null && getIntent().getExtras() != null) {
            this.videoPath = getIntent().getExtras().getString("videopath");
            // The same string is parsed as a URI for the player, while the share and delete code
            // treats it as a file path.
            Uri uri = Uri.parse(this.videoPath);
            this.videoView.setVideoURI(uri);
            MediaController mc = new MediaController(this);
            mc.setMediaPlayer(this.videoView);
            mc.setAnchorView(this.videoView);
            this.videoView.setMediaController(mc);
            // Once prepared, the video loops and starts by itself, so playback begins without the
            // user pressing play.
            this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.setLooping(true);
                    ShareActivity.this.videoView.start();
                }
            });
        }
        DialogPrompt.show(this, R.style.Theme_AppCompat_Light_Dialog);
        this.adViewBottom = (FrameLayout) findViewById(R.id.adViewBottom);
        // Purchase state is read once here and decides both the banner load and the ad shown at
        // the end; updateUpgradeView reads it again on its own.
        boolean adFree = BillingUtils.isPurchased(this);
        this.upgradePromoLayout = (LinearLayout) findViewById(R.id.layout_upgrade);
        TextView privacyPolicy = (TextView) findViewById(R.id.txt_privacy);
        TextView termsLink = (TextView) findViewById(R.id.txt_terms);
        TextView cancelLink = (TextView) findViewById(R.id.txt_cancel_subscription);
        privacyPolicy.setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.vendor.example/privacy1android.html"));
                ShareActivity.this.startActivity(intent);
            }
        });
        cancelLink.setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid"));
                ShareActivity.this.startActivity(intent);
            }
        });
        termsLink.setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.vendor.example/iosterms.html"));
                ShareActivity.this.startActivity(intent);
            }
        });
        TextView weeklyPrice = (TextView) findViewById(R.id.txt_weekly);
        TextView subscriptionInfo = (TextView) findViewById(R.id.tv_subscription_info);
        // Both price labels insert the free-trial SKU price from BillingUtils into their localized
        // format strings.
        subscriptionInfo.setText(String.format(getString(R.string.week_subscription_info), BillingUtils.getPrice(this, "picmorph.subscription.freetrial01")));
        weeklyPrice.setText(String.format(getString(R.string.txt_iap_weeklyrate), BillingUtils.getPrice(this, "picmorph.subscription.freetrial01")));
        findViewById(R.id.button_go_pro).setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike onClickgoPro, this button waits for the billing connection: taps made
                // before onServiceConnected do nothing.
                if (ShareActivity.this.mService != null) {
                    BillingUtils.launchPurchase(ShareActivity.this.mService, ShareActivity.this, "picmorph.subscription.freetrial01");
                }
            }
        });
        // Runs only after the promo and banner views have been found, because it toggles both.
        updateUpgradeView();
        if (!adFree) {
            // The banner also loads for tier1 users, even though updateUpgradeView has just hidden
            // its container.
            BannerAdLoader.loadBanner(this.adViewBottom, this);
        } else {
            // For purchased users the share area is given weight 6 and match-parent size, so it
            // can take the space the hidden banner leaves.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 6.0f);
            this.adViewBottom.setVisibility(View.GONE);
            findViewById(R.id.rl_share).setLayoutParams(params);
        }
        // Unpurchased users are also shown a preloaded ad when the screen opens.
        if (AdManager.isAdReady(getApplication()) && !adFree) {
            AdManager.showAd();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share_screen, menu);
        if (menu != null) {
            if (isFacebookInstalled()) {
                menu.findItem(R.id.share_facebook).setVisible(true);
            } else {
                menu.findItem(R.id.share_facebook).setVisible(false);
            }
            if (isWhatsappInstalled()) {
                menu.findItem(R.id.share_whatsapp).setVisible(true);
            } else {
                menu.findItem(R.id.share_whatsapp).setVisible(false);
            }
            if (isInstagramInstalled()) {
                menu.findItem(R.id.share_insta).setVisible(true);
            } else {
                menu.findItem(R.id.share_insta).setVisible(false);
            }
            if (isSnapchatInstalled()) {
                menu.findItem(R.id.share_snap).setVisible(true);
            } else {
                menu.findItem(R.id.share_snap).setVisible(false);
            }
            if (isTwitterInstalled()) {
                menu.findItem(R.id.share_twitter).setVisible(true);
            } else {
                menu.findItem(R.id.share_twitter).setVisible(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbindService throws for a connection that was never bound, so it is called only when
        // the bind succeeded.
        if (billingBound) {
            unbindService(this.mServiceConn);
        }
    }

    public void onFbClick(View view) {
        shareViaFacebook();
    }

    public void onInstaClick(View view) {
        shareViaInstagram();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == R.id.action_close) {
            onBackPressed();
        } else if (menuItemId == R.id.share_whatsapp) {
            onWhatsappClick(null);
        } else if (menuItemId == R.id.share_facebook) {
            onFbClick(null);
        } else if (menuItemId == R.id.share_twitter) {
            onTwitterClick(null);
        } else if (menuItemId == R.id.share_insta) {
            onInstaClick(null);
        } else if (menuItemId == R.id.share_snap) {
            onSnapchatClick(null);
        } else if (menuItemId == R.id.share_all) {
            onShareClick(null);
        } else if (menuItemId == R.id.action_delete) {
            showDeleteDialog();
        } else if (menuItemId == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onShareClick(View view) {
        if (this.videoPath != null) {
            try {
                File requestFile = new File(this.videoPath);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", requestFile);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The body is a localized prefix, the app name and a store details link built from
                // this app's package name.
                String body = getString(R.string.share_activity_shared_via_app_prefix) + " : " + getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
                shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType("video/*");
                startActivity(shareIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onSnapchatClick(View view) {
        shareViaSnapchat();
    }

    public void onTwitterClick(View view) {
        shareViaTwitter();
    }

    public void onWhatsappClick(View view) {
        shareViaWhatsapp();
    }

    /**
     * Each of these checks one fixed package name through isPackageInstalled; the share methods
     * match by prefix instead.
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
     * Asks for confirmation before deleting. Yes removes the file and its media store entry and
     * notifies observers; the screen closes and a toast appears only when the file delete itself
     * succeeded. No simply dismisses the dialog.
     */
    public void showDeleteDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.main_AlertDialogStyle);
        alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);
        alertDialog.setTitle(getString(R.string.share_activity_delete_dialog_title));
        alertDialog.setMessage(getString(R.string.share_activity_delete_dialog_delete_msg));
        alertDialog.setPositiveButton(getString(R.string.share_activity_delete_dialog_yes),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File file = new File(ShareActivity.this.videoPath);
                boolean deleted = file.delete();
                // The media store entry matching the file path in DATA is removed whatever the
                // file delete returned, so gallery queries stop listing it.
                ShareActivity.this.getApplicationContext().getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{ShareActivity.this.videoPath});
                Uri contentUri = CustomProvider.getUri(file);
                // Notifies observers of the CustomProvider URI for the file so they can refresh.
                ShareActivity.this.getApplicationContext().getContentResolver().notifyChange(contentUri, null);
                if (deleted) {
                    Toast.makeText(ShareActivity.this, ShareActivity.this.getString(R.string.share_activity_delete_dialog_delete_confirmation), Toast.LENGTH_SHORT).show();
                    ShareActivity.this.finish();
                }
            }
        });
        alertDialog.setNegativeButton(getString(R.string.share_activity_delete_dialog_no), null);
        alertDialog.show();
    }

    /**
     * Pins the intent to the first resolved package that starts with either of two prefixes,
     * whichever comes first in resolver order; with no match the intent is sent unpinned.
     */
    public void shareViaFacebook() {
        if (this.videoPath != null) {
            try {
                File requestFile = new File(this.videoPath);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", requestFile);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String body = getString(R.string.share_activity_shared_via_app_prefix) + " : " + getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
                shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType("video/*");
                PackageManager pm = getPackageManager();
                List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(shareIntent, 0);
                for (ResolveInfo resolveInfo : pkgAppsList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    if (packageName.toLowerCase().startsWith("com.facebook.katana")) {
                        shareIntent.setPackage(resolveInfo.activityInfo.packageName);
                        break;
                    } else if (packageName.toLowerCase().startsWith("com.facebook.orca")) {
                        shareIntent.setPackage(resolveInfo.activityInfo.packageName);
                        break;
                    }
                }
                startActivity(shareIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pinned-share flow with its own prefix; an unmatched intent still starts, so the system
     * resolves it instead of the share failing.
     */
    public void shareViaInstagram() {
        if (this.videoPath != null) {
            try {
                File requestFile = new File(this.videoPath);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", requestFile);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String body = getString(R.string.share_activity_shared_via_app_prefix) + " : " + getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
                shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType("video/*");
                PackageManager pm = getPackageManager();
                List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(shareIntent, 0);
                for (ResolveInfo resolveInfo : pkgAppsList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    if (packageName.toLowerCase().startsWith("com.instagram.android")) {
                        shareIntent.setPackage(resolveInfo.activityInfo.packageName);
                        break;
                    }
                }
                startActivity(shareIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pinned-share flow with its own prefix; the text body and stream travel together, and
     * the receiving app decides which of them to use.
     */
    public void shareViaSnapchat() {
        if (this.videoPath != null) {
            try {
                File requestFile = new File(this.videoPath);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", requestFile);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String body = getString(R.string.share_activity_shared_via_app_prefix) + " : " + getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
                shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType("video/*");
                PackageManager pm = getPackageManager();
                List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(shareIntent, 0);
                for (ResolveInfo resolveInfo : pkgAppsList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    if (packageName.toLowerCase().startsWith("com.snapchat.android")) {
                        shareIntent.setPackage(resolveInfo.activityInfo.packageName);
                        break;
                    }
                }
                startActivity(shareIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pinned-share flow with its own prefix; the catch only logs failures such as a path the
     * provider rejects, so the user gets no feedback.
     */
    public void shareViaTwitter() {
        if (this.videoPath != null) {
            try {
                File requestFile = new File(this.videoPath);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", requestFile);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String body = getString(R.string.share_activity_shared_via_app_prefix) + " : " + getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
                shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType("video/*");
                PackageManager pm = getPackageManager();
                List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(shareIntent, 0);
                for (ResolveInfo resolveInfo : pkgAppsList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    if (packageName.toLowerCase().startsWith("com.twitter.android")) {
                        shareIntent.setPackage(resolveInfo.activityInfo.packageName);
                        break;
                    }
                }
                startActivity(shareIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any lookup exception, which for an absent package is NameNotFoundException, counts as not
     * installed; the package info result is discarded, so GET_ACTIVITIES does not change the
     * answer.
     */
    public boolean isPackageInstalled(String packagename) {
        try {
            PackageManager pm = getPackageManager();
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
