/*
 * Robolectric tests for DiwaliWallpaperService. They check that the package manager offers it as
 * the one live wallpaper, then drive its engine on the main looper and compare the bitmaps each
 * frame draws against expected names and positions. The helpers attach a surface and read the
 * ShadowCanvas description, which keeps growing with every drawBitmap. A frame's output is the
 * text appended while the looper runs. A test must call startEngine, or set engine and call
 * attachSurface, before frames or framesIn, because both read canvas.
 */
package com.gardatix.jaihanuman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class DiwaliWallpaperServiceTest {

    /**
     * Set fresh by each test, either through startEngine or directly.
     */
    private WallpaperService.Engine engine;
    /**
     * Shadow of the surface canvas. Its description is cumulative across frames and is never
     * reset.
     */
    private ShadowCanvas canvas;

    @Test
    public void hostFindsTheWallpaperAndGetsAnEngine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        // Exactly one service in the package answers the wallpaper service intent.
        assertEquals(1, found.size());
        WallpaperInfo info = new WallpaperInfo(context, found.get(0));
        assertEquals(DiwaliWallpaperService.class.getName(), info.getServiceName());

        DiwaliWallpaperService service = Robolectric.setupService(DiwaliWallpaperService.class);
        assertNotNull(service.onCreateEngine());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void firstFrameFillsA1080x1920Display() throws Exception {
        startEngine();
        assertEquals(drawn(
                "hanumanwall at (0,0) with width 108 and height 192 using matrix Matrix[pre=[], set={},"
                        + " post=[scale 10.0 10.0]] with filter",
                "badal1 at (1080,150)",
                "badal2 at (540,200)",
                "badal3 at (216,100)",
                "hanumanji at (0,0) with width 250 and height 350 using matrix Matrix[pre=[], set={},"
                        + " post=[scale 2.416 2.357143]] with filter at (162,555)",
                "badal3 at (980,400)",
                "view1 at (-200,1217)",
                "view1 at (500,1217)"), frames(1).get(0));
    }

    @Test
    public void smallDisplayDrawsTheFigureUnscaled() throws Exception {
        startEngine();
        // Under the default qualifiers the figure has no scale matrix, and badal3 is drawn after
        // it.
        assertTrue(frames(1).get(0).contains(drawn("hanumanji at (48,135)", "badal3")));
    }

    @Test
    public void cloudsDriftLeftAndRestartAtTheRightEdge() throws Exception {
        startEngine();
        engine.onVisibilityChanged(true);
        List<String> frames = frames(115);
        for (int k = 0; k <= 112; k++) {
            // badal3 starts at x=64 and moves 5 px left per frame, reaching -496 at k=112.
            assertTrue(frames.get(k).contains(drawn("badal3 at (" + (64 - 5 * k) + ",100)")));
        }
        // For one frame no cloud is drawn at y=100 before it reappears at x=320.
        assertFalse(frames.get(113).contains(",100)"));
        assertTrue(frames.get(114).contains(drawn("badal3 at (320,100)")));
    }

    @Test
    public void figureSwingsDownToMinusTenThenUpToPlusTen() throws Exception {
        startEngine();
        engine.onVisibilityChanged(true);
        List<String> frames = frames(32);
        for (int k = 0; k < 32; k++) {
            // The offset runs -1 to -10 over frames 0 to 9, climbs to +10 by frame 29, then starts
            // down (frame 31 is +9). At k=0 the y is 135, the same as the unscaled first frame.
            int swing = k < 10 ? -1 - k : k < 30 ? k - 19 : 40 - k;
            assertTrue(frames.get(k).contains(drawn("hanumanji at (48," + (136 + swing) + ")")));
        }
    }

    @Test
    public void stripCopiesScrollLeftAndRestartWithTheRightOneOnTop() throws Exception {
        startEngine();
        engine.onVisibilityChanged(true);
        List<String> frames = frames(258);
        // endsWith shows the two strip copies are the last bitmaps drawn in each frame.
        assertTrue(frames.get(0).endsWith(drawn("view1 at (-200,322)", "view1 at (500,322)")));
        // Both copies move 3 px per frame: -200 - 3*256 = -968.
        assertTrue(frames.get(256).endsWith(drawn("view1 at (-968,322)", "view1 at (-268,322)")));
        // The left copy carries on from the old right copy, 3 px further at -271, and a new right
        // copy starts again at 500.
        assertTrue(frames.get(257).endsWith(drawn("view1 at (-271,322)", "view1 at (500,322)")));
    }

    @Test
    public void visibilityAndSurfaceStartAndStopTheLoop() throws Exception {
        startEngine();
        // While not visible, only the frame posted when the surface was attached is drawn.
        assertEquals(1, framesIn(100));
        engine.onVisibilityChanged(true);
        assertEquals(11, framesIn(100));
        engine.onVisibilityChanged(false);
        assertEquals(0, framesIn(100));
        engine.onVisibilityChanged(true);
        assertEquals(6, framesIn(50));
        // Destroying the surface stops the loop even though the engine is still visible.
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertEquals(0, framesIn(100));
    }

    @Test
    public void withoutACanvasAFramePaintsAndMovesNothing() throws Exception {
        engine = Robolectric.setupService(DiwaliWallpaperService.class).onCreateEngine();
        engine.onVisibilityChanged(true);
        // These 30 ms of frames run with no surface canvas.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        attachSurface();
        // The positions match the starting ones, so the frames run without a canvas moved nothing.
        assertTrue(frames(1).get(0).contains(drawn("badal1 at (320,150)", "badal2 at (160,200)",
                "badal3 at (64,100)", "hanumanji at (48,135)")));
    }

    /** Creates the engine as Android does, then plays the host's part of attaching its surface. */
    private void startEngine() throws Exception {
        engine = Robolectric.setupService(DiwaliWallpaperService.class).onCreateEngine();
        attachSurface();
    }

    private void attachSurface() throws Exception {
        // Sets the engine's private flag that the host would set, so its surface can be drawn to.
        Field drawingAllowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
        drawingAllowed.setAccessible(true);
        drawingAllowed.setBoolean(engine, true);
        SurfaceHolder holder = engine.getSurfaceHolder();
        // One lock and post gives the canvas whose shadow the tests read. They assume later frames
        // draw onto this same canvas.
        Canvas surfaceCanvas = holder.lockCanvas();
        holder.unlockCanvasAndPost(surfaceCanvas);
        canvas = Shadow.extract(surfaceCanvas);
    }

    /** Runs the next count frames on the main looper and gives each one's drawBitmap lines. */
    private List<String> frames(int count) {
        List<String> frames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // The description is cumulative, so its length before the task marks where this
            // frame's lines begin.
            int from = canvas.getDescription().length();
            // Runs exactly one posted task, which is one frame.
            shadowOf(Looper.getMainLooper()).runOneTask();
            frames.add(canvas.getDescription().substring(from).trim());
        }
        return frames;
    }

    private int framesIn(long millis) {
        int from = canvas.getDescription().length();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Counts background draws as frames. The -1 limit keeps the trailing empty piece, so the
        // number of pieces minus one equals the number of matches.
        return canvas.getDescription().substring(from).split("drawable/hanumanwall", -1).length - 1;
    }

    private static String drawn(String... bitmaps) {
        // Puts the resource prefix before every name, with newlines between them, matching the
        // lines ShadowCanvas writes. A single name becomes prefix + name.
        return "Bitmap for resource:com.gardatix.jaihanuman:drawable/"
                + String.join("\nBitmap for resource:com.gardatix.jaihanuman:drawable/", bitmaps);
    }
}
