/*
 * Tests the file tabs of MainActivity against card folders served by the camera from
 * CameraTestBase. The UI tests cover listing per folder and F/R side, downloading with the
 * overwrite prompt and failures, deleting one file at a time on the camera, opening files, and the
 * local downloads tab with delete and share. XmlParser, FileBrowser paging and FileSizeFormatter
 * are then tested on their own. UI tests go through open, which builds the activity, marks the
 * network up and selects a tab, and tap, which clicks and then waits for the browser fragment's
 * load to end. Every file time is T plus whole minutes, so list order and row dates are
 * predictable.
 */
package com.milato.hihz;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.xml.FileBrowser;
import app.xml.FileEntry;
import app.xml.XmlParser;
import com.hza.dhihz.R;
import com.milato.hihz.network.CameraApi;
import com.milato.hihz.util.AppVersion;
import com.milato.hihz.util.FileSizeFormatter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import uk.co.senab.photoview.PhotoView;

public class FilesTest extends CameraTestBase {
    /**
     * Base modification time in milliseconds; tests add whole minutes to it to order files.
     */
    static final long T = 1700000000000L;
    ActivityController<MainActivity> ctl;
    MainActivity main;
    View page;

    /**
     * Sets the file's time to T plus min minutes, so a larger min makes a newer file and a
     * negative one an older file.
     */
    File card(String path, int size, int min) throws Exception {
        File f = cardFile(path, size);
        f.setLastModified(T + min * 60000L);
        return f;
    }

