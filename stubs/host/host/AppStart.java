/*
 * The app's start under Robolectric, its Android host: does the host's part (a WebView package,
 * the keystore stand-in, the replacement backend), launches MainActivity as the launcher does,
 * lets the intro come off, prints what came up and saves screenshots under target/.
 * Run: mvn -q test -Dtest=AppStart (see README.md).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.getcapacitor.Bridge;
import com.pelviren.shipping.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Page.hostUp();
        MainActivity app = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Bridge bridge = app.getBridge();
        System.out.println("bridge up, plugins: NativeCall=" + (bridge.getPlugin("NativeCall") != null)
            + " Printer=" + (bridge.getPlugin("Printer") != null));
        Object intro = shadowOf(bridge.getWebView()).getJavascriptInterface("TncIntro");
        Method up = intro.getClass().getMethod("up");
        Page.await(() -> false, 1000);
        System.out.println("intro up: " + up.invoke(intro) + " " + intro.getClass().getMethod("stats").invoke(intro));
        shot(app, "target/start-intro.png");
        boolean off = Page.await(() -> !invoke(up, intro), 30_000);
        System.out.println("intro ended: " + off + " " + intro.getClass().getMethod("stats").invoke(intro));
        shot(app, "target/start.png");
        System.out.println("screenshots: target/start-intro.png, target/start.png");
    }

    private static boolean invoke(Method m, Object o) {
        try {
            return (Boolean) m.invoke(o);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void shot(MainActivity app, String file) throws Exception {
        View root = app.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
