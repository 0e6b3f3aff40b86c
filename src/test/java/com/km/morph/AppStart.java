/*
 * Drives the app inside one Robolectric test method. start() prepares the storage, the media-store
 * provider, the user's photos and a local server, then opens the first screen. After that, and
 * after each click, follow() runs the app until nothing changes, and print() writes out the screen
 * on top. The screens list is the back stack, its last entry the screen on top; open(), follow(),
 * click() and print() all work on that top. photos and answers let the camera and gallery apps
 * registered by host() hand back one photo per request, in turn.
 */
package com.km.morph;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.providers.media.MediaProvider;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command of the README: starts the app under Robolectric as a phone would (the
 * application class, then the launcher's screen from the package manager), with the media-store
 * and server stand-ins, follows each screen the app starts and prints the screen it reaches. Not a
 * test: its name leaves it out of the normal test run.
 * -Dscreen=NAME      start the activity of that class name instead (simple or full name)
 * -Dextras=K=V,...   string extras for that screen
 * -Dclicks=ID,...    view ids or menu item ids (resource names), or shown texts, to click in turn;
 *                    ID=TEXT types TEXT into that field
 *                    (NAME#N: the N-th of them on the screen)
 * -Dserver=FOLDER    the folder the server stand-in serves (default stubs/server)
 * -Dphotos=FOLDER    the user's photos: put in the media store under DCIM/Camera, and the camera
 *                    and gallery apps answer with the next of them when the app asks
 * Where Robolectric's native graphics load, each printed screen is also a PNG in the build's
 * screens folder. What the app saved under DCIM is copied to the build's outputs folder.
 */
@RunWith(AppStart.Runner.class)
public class AppStart {

    /** Native graphics (real pixels) only where their library ships for this machine. */
    public static class Runner extends RobolectricTestRunner {
        /**
         * True when the classpath holds a native/<os>/<arch>/ folder. OS names starting with Mac
         * or Windows become mac or windows, Linux becomes linux, and amd64 becomes x86_64, so a
         * Linux amd64 machine looks for native/linux/x86_64/.
         */
        static final boolean NATIVE = Runner.class.getClassLoader().getResource("native/"
                + System.getProperty("os.name").toLowerCase(Locale.US).replaceAll("^(mac|windows).*", "$1") + "/"
                + System.getProperty("os.arch").replace("amd64", "x86_64") + "/") != null;

        static {
            // Set in the static block so it is in place before the runner is built; a graphics
            // mode given on the command line is left as it is.
            if (NATIVE && System.getProperty("robolectric.graphicsMode") == null) {
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
        }

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activities opened so far, bottom first; the last one is on top.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Numbers the screenshots in the order they were taken.
     */
    private int step;
    /**
     * The permission request last granted, compared by identity so that the same request is not
     * answered twice.
     */
    private ShadowActivity.PermissionsRequest answered;
    private final List<File> photos = new ArrayList<>();
    /**
     * How many camera or gallery requests have been answered so far; it picks the next photo in
     * turn.
     */
    private int answers;

    @Test
    public void start() throws Exception {
        // A phone keeps the public folders (DCIM, Pictures) under external storage; the file
        // provider reads its roots anew from there.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        // A private static field read by reflection; if it is absent, the run stops with
        // NoSuchFieldException.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Must come before addPhotos, whose inserts go through the resolver to this provider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        addPhotos(System.getProperty("photos"));
        // Started before any screen opens, so the app's first requests find it; it is stopped in
        // finally.
        LocalServer server = new LocalServer(new File(System.getProperty("server", "stubs/server")), LocalServer.PORT).start();
        try {
            String screen = System.getProperty("screen");
            // Without -Dscreen, the launcher's screen is started, as tapping the app icon would
            // do.
            Intent intent = screen == null
                    ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                    : new Intent().setClassName(app, activityNamed(screen));
            for (String extra : System.getProperty("extras", "").split(",")) {
                if (extra.contains("=")) {
                    // Split at the first '=', so "k=a=b" gives the key k and the value "a=b";
                    // parts without '=', such as the empty default, are skipped.
                    intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
                }
            }
            open(intent);
            follow();
            print("start");
            // Each click is followed until the app rests and only then printed, so the print shows
            // the click's outcome.
            for (String name : System.getProperty("clicks", "").split(",")) {
                if (!name.trim().isEmpty()) {
                    click(name.trim());
                    follow();
                    print("click " + name.trim());
                }
            }
        } finally {
            server.stop();
            // Done in finally so the app's saved files are kept even when a click fails.
            keepOutputs(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        }
    }

    /** Copies the user's photos into DCIM/Camera and the media store, oldest first. */
    private void addPhotos(String folder) throws IOException {
        File[] files = folder == null ? new File[0] : new File(folder).listFiles();
        // Sorted by name, and DATE_ADDED rises by one per file, so the first name becomes the
        // oldest row.
        Arrays.sort(files);
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        for (int i = 0; i < files.length; i++) {
            File photo = new File(camera, files[i].getName());
            Files.copy(files[i].toPath(), photo.toPath());
            photos.add(photo);
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DATA, photo.getPath());
            row.put(MediaStore.Images.Media.DISPLAY_NAME, photo.getName());
            row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            row.put(MediaStore.Images.Media.DATE_ADDED, 1700000000L + i);
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }
        System.out.println("  photos in the media store: " + photos.size());
        // Without photos no camera or gallery is registered, and such intents are printed as
        // opening outside the app.
        if (!photos.isEmpty()) { // the phone's camera and gallery apps, which answer in open()
            host("com.example.camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
            host("com.example.gallery", Intent.ACTION_GET_CONTENT, "image/*");
            host("com.example.gallery", Intent.ACTION_PICK, "image/*");
        }
    }

    /**
     * Registers an activity of another package with a filter for the action, and the type when
     * given, so the app's queries for a camera or gallery find one. CATEGORY_DEFAULT is needed
     * because implicit starts match only filters that carry it.
     */
    private void host(String packageName, String action, String type) throws IOException {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            if (type != null) filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IOException(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Copies the files that the app saved in folder (not the user's photos) to the build's outputs. */
    private void keepOutputs(File folder) throws IOException {
        // listFiles gives null for a missing folder, which is read here as empty.
        for (File file : folder.listFiles() == null ? new File[0] : folder.listFiles()) {
            if (file.isDirectory()) {
                keepOutputs(file);
            } else if (!photos.contains(file)) {
                // Outputs are flattened by file name, so files with the same name from different
                // folders replace each other.
                File kept = new File(buildDir(), "outputs/" + file.getName());
                kept.getParentFile().mkdirs();
                Files.copy(file.toPath(), kept.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                System.out.println("  saved by the app: " + file.getPath() + " (copied to " + kept + ")");
            }
        }
    }

    /** The camera or gallery app answers with the next of the user's photos. */
    private boolean answerAsHost(Intent intent) throws IOException {
        boolean camera = MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction());
        boolean gallery = Intent.ACTION_PICK.equals(intent.getAction()) || Intent.ACTION_GET_CONTENT.equals(intent.getAction());
        // Read as (neither camera nor gallery) or no photos.
        if (!camera && !gallery || photos.isEmpty()) {
            return false;
        }
        // Cycles through the photos: with 3 photos, the fourth request gets the first one again.
        File photo = photos.get(answers++ % photos.size());
        Intent answer = new Intent();
        if (camera) {
            // The camera writes into the URI the app passed in EXTRA_OUTPUT and returns an empty
            // intent; the gallery returns the photo's file URI as data.
            try (OutputStream out = app.getContentResolver().openOutputStream(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                out.write(Files.readAllBytes(photo.toPath()));
            }
        } else {
            answer.setData(Uri.fromFile(photo));
        }
        System.out.println("  -> the " + (camera ? "camera" : "gallery") + " app answers with " + photo.getName());
        // Delivered with the app's own intent, so the result matches the request code the activity
        // was started with.
        shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, answer);
        return true;
    }

    private String activityNamed(String name) throws PackageManager.NameNotFoundException {
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            // A simple name matches by its dotted suffix, so Name finds a.b.Name; the first match
            // in manifest order wins.
            if (info.name.equals(name) || info.name.endsWith("." + name)) {
                return info.name;
            }
        }
        throw new IllegalArgumentException("no activity named " + name + " in the manifest");
    }

    private Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    /** Starts the activity that intent names, or prints where an outside one would go. */
    private void open(Intent intent) throws ClassNotFoundException, IOException {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return; // the permission dialog: answered in follow()
        }
        // An intent with no component, or one for another package, is treated as leaving the app
        // unless a registered camera or gallery answers it; a chooser's wrapped intent is printed
        // with its extras.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            if (answerAsHost(intent)) {
                return;
            }
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("  -> opens outside the app: " + intent + " " + intent.getExtras() + (inner != null ? " " + inner.getExtras() : ""));
            return;
        }
        if (!screens.isEmpty()) {
            // The screen below is paused first, as on a phone, and follow() resumes it when the
            // new screen finishes.
            screens.get(screens.size() - 1).pause();
        }
        System.out.println("  -> starts " + intent.getComponent().getShortClassName() + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the new screen through create, start and resume and makes it visible.
        screens.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** Lets the app run, starting what it starts and going back from what finishes, until it rests. */
    private void follow() throws Exception {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A hard limit of 15 minutes, so a screen that never settles still ends the run.
        long end = System.currentTimeMillis() + 15 * 60 * 1000;
        // The app counts as resting after three passes in a row with nothing to do; each event
        // sets quiet to -1, and the loop's increment then makes it 0 again.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; quiet++) {
            for (int frame = 0; frame < 20; frame++) { // Robolectric draws no frames: move slides on as each would
                // Twenty steps of 16 ms move the main looper on by 320 ms per pass.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                // Calling computeScroll on every view lets scrollers and sliding pages move on.
                drawFrame(top().getWindow().getDecorView());
            }
            ShadowActivity.PermissionsRequest asked = shadowOf(top()).getLastRequestedPermission();
            if (asked != null && asked != answered) {
                answered = asked;
                System.out.println("  -> asks for " + String.join(", ", asked.requestedPermissions) + ": allowed");
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                // All zeros means every permission was granted, since PERMISSION_GRANTED is 0.
                int[] granted = new int[asked.requestedPermissions.length];
                top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                quiet = -1;
                continue;
            }
            // Only one started intent is taken per pass; any others wait for the next pass.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                open(next);
                quiet = -1;
                continue;
            }
            // Iterates over a copy because screens is changed inside the loop; finished screens
            // below the top are destroyed without ever coming back into view.
            for (ActivityController<? extends Activity> below : new ArrayList<>(screens.subList(0, screens.size() - 1))) {
                if (below.get().isFinishing()) {
                    screens.remove(below);
                    below.stop().destroy();
                }
            }
            // The bottom screen is never popped, so print() can report that the app closed.
            if (top().isFinishing() && screens.size() > 1) {
                Activity done = top();
                screens.remove(screens.size() - 1).pause().stop().destroy();
                System.out.println("  <- back to " + top().getClass().getSimpleName());
                try {
                    // The result comes from the finished screen's own setResult and is matched to
                    // the request by its intent.
                    shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                } catch (NullPointerException startedWithoutRequest) {
                    // no request code: the screen below waits for no result
                }
                screens.get(screens.size() - 1).resume();
                quiet = -1;
                continue;
            }
            if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
                quiet = -1; // the app's background tasks (a morph, a download) are still working
            }
            Thread.sleep(100); // background tasks (the server stand-in) answer on their own threads
        }
    }

    /** Every view under root, shown or not, in drawing order. */
    private static List<View> views(View root) {
        // Pre-order, with each view before its children, as they are drawn.
        List<View> all = new ArrayList<>(List.of(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            all.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return all;
    }

    private static void drawFrame(View root) {
        for (View view : views(root)) {
            view.computeScroll();
        }
    }

    private void click(String name) {
        if (name.contains("=")) {
            // Types into the field found by the resource name before the '='.
            TextView field = top().findViewById(app.getResources().getIdentifier(name.substring(0, name.indexOf('=')), "id", app.getPackageName()));
            field.setText(name.substring(name.indexOf('=') + 1));
            return;
        }
        // "save#2" means the second view that matches save; without '#', the first.
        int nth = name.contains("#") ? Integer.parseInt(name.substring(name.indexOf('#') + 1)) : 1;
        name = name.contains("#") ? name.substring(0, name.indexOf('#')) : name;
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is searched instead of the screen, because it takes the taps.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        for (View view : views(root)) {
            if (view instanceof AdapterView && view.isShown() && view.getId() == id && id != 0) {
                AdapterView<?> list = (AdapterView<?>) view; // a list or grid: NAME#N taps its N-th item
                // Item N is child N-1 minus the first visible position: with item 3 at the top,
                // grid#5 taps child 1 at position 4.
                list.performItemClick(list.getChildAt(nth - 1 - list.getFirstVisiblePosition()), nth - 1, list.getItemIdAtPosition(nth - 1));
                return;
            }
            // A view matches by id, by content description or by exact text; --nth counts only
            // matching views, in drawing order.
            if (view.isShown() && (view.getId() == id && id != 0 || name.equals(String.valueOf(view.getContentDescription()))
                    || view instanceof TextView && name.equals(((TextView) view).getText().toString())) && --nth == 0) {
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent(); // a shown text: its row or button takes the tap
                }
                view.performClick();
                return;
            }
            // Drawer items are menu items rather than views, so they are reached through the
            // NavigationView's menu.
            if (view instanceof NavigationView && ((NavigationView) view).getMenu().findItem(id) != null) {
                ((NavigationView) view).getMenu().performIdentifierAction(id, 0);
                return;
            }
        }
        // Only when no view matched: first the options menu, then Robolectric's own menu-item
        // click, which throws when nothing matches either.
        Menu menu = shadowOf(top()).getOptionsMenu();
        if (menu != null && menu.findItem(id) != null && menu.findItem(id).isVisible()) {
            menu.performIdentifierAction(id, 0); // the screen's own options menu: its handler's result is not asked
            return;
        }
        if (!shadowOf(top()).clickMenuItem(id)) {
            throw new IllegalArgumentException("nothing to click named " + name + " on " + top().getClass().getSimpleName());
        }
    }

    /** Prints the visible texts and controls of the screen on top, the latest toast and dialog. */
    private void print(String after) throws Exception {
        Activity activity = top();
        System.out.println("=== after " + after + ": " + activity.getClass().getName() + (activity.isFinishing() ? " (finished: the app closed)" : ""));
        printViews(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            printViews(dialog.getWindow().getDecorView(), "    ");
        }
        // Prints an empty line when there is no toast.
        System.out.println(ShadowToast.getTextOfLatestToast() != null ? "  toast: " + ShadowToast.getTextOfLatestToast() : "");
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) System.out.println("  menu item #" + app.getResources().getResourceEntryName(menu.getItem(i).getItemId()) + " " + menu.getItem(i).getTitle());
        }
        if (Runner.NATIVE) {
            View root = activity.getWindow().getDecorView();
            // At least 1x1, because a bitmap cannot have zero width or height, as a screen that is
            // not yet laid out would give.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The step counter gives the files their run order, as in 0-Name.png, 1-Name.png.
            File png = new File(buildDir(), "screens/" + (step++) + "-" + activity.getClass().getSimpleName() + ".png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + png);
        }
    }

    /** The build folder, where the resources that the build made lie. */
    private static File buildDir() throws IOException {
        Properties config = new Properties();
        // The test config that the Android build puts on the classpath lists android_resource_apk;
        // that file's folder is taken as the build folder.
        try (InputStream in = AppStart.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        return new File(config.getProperty("android_resource_apk")).getParentFile();
    }

    private void printViews(View root, String indent) {
        for (View view : views(root)) {
            // Only app ids, whose top byte is 0x7f, are named; framework and generated ids get no
            // name.
            String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? " #" + app.getResources().getResourceEntryName(view.getId()) : "";
            String line = null;
            // Texts print with [on] or [off] for checkable buttons, images with their natural
            // size, and other clickable views or leaves with an id with their content description.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                line = "\"" + ((TextView) view).getText().toString().replace("\n", " ") + "\""
                        + (view instanceof CompoundButton ? ((CompoundButton) view).isChecked() ? " [on]" : " [off]" : "");
            } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                line = "image " + ((ImageView) view).getDrawable().getIntrinsicWidth() + "x" + ((ImageView) view).getDrawable().getIntrinsicHeight()
                        + (view.getContentDescription() != null ? " \"" + view.getContentDescription() + "\"" : "");
            } else if (view.hasOnClickListeners() || !id.isEmpty() && !(view instanceof ViewGroup)) {
                line = view.getContentDescription() != null ? "\"" + view.getContentDescription() + "\"" : "";
            }
            // Hidden views are walked but not printed.
            if (line != null && view.isShown()) {
                System.out.println(indent + view.getClass().getSimpleName() + id + " " + line + (view.isClickable() ? " (clickable)" : ""));
            }
        }
    }
}
