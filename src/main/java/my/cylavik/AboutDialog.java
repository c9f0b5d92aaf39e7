/*
 * Shows an about dialog whose legal and info texts are read from raw resources picked by the
 * device language, with two buttons that open the app's store page or share a store link. The
 * constructor stores its context in a static field that readRawTextFile and both click handlers
 * use, so a dialog must be constructed before onCreate runs or readRawTextFile is called. The info
 * text is parsed as HTML and then linkified, while the legal text is shown as read.
 */
package my.cylavik;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class AboutDialog extends Dialog {

	/**
	 * Static, so it is shared by every instance and by the static readRawTextFile; each newly
	 * constructed dialog replaces it with its own context.
	 */
	private static Context mContext = null;

	public AboutDialog(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.about);
		
		TextView mTextView = (TextView)findViewById(R.id.legal_text);
		
		// Two-letter code of the default locale; both chains below compare against it, and any
		// language without its own branch falls through to the unsuffixed legal and info files.
		String lang = Locale.getDefault().getLanguage();
	      
        if ("en".equals(lang)) {
        	mTextView.setText(readRawTextFile(R.raw.legal_eng));
        } else if ("es".equals(lang))  {
        	mTextView.setText(readRawTextFile(R.raw.legal_es));
        } else if ("de".equals(lang))  {
        	mTextView.setText(readRawTextFile(R.raw.legal_de));
        } else if ("fr".equals(lang))  {
        	mTextView.setText(readRawTextFile(R.raw.legal_fr));
        } else if ("it".equals(lang))  {
        	mTextView.setText(readRawTextFile(R.raw.legal_it));
        } else if ("pt".equals(lang))  {
        	mTextView.setText(readRawTextFile(R.raw.legal_pt));
        } else if ("in".equals(lang))  {
        	mTextView.setText(readRawTextFile(R.raw.legal_in));
        } else if ("pl".equals(lang))  {
        	mTextView.setText(readRawTextFile(R.raw.legal_pl));
        } else if ("ja".equals(lang))  {
        	mTextView.setText(readRawTextFile(R.raw.legal_ja));
        } else if ("ko".equals(lang))  {
        	mTextView.setText(readRawTextFile(R.raw.legal_ko));
        } else if ("uk".equals(lang))  {
        	mTextView.setText(readRawTextFile(R.raw.legal_uk));
        } else {
        	mTextView.setText(readRawTextFile(R.raw.legal));
        }
		
        // The same language list is repeated here, so adding a language needs a branch in both
        // chains and a matching pair of raw files.
        TextView mTextViewInfo = (TextView)findViewById(R.id.info_text);
        
        if ("en".equals(lang)) {
        	mTextViewInfo.setText(Html.fromHtml(readRawTextFile(R.raw.info_eng)));
        } else if ("es".equals(lang))  {
        	mTextViewInfo.setText(Html.fromHtml(readRawTextFile(R.raw.info_es)));
        } else if ("de".equals(lang))  {
        	mTextViewInfo.setText(Html.fromHtml(readRawTextFile(R.raw.info_de)));
        } else if ("fr".equals(lang))  {
        	mTextViewInfo.setText(Html.fromHtml(readRawTextFile(R.raw.info_fr)));
        } else if ("it".equals(lang))  {
        	mTextViewInfo.setText(Html.fromHtml(readRawTextFile(R.raw.info_it)));
        } else if ("pt".equals(lang))  {
        	mTextViewInfo.setText(Html.fromHtml(readRawTextFile(R.raw.info_pt)));
        } else if ("in".equals(lang))  {
        	mTextViewInfo.setText(Html.fromHtml(readRawTextFile(R.raw.info_in)));
        } else if ("pl".equals(lang))  {
        	mTextViewInfo.setText(Html.fromHtml(readRawTextFile(R.raw.info_pl)));
        } else if ("ja".equals(lang))  {
            mTextViewInfo.setText(Html.fromHtml(readRawTextFile(R.raw.info_ja)));
        } else if ("ko".equals(lang))  {
            mTextViewInfo.setText(Html.fromHtml(readRawTextFile(R.raw.info_ko)));
        } else if ("uk".equals(lang))  {
            mTextViewInfo.setText(Html.fromHtml(readRawTextFile(R.raw.info_uk)));
        } else {
        	mTextViewInfo.setText(Html.fromHtml(readRawTextFile(R.raw.info)));
        }
		
		
		// Linkify runs after the HTML text is set, so plain URLs, emails and phone numbers in the
		// text also become clickable and use the link colour.
		mTextViewInfo.setLinkTextColor(mContext.getResources().getColor(R.color.color_link));
		Linkify.addLinks(mTextViewInfo, Linkify.ALL);
		
		final Button mButtonRate = (Button)findViewById(R.id.rateapp);
		mButtonRate.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
			  String sURL = getGooglePlayStoreUrl(mContext, "my.cylavik");
			  Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			  browserIntent.setData(Uri.parse(sURL));
			  mContext.startActivity(browserIntent); 
			}
		});
		
		final Button mButtonSendApp = (Button)findViewById(R.id.sendapp);
		mButtonSendApp.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				// The referrer value is URL-encoded so both utm pairs stay inside the single
				// referrer query parameter; lang tags the medium with the device language.
				String sPlaystoreUrl = "https://play.google.com/store/apps/details?id=my.cylavik"+"&referrer=utm_source%3Dapp_About%26utm_medium%3Dapp_"+lang;
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The send_text string is a format pattern filled with the app name, and the store
				// URL is appended right after it.
				sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(mContext.getResources().getString(R.string.send_text), mContext.getResources().getString(R.string.app_name))+sPlaystoreUrl);
				mContext.startActivity(sendIntent);
			}
		});
	}

	/**
	 * Reads a raw resource line by line with the platform default charset and joins the lines with
	 * no separator, so newlines in the file are lost and breaks must come from markup. Returns
	 * null if reading fails.
	 */
	public static String readRawTextFile(int id) {
		InputStream inputStream = mContext.getResources().openRawResource(id);
        InputStreamReader in = new InputStreamReader(inputStream);
        BufferedReader buf = new BufferedReader(in);
        String line;
        StringBuilder text = new StringBuilder();
        try {
            while (( line = buf.readLine()) != null) text.append(line);
        } catch (IOException e) {
            return null;
        } finally {
            // Closing the buffered reader also closes the wrapped reader and resource stream; a
            // failure while closing is ignored, so text already read is still returned.
            try { buf.close(); } catch (IOException e) { }
        }
        return text.toString();
    }
	
	public static String getGooglePlayStoreUrl(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        Intent intent = null;
        String url = null;
        final String MARKET = "market://details?id=";
        String uri = MARKET + packageName;

        // Prefer the Play Store app if something can handle market:// links
        Uri marketUri = Uri.parse(uri);
        intent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
        if (intent.resolveActivity(manager) != null) {
            url = MARKET + packageName;
        } else {
            url = "https://play.google.com/store/apps/details?id=" + packageName;
        }
        return url;
    }
}
