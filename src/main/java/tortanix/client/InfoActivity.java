/*
 * Shows an information screen without a title bar. It fills a text view with HTML-formatted text
 * from a string resource and wires a button that opens a fixed web address in whichever activity
 * handles ACTION_VIEW, with a short toast if none does.
 */
package tortanix.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class InfoActivity extends Activity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.info);
		
		TextView text = (TextView)findViewById(R.id.fieldInfoPageText);
		// String.format with no arguments still treats % in the resource as format syntax, so a
		// literal percent sign must be written as %%.
		text.setText(Html.fromHtml(String.format(getString(R.string.infoPageText))));
		
		final Activity activity = this;
		
		final String url = "http://www.boardgame-site.example";
		// The intent and its Uri are built once and reused on every click.
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		final Uri uri = Uri.parse(url);
		Button b = (Button)findViewById(R.id.btnNexusChessWeb);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					intent.setData(uri);                
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					// ActivityNotFoundException means no installed app can handle the view intent,
					// so the user gets a toast instead of a crash.
					Toast.makeText(activity, "Browser not found.",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	}
}
