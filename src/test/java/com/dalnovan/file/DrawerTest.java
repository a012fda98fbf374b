/*
 * Checks the drawer's two storage panels, picture thumbnails and the banner through the real
 * activity. The SD card is a real folder named by the SECONDARY_STORAGE environment variable;
 * card() makes it and registers its StatFs figures, and removeSdCard wipes it before and after
 * each test so no test sees another's card. Panel taps go through tapPanel, which opens the
 * drawer, taps the panel and lets the drawer slide shut before the rows are read.
 */
package com.dalnovan.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

public class DrawerTest extends AppDriver {
    /** The SD card: the folder that surefire names in SECONDARY_STORAGE, there only while a test makes it. */
    private final File sdCard = new File(System.getenv("SECONDARY_STORAGE"));

    @Before
    @After
    public void removeSdCard() throws IOException {
        // Files.walk lists a folder before its contents; reverse order deletes children first,
        // since File.delete fails on a folder that still holds entries.
        if (sdCard.exists()) {
            Files.walk(sdCard.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }

    private File card(String path, int bytes) throws IOException {
        File file = new File(sdCard, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
        // The card's figures are registered again after each write so StatFs answers for the card
        // folder with the disk's current space.
        registerDisk(sdCard);
        return file;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int progress(int id) {
        return ((SeekBar) activity.findViewById(id)).getProgress();
    }

    private int background(int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private DrawerLayout openDrawer() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        later();
        return drawer;
    }

    /** Taps a storage panel in the open drawer. */
    private void tapPanel(int id) {
        DrawerLayout drawer = openDrawer();
        activity.findViewById(id).performClick();
        slide(drawer);
        // Tapping a panel must also close the drawer.
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void eachPanelShowsItsStoragesSpaceAndRefreshesWhenTheDrawerOpens() throws Exception {
        card("x", 1);
        // ShadowStatFs counts 4096-byte blocks, so 262144 blocks are 1 GB; with 87382 free, 174762
        // blocks or about 682.7 MB are used, 66.67 %, which shows as 66, cut down rather than
        // rounded. The card's 524288 blocks are 2 GB with a quarter used.
        ShadowStatFs.registerStats(storage, 262144, 87382, 87382);
        ShadowStatFs.registerStats(sdCard, 524288, 393216, 393216);
        start();
        assertEquals("Total : 1 GB", text(R.id.storage1_stats1));
        assertEquals("Used : 682.7 MB  (66 %)", text(R.id.storage1_stats2));
        assertEquals(66, progress(R.id.seekbar1));
        assertEquals("Total : 2 GB", text(R.id.storage2_stats1));
        assertEquals("Used : 512 MB  (25 %)", text(R.id.storage2_stats2));
        assertEquals(25, progress(R.id.seekbar2));

        // Freeing half the phone's blocks shows only once the drawer opens, which redraws the
        // panel as 512 MB and 50 %.
        ShadowStatFs.registerStats(storage, 262144, 131072, 131072);
        openDrawer();
        assertEquals("Used : 512 MB  (50 %)", text(R.id.storage1_stats2));
        assertEquals(50, progress(R.id.seekbar1));
    }

    @Test
    public void tappingAStoragePanelMakesItHomeAndHighlightsIt() throws Exception {
        file("phone.txt", 1);
        card("card.txt", 1);
        start();
        // The checks mix whole panels with views inside them, such as titles, stats lines and
        // images, each of which carries its panel's colour.
        int highlight = activity.getResources().getColor(R.color.colorMenu1);
        int plain = activity.getResources().getColor(R.color.colorMenu2);
        assertEquals(highlight, background(R.id.storage1));
        assertEquals(plain, background(R.id.storage2_stats2));

        // Tapping the card's panel toasts its label and lists the card's root.
        tapPanel(R.id.storage2);
        assertEquals("SD Card", toast());
        assertEquals(Arrays.asList("card.txt"), names());
        assertEquals(plain, background(R.id.storage1_title));
        assertEquals(highlight, background(R.id.storage2));
        // Home now leads to the card's root, not the phone's.
        press("Home");
        assertEquals(Arrays.asList("card.txt"), names());

        tapPanel(R.id.storage1);
        assertEquals("Phone", toast());
        assertEquals(Arrays.asList("phone.txt"), names());
        assertEquals(highlight, background(R.id.image1));
    }

    @Test
    public void theSdCardIsNotFoundUnlessItIsAFolderOtherThanThePhones() throws Exception {
        file("phone.txt", 1);
        start();
        tapPanel(R.id.storage2);
        assertEquals("SD Card not found", toast());
        assertEquals(Arrays.asList("phone.txt"), names());

        // With the card folder also set as the phone's storage both panels would name one folder,
        // so the card still counts as not found.
        card("card.txt", 1);
        ShadowEnvironment.setExternalStorageDirectory(sdCard.toPath());
        start();
        tapPanel(R.id.storage2);
        assertEquals("SD Card not found", toast());
    }

    @Test
    public void betweenTheStoragesAMoveIsRefusedAndACopyWorks() throws Exception {
        card("card.txt", 5);
        card("dir/x.txt", 6);
        card("two.txt", 7);
        start();
        tapPanel(R.id.storage2);
        // A move from the card to the phone is refused alike for a single file, a single folder
        // and a multiple selection, and nothing leaves the card; only a copy across is allowed.
        pick(longPress("card.txt"), "Move");
        tapPanel(R.id.storage1);
        press("Complete");
        assertEquals("Move not allowed (use Copy)", toast());
        tapPanel(R.id.storage2);
        pick(longPress("dir"), "Move");
        tapPanel(R.id.storage1);
        press("Complete");
        assertEquals("Move not allowed (use Copy)", toast());
        tapPanel(R.id.storage2);
        pickForAll("Move", "dir", "two.txt");
        tapPanel(R.id.storage1);
        press("Complete");
        assertEquals("Move not allowed (use Copy)", toast());
        assertTrue(new File(sdCard, "card.txt").exists() && new File(sdCard, "dir").exists());

        tapPanel(R.id.storage2);
        pick(longPress("card.txt"), "Copy");
        tapPanel(R.id.storage1);
        press("Complete");
        // The copy runs on a worker, so settle waits before the copied size is read.
        settle();
        assertEquals(5, new File(storage, "card.txt").length());
        assertEquals(Arrays.asList("card.txt"), names());
    }

    /** The decoded picture a row shows, or null while it shows an icon. */
    private Bitmap thumbnail(String name) {
        ImageView icon = rowView(name).findViewById(R.id.icon);
        // Robolectric reports -1 for a drawable not made from a resource, which here means the row
        // shows a decoded bitmap instead of an icon.
        boolean decoded = shadowOf(icon.getDrawable()).getCreatedFromResId() == -1;
        return decoded ? ((BitmapDrawable) icon.getDrawable()).getBitmap() : null;
    }

    @Test
    public void pictureRowsGetADecodedThumbnailWithBothSidesUnder200() throws Exception {
        picture("a.jpg", 640, 480);
        picture("b.jpeg", 200, 10);
        picture("c.png", 199, 199);
        picture("d.bmp", 1600, 1200);
        picture("e.gif", 20, 20);
        picture("f.tif", 20, 20);
        picture("G.JPG", 40, 30);
        start();
        // Thumbnails decode off the main thread, so the loop polls for up to ten seconds, idling
        // the main looper so their results reach the rows.
        long end = System.currentTimeMillis() + 10000;
        while (Arrays.asList(thumbnail("a.jpg"), thumbnail("b.jpeg"), thumbnail("c.png"), thumbnail("d.bmp"), thumbnail("G.JPG")).contains(null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            later();
        }
        // Sides are halved until both are under 200: 640x480 halves twice to 160x120, 200x10 once
        // to 100x5 since 200 is not under 200, 1600x1200 four times to 100x75, while 199x199 and
        // 40x30 stay; G.JPG shows the extension's case does not matter.
        assertEquals("160x120", thumbnail("a.jpg").getWidth() + "x" + thumbnail("a.jpg").getHeight());
        assertEquals("100x5", thumbnail("b.jpeg").getWidth() + "x" + thumbnail("b.jpeg").getHeight());
        assertEquals("199x199", thumbnail("c.png").getWidth() + "x" + thumbnail("c.png").getHeight());
        assertEquals("100x75", thumbnail("d.bmp").getWidth() + "x" + thumbnail("d.bmp").getHeight());
        assertEquals("40x30", thumbnail("G.JPG").getWidth() + "x" + thumbnail("G.JPG").getHeight());
        // GIF and TIFF files keep the photo icon and get no decoded thumbnail.
        ImageView gif = rowView("e.gif").findViewById(R.id.icon);
        assertEquals(R.drawable.icon_photo, shadowOf(gif.getDrawable()).getCreatedFromResId());
        ImageView tif = rowView("f.tif").findViewById(R.id.icon);
        assertEquals(R.drawable.icon_photo, shadowOf(tif.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theBannerIsLoadedBelowTheListAndDestroyedWithTheActivity() throws Exception {
        start();
        AdView banner = activity.findViewById(R.id.adView);
        assertEquals("Ad", banner.getText().toString());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getHeight() > 0);
        int[] bannerAt = new int[2];
        int[] listAt = new int[2];
        banner.getLocationOnScreen(bannerAt);
        list.getLocationOnScreen(listAt);
        // The banner's top has to be at or below the list's bottom, so it sits under the list
        // rather than over it.
        assertTrue(bannerAt[1] >= listAt[1] + list.getHeight());
        controller.pause().stop().destroy();
        // After destroy the banner's text is empty, which is what this test takes as the banner
        // having been destroyed.
        assertEquals("", banner.getText().toString());
    }
}
