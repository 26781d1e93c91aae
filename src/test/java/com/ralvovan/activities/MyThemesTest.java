package com.ralvovan.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;

import com.google.android.gms.ads.AdView;
import com.ralvovan.mythemesservice.ConsumerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import ralvovan.com.mytheme.R;

@RunWith(RobolectricTestRunner.class)
public class MyThemesTest {

    private ConsumerService service;
    private ActivityController<MyThemes> controller;
    private MyThemes.WebViewJavaScriptInterface page;
    private File folder;

    // MyThemes from its launcher intent, as Android starts it: external storage mounted, and the real
    // ConsumerService's binder handed to bindService
    @Before
    public void launch() {
        // This runs the service's onCreate, so its file transfer exists before the activity binds.
        service = Robolectric.setupService(ConsumerService.class);
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Binding to ConsumerService yields this very service's binder, so the watch the activity
        // connects to is service.watch.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ConsumerService.class), service.onBind(null));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // No lifecycle step has run yet; each test picks how far to drive the activity.
        controller = Robolectric.buildActivity(MyThemes.class, launcher);
        // This is the folder Untilities writes into, under the shadow's external storage.
        folder = new File(Environment.getExternalStorageDirectory(), "FileTransferSenderService");
    }

    private MyThemes started() {
        controller.setup();
        // This is the object the activity registered under the name Android, which the page's
        // scripts call.
        page = (MyThemes.WebViewJavaScriptInterface) web().getJavascriptInterface("Android");
        return controller.get();
    }

    private ShadowWebView web() {
        return shadowOf(MyThemes.myWebView);
    }

    // what the page was last sent, once the main thread has caught up
    private String sent() {
        // Idling runs everything posted to the main thread, the stubs' answers included. Only the
        // last URL is kept, so a message followed by a later one can no longer be seen.
        shadowOf(Looper.getMainLooper()).idle();
        return web().getLastLoadedUrl();
    }

    private void connect() {
        page.connectToGear();
        // Asserting here makes sure the socket and the peer are set before a test touches
        // service.watch.
        assertEquals("javascript:MessageFromPhone('GEAR_CONNECTED')", sent());
    }

    private File file(String name, byte[] data) throws Exception {
        File file = new File(folder, name);
        // This fails unless the activity has already made the folder, which starts shows it does
        // on create.
        Files.write(file.toPath(), data);
        return file;
    }

    private List<?> transactions() {
        // The private field is read by name, so renaming it in MyThemes breaks these tests.
        return ReflectionHelpers.getField(controller.get(), "mTransactions");
    }

    // also the start: prints what the WebView loaded and what the page was sent
    @Test
    public void starts() {
        ShadowLog.stream = System.out;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Only onCreate runs, so every check below is about what create alone does.
        MyThemes activity = controller.create().get();
        System.out.println("The WebView loaded " + web().getLastLoadedUrl());
        assertEquals("file:///android_asset/mwds/index.html", web().getLastLoadedUrl());
        assertEquals("enable();", web().getLastEvaluatedJavascript());
        assertTrue(MyThemes.myWebView.getSettings().getJavaScriptEnabled());
        ((MyThemes.WebViewJavaScriptInterface) web().getJavascriptInterface("Android")).cancelAll();
        assertEquals("javascript:MessageFromPhone('SERVICE_CONNECTED')", sent());
        assertTrue(folder.isDirectory());
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(activity.findViewById(R.id.ad_view) instanceof AdView);
    }

    @Test
    public void talksWithTheWatchUntilTheConnectionIsLost() {
        started();
        connect();
        page.sendMessageToGear("hello watch");
        assertEquals(List.of("hello watch"), service.watch.received);
        // This plays the watch answering on the channel ConsumerService sends on.
        service.watch.socket.onReceive(104, "hello phone".getBytes());
        assertEquals("javascript:MessageFromPhone('hello phone')", sent());
        service.watch.socket.onServiceConnectionLost(0);
        assertEquals("javascript:MessageFromPhone('GEAR_DISCONNECTED')", sent());
        // With the socket cleared, sendData returns early, so this message never arrives and the
        // count stays at one.
        page.sendMessageToGear("lost");
        assertEquals(1, service.watch.received.size());
    }

