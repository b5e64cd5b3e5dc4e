/*
 * A WebView that sends pasted images and videos to a NativeMedia object instead of the page,
 * across three paths: keyboard content insertion through the input connection, the paste item in
 * the text selection toolbar, and the Ctrl+V shortcut. Each path asks media whether it has a
 * clipboard target or has taken the paste. If media declines or was never set, the path falls back
 * to normal WebView handling.
 */
package ru.velrerix.messenger;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;
import android.webkit.WebView;

final class ComposerWebView extends WebView {
    /**
     * Null until setNativeMedia is called; every path checks for null before using it.
     */
    private NativeMedia media;

    ComposerWebView(Context context) { super(context); }

    void setNativeMedia(NativeMedia value) { media = value; }

    @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (connection == null) return null;
        // Declaring image and video types lets keyboards that support content insertion offer
        // those items to this editor.
        outAttrs.contentMimeTypes = new String[]{"image/*", "video/*"};
        return new InputConnectionWrapper(connection, false) {
            @Override public boolean commitContent(InputContentInfo inputContentInfo,
                    int flags, Bundle opts) {
                // With no target, the content goes to the wrapped connection unchanged.
                if (media == null || inputContentInfo == null ||
                    !media.hasClipboardTarget()) {
                    return super.commitContent(inputContentInfo, flags, opts);
                }
                boolean permission =
                    (flags & InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0;
                // The read grant is taken before the URI is handed on; if it cannot be taken,
                // returning false rejects the content.
                if (permission) {
                    try { inputContentInfo.requestPermission(); }
                    catch (Exception ignored) { return false; }
                }
                // Releases the temporary read grant once the pasted content is no longer needed.
                Runnable release = () -> {
                    if (permission) {
                        try { inputContentInfo.releasePermission(); }
                        catch (Exception ignored) {}
                    }
                };
                // Stays empty when the description lists no MIME type.
                String mime = "";
                if (inputContentInfo.getDescription().getMimeTypeCount() > 0) {
                    mime = inputContentInfo.getDescription().getMimeType(0);
                }
                // On acceptance, receivePastedUri takes ownership of release; otherwise the grant
                // is released here before the default handling.
                if (media.receivePastedUri(inputContentInfo.getContentUri(), mime, release))
                    return true;
                release.run();
                return super.commitContent(inputContentInfo, flags, opts);
            }
        };
    }

    private ActionMode.Callback wrap(
            ActionMode.Callback callback) {
        return new ActionMode.Callback2() {
            private void addPaste(Menu menu) {
                // The check on an existing paste item keeps repeated onPrepareActionMode calls
                // from adding duplicates.
                if (media == null ||
                    !media.hasClipboardTarget() || !media.clipboardHasMedia() ||
                    menu.findItem(android.R.id.paste) != null) return;
                menu.add(0, android.R.id.paste, 0, "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c");
            }
            @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // The wrapped callback fills the menu first, so addPaste sees any paste item it
                // already added.
                boolean result = callback.onCreateActionMode(mode, menu); addPaste(menu); return result;
            }
            @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                boolean result = callback.onPrepareActionMode(mode, menu); addPaste(menu); return result;
            }
            @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Both paste variants try the media paste first; if pasteClipboard returns false,
                // the wrapped callback handles the item as ordinary paste.
                if ((item.getItemId() == android.R.id.paste ||
                    item.getItemId() == android.R.id.pasteAsPlainText) &&
                    media != null && media.pasteClipboard()) {
                    // The wrapped callback never sees this click, so the toolbar is closed here.
                    mode.finish();
                    return true;
                }
                return callback.onActionItemClicked(mode, item);
            }
            @Override public void onDestroyActionMode(ActionMode mode) { callback.onDestroyActionMode(mode); }
            @Override public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
                // The floating toolbar is placed over the rect that the wrapped callback reports.
                if (callback instanceof ActionMode.Callback2)
                    ((ActionMode.Callback2) callback).onGetContentRect(mode, view, outRect);
                else super.onGetContentRect(mode, view, outRect);
            }
        };
    }

    @Override public ActionMode startActionMode(
            ActionMode.Callback callback) {
        // Both overloads wrap the callback, so every selection toolbar gets the media paste
        // handling.
        return super.startActionMode(wrap(callback));
    }

    @Override public ActionMode startActionMode(
            ActionMode.Callback callback, int type) {
        return super.startActionMode(wrap(callback), type);
    }

    @Override public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        // Ctrl+V is consumed only when pasteClipboard reports success; otherwise WebView handles
        // the shortcut.
        if (keyCode == KeyEvent.KEYCODE_V && event.isCtrlPressed() && media != null &&
            media.pasteClipboard()) {
            return true;
        }
        return super.onKeyShortcut(keyCode, event);
    }
}
