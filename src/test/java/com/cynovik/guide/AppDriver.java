package com.cynovik.guide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the host's part for the app under Robolectric: starts activities the way Android resolves their
 * intents, follows the activities the app starts and finishes, delivers results, and lets a user's steps
 * (click, type, back) reach the screen on top.
 */
public final class AppDriver {

    public static final String PACKAGE = "com.cynovik.guide.hortusamsterdam";

    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final List<Integer> mRequestCodes = new ArrayList<>();
    private final List<Intent> mOutside = new ArrayList<>();
    private static final List<String> sUpTargets = new ArrayList<>();

    /**
     * Android's answer to Activity.navigateUpTo (which Robolectric leaves undone): the driver finishes the
     * activities above the parent. Tests that need it add it with @Config(shadows = AppDriver.UpNavigation.class).
     */
    @Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
    public static class UpNavigation {
        @Implementation
        protected boolean navigateUpTo(IBinder token, Intent destIntent, String resolvedType, int resultCode, Intent resultData) {
            sUpTargets.add(destIntent.getComponent().getClassName());
            return true;
        }
    }

    /** Starts the app as the launcher does and follows it until it settles. */
    public static AppDriver launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
        AppDriver driver = new AppDriver();
        driver.start(intent, -1);
        driver.idle(8000);
        return driver;
    }

    /** The intents the app handed to other apps, oldest first. */
    public List<Intent> outside() {
        return mOutside;
    }

    public Activity current() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /** Starts the activity that answers the intent on top of the stack. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent, int requestCode) {
        Intent explicit = new Intent(intent);
        if (explicit.getComponent() == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(explicit, 0);
            if (info == null) {
                throw new AssertionError("nothing answers " + intent);
            }
            explicit.setClassName(PACKAGE, info.activityInfo.name);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!mStack.isEmpty()) {
                pop().destroy();
            }
        }
        Class<T> type;
        try {
            type = (Class<T>) Class.forName(explicit.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, explicit);
        mStack.add(controller);
        mRequestCodes.add(requestCode);
        controller.setup();
        return controller.get();
    }

    private ActivityController<? extends Activity> pop() {
        mRequestCodes.remove(mRequestCodes.size() - 1);
        return mStack.remove(mStack.size() - 1);
    }

    /** Runs the app for about the given time: the main looper's clock moves on and background work gets time. */
    public void idle(long millis) {
        for (long t = 0; t <= millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            follow();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the app until the condition holds; fails after 20 s. */
    public void idleUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on " + current());
            }
            idle(100);
        }
    }

    /** Starts what the app asked to start and drops what it finished, handing results back. */
    private void follow() {
        ShadowActivity.IntentForResult next;
        while (current() != null && (next = shadowOf(current()).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() == null && next.intent.getAction() != null
                    && RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next.intent, 0) == null) {
                mOutside.add(next.intent);
                continue; // outside the app (browser, maps, market): Android would hand it to another app
            }
            if (next.intent.getComponent() != null && !next.intent.getComponent().getPackageName().equals(PACKAGE)) {
                mOutside.add(next.intent);
                continue;
            }
            start(next.intent, next.requestCode);
        }
        while (!sUpTargets.isEmpty()) {
            String parent = sUpTargets.remove(0);
            for (int i = mStack.size() - 1; i >= 0 && !mStack.get(i).get().getClass().getName().equals(parent); i--) {
                mStack.get(i).get().finish();
            }
        }
        while (current() != null && current().isFinishing()) {
            Activity finished = current();
            int requestCode = mRequestCodes.get(mRequestCodes.size() - 1);
            pop().pause().stop().destroy();
            if (current() != null) {
                if (requestCode >= 0) {
                    shadowOf(current()).receiveResult(new Intent().setComponent(finished.getComponentName()),
                            shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
                mStack.get(mStack.size() - 1).restart().resume();
            }
        }
    }

    /** The root of what shows on top: the latest showing dialog, else the current activity's window. */
    public View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return current().getWindow().getDecorView();
    }

    /** A shown view by its id name, or else by its text. */
    public View find(String idOrText) {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idOrText, "id", PACKAGE);
        View view = id != 0 ? find(screen(), v -> v.getId() == id) : null;
        return view != null ? view : find(screen(), v -> v instanceof TextView && idOrText.contentEquals(((TextView) v).getText()));
    }

    public static View find(View root, java.util.function.Predicate<View> test) {
        if (root.isShown() && test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void click(String idOrText) {
        View view = find(idOrText);
        if (view == null) {
            throw new AssertionError("no view " + idOrText + " on " + current());
        }
        View item = view;
        while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView) && !item.isClickable()) {
            item = (View) item.getParent();
        }
        if (item.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) item.getParent();
            int position = list.getPositionForView(item);
            list.performItemClick(item, position, list.getItemIdAtPosition(position));
        } else {
            item.performClick();
        }
        idle(500);
    }

    public void type(String idOrText, String text) {
        ((EditText) find(idOrText)).setText(text);
        idle(200);
    }

    /** Answers the permission request on show, as the user does in the system's dialog. */
    public void answerPermissions(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
        if (request == null) {
            throw new AssertionError("no permission request on " + current());
        }
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
        }
        current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(500);
    }

    /** Swipes the first pager on show to its next page. */
    public void swipe() {
        androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager) find(screen(),
                v -> v instanceof androidx.viewpager.widget.ViewPager);
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        idle(300);
    }

    /** Scrolls the first list on show down by half its height. */
    public void scroll() {
        View list = find(screen(), v -> v instanceof androidx.recyclerview.widget.RecyclerView
                || v instanceof android.widget.AbsListView || v instanceof android.widget.ScrollView);
        if (list instanceof android.widget.AbsListView) {
            ((android.widget.AbsListView) list).scrollListBy(list.getHeight() / 2);
        } else {
            list.scrollBy(0, list.getHeight() / 2);
        }
        idle(300);
    }

    /** Destroys the activity on top at once, as Android may while work for it is still under way. */
    public void destroyCurrent() {
        pop().pause().stop().destroy();
    }

    public void back() {
        current().onBackPressed();
        idle(500);
    }

    /** The texts that show, one a line, with their view's id name where it has one. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(screen(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText && ((EditText) view).getHint() != null) {
                text = "[" + ((EditText) view).getHint() + "]";
            }
            if (text.length() > 0) {
                String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
                texts.add(name + text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public void screenshot(File file) throws IOException {
        View root = screen();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
