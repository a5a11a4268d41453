/*
 * Robolectric tests drive MainActivity through the launcher intent, long-press menus and dialog
 * buttons, then check the results through shadows: the layout's background colour, toasts, the
 * intents the activity starts and the messages logged under the tag "StartApp". Small helpers wrap
 * these shadow lookups. Dialog helpers depend on ShadowAlertDialog's latest-dialog record, so each
 * step must read the newest dialog before another one opens. Tests that pin the activity's Random
 * do so before idling the main looper, so the delayed work then sees the pinned draw.
 */
package com.milalia.android.greenscreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Tests mask the decor view's flags with this value, so any other visibility flags do not
     * affect the comparison.
     */
    private static final int FULLSCREEN = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /** Starts MainActivity from the launcher intent that the manifest declares. */
    private ActivityController<MainActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher entry names a class other than MainActivity, and throws
        // if there is no launcher intent at all.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() runs the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /**
     * Returns a Random whose nextInt(bound) always yields value, whatever the bound, which fixes
     * the activity's draws.
     */
    private static Random draw(final int value) {
        return new Random() {
            @Override
            public int nextInt(int bound) {
                return value;
            }
        };
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int background(MainActivity activity) {
        // The cast only holds for a ColorDrawable background, and a null background throws here,
        // so a test expecting no background must check getBackground() directly.
        return ((ColorDrawable) activity.layout.getBackground()).getColor();
    }

    private static List<String> adLog() {
        List<String> messages = new ArrayList<>();
        // ShadowLog keeps every android.util.Log call, and the StartApp classes log each call they
        // receive under this tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StartApp")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** Long-presses the background and taps the menu item at index. */
    private static AlertDialog openItem(MainActivity activity, int index) {
        activity.layout.performLongClick();
        AlertDialog menu = latest();
        shadowOf(menu).clickOnItem(index);
        // Picking an item must dismiss the menu; the dialog returned is then the newer one that
        // the item opened.
        assertFalse(menu.isShowing());
        return latest();
    }

    /** Taps one of the dialog's own buttons; their listeners run through the main looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Button handlers run through the main looper, so idling it lets their effects, such as
        // reopening the menu, occur before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String startedLink(MainActivity activity) {
        // Each call removes the next queued intent, so every check reads the intent started by the
        // step just before it.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void launchShowsSavedColourFullscreenTipAndAd() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // Pinned after setup but before idling, so the delayed step reads 52; with this draw the
        // ad is requested.
        activity.random = draw(52);
        assertEquals(Color.parseColor("#03ff01"), background(activity));

        View decor = activity.getWindow().getDecorView();
        // Gaining focus applies the fullscreen flags.
        controller.windowFocusChanged(true);
        assertEquals(FULLSCREEN, decor.getSystemUiVisibility() & FULLSCREEN);
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // After the bars are shown and the change is dispatched, the activity applies the
        // fullscreen flags again.
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
        assertEquals(FULLSCREEN, decor.getSystemUiVisibility() & FULLSCREEN);

        // Half a second of idling lets the delayed tip toast and the ad calls run, logged in the
        // order init, splash, request.
        idle(500);
        assertEquals("Long press anywhere for the menu", ShadowToast.getTextOfLatestToast().toString());
        assertEquals("init YOUR_APP_ID returnAds=true", adLog().get(0));
        assertEquals("splash disabled", adLog().get(1));
        assertEquals("ad requested", adLog().get(2));

        // A pause and resume followed by 123 ms of idling shows the tip once more, making two
        // toasts.
        controller.pause().resume();
        idle(123);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void unknownSavedColourAndHighDrawLeaveBackgroundAndAdAlone() {
        // Puts the int 7 under this preference key before launch; with it and a draw of 53, no
        // background is set and no ad is requested.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("057gjs6stq", 7).commit();
        MainActivity activity = start().get();
        activity.random = draw(53);
        idle(500);
        assertNull(activity.layout.getBackground());
        assertFalse(adLog().contains("ad requested"));
    }

    @Test
    public void longPressOpensMenu() {
        MainActivity activity = start().get();
        activity.layout.performLongClick();
        AlertDialog menu = latest();
        assertEquals("Menu", title(menu));
        assertArrayEquals(new CharSequence[] {"Change colour", "More apps from the developer", "Personalized ads",
                "Privacy policy", "What is this app?"}, shadowOf(menu).getItems());
        assertEquals("Close", menu.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void changeColourRecoloursAndIsKeptForNextLaunch() {
        MainActivity activity = start().get();
        AlertDialog colours = openItem(activity, 0);
        assertEquals("Change colour", title(colours));
        assertArrayEquals(new CharSequence[] {"Blue", "Green", "Red"}, shadowOf(colours).getItems());
        // Green, at index 1, is preselected when the saved colour is the default.
        assertEquals(1, colours.getListView().getCheckedItemPosition());

        shadowOf(colours).clickOnItem(2);
        assertEquals(Color.parseColor("#ff0103"), background(activity));
        // A second launch reading the same colour shows that the choice is saved, not only
        // applied.
        assertEquals(Color.parseColor("#ff0103"), background(start().get()));

        press(colours, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Menu", title(latest()));
    }

    @Test
    public void moreAppsOpensStoreOrElseWebPage() {
        MainActivity activity = start().get();
        openItem(activity, 1);
        // Without activity checking Robolectric accepts any intent, so the store link is started.
        assertEquals("market://dev?id=0000000000000000000", startedLink(activity));

        // With checking on, an intent that nothing resolves is not started; only the web intent is
        // registered, so the activity falls back to the web page.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(activity.playStoreWebIntent, browser);
        openItem(activity, 1);
        assertEquals("https://play.google.com/store/apps/dev?id=0000000000000000000", startedLink(activity));
    }

    @Test
    public void personalizedAdsRecordsChoiceAndReturnsToMenu() {
        MainActivity activity = start().get();
        AlertDialog ads = openItem(activity, 2);
        assertEquals("Personalized ads", title(ads));
        // The agree view in the dialog's own layout dismisses it and records consent before the
        // menu reopens.
        ads.findViewById(R.id.agree).performClick();
        assertFalse(ads.isShowing());
        // Only the prefix is compared because the logged timestamp changes from run to run.
        assertTrue(adLog().get(adLog().size() - 1).startsWith("consent pas=true at "));
        assertEquals("Menu", title(latest()));

        openItem(activity, 2).findViewById(R.id.disagree).performClick();
        assertTrue(adLog().get(adLog().size() - 1).startsWith("consent pas=false at "));

        // The neutral button of the ads dialog opens the privacy policy link.
        press(openItem(activity, 2), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("https://example.com/privacy-policy", startedLink(activity));

        press(openItem(activity, 2), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Menu", title(latest()));
    }

    @Test
    public void privacyPolicyOpensLinkOrJustClosesMenu() {
        MainActivity activity = start().get();
        openItem(activity, 3);
        assertEquals("https://example.com/privacy-policy", startedLink(activity));

        shadowOf(activity.getApplication()).checkActivities(true);
        openItem(activity, 3);
        // Nothing resolves the link, so no activity starts, yet openItem has already checked that
        // the menu closed.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void whatIsThisAppExplainsAndLinks() {
        MainActivity activity = start().get();
        AlertDialog about = openItem(activity, 4);
        assertEquals("What is this app?", title(about));
        assertTrue(shadowOf(about).getMessage().toString().contains("chroma key"));
        // Neutral opens a video search and negative opens a how-to page, while positive returns to
        // the menu.
        press(about, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("https://www.youtube.com/results?search_query=green+screen+chroma+key", startedLink(activity));

        press(openItem(activity, 4), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("https://www.wikihow.com/Use-a-Green-Screen", startedLink(activity));

        press(openItem(activity, 4), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Menu", title(latest()));
    }

    @Test
    public void backTellsAdSdkThenFinishes() {
        MainActivity activity = start().get();
        activity.onBackPressed();
        // The back press reaches the ad SDK before the activity starts finishing.
        assertEquals("back pressed", adLog().get(adLog().size() - 1));
        assertTrue(activity.isFinishing());
    }
}
