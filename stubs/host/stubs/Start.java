/* The start (stand-in for Android's launcher): runs the app in Robolectric against the API server
   stand-in. It launches SplashScreenActivity as the launcher does, with the credentials given as
   -Dusername and -Dpassword (none: a first run), lets it route, prints the screen it lands on and
   writes a screenshot of it to target/start.png. Run: mvn test -Dtest=Start [-Dusername=.. -Dpassword=..] */
package stubs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rensavio.Activities.SplashScreenActivity;
import com.rensavio.Utils.HttpService;
import com.rensavio.Utils.SharedPreferenceHelper;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        ApiServer api = new ApiServer();
        HttpService.API_URL = api.url("/api/authenticate");
        Host.boot();
        if (System.getProperty("username") != null)
            SharedPreferenceHelper.setLoggedIn(Host.app(), System.getProperty("username"), System.getProperty("password", ""));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(Host.app(), SplashScreenActivity.class);
        Activity splash = Host.launch(SplashScreenActivity.class, launcher);
        Host.loopUntil(() -> splash.isFinishing() || ShadowDialog.getLatestDialog() != null);
        Activity screen = splash.isFinishing() ? Host.next(splash) : splash;
        shadowOf(android.os.Looper.getMainLooper()).idle();

        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            collect(dialog.getWindow().getDecorView(), texts.append("\n[dialog]"));
        System.out.println("Screen: " + screen.getClass().getSimpleName() + texts);

        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        api.stop();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            texts.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