    /**
     * Formats the same time in the default time zone, giving the date text a row is expected to
     * show; for example, date(18) is T plus 18 minutes.
     */
    static String date(int min) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(T + min * 60000L));
    }

    void open(int tab) throws Exception {
        main = (ctl = Robolectric.buildActivity(MainActivity.class).setup()).get();
        // Set directly, without a Wi-Fi broadcast, after the activity has been set up.
        MainActivity.networkAvailable = true;
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(tab).select();
        // fragments is indexed by tab position; page keeps that tab's view for the lookups that
        // follow.
        page = main.fragments[tab].getView();
        loaded();
    }

    void loaded() throws Exception {
        // Advances the main looper's clock by 700 ms so that delayed posts run, then waits for the
        // fragment at index 1 to clear loadTask, whichever tab is open.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(700));
        await(() -> ((FileBrowserFragment) main.fragments[1]).loadTask == null);
    }

    void tap(int id) throws Exception {
        page.findViewById(id).performClick();
        loaded();
    }

    ListView list() {
        return page.findViewById(R.id.file_listview);
    }

    /**
     * Builds a fresh row view from the adapter, so rows off screen can be read too.
     */
    String row(int i, int id) {
        return ((TextView) list().getAdapter().getView(i, null, list()).findViewById(id)).getText().toString();
    }

    List<String> names() {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) l.add(row(i, R.id.file_name_tv));
        return l;
    }

    /**
     * Passes null as the view and returns the next started intent, or null if nothing was started;
     * the edit-mode selections below ignore the result.
     */
    Intent click(int i) {
        list().performItemClick(null, i, i);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void browseListsEachTabNewestFirstAndWhole() throws Exception {
        // Nineteen videos, V00 to V18, at T plus 0 to 18 minutes with sizes 1000 to 1018, so V18
        // at 1018 bytes must come first and V00 last.
        for (int i = 0; i < 19; i++) card(String.format("DCIM/F/V%02d.MOV", i), 1000 + i, i);
        // The JPG in DCIM/F and the files under other folders or R must stay out of the DCIM/F
        // video list; likewise, PV.MOV stays out of the photo list.
        card("DCIM/F/SHOT.JPG", 5, 30);
        card("Photo/F/P.JPG", 5, 0);
        card("Photo/F/PV.MOV", 5, 0);
        card("Event/F/E.MP4", 5, 0);
        card("Event/R/ER.MP4", 5, 0);
        card("DCIM/R/R.MOV", 5, 0);
        open(1);
        // Both the count label and the row count are 19, so the whole folder is listed.
        assertEquals("19", ((TextView) page.findViewById(R.id.num_tv)).getText().toString());
        assertEquals(19, list().getCount());
        assertEquals("V18.MOV", row(0, R.id.file_name_tv));
        assertEquals(FileSizeFormatter.format(1018), row(0, R.id.file_size_tv));
        assertEquals(date(18), row(0, R.id.file_date_tv));
        assertEquals("V00.MOV", row(18, R.id.file_name_tv));
        // Each tap changes one choice and keeps the rest: photo, then event, then the R side, then
        // back to video with R still selected.
        tap(R.id.imageBtn);
        assertEquals(Arrays.asList("P.JPG"), names());
        assertEquals(View.VISIBLE, page.findViewById(R.id.backCam).getVisibility());
        tap(R.id.emgTv);
        assertEquals(Arrays.asList("E.MP4"), names());
        tap(R.id.backCam);
        assertEquals(Arrays.asList("ER.MP4"), names());
        tap(R.id.videoBtn);
        assertEquals(Arrays.asList("R.MOV"), names());
    }

    @Test
    public void downloadAsksBeforeOverwriteAndReportsFailure() throws Exception {
        // The times order the list X, Y, Z; X already exists in the download folder with one byte,
        // Y is large and Z is small.
        card("DCIM/F/X.MOV", 3000, 3);
        File y = card("DCIM/F/Y.MOV", 70000, 2), z = card("DCIM/F/Z.MOV", 10, 1), dir = AppVersion.getDownloadDir();
        File x = new File(dir, "X.MOV");
        Files.write(x.toPath(), new byte[]{1});
        open(1);
        tap(R.id.edit_button);
        // Selects X and Y; the negative button on the overwrite prompt keeps the existing X, so
        // only Y is fetched.
        click(0);
        click(1);
        tap(R.id.down_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        await(() -> main.getString(R.string.download_finish).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
        assertArrayEquals(Files.readAllBytes(y.toPath()), Files.readAllBytes(new File(dir, "Y.MOV").toPath()));
        // X still holds its single byte, so it was not overwritten.
        assertEquals(1, x.length());
        // Z is removed from the card after it was listed, so fetching it must end in the
        // down_failed message with no file left behind.
        z.delete();
        tap(R.id.edit_button);
        click(2);
        tap(R.id.down_button);
        await(() -> main.getString(R.string.down_failed).equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        assertFalse(new File(dir, "Z.MOV").exists());
        try (ServerSocket cut = new ServerSocket(0)) { // gives a length of 10, sends 5 bytes, then closes
            new Thread(() -> {
                try (Socket s = cut.accept()) {
                    // Reads the request's header lines up to the blank line before it answers.
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    while (!in.readLine().isEmpty()) ;
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\n12345".getBytes());
                } catch (Exception ignored) {
                }
            }).start();
            ((FileBrowserFragment) main.fragments[1]).host = "127.0.0.1:" + cut.getLocalPort();
            tap(R.id.edit_button);
            click(2);
            tap(R.id.down_button);
            Dialog cutOff = ShadowDialog.getLatestDialog();
            await(() -> main.getString(R.string.down_failed).equals(String.valueOf(shadowOf((AlertDialog) cutOff).getMessage())));
        }
        assertFalse(new File(dir, "Z.MOV").exists());
    }

    @Test
    public void deleteRemovesOnCameraOneByOneThenReloads() throws Exception {
        // A is newest and C oldest, so after select all, the click on row 2 deselects C and leaves
        // A and B.
        File a = card("DCIM/F/A.MOV", 5, 3), b = card("DCIM/F/B.MOV", 5, 2);
        card("DCIM/F/C.MOV", 5, 1);
        open(1);
        tap(R.id.edit_button);
        tap(R.id.all_button);
        click(2);
        tap(R.id.del_button);
        await(() -> names().equals(Arrays.asList("C.MOV")));
        assertFalse(a.exists() || b.exists());
        List<String> dels = new ArrayList<>();
        for (String q : camera.queries) if (q.startsWith("action=del")) dels.add(q);
        // One delete query per file, in list order, with each slash of the path written as $.
        assertEquals(Arrays.asList("action=del&property=$DCIM$F$A.MOV", "action=del&property=$DCIM$F$B.MOV"), dels);
        // D at 0 minutes and E at -1 are listed after C, so the click on row 0 after the reload
        // deselects C and leaves D and E.
        File d = card("DCIM/F/D.MOV", 5, 0), e = card("DCIM/F/E.MOV", 5, -1);
        tap(R.id.videoBtn);
        tap(R.id.edit_button);
        tap(R.id.all_button);
        click(0);
        page.findViewById(R.id.del_button).performClick();
        new CameraApi.BaseCommandTask().execute(CameraApi.getBaseUrl()).get(); // D is gone on the camera; before the
        // chain goes on to E, Download is pressed with nothing selected
        for (int id : new int[]{R.id.edit_button, R.id.cancel_button, R.id.edit_button, R.id.down_button})
            page.findViewById(id).performClick();
        // Despite the clicks in between, E is deleted as well and the list reloads to C alone.
        await(() -> names().equals(Arrays.asList("C.MOV")));
        assertFalse(d.exists() || e.exists());
        tap(R.id.edit_button);
        tap(R.id.all_button);
        // A delete is started right before the activity is destroyed; flush then waits twice on
        // the camera task queue so that the pending work ends within the test.
        page.findViewById(R.id.del_button).performClick();
        ctl.pause().stop().destroy();
        flush();
    }

    @Test
    public void opensPhotoInViewerAndVideoInPlayer() throws Exception {
        card("Photo/F/P.JPG", 4, 0);
        card("DCIM/F/V.MOV", 4, 0);
        open(1);
        Intent v = click(0);
        assertEquals(PreviewActivity.class.getName(), v.getComponent().getClassName());
        // A camera video goes to PreviewActivity as an http URL built from CameraApi.HOST and the
        // card path.
        assertEquals("http://" + CameraApi.HOST + "/DCIM/F/V.MOV", v.getStringExtra("url"));
        tap(R.id.imageBtn);
        Intent p = click(0);
        String url = "http://" + CameraApi.HOST + "/Photo/F/P.JPG";
        assertEquals(ShowImgActivity.class.getName(), p.getComponent().getClassName());
        // A camera photo passes the same URL under both extras.
        assertEquals(Arrays.asList(url, url), Arrays.asList(p.getStringExtra("fileurl"), p.getStringExtra("image")));
        ShowImgActivity show = Robolectric.buildActivity(ShowImgActivity.class, p).setup().get();
        assertTrue(show.findViewById(R.id.iv_show_image) instanceof PhotoView);
        show.findViewById(R.id.iv_show_img_back).performClick();
        assertTrue(show.isFinishing());
    }

    @Test
    public void localTabListsOpensAndDeletesDownloads() throws Exception {
        File dir = AppVersion.getDownloadDir();
        // Each file's size is its name length, five bytes; f.txt is not a listed type, so it stays
        // out of the list and stays on disk after delete all.
        for (String n : new String[]{"a.jpg", "b.mov", "c.ts", "d.mp4", "e.mkv", "f.txt"}) {
            File f = new File(dir, n);
            Files.write(f.toPath(), new byte[n.length()]);
            f.setLastModified(T);
        }
        open(2);
        List<String> names = names();
        // Row positions are taken before sorting, because all times are equal and the tab's order
        // is not asserted.
        int j = names.indexOf("a.jpg"), m = names.indexOf("b.mov");
        Collections.sort(names);
        assertEquals(Arrays.asList("a.jpg", "b.mov", "c.ts", "d.mp4", "e.mkv"), names);
        assertEquals(Arrays.asList(FileSizeFormatter.format(5), date(0)), Arrays.asList(row(j, R.id.file_size_tv), row(j, R.id.file_date_tv)));
        Intent p = click(j);
        assertEquals(ShowImgActivity.class.getName(), p.getComponent().getClassName());
        assertEquals(new File(dir, "a.jpg").getPath(), p.getStringExtra("fileurl"));
        Intent v = click(m);
        assertEquals(PreviewActivity.class.getName(), v.getComponent().getClassName());
        // A local video is passed as a file URI, but a local photo is passed as a plain path.
        assertEquals(Uri.fromFile(new File(dir, "b.mov")).toString(), v.getStringExtra("url"));
        tap(R.id.edit_button);
        tap(R.id.all_button);
        tap(R.id.del_button);
        assertEquals(0, list().getCount());
        assertArrayEquals(new String[]{"f.txt"}, dir.list());
    }

    @Test
    public void localTabSharesSelectedDownloads() throws Exception {
        File dir = AppVersion.getDownloadDir();
        for (String n : new String[]{"a.jpg", "b.mov", "c.ts"}) Files.write(new File(dir, n).toPath(), new byte[1]);
        open(2);
        tap(R.id.edit_button);
        shadowOf(main).clearNextStartedActivities(); // the launch's permission request
        tap(R.id.share_button);
        // With nothing selected, share starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        List<String> names = names();
        click(names.indexOf("a.jpg"));
        click(names.indexOf("b.mov"));
        tap(R.id.share_button);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // The shared files go out as content URIs under the downloads path and are compared as
        // sets, since their order is not asserted.
        assertEquals(new HashSet<>(Arrays.asList(Uri.parse("content://com.hza.dhihz/downloads/DHiHZ/a.jpg"),
                Uri.parse("content://com.hza.dhihz/downloads/DHiHZ/b.mov"))), new HashSet<>(share.getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
    }

    static Document doc(String xml) throws Exception {
        // Parses the text as UTF-8 bytes into a DOM document for XmlParser.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    static String entry(String name, String format, String size) {
        // One file element whose time field is a fixed text that these tests never check.
        return "<file><name>" + name + "</name><format>" + format + "</format><size>" + size + "</size><time>t</time></file>";
    }

    @Test
    public void parserDropsBadEntriesChecksRootAndAmount() throws Exception {
        List<FileEntry> l = new ArrayList<>();
        // The result is the amount element, not the number of entries kept: xyz is not a known
        // format and big is not a number, so only /c stays, with MP4 read as mp4.
        assertEquals(3, XmlParser.parseDocument(doc("<DCIM>" + entry("/a", "xyz", "1") + entry("/b", "mov", "big")
                + entry("/c", "MP4", "7") + "<amount>3</amount></DCIM>"), "DCIM", l));
        assertEquals(1, l.size());
        assertEquals(Arrays.asList("/c", FileEntry.Format.mp4, 7L), Arrays.asList(l.get(0).path, l.get(0).format, l.get(0).size));
        // Without an amount the result is 0, yet /d is still added, because entries build up in
        // the same list across calls.
        assertEquals(0, XmlParser.parseDocument(doc("<Photo>" + entry("/d", "jpeg", "2") + "</Photo>"), "Photo", l));
        // Whitespace around the amount is ignored, and no file is added.
        assertEquals(1, XmlParser.parseDocument(doc("<Photo>\n  <amount>\n    1\n  </amount>\n</Photo>"), "Photo", l));
        assertEquals(2, l.size());
        try {
            // A root element other than the expected name throws XmlException.
            XmlParser.parseDocument(doc("<Photo></Photo>"), "DCIM", l);
            fail();
        } catch (XmlParser.XmlException expected) {
        }
    }

    @Test
    public void browserPagesUntilShortOrFailedPage() throws Exception {
        for (int i = 10; i < 30; i++) card("DCIM/F/V" + i + ".MOV", 1, 0);
        URL url = new URL("http://" + CameraApi.HOST + CameraApi.PATH);
        // With 16 per page and twenty files, the first fetch gets a full page and stays
        // incomplete; the fetch from offset 16 then reports 20 in all and completes.
        FileBrowser b = new FileBrowser(url, 16);
        assertEquals(16, b.fetchFiles(0, "DCIM", FileEntry.Format.all, 0));
        assertFalse(b.isComplete());
        assertEquals(16, b.getFiles().size());
        assertEquals(20, b.fetchFiles(0, "DCIM", FileEntry.Format.all, 16));
        assertTrue(b.isComplete());
        assertEquals("/DCIM/F/V29.MOV", b.getFiles().get(3).path);
        camera.stop();
        // With the camera stopped, the fetch returns the given offset of 5 unchanged and marks the
        // browser complete, so paging stops.
        b = new FileBrowser(url, 16);
        assertEquals(5, b.fetchFiles(0, "DCIM", FileEntry.Format.all, 5));
        assertTrue(b.isComplete());
    }

    @Test
    public void sizeUnits() {
        // Sizes below 1024 show as a plain byte count, and larger ones use 1024-based units with
        // one decimal: 1536 gives 1.5 KB, and 5·1024³/2 gives 2.5 GB.
        long k = 1024;
        assertEquals(Arrays.asList("0 B", "1023 B", "1.0 KB", "1.5 KB", "1.0 MB", "1.0 GB", "2.5 GB"),
                Arrays.asList(FileSizeFormatter.format(0), FileSizeFormatter.format(1023), FileSizeFormatter.format(k),
                        FileSizeFormatter.format(1536), FileSizeFormatter.format(k * k), FileSizeFormatter.format(k * k * k),
                        FileSizeFormatter.format(5 * k * k * k / 2)));
    }
}
