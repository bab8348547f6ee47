/*
 * Robolectric tests of the barcode scanner screen: the camera permission flow, the decoding of
 * preview frames once per preview, manual entry after a denial, and a reset of the camera surface.
 * The OpenedCamera shadow records the last camera the screen opens, so a test can feed it NV21
 * frames drawn with ZXing. The update listener records each barcode together with the number of
 * tones played so far, which shows whether a beep came before the report. Each test must call
 * start first, since the helpers and tearDown use the controller and activity it sets.
 */
package com.elnora.ydh.agents.ui.activity.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.elnora.ydh.agents.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * The class-level Config installs OpenedCamera for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BarcodeScannerActivityTest.OpenedCamera.class)
public class BarcodeScannerActivityTest {

    /** Keeps the camera the scanner opens, so a test can hand it preview frames. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        static Camera last;

        @Implementation
        protected static Camera open() {
            // Delegates to ShadowCamera.open(0) and keeps the result; last is static, so setUp
            // clears it before each test.
            return last = ShadowCamera.open(0);
        }
    }

    private final List<String> barcodes = new ArrayList<>();
    private ActivityController<BarcodeScannerActivity> controller;
    private BarcodeScannerActivity activity;

    @Before
    public void setUp() {
        OpenedCamera.last = null;
    }

    /** Ends the screen, so its fragment leaves EventBus before the next test. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void start() {
        controller = Robolectric.buildActivity(BarcodeScannerActivity.class).setup();
        activity = controller.get();
        // The suffix is the number of tones played when the barcode arrived: "BC-12345@1" means
        // one beep came before the report, and "@0" means none.
        activity.setOnBarcodeUpdateListener(barcode -> barcodes.add(barcode + "@" + ShadowToneGenerator.getPlayedTones().size()));
        // Idling for zero runs the tasks already due without moving the clock forward.
        idle(Duration.ZERO);
    }

    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(Duration.ZERO);
    }

    /** Answers the camera request the screen made on opening. */
    private void answer(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The screen must have asked for CAMERA alone. The same code and permissions are then
        // replayed into the activity as the system's answer.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        idle(Duration.ZERO);
    }

    /**
     * An NV21 frame of the preview size whose luminance plane shows a Code 128 barcode that is
     * horizontal on the portrait screen, which turns the sensor's frame by 90°.
     */
    private static byte[] frame(Camera camera, String text) throws Exception {
        // NV21 holds width × height luminance bytes, then half as many interleaved chroma bytes,
        // hence 3/2. Filling everything with 255 makes the luminance plane white.
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        // The code is drawn size.height − 40 wide and 120 high.
        BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, size.height - 40, 120);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Module (x, y) lands on sensor row height − 21 − x and column y + 100, so the
                    // code's length runs down the sensor's rows and shows as horizontal once the
                    // frame is turned for portrait. With a 640×480 preview, x 0..439 maps to rows
                    // 459..20 and y 0..119 maps to columns 100..219.
                    nv21[(size.height - 21 - x) * size.width + y + 100] = 0;
                }
            }
        }
        return nv21;
    }

    @Test
    @Config(qualifiers = "port")
    public void aBarcodeHorizontalOnThePortraitScreenIsReportedAfterABeepOnceUntilThePreviewRestarts() throws Exception {
        // The permission is granted before start, so the screen opens the camera at once without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        start();
        Camera camera = OpenedCamera.last;
        assertNotNull(camera);
        byte[] frame = frame(camera, "BC-12345");
        ShadowCamera shadowCamera = shadowOf(camera);
        shadowCamera.invokePreviewCallback(frame);
        shadowCamera.invokePreviewCallback(frame);
        // Two identical frames give a single report, after one beep: the second frame is not
        // reported while the same preview runs.
        assertEquals(Arrays.asList("BC-12345@1"), barcodes);

        idle(Duration.ofMillis(1500));
        // In write mode a frame gives no report. Switching back to the camera restarts the
        // preview, so the same frame is reported again after a second beep.
        click(R.id.ivWrite);
        shadowCamera.invokePreviewCallback(frame);
        idle(Duration.ofMillis(1500));
        click(R.id.ivCamera);
        shadowCamera.invokePreviewCallback(frame);
        assertEquals(Arrays.asList("BC-12345@1", "BC-12345@2"), barcodes);
    }

    @Test
    public void afterADenialTypedTextIsReportedAndBlankInputOnlyShowsTheTip() {
        start();
        // The permission was never granted, so the screen's request is answered with a denial.
        answer(PackageManager.PERMISSION_DENIED);
        click(R.id.ivWrite);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editContainer).getVisibility());
        EditText edit = activity.findViewById(R.id.etBarcode);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edit, 0);
        edit.setText(" 6901234567892 ");
        click(R.id.btnOK);
        // The typed text arrives with its surrounding spaces removed and with no tone, and the
        // soft keyboard is hidden afterwards.
        assertEquals(Arrays.asList("6901234567892@0"), barcodes);
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // Input made of spaces alone shows the tips_barcode toast and adds nothing to the list.
        edit.setText("   ");
        click(R.id.btnOK);
        assertEquals(activity.getString(R.string.tips_barcode), ShadowToast.getTextOfLatestToast());
        assertEquals(1, barcodes.size());

        click(R.id.ivCamera);
        assertEquals(View.GONE, activity.findViewById(R.id.editContainer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.barcodeScannerContainer).getVisibility());
        // The scanner container is shown again, but no camera is opened while the permission stays
        // denied.
        assertNull(OpenedCamera.last);
    }

    @Test
    public void onOpeningWithoutTheCameraItAsksAndAGrantStartsTheScanner() throws Exception {
        start();
        assertNull(OpenedCamera.last);
        // The app-level grant is made before the answer is replayed, so both say the camera is
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answer(PackageManager.PERMISSION_GRANTED);
        shadowOf(OpenedCamera.last).invokePreviewCallback(frame(OpenedCamera.last, "BC-12345"));
        assertEquals(Arrays.asList("BC-12345@1"), barcodes);

        // resetSurface releases the first camera and leaves a single child in the view finder
        // container. The next frame comes from the newly opened camera and is reported after a
        // second tone.
        Camera first = OpenedCamera.last;
        ((BarcodeScannerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(BarcodeScannerFragment.class.getName())).resetSurface();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.viewFinderContainer)).getChildCount());
        assertTrue(shadowOf(first).isReleased());
        shadowOf(OpenedCamera.last).invokePreviewCallback(frame(OpenedCamera.last, "BC-678"));
        assertEquals(Arrays.asList("BC-12345@1", "BC-678@2"), barcodes);
    }
}
