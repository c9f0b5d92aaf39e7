/*
 * Shows and edits the dated events of one person as a fragment: either a device contact (appId 0,
 * found by contactId) or an entry kept only in the app's database (appId above 0). onCreateView
 * reads the arguments into fields, fills the header with name, photo and account icons, and wires
 * the action buttons. onActivityCreated then loads the events into mainDataArray and either opens
 * EditBirthdayDialog at once or starts StatusDataLoad. The dialog's result is written by
 * onActivityResult to DBAdapter and, for contacts, to the contacts provider, and then the list is
 * reloaded. Photo changes go from camera or gallery through a file, the CropImage screen and
 * processPhotoUpdate, which stores the picture on the contact or as an app file named by nameImg.
 */
package my.cylavik;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.ListFragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import my.cylavik.cropimage.CropImage;
import my.cylavik.cropimage.CropOption;
import my.cylavik.cropimage.CropOptionAdapter;
import my.cylavik.database.Database;
import my.cylavik.menu.IconContextMenu;
import my.cylavik.model.Contact;
import my.cylavik.model.RawContact;
import my.cylavik.util.BirthdayComparator;
import my.cylavik.util.InternetChecker;
import my.cylavik.util.PermissionUtils;
import my.cylavik.util.ProcessProfilePhotoTask;
import my.cylavik.view.adapter.EventArrayAdapter;
import my.cylavik.widget.MyWidgetProvider;

/**
 * Registers itself as the list's tap listener in setUpList, so onItemClick opens the edit dialog
 * for the tapped event.
 */
public class BirthdayEditor extends ListFragment implements AdapterView.OnItemClickListener {

    /**
     * Request code for the built-in crop screen. It and the other photo codes (21 to 23) differ
     * from the 0 used for EditBirthdayDialog, so onActivityResult can tell the results apart.
     */
    public static final int CODE_CROP_IMAGE = 24;
    
	/**
	 * KEY_ACTION values sent to EditBirthdayDialog and read back from its result: this pair is for
	 * contact entries and the APP_ pair for app entries. onActivityResult handles each create pair
	 * and each edit pair in one case. CREATE_BIRTHDAY also equals the request code 0 under which
	 * showEditDialog starts the dialog.
	 */
	private final static int CREATE_BIRTHDAY = 0;
	private final static int EDIT_BIRTHDAY = 1;
	static final int APP_CREATE_BIRTHDAY = 10;
	static final int APP_EDIT_BIRTHDAY = 11;
	/**
	 * Name of the scratch image in the external cache directory that getTempFile returns; gallery
	 * picks are copied into it before cropping.
	 */
	private static final String TEMP_PHOTO_FILE = "tempPhoto.jpg";
	/**
	 * Id handed to IconContextMenu for the gift menu.
	 */
	private int MENU_GIFT = 3;
    private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Marker put into the Message that setUpList builds.
	 */
	private final static int MESSAGE_DATA_LOAD = 11;

	public final static String KEY_ROWID = "_id";
	public final static String KEY_APPID = "app_id";
	public final static String CONTACT_ID = "contact_id";
	public final static String KEY_ACTION = "action";
	/**
	 * Default contactId when the arguments carry none; Integer.MIN_VALUE cannot equal a positive
	 * contact id.
	 */
	private final static int NO_CONTACT_ID = Integer.MIN_VALUE;
	/**
	 * Events of the shown person, sorted by BirthdayComparator in loadEditData. posBD,
	 * getTemplate, the list adapter, and the provider matches in onActivityResult and
	 * deleteContact all index or scan this array. It is rebuilt after each create, edit or delete.
	 */
	private BirthdayBean[] mainDataArray;
	private ListView list;
	private Contact contact;
	private Database db;
	/**
	 * Value of the "action" argument: "create", "edit" or anything else. onActivityCreated picks
	 * its start-up path from it.
	 */
	private String act;
	/**
	 * Values of the shown entry. appId 0 means a device contact, rowId is the database row of the
	 * event to open, and evType is the event type used for new events (3 unless the arguments give
	 * another).
	 */
	private int contactId, appId, rowId, evType;
	/**
	 * Label of the last account row drawn by accTypeView or appTypeView.
	 */
	private String accountType;
	/**
	 * Authenticator descriptions keyed by account type. onCreateView fills it before accTypeView
	 * looks icons up in it.
	 */
	private Map<String, AuthenticatorDescription> map = new LinkedHashMap<String, AuthenticatorDescription>();
	private String name = "";
    /**
     * File name of the photo stored by the app under imgPath. "0" means there is none, and a
     * contact entry then shows the contact's own photo.
     */
    private String nameImg = "0";
	private TextView cName; 
	private ImageView cImage;
	/**
	 * Folder for app photos and the camera shot, inside the app's external files directory. It
	 * ends in a slash so file names can be appended directly.
	 */
	private String imgPath;
	private File file;
	/**
	 * URI of the camera output or of the picked image. getTempFile falls back to its path when
	 * external storage is not mounted.
	 */
	private Uri mImageCaptureUri;

	/**
	 * Request codes for the photo flow; results come back to onActivityResult under these values.
	 */
	private static final int PICK_FROM_CAMERA = 21;
    private static final int CROP_FROM_CAMERA = 22;
    private static final int PICK_FROM_FILE   = 23;
    /**
     * Crop aspect ratio, 1:1. The fields are static, so every instance shares them.
     */
    static int aspectX = 1, aspectY = 1;
    /**
     * Crop output size in pixels. doCrop lowers both to the contacts provider's maximum photo size
     * when that is smaller, and the lowered value stays for later crops on this instance.
     */
    private int cropX = 300, cropY = 300;
    
	/**
	 * Index into mainDataArray of the event last tapped, long-pressed or opened by the edit
	 * action. When the event id is -1, deleteContact and the edit update use this entry to match
	 * provider rows.
	 */
	private int posBD;
	/**
	 * Name of the camera output file under imgPath; it is deleted before each new shot.
	 */
	private String cameraFile = "tmp_avatar_ph.jpg";
        /**
         * Phone numbers and email addresses of the contact, filled only by takeContactData. For
         * app entries both stay empty, which greys the phone and SMS buttons and hides the email
         * button.
         */
        private ArrayList<String> phones;
        private ArrayList<String> emails;
    /**
     * Progress dialog created once by showProgressDialog and reused by each load.
     */
    ProgressDialog pDialog;

