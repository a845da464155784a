package com.milato.hihz.network;

import static com.milato.hihz.network.CameraCommands.*;
import static org.junit.Assert.*;

import com.milato.hihz.CameraTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * Tests the static CameraCommands helpers against the running camera, reading its value map and
 * request count to see what was sent.
 */
public class CameraCommandsTest extends CameraTestBase {
    static final String REC = "Camera.Preview.MJPEG.status.record";

    @Test
    public void parseParamsKeepsOnlyLongKeyValueLines() {
        String n = System.getProperty("line.separator");
        // Only Camera.Menu.AB survives: the 13-character key Camera.Menu.A is dropped, lines with
        // no '=' or two are dropped, spaces around key and value are trimmed, and the later AB=2
        // replaces AB=1.
        assertEquals(Collections.singletonMap("Camera.Menu.AB", "2"), parseParams(String.join(n, "0", "OK", "Camera.Menu.A=1",
                "Camera.Menu.AB=1", "Camera.Menu.NoValueHere", "Camera.Menu.Url=a=b", " Camera.Menu.AB = 2 ")));
        assertTrue(parseParams(null).isEmpty());
    }

    @Test
    public void toggleRecordSendsTheToggleOnlyWhenTheStateDiffers() throws Exception {
        // The camera is already recording, so asking to record sends no Video command; asking to
        // stop sends one toggle and toasts Done.
        toggleRecord(true, true);
        flush();
        assertEquals(0, count("Video"));
        assertEquals("Recording", camera.values.get(REC));
        toggleRecord(false, true);
        flush();
        assertEquals("Standby", camera.values.get(REC));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toggleRecordLeavesRecordingAloneOnA709Reply() throws Exception {
        // the stand-in answers 709 to a get that also names a property it lacks
        CameraApi.HOST += CameraApi.PATH + "?property=Missing&x=";
        // Confirms the status read fails before toggleRecord runs, so recording is left as it was.
        assertEquals("709\n?", CameraApi.requestText(CameraApi.getStatusUrl()));
        toggleRecord(false, true);
        flush();
        assertEquals(0, count("Video"));
        assertEquals("Recording", camera.values.get(REC));
        assertEquals("Command failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncTimePushesOnlyBeyond30Seconds() throws Exception {
        long now = System.currentTimeMillis();
        // 29 s behind sends no TimeSettings, 31 s behind sends one and brings the camera within 3
        // s of the phone, so the threshold lies between.
        camera.setClock(now - 29000);
        syncTime(CameraApi.requestText(CameraApi.getTimestampUrl()));
        flush();
        assertEquals(0, count("TimeSettings"));
        camera.setClock(now - 31000);
        syncTime(CameraApi.requestText(CameraApi.getTimestampUrl()));
        flush();
        assertEquals(1, count("TimeSettings"));
        assertTrue(Math.abs(camera.clockMillis() - System.currentTimeMillis()) < 3000);
    }

    @Test
    public void aStoppedCameraGivesNullAndAFailureToast() throws Exception {
        camera.stop();
        assertNull(CameraApi.requestText(CameraApi.getStatusUrl()));
        toggleRecord(false, true);
        await(() -> "Command failed".equals(ShadowToast.getTextOfLatestToast()));
    }
}