    @Test
    public void sendsAFileWholeAndCancelsPendingOnes() throws Exception {
        started();
        connect();
        // Only the last byte is non-zero, so a copy cut short would not match.
        byte[] image = new byte[10000];
        image[9999] = 7;
        page.sendFile(file("a.jpg", image).getPath());
        // The stub copies only when the looper runs, so the transfer is still pending here.
        assertEquals(1, transactions().size());
        // This is called only for the idle: the copy happens, and its completion empties the list.
        sent();
        assertArrayEquals(image, Files.readAllBytes(new File(service.watch.folder, "a.jpg").toPath()));
        assertTrue(transactions().isEmpty());

        page.sendFile(file("b.jpg", image).getPath());
        // The cancel comes before any idle, so the posted copy is dropped and b.jpg never lands.
        page.cancelAll();
        sent();
        assertFalse(new File(service.watch.folder, "b.jpg").exists());
        assertTrue(transactions().isEmpty());
    }

    @Test
    public void sendsNothingBeforeConnectingAndSaysGoodbyeOnClosing() throws Exception {
        started();
        // findPeers hasn't been called yet, so the service has no watch and no transaction may be
        // recorded.
        page.sendFile(file("a.jpg", new byte[10]).getPath());
        assertNull(service.watch);
        assertTrue(transactions().isEmpty());
        connect();
        // Destroy must send the watch ANDROID_EXIT_APP, close the socket and unbind.
        controller.destroy();
        assertEquals(List.of("ANDROID_EXIT_APP"), service.watch.received);
        assertNull(service.watch.socket);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void picksAPhotoForThePage() {
        ShadowActivity activity = shadowOf(started());
        page.choosePhoto();
        Intent picker = activity.getNextStartedActivity();
        assertEquals("image/*", picker.getType());
        String before = sent();
        // A cancelled pick must leave the page untouched, so the last URL stays the same.
        activity.receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(before, sent());
        activity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        assertEquals("javascript:myCropImage.setImage('content://media/7')", sent());
    }

    @Test
    public void savesTheBackgroundImage() throws Exception {
        started();
        byte[] image = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String path = page.receiverImageBase64("data:image/jpeg;base64," + Base64.encodeToString(image, 0));
        assertEquals(root + "/FileTransferSenderService/background.jpg", path);
        assertArrayEquals(image, Files.readAllBytes(new File(path).toPath()));
        // The payload "A" can't be decoded, so no file path follows and the answer is just the
        // storage root.
        assertEquals(root, page.receiverImageBase64("data:image/jpeg;base64,A"));
    }

    @Test
    public void picksAndTrimsASound() throws Exception {
        ShadowActivity activity = shadowOf(started());
        ContentValues row = new ContentValues();
        row.put(MediaStore.Audio.Media.DISPLAY_NAME, "song.wav");
        row.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/");
        Uri picked = controller.get().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        String path;
        try (Cursor cursor = controller.get().getContentResolver().query(picked, null, null, null, null)) {
            cursor.moveToFirst();
            // This is the file path Robolectric's media store gives the new row; the sound is
            // written there next.
            path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        }
        byte[] sound = new byte[100];
        // The markers sit at both ends of the expected cut, which is bytes 10 through 79, 70 bytes
        // in all.
        sound[10] = 1;
        sound[79] = 2;
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), sound);

        page.chooseAudio();
        activity.receiveResult(activity.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("javascript:MessageFromPhone('SET_AUDIO_PATH:" + path + "')", sent());

        page.splitAudio("cut.wav", path, "10", "20");
        File cut = new File(folder, "cut.wav");
        // The split finishes off the main thread, so this polls up to 100 times at 50 ms, five
        // seconds in all.
        for (int i = 0; i < 100 && !sent().contains("RETURN_AUDIO_PATH"); i++) {
            Thread.sleep(50);
        }
        assertEquals("javascript:MessageFromPhone('RETURN_AUDIO_PATH:" + cut.getPath() + "')", sent());
        assertArrayEquals(Arrays.copyOfRange(sound, 10, 80), Files.readAllBytes(cut.toPath()));
        Throwable[] crash = {null};
        // Any thread that dies from an uncaught exception is recorded here instead of going
        // unseen.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        controller.destroy();
        // A split after destroy must finish or fail without an uncaught exception within half a
        // second.
        page.splitAudio("cut.wav", path, "10", "20");
        Thread.sleep(500);
        assertNull(crash[0]);
    }

    @Test
    public void copiesTheBundledSound() throws Exception {
        started();
        page.saveAudioFileList("tone.wav", "tone.wav");
        File copy = new File(folder, "tone.wav");
        assertEquals("javascript:MessageFromPhone('RETURN_AUDIO_PATH:" + copy.getPath() + "')", sent());
        // The copy is compared with the asset file itself, read relative to the working directory,
        // which must be the module's.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/mwds/tone.wav").toPath()),
                Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void backGoesBackInThePageElseCloses() {
        MyThemes activity = started();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        web().setCanGoBack(true);
        // The WebView can go back, so back steps back once in the page.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, web().getGoBackInvocations());
        web().setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
