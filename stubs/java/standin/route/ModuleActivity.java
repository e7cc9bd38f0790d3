/*
 * Stand-in for the screens of the maker's modules this code does not hold: the games
 * (/jalrorixGame/*), the evaluations (/jalrorixEvaluation/*) and the face check
 * (/jalrorix/face_check). Each route opens its own class of this screen, which shows the route
 * and the extras it received. ARouter$$Root$$standin registers them; PathReplace leads
 * /jalrorix/face_check to the stand-ins' group.
 */
package standin.route;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.service.PathReplaceService;

import java.util.TreeSet;

public class ModuleActivity extends Activity {
    private final String route;

    ModuleActivity(String route) {
        this.route = route;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        addLine(root, route);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : new TreeSet<>(extras.keySet())) {
                addLine(root, key + "：" + extras.get(key));
            }
        }
        setContentView(root);
    }

    private void addLine(LinearLayout root, String text) {
        TextView line = new TextView(this);
        line.setText(text);
        root.addView(line);
    }

    public static class OpenLevelCard extends ModuleActivity {
        public OpenLevelCard() {
            super("/jalrorixGame/openLevelCard");
        }
    }

    public static class OpenLevelLine extends ModuleActivity {
        public OpenLevelLine() {
            super("/jalrorixGame/openLevelLine");
        }
    }

    public static class OpenPkRoom extends ModuleActivity {
        public OpenPkRoom() {
            super("/jalrorixGame/openPkRoom");
        }
    }

    public static class OpenGame extends ModuleActivity {
        public OpenGame() {
            super("/jalrorixGame/openGame");
        }
    }

    public static class OpenChineseTest extends ModuleActivity {
        public OpenChineseTest() {
            super("/jalrorixEvaluation/openChineseTest");
        }
    }

    public static class OpenEvaluation extends ModuleActivity {
        public OpenEvaluation() {
            super("/jalrorixEvaluation/openEvaluation");
        }
    }

    public static class FaceCheck extends ModuleActivity {
        public FaceCheck() {
            super("/jalrorix/face_check");
        }
    }

    public static class PathReplace implements PathReplaceService {
        @Override
        public String forString(String path) {
            return "/jalrorix/face_check".equals(path) ? "/jalrorixStandIn/face_check" : path;
        }

        @Override
        public Uri forUri(Uri uri) {
            return uri;
        }

        @Override
        public void init(Context context) {
        }
    }
}
