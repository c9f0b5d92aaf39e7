package my.cylavik.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import my.cylavik.Constants;
import my.cylavik.R;

public class UserAgreeDialogFragment extends DialogFragment {

   /** The activity that creates an instance of this dialog fragment may implement
    * this interface in order to receive event callbacks. */
   public interface NoticeDialogListener {
      void onDialogClick();
   }
   // Use this instance of the interface to deliver action events
   private NoticeDialogListener mNoticeDialogListener;

   // This saves the user agree flags based on the click and returns back to the host activity,
   // to do another job there.
   private void onButtonClicked( Context context, boolean agree ) {
      // Both flags get the same value, so "later" stores false in each, and a later accept
      // overwrites both with true.
      PreferenceManager.getDefaultSharedPreferences( context )
         .edit()
            .putBoolean( Constants.user_agree, agree )
            .putBoolean( Constants.user_agree_show, agree )
         .apply();
         
      // Null when the host activity does not implement the listener; the preferences are still
      // saved.
      if ( mNoticeDialogListener != null ) {
         mNoticeDialogListener.onDialogClick();
      }
   }

   private void openPrivacyPolicy() {
      String url = getString( R.string.privacy_policy_url );
      Intent i = new Intent( Intent.ACTION_VIEW );
      i.setData( Uri.parse( url ) );
      startActivity(i);         
   }
   
   // Override the Fragment.onAttach() method to instantiate the NoticeDialogListener
   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      
      // Verify that the host activity implements the callback interface
      try {
         // Instantiate the NoticeDialogListener so we can send events to the host
         mNoticeDialogListener = (NoticeDialogListener) getActivity();
      } catch (ClassCastException e) {
         // For this implementation we allow fragment without listener client
      }
   }

   @Override
   public Dialog onCreateDialog( Bundle savedInstanceState ) {
      // Captured so the button callbacks can write preferences with the same context.
      final Context context = getContext();
      
      TextView tv = new TextView( context );
         // The $AppName$ placeholder in the agreement text is replaced with the app name.
         tv.setText( getString( R.string.user_agreement ).replace( "$AppName$", getString( R.string.app_name ) ) );
         tv.setAutoLinkMask( -1 );
         tv.setMovementMethod( LinkMovementMethod.getInstance() );
         Linkify.addLinks( tv, Linkify.ALL );

         // Converts 25dp to pixels, rounded to nearest: density 2.0 gives 25 * 2.0 + 0.5 = 50.5,
         // which becomes 50 px.
         int px = (int)(25 * getResources().getDisplayMetrics().density + 0.5f);
         tv.setPadding( px, 20, px, 0 );
         tv.setTextSize( TypedValue.COMPLEX_UNIT_SP, 15 );
         tv.setTextColor( Color.BLACK );

      AlertDialog.Builder builder = new AlertDialog.Builder( context );
         builder.setTitle( R.string.user_agr_title )
            .setView( tv )
            .setPositiveButton( R.string.accept, new DialogInterface.OnClickListener() {
               public void onClick( DialogInterface dialog, int which ) {
                  onButtonClicked( context, true );
               }
            } )
            .setNegativeButton( R.string.later, new DialogInterface.OnClickListener() {
               public void onClick( DialogInterface dialog, int which ) {
                  onButtonClicked( context, false );
               }
            } );

      return builder.create();
   }
}
