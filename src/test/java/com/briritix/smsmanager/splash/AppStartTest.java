/*
 * Walks the first launch end to end. It registers the SMS and contacts providers, seeds messages
 * from a CSV resource plus one contact and one newest draft row, grants permissions and makes this
 * app the default SMS package. It then follows splash, language choice, splash again and the
 * message list, building each screen from the intent the previous one started. Every screen's
 * visible text is printed and the screen is drawn at 480 by 800 into a PNG, with native graphics
 * mode giving real pixels. The chat tab must end with two threads.
 */
package com.briritix.smsmanager.splash;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.language.LanguageSelectActivity;
import com.briritix.smsmanager.message_list.MessageListActivity;
import com.briritix.smsmanager.stubs.ContactsProviderStub;
import com.briritix.smsmanager.stubs.SmsProviderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTelephony;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;

import static com.briritix.smsmanager.message_list.MessageListTest.sms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start as its user meets it: the launcher SplashActivity with every permission granted
 * and this app the default SMS app, the language screen of the first run, then start-up to the
 * message list. Each screen's text is printed and a picture of it saved under target/screens.
 * The SMS and contacts providers are the stand-ins in stubs/, seeded from seed_sms.csv.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startUpReachesMessageListWithSeededThreads() throws Exception {
        Robolectric.buildContentProvider(SmsProviderStub.class).create("sms;mms;mms-sms");
        Robolectric.buildContentProvider(ContactsProviderStub.class).create("com.android.contacts");
        seed();
        // A draft with no number and no text yet, the newest row, is read first.
        sms(null, null, 1765900000000L, 3, 1);
        // Permissions and the default SMS package are set before the splash screen is built, so
        // its first checks already see them.
        grantStartPermissions();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show("splash", splash);
        LanguageSelectActivity language = (LanguageSelectActivity) next(splash);
        show("language", language);
        ListView languages = (ListView) language.findViewById(R.id.listLanguages);
        // Finds English by its label rather than a fixed position; the loop has no other stop, so
        // the label must be in the list.
        int english = 0;
        while (!languages.getItemAtPosition(english).equals(language.getString(R.string.english))) {
            english++;
        }
        // Choosing a language starts SplashActivity again, which then leads on to the message
        // list.
        languages.performItemClick(null, english, english);

        splash = next(language);
        show("splash", splash);
        MessageListActivity list = (MessageListActivity) next(splash);
        show("message list", list);

        // The first RecyclerView under the pager in view-tree order, which the assertion below
        // reads as the chat tab.
        RecyclerView chats = (RecyclerView) list.findViewById(R.id.viewpager).findViewById(R.id.recyclerView);
        assertNotNull(chats);
        // The bank keyword sends MYBANK to the bank tab; the two personal threads stay in chat.
        assertEquals(2, chats.getAdapter().getItemCount());
    }

    /**
     * The permissions the start screen asks for, as a user who granted them before.
     */
    public static void grantStartPermissions() {
        // Robolectric's application shadow records these as granted, so permission checks made by
        // the app report them as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.DISABLE_KEYGUARD);
    }

    private static void seed() throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                AppStartTest.class.getResourceAsStream("/seed_sms.csv"), "UTF-8"));
        // Lines starting with # are skipped. Every other line must hold
        // address|body|date|type|read with numeric date, type and read, or parsing throws and the
        // test fails. split drops trailing empty fields, so an empty read field also throws.
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.startsWith("#")) continue;
            String[] field = line.split("\\|");
            sms(field[0], field[1], Long.parseLong(field[2]), Integer.parseInt(field[3]), Integer.parseInt(field[4]));
        }
        // data1 is the column that Phone.NUMBER names, so this row gives the contact its number.
        ContentValues contact = new ContentValues();
        contact.put("display_name", "Dana Reyes");
        contact.put("data1", "+15551230001");
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
    }

    /**
     * The activity the given one started, built through its intent; background start-up work
     * and the main looper run until it appears.
     */
    private static Activity next(Activity from) throws Exception {
        Intent intent = null;
        // Each of up to 200 rounds advances the main looper's clock by 50 ms, running what falls
        // due, then sleeps 10 ms of real time so background start-up threads can post results. At
        // most that is 10 s of looper time.
        for (int i = 0; i < 200 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            intent = shadowOf(from).getNextStartedActivity();
            if (intent == null) Thread.sleep(10);
        }
        assertNotNull("no screen followed " + from.getClass().getSimpleName(), intent);
        // The next class comes from the started intent by reflection, so whatever screen the app
        // chooses is built without the test naming it.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ") ==" + text);
        // EXACTLY specs and a layout at 480 by 800 make the view fill the bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Spaces become underscores, so "message list" is saved as message_list.png; the second
        // splash picture writes over the first one's file.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name.replace(' ', '_') + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectText(View view, StringBuilder text) {
        // INVISIBLE or GONE views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews add nothing; each text goes on its own indented line, in depth-first
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