	/**
	 * Only the position argument is set here. onCreateView also reads action, _id, app_id,
	 * contact_id, event_type and name from the same Bundle, and onActivityCreated needs "action"
	 * to be present.
	 */
	public static BirthdayEditor newInstance(int position) {
		BirthdayEditor f = new BirthdayEditor();
		Bundle args = new Bundle();
		args.putInt("position", position);
		f.setArguments(args);
		
		return f;
	}
	/**
	 * Returns the position stored by newInstance, or 0 when none was stored.
	 */
	int getPosition() {
		return getArguments().getInt("position", 0);
	}
	/**
	 * Reads the arguments into fields, fills the header for a contact or an app entry, and wires
	 * the buttons. The phone, SMS and email buttons are set up from phones and emails, so
	 * takeContactData runs before them.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
        View v = inflater.inflate(R.layout.editor, container, false);
        
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        File dir = getActivity().getExternalFilesDir(null);
        // Photos live in myBirthdays/appPhotos/ under the app's own external files directory.
        imgPath = dir.getAbsolutePath() + "/myBirthdays/appPhotos/";
        db = new Database(getActivity().getContentResolver());
	    act = getArguments().getString("action");
		rowId = getArguments().getInt(KEY_ROWID, 0);
		appId = getArguments().getInt(KEY_APPID, 0);
		contactId = getArguments().getInt(CONTACT_ID, NO_CONTACT_ID);
		evType = getArguments().getInt("event_type", 3);

	    cName = (TextView) v.findViewById(R.id.cName);
		cImage = (ImageView) v.findViewById(R.id.cImage);
		list = (ListView) v.findViewById(android.R.id.list);
		LinearLayout accList = (LinearLayout) v
		.findViewById(R.id.contacts);
		View accListDiv = v.findViewById(R.id.divider_end);
        
		// Entries of event type 9 hide the account icon row.
		if (evType==9) {
			accList.setVisibility(View.GONE);
		}
        
        phones = new ArrayList<>();
        emails = new ArrayList<>();
		
		// appId 0 is a device contact. It is read from the provider only with READ_CONTACTS, so
		// without that permission contact stays null and the conversion dialog below is shown.
		if (appId == 0) {			
			if(PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS)){
			    contact = db.getContact(contactId);
			}
		    // With no readable contact, the user can copy its events into the app
		    // (moveContactIdtoApp) or delete them (delContactEntries). Both paths close the
		    // activity; the save path does so only after the result message is acknowledged.
		    if (contact == null) {			
		    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    	builder.setMessage(R.string.convert_contact)
		    				.setCancelable(false)
		    		           .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
		    		               public void onClick(final DialogInterface dialog, final int id) {
		    		            	   DBAdapter dbAdapter = DBAdapter.getInstance(getActivity());
		    		            	   dbAdapter.open();
		    		                   boolean copyToApp = dbAdapter.moveContactIdtoApp(contactId);
		    		                   dbAdapter.close();
		    		                   String msg = "";
		    		                   // The message reports whether moveContactIdtoApp succeeded.
		    		                   if (copyToApp) 
		    		                       msg = getString(R.string.save_toApp);
		    		                   else
		    		                	   msg = getString(R.string.error_occurred) + " " + 
		    		                	   getString(R.string.save_toApp_error);
		    		                   
		    				            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    				            builder.setMessage(msg)
		    			     		           .setCancelable(false)
		    			     		           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    			     		               public void onClick(final DialogInterface dialog, final int id) {
		    			     		            	   getActivity().finish();
		    			     		               }
		    			     		           });
		    			     			AlertDialog alert12 = builder.create();
		    							alert12.show(); 
		    		               }
		    		           })
		    			.setNegativeButton(R.string.del, new DialogInterface.OnClickListener() {
		    		               public void onClick(final DialogInterface dialog, final int id) {
		    		            	   DBAdapter dbAdapter = DBAdapter.getInstance(getActivity());
		    		            	   dbAdapter.open();
		    		            	   dbAdapter.delContactEntries(contactId);
		    		                   dbAdapter.close();
		    		                   getActivity().finish();
		    		               }
		    		           });
		    			AlertDialog alert12 = builder.create();
		    			alert12.show();
		    }
		    else {
				// Name and app photo come from the event row when rowId is not 0. nameImg "0"
				// loads the contact's photo from the provider, and any other value loads the app
				// file. A missing or undecodable photo shows the default profile drawable.
				getContactNameAppImg(rowId);
		    	cName.setText(name);
		    	Bitmap photo = null;
		    	if (nameImg.equals("0")) photo = MyWidgetProvider
						   .loadContactPhoto(v.getContext().getContentResolver(), contactId);
		        else if (new File(imgPath + nameImg).exists()) 
		           photo = BitmapFactory.decodeFile(imgPath + nameImg);
		    	if (photo != null) cImage.setImageBitmap(photo);
		        else cImage.setImageResource(R.drawable.profile);
		    	
		    	
		    	// Every authenticator is mapped by type, so accTypeView can draw each raw
		    	// contact's account icon.
		    	final AuthenticatorDescription[] authDescs = AccountManager.get(
				            getActivity()).getAuthenticatorTypes();

				for (final AuthenticatorDescription d : authDescs) {
					map.put(d.type, d);
				}
				accTypeView(v);
                // Fills phones and emails before the buttons below read them.
                takeContactData(String.valueOf(contactId));
		    }
	    }
		else {
			// App entries have no accounts, so the account list and its divider are hidden and
			// appTypeView draws the app icon instead.
			accList.setVisibility(View.GONE);
			accListDiv.setVisibility(View.GONE);
			getContactNameAppImg(rowId);
            // Only an existing, decodable file replaces the layout's default image.
            if (!nameImg.equals("0")) {
				if (new File(imgPath + nameImg).exists()) {
					Bitmap photo = BitmapFactory.decodeFile(imgPath + nameImg);
					if (photo != null) cImage.setImageBitmap(photo); 
				}
			}
	    	cName.setText(name);
			appTypeView(v);
		}
		
        ImageButton phoneBtn = (ImageButton) v.findViewById(R.id.btn_phone);
        // With no numbers the phone button is tinted inactive and gets no listener, so taps do
        // nothing.
        if (phones.size() ==0) {
        	ImageViewCompat.setImageTintList(phoneBtn,
                    ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.inactiveBtn)));
        } else {
            phoneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<String> items = new ArrayList<>();
                    // items copies phones in the same order, so the index chosen in the dialog
                    // maps straight back into phones.
                    for (int i = 0; i < phones.size(); i++) {
                        items.add(phones.get(i));
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(
                            getActivity(), android.R.layout.select_dialog_item,
                            items);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.contextMenu_phoneWish);
                    builder.setAdapter(adapter,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    // ACTION_DIAL opens the dialer with the number filled in,
                                    // without placing the call.
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phones.get(item), null));
                                    startActivity(intent);
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

        ImageButton smsBtn = (ImageButton) v.findViewById(R.id.btn_sms);
        if (phones.size() ==0) {
        	ImageViewCompat.setImageTintList(smsBtn,
                    ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.inactiveBtn)));
        } else {
            smsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<String> items = new ArrayList<>();
                    for (int i = 0; i < phones.size(); i++) {
                        items.add(phones.get(i));
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(
                            getActivity(), android.R.layout.select_dialog_item,
                            items);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.contextMenu_smsWish);
                    builder.setAdapter(adapter,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    // getTemplate returns status, body and subject; an empty body
                                    // (res[1]) leaves the SMS text blank.
                                    String[] res = getTemplate();
                                    // An smsto: URI with ACTION_SENDTO opens a messaging app
                                    // addressed to the chosen number.
                                    Uri uri = Uri.parse("smsto:" + phones.get(item));
                                    Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
                                    if (!res[1].equals("")) sendIntent.putExtra("sms_body", res[1]);
                                    BirthdayEditor.this.startActivity(sendIntent);
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

        ImageButton emailBtn = (ImageButton) v.findViewById(R.id.btn_email);
        // With no email addresses, the email button and its divider are removed from the layout.
        if (emails.size() ==0) {
        	View e_divider = v.findViewById(R.id.divider_email);
        	emailBtn.setVisibility(View.GONE);
        	e_divider.setVisibility(View.GONE);
        } else {
            emailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<String> items = new ArrayList<>();
                    for (int i = 0; i < emails.size(); i++) {
                        items.add(emails.get(i));
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(
                            getActivity(), android.R.layout.select_dialog_item,
                            items);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.contextMenu_emailWish);
                    builder.setAdapter(adapter,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    String[] res = getTemplate();
                                    final int android_version = android.os.Build.VERSION.SDK_INT;
                                    // The ACTION_SENDTO mailto: selector limits the chooser to
                                    // email apps, while the ACTION_SEND intent carries address,
                                    // subject and body. setSelector exists from API 15, hence the
                                    // version check.
                                    Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
                                    selectorIntent.setData(Uri.parse("mailto:"));
                                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emails.get(item)});
                                    // Subject (res[2]) and body (res[1]) are added only when
                                    // today's template has a body.
                                    if (!res[1].equals("")) {
                                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, res[2]);
                                        emailIntent.putExtra(Intent.EXTRA_TEXT, res[1]);
                                    }
                                	if (android_version >= 15) emailIntent.setSelector(selectorIntent);

                                    startActivity(Intent.createChooser(emailIntent, "Send email..."));
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

        ImageButton giftBtn = (ImageButton) v.findViewById(R.id.btn_card_giftcard);
		// The gift button and its divider show only when the default locale's language is "ru";
		// the listener below is attached either way.
		if (!Locale.getDefault().getLanguage().equals("ru")) {
        	View giftDivider = v.findViewById(R.id.divider_giftcard);
        	giftBtn.setVisibility(View.GONE);
        	giftDivider.setVisibility(View.GONE);
        } 
        giftBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
      		Resources res = getResources();
              int cMenu = 16;
      		IconContextMenu menu = new IconContextMenu(getActivity(), MENU_GIFT);
      		menu.addItem(res, getString(R.string.our_site), R.drawable.our_site, null, cMenu, 1);
      		menu.addItem(res, getString(R.string.audio_gift), R.drawable.audio, null, cMenu, 2);
      		menu.addItem(res, getString(R.string.gift_buy), R.drawable.gift_buy, null, cMenu, 3);
      		menu.createMenu(getString(R.string.contextMenu_gifts)).show();

    	   	menu.setOnClickListener( new IconContextMenu.IconContextMenuOnClickListener() {
     			  public void onClick(int menuId) {

 					// When offline, every choice becomes case 4, which shows the no-internet
 					// dialog instead of opening a link.
 					boolean isOnline = InternetChecker.check(getActivity());
 					if (!isOnline) {menuId=4;}
 					Bundle params;
 					Intent browserIntent;

 					switch (menuId) {
 					// Cases 1 to 3 each log a SELECT_CONTENT analytics event with their own item
 					// id and name, then open the matching link in a browser.
 					case 1:
 						params = new Bundle();
 						params.putString(FirebaseAnalytics.Param.ITEM_ID, "gift_site");
 						params.putString(FirebaseAnalytics.Param.ITEM_NAME, "our_site_link");
 						params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "gift_menu");
 						mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
 						browserIntent = new Intent(Intent.ACTION_VIEW);
 						browserIntent.setData(Uri.parse(Constants.url_site));
 						startActivity(browserIntent);
 						break;
 					case 2:
 						params = new Bundle();
 						params.putString(FirebaseAnalytics.Param.ITEM_ID, "gift_audio");
 						params.putString(FirebaseAnalytics.Param.ITEM_NAME, "audio_site_link");
 						params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "gift_menu");
 						mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
 						browserIntent = new Intent(Intent.ACTION_VIEW);
 						browserIntent.setData(Uri.parse(Constants.url_audio));
 						startActivity(browserIntent);
 						break;
 					case 3:
 						params = new Bundle();
 						params.putString(FirebaseAnalytics.Param.ITEM_ID, "gift_buy");
 						params.putString(FirebaseAnalytics.Param.ITEM_NAME, "gift_site_link");
 						params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "gift_menu");
 						mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
 						browserIntent = new Intent(Intent.ACTION_VIEW);
 						// The buy link carries the language as a query parameter, e.g. "?lng=ru"
 						// for a Russian default locale.
 						browserIntent.setData(Uri.parse(Constants.url_buy + "?lng=" +
 								Locale.getDefault().getLanguage()));
 						startActivity(browserIntent);
 						break;
 					case 4:
						InternetChecker.showNoInternetDialog(getActivity());
 						break;
 					}
 				}
        	});
          }

        });

        ImageButton shareBtn = (ImageButton) v.findViewById(R.id.btn_share);
        shareBtn.setOnClickListener(new View.OnClickListener() {
        	  @Override
        	  public void onClick(View view) {
        		// Shares today's template text and subject; both are empty strings when no event
        		// falls on today.
        		String[] res = getTemplate();
        		CylaVik.shareIt(getActivity(), res[1], res[2]);
        	  }

        	});
        
    	ImageView iv = (ImageView) v.findViewById(R.id.changeImage);
    	iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// A photo name whose file has vanished is reset to "0", so the Delete choice is
            	// offered only for a photo that exists.
            	if (!nameImg.equals("0")) {
            	  if (!new File(imgPath + nameImg).exists()) nameImg = "0";
            	}
            	String[] items;
            	    if (nameImg.equals("0"))
            	    	items = new String[] {getString(R.string.picfromcam), getString(R.string.picfromsd)};
            	    else                       // delete photo from db
            	    	items = new String[] {getString(R.string.picfromcam), getString(R.string.picfromsd), getString(R.string.contextMenu_delete)};	
				
				ArrayAdapter<String> adapter  = new ArrayAdapter<String> (getActivity(), 
										android.R.layout.select_dialog_item,items);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.selectimg));
				builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int item ) {
						// Choices are 0 camera, 1 gallery (the final else) and 2 delete, which is
						// present only when a photo exists.
						if (item==0) { // pick from camera
					        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
					        // The old shot is deleted so the camera writes a fresh file at the
					        // same path, which doCrop then reads as imgPath + cameraFile.
					        final File dir = new File(imgPath);
					        dir.mkdirs();
					        file = new File(dir, cameraFile);
					        if(file.exists()) file.delete();
					    	if (Build.VERSION.SDK_INT >= 24) mImageCaptureUri = FileProvider.getUriForFile(
					    			getActivity(), "my.cylavik.fileprovider", file);
					    	else mImageCaptureUri = Uri.fromFile(file);
					    	try {
					            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
					            intent.putExtra("return-data", true);
					            // The result comes back as PICK_FROM_CAMERA, and onActivityResult
					            // crops the file only when the camera reports RESULT_OK.
					            startActivityForResult(intent, PICK_FROM_CAMERA);
					    	} catch (ActivityNotFoundException e) {e.printStackTrace();}
						}
						else if (item==2) {
							 // Delete acts only on app entries: it removes the stored image, shows
							 // the default picture and saves nameImg "0". For contact entries it
							 // does nothing.
							 if (appId > 0) { // if user chose "Delete" and entry is to app
								 DBAdapter dbA = DBAdapter.getInstance(getActivity());				           
								 dbA.open();
								 dbA.delImgAppContact(appId);
								 cImage.setImageResource(R.drawable.profile);
								 nameImg = "0";
								 dbA.updateAppContact(contactId,appId,name,nameImg,1);
								 dbA.close();
								}
						}
						else { // pick from file
							 // The picked image's content URI comes back as PICK_FROM_FILE and is
							 // copied into the temp file before cropping.
							 Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							 intent.setType("image/*");
							 startActivityForResult(Intent.createChooser(intent, getString(R.string.action_using)), PICK_FROM_FILE);
					   }
					}
				} );
				final AlertDialog alert = builder.create();
				alert.show();

            } });
		
	    ImageView ivn = (ImageView) v.findViewById(R.id.changeName);
	    // Renaming is offered only for existing app entries. The button is hidden for new entries
	    // (rowId -1) and for contacts, whose name comes from the provider.
	    if (rowId==-1 || contactId>0) ivn.setVisibility(View.GONE);
	    else ivn.setOnClickListener(new View.OnClickListener() {
    	  @Override
    	  public void onClick(View view) {	
    			final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());			   
    			alert.setTitle(R.string.addName);
 			   
    			final EditText input = new EditText(getActivity());
    			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			                     LinearLayout.LayoutParams.MATCH_PARENT, 
			                     LinearLayout.LayoutParams.MATCH_PARENT);
    			input.setLayoutParams(lp);
    			input.setHint(R.string.cName);
    			input.setText(name);
    			alert.setView(input);			    
    			alert.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
    				public void onClick(final DialogInterface dialog, final int id) {
    					final String userInput = input.getText().toString();
					    // Names of one character or less are refused with a toast, e.g. "A" is
					    // rejected and "Al" is saved.
					    if (userInput.length()>1) { // If input name was entered 
   					        // The new name is stored in the database and in the name field, and
   					        // addContact later reuses it for new events.
   					        updateAppContact(userInput,nameImg,0);
   					        name = userInput;
   					        cName.setText(userInput);
					    }
					    else Toast.makeText(getActivity(),R.string.no_name, Toast.LENGTH_SHORT).show();
   				    }
    		    });
    			alert.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
    				public void onClick(final DialogInterface dialog, final int id) {
    					dialog.cancel();
    				}
    			});
    			alert.show();
    		}

    		});
        return v;
    }
	/**
	 * Builds the greeting for an event falling on today. res[0] is a status, res[1] the body and
	 * res[2] the subject; they default to "No Template" and two empty strings.
	 */
	private String[] getTemplate() {
		String frmDate;
		SimpleDateFormat sd = new SimpleDateFormat("MM-dd", Locale.getDefault());
        // Today as MM-dd, compared with the month and day of each stored date.
        String dateNow = sd.format(new Date());
        Log.d("response_bDay ",dateNow);
        
        String[] res = new String[3];
        res[0] = "No Template";
        res[1] = "";
        res[2] = "";
        boolean isBD = false;
        // Stops at the first event dated today whose template has a non-empty body. A match with
        // an empty body keeps the search going, and its result stays if nothing later matches.
        for ( int i=0; !isBD && i < mainDataArray.length; i++)
        {
            BirthdayBean bt = mainDataArray[i];
            String bd = bt.getBirthday();
            // Dates are expected as year-month-day, e.g. "1990-05-17" splits into 1990, 05 and 17
            // and gives "05-17".
            String[] separated = bd.split("-");
            String bDay = separated[1] + "-" + separated[2];
            if ( bDay.equals(dateNow) )
            {
    	        // The date passed to the template is today's, in the device's short format, not
    	        // the event's stored date.
    	        Calendar c = Calendar.getInstance();
          	    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, 
          			                                                                            getActivity().getResources().getConfiguration().locale);
          	    frmDate = df.format(c.getTime());
            	String evLabel = bt.getEventLabel();
            	if (evLabel == null) evLabel = "";
            	res = CylaVik.templateByType(getActivity(),bt.getEventType(), bt.getName(), frmDate, String.valueOf(bt.getAge()), evLabel);
                if (!res[1].equals("")) isBD = true;
            }
        }
        return res;
	}

	/**
	 * rowId 0 takes the name from the contact or the "name" argument; otherwise the last cursor
	 * row wins and nameImg keeps its value when there are no rows.
	 */
	protected void getContactNameAppImg(int rowId) {
	    if (rowId==0) {
	    	// With rowId 0, the name is the contact's name, or the "name" argument for app
	    	// entries.
	    	if (appId==0) name = contact.getName();
	    	else name =  getArguments().getString("name");
		}
	    else {
			DBAdapter dbA = DBAdapter.getInstance(getActivity());				           
			dbA.open();
			// Column 0 is the name and column 1 the image file name. With several rows the last
			// one wins.
			Cursor c = dbA.getNameAppImg(rowId);
			while (c.moveToNext()) {
			    name = c.getString(0);
			    nameImg = c.getString(1);
			}
			c.close();
			dbA.close();
		}
		
	}
	/**
	 * Runs after onCreateView has set appId, contactId, rowId and act, and picks one of three
	 * start-up paths from act.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// For "create", the dialog for a new event opens at once with rowId "-1" and event id -1,
		// and the list is loaded synchronously behind it.
		if(act.equals("create")) {
			  Bundle exBundle = new Bundle();
			  if (appId == 0) exBundle.putInt(KEY_ACTION, CREATE_BIRTHDAY);
			  else exBundle.putInt(KEY_ACTION, APP_CREATE_BIRTHDAY);
			  exBundle.putString("birthday", null);
			  exBundle.putBoolean("reminder", true);
			  exBundle.putString("rowId", "-1");
			  exBundle.putInt("evtype", evType);
			  exBundle.putInt("evid", -1);
			  showEditDialog(exBundle);
			  // Events are keyed by contactId for contacts and by appId for app entries, here and
			  // in every reload.
			  if (appId == 0) loadEditData(contactId);
			  else loadEditData(appId);
			  setUpList();
			}
			else if (act.equals("edit")) {
				if (appId == 0) loadEditData(contactId);
				else loadEditData(appId);
				// Finds the entry whose row id equals the rowId argument; if none matches, index 0
				// is used.
				int i = 0;
				boolean b = false;
				for (int j = 0; !b && j < mainDataArray.length; j++) {
					if ((int) mainDataArray[j].getRowId() == rowId) {
						i = j;
						b = true;
					}
				}
				posBD = i;
				Bundle exBundle = new Bundle();
				if (appId == 0) exBundle.putInt(KEY_ACTION, EDIT_BIRTHDAY);
				else exBundle.putInt(KEY_ACTION, APP_EDIT_BIRTHDAY);
				BirthdayBean bt = mainDataArray[i];
				exBundle.putString("birthday", bt.getBirthday());
				 // Reminder values map as 0 off, 1 on and 2 once: any positive value sets
				 // reminder, and 2 also sets once.
				 if (bt.isReminder()>0) exBundle.putBoolean("reminder", true); 
				 else exBundle.putBoolean("reminder", false);
				if (bt.isReminder()==2) exBundle.putBoolean("once", true);
				exBundle.putString("rowId", String.valueOf(rowId));
				exBundle.putInt("evtype", bt.getEventType());
				exBundle.putInt("evid", bt.getEventId());
				exBundle.putString("evlabel", bt.getEventLabel());
				showEditDialog(exBundle);
				setUpList();
			}
			else
			{
				// Any other action only loads and shows the list, in the background behind a
				// progress dialog.
				if (appId == 0) new StatusDataLoad().execute(contactId);
				else new StatusDataLoad().execute(appId);	
			}
	}
	public void onPause() {
		// Keeps the list's scroll state so setUpList restores it when the list is rebuilt.
		state = list.onSaveInstanceState();
		super.onPause();
	}
	/**
	 * Draws one row in R.id.myTable with an account icon for each raw contact of the contact.
	 */
	private void accTypeView(View popupview) {
		TableRow row;
		ImageView img;
		View view0;
		
		final List<RawContact> raw = contact.getRawContacts();
		Drawable drawable = null;

		// A null raw contact list draws nothing.
		if (raw != null) {
			TableLayout table = (TableLayout) popupview.findViewById(R.id.myTable);
            row = new TableRow(popupview.getContext());
			for (final RawContact r : raw) {
				// Starts from the phone label and icon. They are replaced only when the account
				// type has an authenticator and its package resources load.
				accountType = getResources().getString(R.string.editor_phone);
				r.getAccountName();
				drawable = getResources().getDrawable(R.drawable.stat_sys_phone_call);

				try {
					final AuthenticatorDescription auth_desc = map.get(r.getAccountType());
					final Resources resources = getActivity().getPackageManager().getResourcesForApplication(auth_desc.packageName);
					drawable = resources.getDrawable(auth_desc.iconId); // account icon
					accountType = resources.getString(auth_desc.labelId); // string: account type
				} catch (final Exception e) {
				} 
				img = new ImageView(getActivity());
				view0 = new View(getActivity());
                img.setImageDrawable(drawable);
                // Each account adds a 2-pixel spacer and a 32 by 32 icon; TableRow.LayoutParams
                // sizes are raw pixels.
                row.addView(view0, new TableRow.LayoutParams(2,32));
                row.addView(img, new TableRow.LayoutParams(32,32));
			}
            table.addView(row);
		}
	
	}
	
	/**
	 * Draws the app's own icon in the same table for entries stored only in the app.
	 */
	private void appTypeView(View popupview) {
		TableRow row;
		ImageView img;
		View view0;
		TableLayout table;
		Drawable drawable = null;
		
		table = (TableLayout) popupview.findViewById(R.id.myTable);
        row = new TableRow(popupview.getContext());
        accountType = getResources().getString(R.string.app_name);

        drawable = getResources().getDrawable(R.drawable.myapptype);
        img = new ImageView(getActivity());
        view0 = new View(getActivity());
			
        img.setImageDrawable(drawable);
        row.addView(view0, new TableRow.LayoutParams(2,32));
        row.addView(img, new TableRow.LayoutParams(32,32));
        table.addView(row);
	
	}
	/**
	 * Request 0 comes back from EditBirthdayDialog, and the switch below handles the photo request
	 * codes, none of which is 0. So each result runs only one of the two parts.
	 */
	@Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (requestCode == CREATE_BIRTHDAY) {
	        if (resultCode == Activity.RESULT_OK) {
	        	final int action = intent.getIntExtra(KEY_ACTION, -1);
	    		final String birthday = intent.getStringExtra("birthday");
	    		// reminder is stored as 1 or 0; with once set, 2 is stored instead.
	    		final int reminder = intent.getBooleanExtra("reminder", true) ? 1 : 0;
	    		final boolean once = intent.getBooleanExtra("once", false);
	    		// This rowId is the dialog's Long and hides the field of the same name for the
	    		// rest of the block.
	    		final Long rowId = intent.getLongExtra("rowId", -1L);
	    		final int evType = intent.getIntExtra("evtype",3);
	    		String evLabel = intent.getStringExtra("evlabel");
	    		final int evId = intent.getIntExtra("evid",-1);
		
	    		DBAdapter dbA = DBAdapter.getInstance(getActivity());				           
	    		dbA.open();
	    		// raw_contId starts as contactId and becomes the RAW_CONTACT_ID of the contact's
	    		// first Data row. The new or updated Event row is attached to that raw contact.
	    		int raw_contId = contactId;

	    		if (appId == 0) {
	    			Cursor c = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
	    					new String[] {ContactsContract.Data.RAW_CONTACT_ID}, "contact_id='" + contactId + "' ", null, null);
	    			if (c.moveToFirst()) raw_contId = c.getInt(0);
	    			c.close();
	    		}
	    		switch (action) {              
	    			case (CREATE_BIRTHDAY): 
	    			case (APP_CREATE_BIRTHDAY):
	    				// The local row is written first, with sync 1, then the provider Event row
	    				// for contact entries.
	    				if (!once) addContact(birthday, reminder, evType, evLabel, 1);
	    				else addContact(birthday, 2, evType, evLabel, 1);
	    				
						if (appId == 0) {						 
						         ContentValues value = new ContentValues();
							     value.put(ContactsContract.Data.RAW_CONTACT_ID, raw_contId);
							     value.put(ContactsContract.CommonDataKinds.Event.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
						         value.put(ContactsContract.CommonDataKinds.Event.TYPE, evType);
						         value.put(ContactsContract.CommonDataKinds.Event.START_DATE, birthday);
						         // A custom event type needs a label; the celebr string is used
						         // when the dialog sent none.
						         if(evType==ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM) {
						        	 if (evLabel == null) evLabel = getString(R.string.celebr);
						             value.put(ContactsContract.CommonDataKinds.Event.LABEL,evLabel);
						         }
						   
						         getActivity().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, value);
			    		    }	
	    				break;
	    			case (EDIT_BIRTHDAY):
	    			case (APP_EDIT_BIRTHDAY):
	    				// Edits update the local row with sync 2 before the provider row.
	    				int rem = reminder;
	    				if (once) rem = 2;
	    				dbA.updateEntryFromEdit(rowId,birthday,rem,evType,evLabel,2);
				            
	    				if (appId == 0) {
	    					 String where;
	    					 String[] whereArgs = null;
	    				     ContentValues values = new ContentValues();
	    				         values.put(ContactsContract.Data.RAW_CONTACT_ID, raw_contId);
	    				         
	    				         values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
	    				         values.put(ContactsContract.CommonDataKinds.Event.TYPE, evType);
	    				         values.put(ContactsContract.CommonDataKinds.Event.START_DATE, birthday);
	    				         if(evType==ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM) {
	    				        	 if (evLabel == null) evLabel = getString(R.string.celebr);
	    				             values.put(ContactsContract.CommonDataKinds.Event.LABEL,evLabel);
	    				         }
	    				         // An event id of -1 means the provider row id is unknown, so the
	    				         // row is matched by contact, event type and the old date of the
	    				         // entry at posBD, the row last tapped, long-pressed or opened by the
	    				         // "edit" action.
	    				         if (evId==-1) {
	    				        	 where = ContactsContract.Data.CONTACT_ID + "='" + contactId + "' AND " +
	    				        		 ContactsContract.CommonDataKinds.Event.TYPE + " = " + evType +
	    				        		 " AND " + ContactsContract.CommonDataKinds.Event.START_DATE + " like ?";
	    				        	 whereArgs = new String[] {String.valueOf(mainDataArray[posBD].getBirthday())};
	    				         }
	    				         else where = ContactsContract.Data._ID + " = " + evId;
	    				         getActivity().getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, where, whereArgs);
	    				 }
	    				break;
	    		}
	    		dbA.close();
	    		// Reloads in the background so the list shows the change.
	    		if (appId == 0) new StatusDataLoad().execute(contactId);
	    		else new StatusDataLoad().execute(appId);
	        }
		}
	        
        switch (requestCode) {         
            case PICK_FROM_CAMERA:
                // A cancelled camera wrote no shot, so there is nothing to crop.
                if (resultCode != Activity.RESULT_OK) break;
                doCrop(PICK_FROM_CAMERA);            
                break;
            case CROP_FROM_CAMERA:
                if (intent == null) {
                    break;
                }
                processPhotoUpdate(getTempFile());
		    	if (mImageCaptureUri != null) {
		        	File f = new File(mImageCaptureUri.getPath());            
		            if (f.exists()) f.delete();
		        }
                break;
            
            case PICK_FROM_FILE:
                if (intent == null) {
                    break;
                }
                // The picked URI is remembered and its bytes are copied into the temp file,
                // because the cropper is given a file path. A failed copy is logged and skips the
                // crop.
                mImageCaptureUri = intent.getData();
				try {
				InputStream inputStream = getActivity().getContentResolver().openInputStream(intent.getData());
				FileOutputStream fileOutputStream = new FileOutputStream(getTempFile());
				copyStream(inputStream, fileOutputStream);
				fileOutputStream.close();
				inputStream.close();
				} catch (Exception e) {
					Log.e(ContentValues.TAG, "Error while creating temp file", e);
					break;
				}
				// doCrop reads the copy just written to the temp file.
				doCrop(PICK_FROM_FILE);
                break;
            case (CODE_CROP_IMAGE) : {
                if (intent != null) {
                    // The crop screen's result names its output file in the image-path extra;
                    // without it nothing changes.
                    final String path = intent.getStringExtra("image-path");
                    if (path != null) {
                        final File file = new File(path);
                        processPhotoUpdate(file);
                    }
                }
                break;
            }
            
        }
        
    }

	/**
	 * Copies in 1024-byte chunks until read returns -1, writing only the bytes read each time,
	 * e.g. 2500 bytes go out as 1024, 1024 and 452. Neither stream is closed here.
	 */
	public static void copyStream(InputStream inputStream,
			OutputStream fileOutputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
        	fileOutputStream.write(buffer, 0, len);
        }
	}
    /**
     * With external storage mounted, it returns tempPhoto.jpg in the external cache directory and
     * creates the file if absent. Otherwise it uses the path of mImageCaptureUri, or returns null
     * when that is unset. Every mounted call names the same file.
     */
    private File getTempFile() {
    	File photo = null;
    	if (isSDCARDMounted())
    	{
    		photo = new File(getActivity().getExternalCacheDir(), TEMP_PHOTO_FILE);  
    			  
    		try { photo.createNewFile();  
    		} catch (IOException e)
    		{ Toast.makeText(getActivity(), R.string.mystatus9,Toast.LENGTH_LONG).show(); }
    	}
    	else
    	{
    		if (mImageCaptureUri != null){ return new File(mImageCaptureUri.getPath()); }
    	}
    	return photo;
    }
    
    private Uri getTempUri() {
        return Uri.fromFile(getTempFile());
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount counts as not mounted.
     */
    private boolean isSDCARDMounted(){  
    	String status = Environment.getExternalStorageState();  
    	if (status.equals(Environment.MEDIA_MOUNTED)) return true;  
    	return false;  
    }
    
    /**
     * Decodes the picture in ProcessProfilePhotoTask, then on the main thread saves it as a JPEG
     * under imgPath and stores it according to the kind of entry. A failed save (null name) leaves
     * the entry and the header unchanged.
     */
    public void processPhotoUpdate(final File picture) {
        ProcessProfilePhotoTask processTask = new ProcessProfilePhotoTask() {
            @Override
            protected void onPostExecute(Bitmap result) {
            	
                // --- save photo on device --- 
                String fname = SaveImage(getActivity(), result);
                String picPath = imgPath + fname;

                if (fname != null) {
            		// Contacts receive the picture as PNG bytes in the provider, and the file
            		// saved above is then deleted, so only app entries keep a file.
            		if (contactId > 0) {
            			ContentResolver resolver = getActivity().getContentResolver();
                    	// --- photo to contact from device ---

                    		ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    		// The quality value is ignored for lossless PNG.
                    		result.compress(Bitmap.CompressFormat.PNG, 100, stream); // convert Bitmap to ByteArrayOutputStream
                    		
                    		// Whether the contact already has a photo decides between inserting
                    		// and updating.
                    		Bitmap contPhoto = MyWidgetProvider.loadContactPhoto(getActivity().getContentResolver(), contactId);
                    		
                    		final int photoID;
                    		// With no current contact photo a new Photo data row is inserted on
                    		// the contact's first raw contact; otherwise the contact's existing
                    		// Photo row, on whichever raw contact holds it, is updated.
                    		if (contPhoto == null) {
                    			Cursor c = resolver.query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts.CONTACT_ID + "=?",
                            			new String[]{String.valueOf(contactId)}, null);
 
                            	if (c.moveToFirst()) {
                            		// The first raw contact returned for the contact receives the
                            		// new Photo data row.
                            		final int rawContactId = c.getInt(c.getColumnIndex(ContactsContract.RawContacts._ID)); 
                            		if (rawContactId > -1) {
                            			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                            			operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                            					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            					.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray()).build());

                            			try {
                            				resolver.applyBatch(ContactsContract.AUTHORITY, operations);
                            			} catch (RemoteException e) {

                            			} catch (OperationApplicationException e) {
                            				e.printStackTrace();
                            			}

                            		}
                            	}
                            	c.close();
                    		} else {
                    			
                    			Cursor c = resolver.query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts.CONTACT_ID + "=?",
    		                			new String[]{String.valueOf(contactId)}, null);
    		      
    		                	if (c.moveToFirst()) {
    		                		final int rawContactId = c.getInt(c.getColumnIndex(ContactsContract.RawContacts._ID)); 
    		                		Cursor cc = resolver.query(ContactsContract.Data.CONTENT_URI, null,
                						ContactsContract.Data.CONTACT_ID + " = ? AND " +ContactsContract.Data.MIMETYPE + " =='"
                						+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", new String[]{String.valueOf(contactId)}, null);
         	            		   // photoID is the Data _ID of the first Photo row for the
         	            		   // contact, or -1 when none is found.
         	            		   int photoColumnIndex = cc.getColumnIndexOrThrow(ContactsContract.Data._ID);        	            		   
         	            		   photoID = (cc.moveToFirst())?cc.getInt(photoColumnIndex):-1;
         	            		   cc.close();
									
         	            		   ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
         	                		// The update also sets IS_SUPER_PRIMARY, making the row the
         	                		// contact's default photo.
         	                		operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
         										.withSelection(ContactsContract.Data._ID + " = ?", new String[]{Integer.toString(photoID)})
         										.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
         										.withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
         										.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
         										.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray()).build());
         	                		
         	                		try {
     									resolver.applyBatch(ContactsContract.AUTHORITY, operations);
     								} catch (RemoteException e) {
     								} catch (OperationApplicationException e) {
     									e.printStackTrace();
     								}
    		                	}
                    			c.close();
                    		}
                        	File f = new File(picPath);            
                            if (f.exists()) f.delete();

            		}
            		else if (appId > 0) {  // if entry is to app
	            		// App entries delete their previous photo file before the database and
	            		// nameImg take the new file name.
	            		if (!nameImg.equals("0")) {
	            			File f = new File(imgPath + nameImg); // delete old photo from device
	            			if (f.exists()) f.delete();
	            		} 
					    updateAppContact("",fname,1);
					    nameImg = fname;
            		}
                   	
            		// The header shows the processed bitmap for both kinds of entry.
            		cImage.setImageBitmap(result);
                }
            }

        };
        
        processTask.execute(picture);
    }

    /**
     * Starts the built-in CropImage screen on the camera file or on the temp copy, asking for a
     * scaled square output; the result comes back as CODE_CROP_IMAGE.
     */
    private void doCrop(int requestCode) {
    	final ArrayList<CropOption> cropOptions = new ArrayList<>();
    	
    	Intent intent = new Intent("com.android.camera.action.CROP");
    	intent.setType("image/*");
    	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    	List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, 0);
    	int size = list.size();
    	int mContactPhotoSize;
    	// Without READ_CONTACTS the provider cannot be asked, so 300 is assumed. A reported
    	// maximum of 256 lowers cropX and cropY to 256, while 720 leaves them at 300.
    	if (PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS)) 
    	    mContactPhotoSize = getMaxContactPhotoSize(getActivity());
    	else mContactPhotoSize = 300;
    	if (mContactPhotoSize<cropX) {
    		cropX = mContactPhotoSize;
    		cropY = mContactPhotoSize;
    	}
    	
    	// the built-in cropper is always used
    	if (size == 0 || size > 0) {
    		Intent crop_intent = new Intent(getActivity(), CropImage.class);
    		crop_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    		crop_intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    		// Gallery picks are cropped from the temp copy, camera shots from the file the camera
    		// wrote.
    		if (requestCode == PICK_FROM_FILE) crop_intent.putExtra("image-path", getTempFile().getPath());
    		else crop_intent.putExtra("image-path", imgPath + cameraFile);
            crop_intent.putExtra("scale", true);
            crop_intent.putExtra("outputX", cropX);
            crop_intent.putExtra("outputY", cropY);
            crop_intent.putExtra("aspectX", aspectX);
	  	    crop_intent.putExtra("aspectY", aspectY);
            startActivityForResult(crop_intent, CODE_CROP_IMAGE);
        } else {
        	intent.setData(mImageCaptureUri);
        	
        	intent.putExtra("crop", "true");
        	intent.putExtra("outputX", cropX);
        	intent.putExtra("outputY", cropY);
        	intent.putExtra("aspectX", aspectX);
  	  	    intent.putExtra("aspectY", aspectY);
        	intent.putExtra("scale", true);
        	intent.putExtra("return-data", false);
        	intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
        	intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        	
        	if (size == 1) {
        		Intent i   = new Intent(intent);
        		ResolveInfo res	= list.get(0);
        		
        		i.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

        		startActivityForResult(i, CROP_FROM_CAMERA);
        	} else {
        		for (ResolveInfo res : list) {
        			final CropOption co = new CropOption(); co.title  = getActivity().getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
        			co.icon   = getActivity().getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
        			co.appIntent= new Intent(intent);
        			
        			co.appIntent.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
        			cropOptions.add(co);
        		}
        		
        		CropOptionAdapter adapter = new CropOptionAdapter(getActivity(), cropOptions);
        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        		builder.setTitle(getString(R.string.crop_app));
        		builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int item ) {
						startActivityForResult(cropOptions.get(item).appIntent, CROP_FROM_CAMERA);
						
					}
				});
        		
        		builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						if (mImageCaptureUri != null) {
							mImageCaptureUri = null;
						}
					}
				} );
        		
        		AlertDialog alert = builder.create();		
        		alert.show();
        	}
        }
    }
    
		/**
		 * Asks the contacts provider for the largest display photo side in pixels
		 * (DISPLAY_MAX_DIM, available from API 14); older devices get 96. The finally block closes
		 * the cursor even when reading fails.
		 */
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) public static int getMaxContactPhotoSize(Context context) {
			  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			    final Uri uri = ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI;
			    final String[] projection = new String[] { ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM };
			    final Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
			    try {
			      c.moveToFirst();
			      return c.getInt(0);
			    } finally {
			      c.close();
			    }
			  } else return 96;
			}
		/**
		 * Stores a new event locally through syncEntries with event id -1 and the given sync flag,
		 * then writes nameImg back to the app contact row.
		 */
		protected void addContact(String birthday, int reminder, int evType, String evLabel, int sync) {
			DBAdapter dbA = DBAdapter.getInstance(getActivity());
			dbA.open();
			String name;
			// App entries take the entry's current name, which a rename may have changed since the
			// events were loaded.
			if (appId == 0) name = contact.getName();
			else name = this.name;
			dbA.syncEntries(name, contactId, appId, birthday, reminder, evType,-1,evLabel, sync);
			updateAppContact("",nameImg,1);
				  
			dbA.close();
		}
		/**
		 * Opens and closes DBAdapter around a single updateAppContact call for this entry's
		 * contactId and appId.
		 */
		protected void updateAppContact(String name, String imgName, int which) {
			 DBAdapter dbA = DBAdapter.getInstance(getActivity());				           
			 dbA.open();
			 dbA.updateAppContact(contactId,appId,name,imgName,which);
			 dbA.close();
		}
		//method to pass & receive data from dialogs
		private void showEditDialog(Bundle data) {
			int action = data.getInt(KEY_ACTION);
			boolean once = false;
			// once is forwarded only for app actions; contact actions always send false. The |
			// operator evaluates both comparisons.
			if (action == APP_CREATE_BIRTHDAY | action == APP_EDIT_BIRTHDAY) once = data.getBoolean("once");
			final String bDate = data.getString("birthday");
			final boolean reminder = data.getBoolean("reminder");
			final String rowId = data.getString("rowId");
			final int evType = data.getInt("evtype");
			final String evLabel = data.getString("evlabel");
			final int evId = data.getInt("evid");
			Intent calDialog = new Intent(getActivity(),EditBirthdayDialog.class);
			calDialog.putExtra(KEY_ACTION, action);
			calDialog.putExtra("birthday", bDate);
			calDialog.putExtra("reminder", reminder);
			calDialog.putExtra("once", once);
			// rowId travels as a String and is parsed to long here, so it has to hold a number,
			// such as "-1" for new events.
			calDialog.putExtra("rowId", Long.parseLong(rowId));
			calDialog.putExtra("evtype", evType);
			calDialog.putExtra("evlabel", evLabel);
			calDialog.putExtra("evid", evId);
			// Request code 0 routes the result to the first branch of onActivityResult.
			startActivityForResult(calDialog, 0);	  
			
		}
	/**
	 * A tap opens the edit dialog for that event and records its index in posBD for the provider
	 * match in onActivityResult.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	   posBD = position;
   	   Bundle exBundle = new Bundle();
       boolean reminderF = false;
       BirthdayBean bt = mainDataArray[posBD];
       if (bt.isReminder()>0) reminderF = true;
       if (bt.isReminder()==2) exBundle.putBoolean("once", true);
	   if (appId == 0) exBundle.putInt(KEY_ACTION, EDIT_BIRTHDAY);
	   else exBundle.putInt(KEY_ACTION, APP_EDIT_BIRTHDAY);
	   exBundle.putString("birthday", bt.getBirthday());
	   exBundle.putBoolean("reminder", reminderF);
	   exBundle.putString("rowId", String.valueOf(bt.getRowId()));
	   exBundle.putInt("evtype", bt.getEventType());
       exBundle.putString("evlabel", bt.getEventLabel());
       exBundle.putInt("evid", bt.getEventId());
       showEditDialog(exBundle);
	}
	/**
	 * For contact entries, deletes the provider Event row by its Data _ID when evId is known, and
	 * otherwise by contact, event type and date of the entry at posBD. App entries lose their
	 * stored image. The local row is then removed with deleteEntry(rowId, 3).
	 */
	protected void deleteContact(int rowId, int evId) {
		 DBAdapter dbA = DBAdapter.getInstance(getActivity());				           
         dbA.open();
         int raw_contId = contactId;
         if (appId == 0) {
        	 Cursor c = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
        			 new String[] {ContactsContract.Data.RAW_CONTACT_ID}, "contact_id='" + contactId + "' ", null, null);
        	 if (c.moveToFirst()) raw_contId = c.getInt(0);
      	     c.close();
        	 ContentValues values = new ContentValues();
	         values.put(ContactsContract.Data.RAW_CONTACT_ID, raw_contId);
	         values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
	         String where = "contact_id='" + contactId + "' ";
	         String[] whereArgs = null;
	         if (evId==-1) {
	        	 BirthdayBean bt = mainDataArray[posBD];
	        	 where = where + " AND " + ContactsContract.CommonDataKinds.Event.TYPE + " = " + bt.getEventType() + 
	           		    				" AND " + ContactsContract.CommonDataKinds.Event.START_DATE + " like ?";
	        	 whereArgs = new String[] {String.valueOf(bt.getBirthday())};
	         }
	         else where = ContactsContract.Data._ID + " = " + evId;  	         
	         getActivity().getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where, whereArgs);
         }
         if (appId > 0) {
			 dbA.delImgAppContact(appId);
       	 }
         dbA.deleteEntry(rowId,3);
         dbA.close();

	}

    Parcelable state;
    /**
     * Binds mainDataArray to the list through EventArrayAdapter, restores the scroll state saved
     * in onPause, and sets the tap and long-press handlers. It runs again after each reload
     * because each load builds a new mainDataArray.
     */
    private void setUpList() {
		Activity activity = getActivity();
  		final Message msg = Message.obtain();
  		msg.arg1 = MESSAGE_DATA_LOAD;
  		msg.obj = mainDataArray;
  			if (msg.arg1 == MESSAGE_DATA_LOAD) {		    			
  			    EventArrayAdapter adapter = new EventArrayAdapter(activity, R.layout.my_history_row, (BirthdayBean[]) msg.obj, 3);
  			    list.setAdapter(adapter);
  			    if (state != null) list.onRestoreInstanceState(state);
  			    list.setOnItemClickListener(this);
  			    
  			    // Long-press menu: 0 create, 1 edit, 2 delete. Edit and delete act on
  			    // mainDataArray[posBD].
  			    String[] items = new String[] {getString(R.string.contextMenu_create), getString(R.string.contextMenu_edit),
              		getString(R.string.contextMenu_delete)};
  			    
  			    ArrayAdapter<String> adapterC = new ArrayAdapter<String> (getActivity(), android.R.layout.select_dialog_item, items);
  				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
  				builder.setAdapter( adapterC, new DialogInterface.OnClickListener() {
  					public void onClick( DialogInterface dialog, int item ) {
  					    String toastMsg = "";
  					    Bundle exBundle = new Bundle();
  					 final BirthdayBean bt = mainDataArray[posBD];
  					 boolean reminderF = false;
  					switch (item) {
	  					// Create ignores the pressed entry and opens an empty dialog with the
	  					// fragment's evType.
	  					case 0:// Create birthday 
	    					if (appId == 0) exBundle.putInt(KEY_ACTION, CREATE_BIRTHDAY);
	    					else exBundle.putInt(KEY_ACTION, APP_CREATE_BIRTHDAY);
	    					exBundle.putString("birthday", null);
	    					exBundle.putBoolean("reminder", true);
	    					exBundle.putString("rowId", "-1");
							exBundle.putInt("evtype", evType);
    						exBundle.putString("evlabel", null);
    						exBundle.putInt("evid", -1);
	    					showEditDialog(exBundle);
	    					break;
	  					case 1:// Edit birthday 
	  						if (bt.isReminder()>0) reminderF = true;
	  						if (bt.isReminder()==2) exBundle.putBoolean("once", true);
					    	if (appId == 0) exBundle.putInt(KEY_ACTION, EDIT_BIRTHDAY);
					    	else exBundle.putInt(KEY_ACTION, APP_EDIT_BIRTHDAY);
					    	exBundle.putString("birthday", bt.getBirthday());
					    	exBundle.putBoolean("reminder", reminderF);
                            exBundle.putString("rowId", String.valueOf(bt.getRowId()));
                            exBundle.putInt("evtype", bt.getEventType());
                            exBundle.putString("evlabel", bt.getEventLabel());
                            exBundle.putInt("evid", bt.getEventId());
                            showEditDialog(exBundle);
                            break;
	  					case 2: // Del birthday
		    					// Delete asks for confirmation before anything is removed.
		    					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    					builder.setMessage(R.string.del_event).setCancelable(false)
		    						             .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		    						                  public void onClick(DialogInterface dialog, int id) {
		    						                	  // Both operands of & are always evaluated. Contact
		    						                	  // entries without WRITE_CONTACTS request permissions
		    						                	  // with RC_CONTACTS_PERM instead of deleting; the deletion is
		    						                	  // not retried after a grant, the user has to choose
		    						                	  // Delete again.
		    						                	  if (appId == 0 &
		    						                			      !PermissionUtils.hasPermission(getActivity(),Manifest.permission.WRITE_CONTACTS)) {
		    					                	    		PermissionUtils.requestPermissions(getActivity(),
		    				        				                                 new String[]{Manifest.permission.READ_CONTACTS,
		    				        						                                 Manifest.permission.WRITE_CONTACTS}, BirthdayActivity.RC_CONTACTS_PERM);
		    						                	  }
		    						                	  else {
		    						                		    // After deleting, the list reloads. If no events
		    						                		    // remain, StatusDataLoad removes any app photo file
		    						                		    // and, for app entries, closes the activity.
		    						                		    deleteContact((int) bt.getRowId(),bt.getEventId());
					    						            if (appId == 0) new StatusDataLoad().execute(contactId);
					    						            else new StatusDataLoad().execute(appId);
		    						                	  }
		    						                  }
		    						              }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    						                  public void onClick(DialogInterface dialog, int id) {
		    						                	  
		    						                  }
		    						              });
		    						     AlertDialog alert11 = builder.create();
		    						     alert11.setTitle(R.string.del_event_title);
		    						     alert11.show();
						   break;
						default:
							break;
					}
					if (toastMsg != "") {
						Toast toast = Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}  					
  					}
  				} );
  				final AlertDialog dia = builder.create();

  		// posBD is set before the menu shows, so edit and delete use the pressed entry.
  		list.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {                                   
  	        @Override
  	        public boolean onItemLongClick(AdapterView<?> adapter, View v, int pos,long l) {
  	        	posBD = pos;
  	        	dia.show();
  	            return true;
  	        }
          }); 
  			
  			}	
  			
    }

    /**
     * Reads the events for id (contactId or appId) from DBAdapter into a new mainDataArray sorted
     * by BirthdayComparator, and returns false when there are none. onActivityCreated calls it on
     * the main thread and StatusDataLoad in the background.
     */
    private boolean loadEditData(Integer id) {
		DBAdapter dbA = DBAdapter.getInstance(getActivity());				           
		dbA.open();

		String name;
		String birthday;
		int rowId, reminder, evType,evId;
		String evLabel;
		Cursor c;
		ArrayList<BirthdayBean> tmpList = new ArrayList<BirthdayBean>();
		BirthdayBean bt;      		         
		if (appId == 0) c = dbA.getContactIdEntryForEdit(id);
		else c = dbA.getAppIdEntryForEdit(id);
		// Cursor columns: 0 row id, 1 name, 2 date, 3 reminder, 4 event type, 5 event id, 6 label.
		while (c.moveToNext()) {
			rowId = c.getInt(0);
			name = c.getString(1);   
			birthday = c.getString(2);   		                
		    reminder = c.getInt(3);
		    evType = c.getInt(4);
		    evId = c.getInt(5);
		    evLabel = c.getString(6);
		    
		    bt = new BirthdayBean();
		       bt.setRowId(rowId);
		 	   bt.setName(name);
		 	   // Every bean gets the fragment's contactId and appId rather than values from the
		 	   // row.
		 	   bt.setContactId(contactId);
		 	   bt.setAppId(appId);
		 	   bt.setBirthday(birthday);
		 	   bt.setReminder(reminder);
		 	   bt.setEventType(evType);
		 	   bt.setEventId(evId);
		 	   bt.setEventLabel(evLabel);

		 	   tmpList.add(bt);
				           				           
		}
		c.close();

								    	
		mainDataArray = new BirthdayBean[tmpList.size()];
        // The array has exactly the list's size, so toArray fills it in place and the sort
        // reorders mainDataArray itself.
        Arrays.sort(tmpList.toArray(mainDataArray), new BirthdayComparator());
        if (mainDataArray.length <= 0) return false;
		return true;
    }
    
    //************** AsyncTask DATA LOADER   *****************//
    public class StatusDataLoad extends AsyncTask<Integer, Void, Void> {
        private boolean hasEvents;

    	@Override
    	protected void onPreExecute() {
    		showProgressDialog();
    	}
    	
        @Override
        protected Void doInBackground(Integer... params) {
            	hasEvents = loadEditData(params[0]);
                return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A finishing activity skips the UI update.
            if(getActivity().isFinishing()) {
                return;
            }
    		// With no events left, the app photo file is deleted; & evaluates both sides.
    		if (!hasEvents & !nameImg.equals("0")) { // if user deleted last entry
				File f = new File(imgPath + nameImg); 
           	    if (f.exists()) f.delete();
    		}
            // An app entry with no events closes its screen. A contact entry keeps an empty list
            // and loses the change-photo icon.
            if (!hasEvents & appId > 0) getActivity().finish();
            else { setUpList(); if (!hasEvents) { ImageView iv = (ImageView) getActivity().findViewById(R.id.changeImage);
            iv.setVisibility(View.GONE); }}
            dismissProgressDialog();
        }
    }
  //***************** SHOW PROGRESS DIALOG **************//
    private void showProgressDialog() {
        // Created on the first load and kept for later ones.
        if (pDialog == null) {
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(getString(R.string.making));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
        }
        pDialog.show();
    }
    //***************** DISMISS PROGRESS DIALOG **************//
    private void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {pDialog.dismiss();}
    } 
    /**
     * Dismisses a progress dialog that is still showing, so it does not outlive the fragment.
     */
    public void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }
    
    /**
     * Writes the bitmap as a quality-100 JPEG under imgPath, with a name built from the current
     * time, and returns that name, or null after a failure with a toast.
     */
    private String SaveImage(Context contextF, Bitmap finalBitmap) {
    	String fname1;
    	final File dir = new File(imgPath);
        dir.mkdirs(); // make folder to put files
          	           // save chosen photo to device
          	           int timestamp = (int) System.currentTimeMillis();
          	           // The cast keeps the low 32 bits of the millisecond clock, so the number
          	           // can be negative, e.g. birthPhoto--12345.jpg.
          	           fname1 = "birthPhoto-"+ timestamp +".jpg";
          	           File file1 = new File(dir, fname1); 
          	            
          	           if (file1.exists()) file1.delete(); 
            try {                        	         
        	    		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);            
        	    		String FilePath = file1.getAbsolutePath();
        		    	Uri uri = Uri.fromFile(new File(FilePath));
        		        intent.setData(uri);
        		        contextF.sendBroadcast(intent);
  
            	FileOutputStream fOut1 = new FileOutputStream(file1); 
                    
            	finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut1);                    

                fOut1.flush(); 

                fOut1.close(); 
    		} catch (Exception e) {       		   
    			e.printStackTrace();
    			fname1 = null;
				Toast.makeText(contextF, R.string.mystatus9,Toast.LENGTH_SHORT).show();
    		}
    		return fname1;
    	}

    /**
     * Only a grant of the first permission in RC_CONTACTS_PERM returns early. Any other result,
     * for this or another request code, shows the explanation dialog.
     */
    @Override
 	public void onRequestPermissionsResult(int requestCode, 
 														@NonNull String[] permissions,
 														@NonNull int[] grantResults) {
 	  // Make sure it's our contacts permission request
 	  if (requestCode == BirthdayActivity.RC_CONTACTS_PERM) {
 		  super.onRequestPermissionsResult(requestCode, permissions, grantResults);
 	      if (grantResults.length != 0) {
 	        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) return;
 	      }
 	  }
                //no permission granted
           new AlertDialog.Builder(getActivity())
         	    .setTitle(R.string.app_name)
           	    .setCancelable(false)
                .setMessage(getString(R.string.no_need_permission_F)
                		.replace("$Permission$", 
	           					PermissionUtils.getPermissionLabel(Manifest.permission.READ_CONTACTS,
	           							getActivity().getPackageManager())))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                })
                .setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick( final DialogInterface dialog, final int which ) {
                    	// Cancel opens app settings when the rationale check returns false, first
                    	// for READ_CONTACTS, then for WRITE_CONTACTS. Otherwise it asks for both
                    	// again, and only when both are missing.
                    	if (!PermissionUtils.shouldShowRational(getActivity(), Manifest.permission.READ_CONTACTS)) {
                    		PermissionUtils.goToAppSettings(getActivity());
                    	} else if (!PermissionUtils.shouldShowRational(getActivity(), Manifest.permission.WRITE_CONTACTS)) {
                    		PermissionUtils.goToAppSettings(getActivity());
                    	} else if (!PermissionUtils.hasPermission(getActivity(),Manifest.permission.READ_CONTACTS) &
	        		                			!PermissionUtils.hasPermission(getActivity(),Manifest.permission.WRITE_CONTACTS)) {
                    		PermissionUtils.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS, 
											                                 Manifest.permission.WRITE_CONTACTS}, BirthdayActivity.RC_CONTACTS_PERM);
                    	}
                    }
                } )
                .show();
 }
	/**
	 * Refills phones and emails from the contacts provider for the contact id given as a string.
	 * Phone numbers are read only when HAS_PHONE_NUMBER is above 0, email addresses always;
	 * nothing is added when the contact row is not found.
	 */
	private void takeContactData(String id) {

		final ContentResolver cr = getActivity().getContentResolver();
        phones = new ArrayList<String>();
        emails = new ArrayList<String> ();

		final Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + " = ?",
				new String[] { id }, null);
		if (cur != null && cur.moveToFirst()) {
		    // get the contact's information
			if (Integer.parseInt(cur.getString(cur.getColumnIndex(
					                                ContactsContract.Contacts. HAS_PHONE_NUMBER))) > 0) { 

	    		Cursor phonesq;
	    		phonesq = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
	                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
	    	
	    		while (phonesq.moveToNext()) {
	    			final String phoneNumber = phonesq.getString(phonesq.getColumnIndex(
	    															ContactsContract.CommonDataKinds.Phone.NUMBER));
	    			phones.add(phoneNumber);
	    		}

	    		phonesq.close();
	    	}

			// Each email address is read from the DATA column of its Email row.
			final Cursor emailS = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { id }, null);
				while (emailS.moveToNext()) {
					final String emailaddress = emailS.getString(emailS.getColumnIndex(
							ContactsContract.CommonDataKinds.Email.DATA));
					emails.add(emailaddress);
				}

				emailS.close();
			cur.close();
		}
	}
}
