package com.dalnovan.file;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The start: Robolectric, the app's host here, plays the phone. The phone's storage is the folder
 * given as -Dstorage (SECONDARY_STORAGE, when set, is the SD card), StatFs answers with the real
 * disk's figures, and MainActivity starts on it. What the first screen shows is printed, and a
 * picture of it is saved as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppDriver {

    @Test
    public void firstScreen() throws Exception {
        useStorage(new File(System.getProperty("storage", ".")).getAbsoluteFile());
        String sdCard = System.getenv("SECONDARY_STORAGE");
        if (sdCard != null && new File(sdCard).isDirectory()) {
            registerDisk(new File(sdCard));
        }
        start();

        System.out.println("Storage: " + storage);
        for (String row : rows()) {
            System.out.println("  " + row.replace(" | ", "    "));
        }
        int[] panels = {R.id.storage1_title, R.id.storage1_stats1, R.id.storage1_stats2,
                R.id.storage2_title, R.id.storage2_stats1, R.id.storage2_stats2};
        for (int id : panels) {
            System.out.println(((TextView) activity.findViewById(id)).getText());
        }

        // The picture rows' thumbnails are decoded on the adapter's pool: let every load end and
        // its update run before the picture is taken.
        Field pool = FileListAdapter.class.getDeclaredField("executor");
        pool.setAccessible(true);
        ThreadPoolExecutor loads = (ThreadPoolExecutor) pool.get(list.getAdapter());
        loads.shutdown();
        loads.awaitTermination(20, TimeUnit.SECONDS);
        later();

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png);
    }
}
