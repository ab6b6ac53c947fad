/*
 * Runs CameraService through Robolectric as the lock screens start it and checks the photo file it
 * writes. It then fills the intruders folder by hand to check ViewIntruders' list, full-screen
 * view and select-and-delete mode. Photos live in a hidden folder on external storage named after
 * the package. Each file name joins the time in milliseconds, the app name and a numbered .jpg
 * with ":>:>:>". A capture sets the "new" flag in AppPreferences and opening the list clears it. A
 * worker thread fills the list, so openList and the photo check wait in real time while idling the
 * main looper.
 */
package com.galberia.applocker.intruders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galberia.applocker.TestSupport;
import com.galberia.applocker.pro.R;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** Intruder photos: CameraService's capture, the "new" badge flag, and the ViewIntruders list. */
@RunWith(RobolectricTestRunner.class)
public class IntruderPhotosTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File dir;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // The folder that CameraService writes to and ViewIntruders reads; it is not created here,
        // so a test that writes nothing can check that it does not exist.
        dir = new File(Environment.getExternalStorageDirectory(), "." + app.getPackageName() + "_intruders");
    }

    /** The intent the lock screens send on too many wrong tries. */
    private CameraService capture() {
        // The app name and lock value reach the file name, as the first test shows with "Mail" and
        // "3.jpg".
        Intent intent = new Intent(app, CameraService.class).putExtra("Front_Request", true)
                .putExtra("Quality_Mode", 30).putExtra("app_name", "Mail").putExtra("lock", 3);
        // startCommand(0, 1) delivers the intent as a first start; the tests check the file right
        // after it returns, so the capture finishes within this call.
        return Robolectric.buildService(CameraService.class, intent).create().startCommand(0, 1).get();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Registers a camera with the shadow; noCameraStopsWithoutPhotoOrBadge registers none, so
        // the service finds no camera there.
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void captureSavesNamedPhotoWithFrontCameraAndSetsBadge() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        long before = System.currentTimeMillis();
        CameraService service = capture();
        // With Front_Request true, the front camera, id 1 here, is opened rather than the back one
        // at id 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        String[] names = dir.list();
        assertEquals(1, names.length);
        // A name such as "1000:>:>:>Bank:>:>:>1.jpg" splits into "1000", "Bank" and "1.jpg".
        String[] parts = names[0].split(":>:>:>");
        assertTrue(Long.parseLong(parts[0]) >= before);
        assertEquals("Mail", parts[1]);
        assertEquals("3.jpg", parts[2]);
        assertTrue(new AppPreferences(app).getBoolean("new", false));
        // The service stops itself after saving the photo.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void noCameraStopsWithoutPhotoOrBadge() {
        CameraService service = capture();
        assertFalse(dir.exists());
        assertFalse(new AppPreferences(app).getBoolean("new", false));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private RecyclerView openList(String... names) throws Exception {
        dir.mkdirs();
        // Empty files are enough here because the rows checked by these tests take everything from
        // the file names.
        for (String name : names)
            assertTrue(new File(dir, name).createNewFile());
        // Set before opening, so the check below proves that opening the list clears it.
        new AppPreferences(app).put("new", true);
        ViewIntruders activity = Robolectric.buildActivity(ViewIntruders.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        // The folder is read on a worker thread that posts the adapter to the main thread.
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
        // A final idle lets the rows of the new adapter be laid out before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new AppPreferences(app).getBoolean("new", true));
        return list;
    }

    private static String[] appNames(RecyclerView list) {
        String[] names = new String[list.getChildCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = ((TextView) list.getChildAt(i).findViewById(R.id.intruder_app_name)).getText().toString();
        return names;
    }

    @Test
    public void listShowsNewestFirstAndClearsBadge() throws Exception {
        RecyclerView list = openList("2000:>:>:>Chat:>:>:>2.jpg", "3000:>:>:>Mail:>:>:>3.jpg",
                "1000:>:>:>Bank:>:>:>1.jpg");
        // Sorted by the leading time, newest first: 3000, 2000, 1000.
        assertArrayEquals(new String[]{"Mail", "Chat", "Bank"}, appNames(list));
        // The number shown is the part before ".jpg", "3" for the Mail photo.
        assertEquals("3", ((TextView) list.getChildAt(0).findViewById(R.id.intruder_number)).getText().toString());
    }

    @Test
    public void clickOpensPhotoFullScreen() throws Exception {
        dir.mkdirs();
        // A real JPEG, unlike openList's empty files, because the full-screen view decodes it.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dir, "1000:>:>:>Bank:>:>:>3.jpg"))) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        RecyclerView list = openList();
        // The photo view is not inside the list, so it is looked up from the window's root.
        View decor = list.getRootView();
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ImageView photo = decor.findViewById(R.id.photoview);
        // Decoding also ends on the main looper after real time passes, so the same wait is used
        // here, for up to 300 rounds.
        for (int i = 0; i < 300 && photo.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(photo.getDrawable() != null);
    }

    /**
     * Depth-first search for the first view of the given type. itemId 0 matches any such view,
     * while a nonzero itemId is matched against the menu item's id, which needs type to be
     * ActionMenuItemView for the cast.
     */
    private static <T extends View> T find(View view, Class<T> type, int itemId) {
        if (type.isInstance(view) && (itemId == 0 || ((ActionMenuItemView) view).getItemData().getItemId() == itemId))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, itemId);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void selectAndDeletePhoto() throws Exception {
        RecyclerView list = openList("2000:>:>:>Chat:>:>:>2.jpg", "3000:>:>:>Mail:>:>:>3.jpg",
                "1000:>:>:>Bank:>:>:>1.jpg");
        View decor = list.getRootView();
        // Rows are Mail, Chat, Bank, so index 1 is Chat; a long click starts selection mode with
        // Chat selected.
        list.getChildAt(1).performLongClick();
        ActionBarContextView bar = find(decor, ActionBarContextView.class, 0);
        // The action bar title counts selected rows over all rows.
        assertEquals("1/3", bar.getTitle().toString());
        ActionMenuItemView selectAll = find(bar, ActionMenuItemView.class, R.id.select_all);
        selectAll.performClick();
        assertEquals("3/3", bar.getTitle().toString());
        // Select all toggles: pressed again with every row selected, it clears the selection.
        selectAll.performClick();
        assertEquals("0/3", bar.getTitle().toString());
        shadowOf(Looper.getMainLooper()).idle();
        // In selection mode a plain click toggles the row, selecting Chat again, instead of
        // opening the photo.
        list.getChildAt(1).performClick();
        assertEquals("1/3", bar.getTitle().toString());

        find(bar, ActionMenuItemView.class, R.id.delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only Chat's file is removed; the adapter drops its row, and selection mode ends, hiding
        // the bar.
        assertFalse(new File(dir, "2000:>:>:>Chat:>:>:>2.jpg").exists());
        assertEquals(2, dir.list().length);
        assertEquals(2, list.getAdapter().getItemCount());
        assertArrayEquals(new String[]{"Mail", "Bank"}, appNames(list));
        assertEquals(View.GONE, bar.getVisibility());
    }
}
