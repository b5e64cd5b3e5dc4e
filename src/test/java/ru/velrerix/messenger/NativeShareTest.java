/*
 * Robolectric tests of NativeShare as driven through MainActivity. Text and files sent by another
 * app are copied and handed to the page through tetraIncomingShare once ready names an account,
 * and shareFinished releases them. The tests also check the limit on how many files one share may
 * carry and that a share is kept from a different account. Dynamic share shortcuts route a share
 * to their chat, report use, and are removed on logout.
 */
package ru.velrerix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeShareTest {
    @Before public void setUp() { TestProvider.register(); }

    private static Uri file(String id) throws Exception {
        // Each file is a 20 by 10 JPEG whose display name is its id plus .jpg.
        return TestProvider.put("content://other.app", Page.jpeg(20, 10, 1), "document_id", id, "_display_name", id + ".jpg", "mime_type", "image/jpeg");
    }

    /** What another app sends: a text and files. */
    private static Intent send(Uri... files) {
        // More than one file uses SEND_MULTIPLE with a list extra; a single file uses SEND with
        // one stream extra. Both carry the same text.
        Intent intent = new Intent(files.length > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Смотри");
        if (files.length > 1) return intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(files)));
        return intent.putExtra(Intent.EXTRA_STREAM, files[0]);
    }

    @Test public void shareReachesSignedInPageAndIsReleased() throws Exception {
        MainActivity activity = Page.start(send(file("cat")));
        // The share waits for ready. Once handed over, it carries the sent text and the account
        // that received it.
        Page.call(activity, "ready", "anna", "");
        JSONObject share = Page.await(activity, "tetraIncomingShare");
        assertEquals("Смотри anna", share.getString("text") + " " + share.getString("owner"));
        JSONObject copy = share.getJSONArray("files").getJSONObject(0);
        assertEquals("cat.jpg", copy.getString("name"));
        // The size the copy reports must equal the number of bytes its url serves.
        assertEquals(copy.getLong("size"), Page.body(Page.get(activity, copy.getString("url"))).length);
        assertTrue(Page.body(Page.get(activity, copy.getString("photoUrl"))).length > 0);
        Page.call(activity, "shareFinished", share.getString("id"));
        // After shareFinished the copy is released and its url answers 404.
        assertEquals(404, Page.get(activity, copy.getString("url")).getStatusCode());
    }

    @Test public void twoFilesComeTogetherAndElevenAreRefused() throws Exception {
        MainActivity activity = Page.start(send(file("a"), file("b")));
        Page.call(activity, "ready", "anna", "");
        assertEquals(2, Page.await(activity, "tetraIncomingShare").getJSONArray("files").length());
        Uri[] eleven = new Uri[11];
        for (int i = 0; i < 11; i++) eleven[i] = Uri.parse("content://other.app/" + i);
        // The last script is recorded so the test can show the refused share sends nothing new.
        // Eleven files exceed the limit of ten, so only a toast appears.
        String handed = Page.js(activity);
        activity.onNewIntent(send(eleven));
        Page.idle();
        assertEquals("Можно передать до 10 файлов и текст до 4000 символов.", ShadowToast.getTextOfLatestToast());
        assertEquals(handed, Page.js(activity));
    }

    @Test public void shareMadeForOneAccountIsNotHandedToAnother() throws Exception {
        // A stored share_owner ties the share to that account. A ready call from a different
        // account must show a toast and hand nothing to the page.
        TetraApp.prefs(RuntimeEnvironment.getApplication()).edit().putString("share_owner", "anna").apply();
        MainActivity activity = Page.start(send(file("cat")));
        Page.call(activity, "ready", "boris", "");
        // The toast does not appear at once, so the loop polls up to 500 times, idling 10 ms each
        // time.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) { Thread.sleep(10); Page.idle(); }
        assertEquals("Аккаунт изменился. Повторите «Поделиться» для нужного аккаунта.", ShadowToast.getTextOfLatestToast());
        assertNull(Page.js(activity));
    }

    @Test public void shortcutsBringShareToTheirChatAndGoOnLogout() throws Exception {
        MainActivity activity = Page.start(null);
        ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
        Page.call(activity, "shortcuts", "anna", "[{\"id\":5,\"title\":\"Анна\"},{\"id\":6,\"title\":\"Борис\"},{\"id\":7,\"title\":\"Вера\"},{\"id\":8,\"title\":\"Глеб\"},{\"id\":9,\"title\":\"Дина\"}]");
        // Five chats are offered, but only four dynamic shortcuts are published.
        assertEquals(4, manager.getDynamicShortcuts().size());
        ShortcutInfo anna = manager.getDynamicShortcuts().stream().filter(s -> s.getIntent().getLongExtra("chatId", 0) == 5).findFirst().get();
        // Each shortcut carries the SHARE category and opens MainActivity with its chatId as an
        // extra.
        assertTrue(anna.getCategories().contains("ru.velrerix.messenger.SHARE"));
        assertEquals(MainActivity.class.getName(), anna.getIntent().getComponent().getClassName());
        Page.call(activity, "ready", "anna", "");
        // A share sent with that shortcut's id reaches the page with the shortcut's chatId, 5.
        activity.onNewIntent(send(file("cat")).putExtra(Intent.EXTRA_SHORTCUT_ID, anna.getId()));
        assertEquals(5, Page.await(activity, "tetraIncomingShare").getLong("chatId"));
        Page.call(activity, "used", 5L);
        // A used call for chat 5 must be reported to ShortcutManager as the use of that shortcut.
        assertEquals(anna.getId(), shadowOf(manager).getReportedShortcutsUsed().get(0));
        Page.call(activity, "logout");
        // Logout removes every dynamic shortcut.
        assertTrue(manager.getDynamicShortcuts().isEmpty());
    }
}
