/*
 * Walks the first start of the app screen by screen. The stub providers are registered and
 * AppStartTest grants the start-up permissions, so SplashActivity asks for none and opens
 * LanguageSelectActivity. Picking Persian stores "fa" in preferences and in the resource
 * configuration's locale, then returns to SplashActivity. With skip_welcome set, the splash then
 * goes on to MessageListActivity, which shows G.language "fa" with a right-to-left layout. next()
 * checks the target of each started intent and returns it, so each screen is built from the intent
 * the previous one sent.
 */
package com.briritix.smsmanager.language;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.global.G;
import com.briritix.smsmanager.message_list.MessageListActivity;
import com.briritix.smsmanager.splash.AppStartTest;
import com.briritix.smsmanager.splash.SplashActivity;
import com.briritix.smsmanager.stubs.ContactsProviderStub;
import com.briritix.smsmanager.stubs.SmsProviderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first start asks for the language; the pick is applied and start-up goes on to the
 * message list in that language.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageStartupTest {

    private static Intent next(Activity activity, Class<?> expected) {
        // Takes the next intent from the shadow's queue of started activities; with none queued,
        // the call on the following line fails.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void pickedLanguageIsAppliedAndStartupReachesTheList() {
        Robolectric.buildContentProvider(SmsProviderStub.class).create("sms;mms;mms-sms");
        Robolectric.buildContentProvider(ContactsProviderStub.class).create("com.android.contacts");
        AppStartTest.grantStartPermissions();

        // Permissions held already are not asked again.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(shadowOf(splash).getLastRequestedPermission());
        Intent intent = next(splash, LanguageSelectActivity.class);

        LanguageSelectActivity select = Robolectric.buildActivity(LanguageSelectActivity.class, intent).setup().get();
        ListView list = select.findViewById(R.id.listLanguages);
        String persian = G.context.getString(R.string.persian);
        int position = 0;
        // Persian's row is found by its text rather than a fixed index, so reordering the list
        // does not matter.
        while (!list.getItemAtPosition(position).equals(persian)) {
            position++;
        }
        shadowOf(list).performItemClick(position);
        assertEquals("fa", SmsHelper.stringPreference("read", "language", "not_set"));
        // The pick must change the live resource configuration, not just the stored preference.
        assertEquals("fa", G.context.getResources().getConfiguration().locale.getLanguage());
        intent = next(select, SplashActivity.class);

        // The one-time classification of old messages is AppStartTest's.
        SmsHelper.intPreference("save", "skip_welcome", 1);
        splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Idling lets the splash's posted work start the next activity before the queue is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        intent = next(splash, MessageListActivity.class);

        MessageListActivity messages = Robolectric.buildActivity(MessageListActivity.class, intent).setup().get();
        assertEquals("fa", G.language);
        // Right-to-left layout follows from the Persian locale applied before the list was built.
        assertEquals(View.LAYOUT_DIRECTION_RTL, messages.getWindow().getDecorView().getLayoutDirection());
    }
}
