/*
 * Stand-in for the customer-service chat (an outside service the app connects to with
 * connectKefu): it shows what it was asked, the scene, the phone, the title or order page and
 * the messages handed over, and answers nothing.
 */
package standin.kefu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

public class KefuActivity extends Activity {

    public static void open(Context context, String scene, String phone, String title, Object message, Object robotMessage,
                            String extra, boolean vip, boolean fromOrder) {
        context.startActivity(new Intent(context, KefuActivity.class).putExtra("scene", scene).putExtra("phone", phone)
                .putExtra("title", title).putExtra("message", message == null ? null : message.toString())
                .putExtra("robot_message", robotMessage == null ? null : robotMessage.toString())
                .putExtra("extra", extra).putExtra("vip", vip).putExtra("from_order", fromOrder));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Intent intent = getIntent();
        addLine(root, "客服（" + intent.getStringExtra("scene") + "）");
        for (String key : new String[]{"title", "phone", "message", "robot_message", "extra"}) {
            if (intent.getStringExtra(key) != null) {
                addLine(root, key + "：" + intent.getStringExtra(key));
            }
        }
        addLine(root, "vip：" + intent.getBooleanExtra("vip", false) + "，from_order：" + intent.getBooleanExtra("from_order", false));
        setContentView(root);
    }

    private void addLine(LinearLayout root, String text) {
        TextView line = new TextView(this);
        line.setText(text);
        root.addView(line);
    }
}
