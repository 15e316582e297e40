/*
 * Lists encrypted records from the ENC_RECORD table and decrypts a chosen one, either to a file
 * path the user keeps or into app-private storage so another app can view it. onResume gates
 * access behind the EULA and then AuthenticateActivity (request 1), and onActivityResult rebuilds
 * the list once authentication succeeds. Tapping a row opens a Decrypt/View dialog that stores the
 * pick in selectedFile and selectedName, then runs DecryptTask. The task's onPreExecute builds a
 * progress dialog driven by a ProgressTicker thread, doInBackground calls decryptFile, and
 * onPostExecute reports the result, may delete the encrypted copy, and opens a viewer.
 */
package com.lorvolia.keepsecret;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lorvolia.keepsecret.utils.EulaReader;
import com.lorvolia.keepsecret.utils.ProgressCounter;
import com.lorvolia.keepsecret.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.text.NumberFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity extends BaseActivity {
	
	/**
	 * Only the createdAt view is handled here, turning the stored UTC string into local time;
	 * returning false for every other view lets SimpleCursorAdapter bind it with its default text
	 * binding.
	 */
	final SimpleCursorAdapter.ViewBinder rowBinder = new SimpleCursorAdapter.ViewBinder() {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			
			if(view.getId() == R.id.createdAt) {
				String formattedMod = StringUtil.convertUtcToLocal( cursor.getString(columnIndex) );
				((TextView) view).setText(formattedMod);
				return true;
			} 
			
			return false;
		}
	};
	
	
	AdView adView;
	
	/**
	 * Paired by index with toViews, so org_name fills rowtext and mod_date fills createdAt; both
	 * arrays must keep the same length and order.
	 */
	private final static String[] fromColumns = { 
            "org_name", "mod_date" 
    };
	private final static int[] toViews = { 
            R.id.rowtext,
            R.id.createdAt,
    };
	
	// Progress Dialog
	Dialog progressDialog;
	ProgressBar progressBar;
	ProgressCounter progressCounter;
	/**
	 * ProgressTicker sleeps this long between posts, giving about ten progress updates per second.
	 */
	int tickInterval = 100; // milliseconds
	int selectedPosition = -1;
	// Thread to keep on updating the progress
	ProgressTicker progressTicker;
	TextView progressNumber;
	TextView progressPercent;
    NumberFormat percentFormat;
    
    /**
     * Encrypted file of the picked row, set in the dialog click before DecryptTask starts;
     * onPreExecute reads its length for the progress bar and onPostExecute may delete it.
     */
    File selectedFile;
    /**
     * Output name: for Decrypt the original path or its external-storage replacement; for View
     * decryptFile rewrites it to a bare file name, which onPostExecute then prefixes with the
     * files directory.
     */
    String selectedName;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.home);
		// Authentication is reset and the list cleared so no record is shown until onResume has
		// run the EULA and authentication steps.
		app.openDatabase();
		app.authenticated = false;
		setListAdapter(null);
		
		deleteTempFiles();
		
		registerForContextMenu(getListView());
		
		Button selectButton = (Button) findViewById(R.id.Select);
    	
    	selectButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent( HomeActivity.this, AddActivity.class );
				// Request code 3 makes onActivityResult reload the list on return, whatever the
				// result code.
				startActivityForResult(i, 3);
			}
    	});
	}
	
	/*
     * Check the temp folder to clean up any temp files.
     */
    private void deleteTempFiles() {
    	
    	FilenameFilter filter = new FilenameFilter() {
    		public boolean accept(File dir, String name) {
        		// Only files in the app's private files directory whose names start with this
        		// prefix are matched; failed deletions are ignored.
        		return name.startsWith( "ks2_tmp." );
        	}
    	};
    	
    	// listFiles can return null when the directory cannot be read, hence the null check.
    	File[] toDelete = getFilesDir().listFiles(filter);
    	if(toDelete != null && toDelete.length > 0) {
    		for(File f : toDelete) {
    			// Ignoring result here
    			f.delete();
    		}
    	}
    }

	private void loadRecords() {
		// All records, newest modification first, become the list rows.
		Cursor cursor = app.getDatabase().db.query("ENC_RECORD", new String[] { 
				"_id", "org_name", "new_name", 
				"_key_id", "mod_date" }, 
				null, null, null, null, "mod_date DESC");
		this.startManagingCursor(cursor);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(
				HomeActivity.this,
		        R.layout.row2,
		        cursor,
		        fromColumns,
		        toViews);
		adapter.setViewBinder(rowBinder);
		
		setListAdapter(adapter);
		
		this.stopManagingCursor(cursor);
		
		SharedPreferences prefs = app.prefs;
		// The presence of the PREF_KEEP_ORG key marks that the preferences screen has been
		// completed at least once.
		boolean isConfigured = prefs.contains(PrefsActivity.PREF_KEEP_ORG);
		
		// With no records and no saved preferences, PrefsActivity opens with request code 2; the
		// empty-list text then shows the welcome-back message, with the authentication reminder
		// appended when not authenticated.
		if(adapter.isEmpty()) {
			if(!isConfigured) {
				
				((TextView) findViewById(android.R.id.empty)).setText(
						StringUtil.format(getResources().getString(R.string.welcome), ""));
				
				startActivityForResult( new Intent(this, PrefsActivity.class), 2 );
			} 
			
			((TextView) findViewById(android.R.id.empty)).setText( (app.authenticated) ? 
					StringUtil.format(getResources().getString(R.string.welcome_back), "") : 
						StringUtil.format(getResources().getString(R.string.welcome_back), "") + " " + getResources().getString(R.string.auth_reminder) );
		}

	}
	
	/* (non-Javadoc)
	 * @see com.lorvolia.keepsecret.BaseActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, final long id) {
        super.onListItemClick(l, v, position, id);
        
        // The id comes from the list as a long, so the where clause holds only digits; moveToFirst
        // places the cursor on that single row.
        Cursor cursor = app.getDatabase().db.query(true, "ENC_RECORD", new String[] { 
				"_id", "org_name", "new_name", 
				"_key_id", "mod_date" }, 
				"_id=" + id, 
				null, null, null, null, null);
        
	    if (cursor != null) {
	        cursor.moveToFirst();
	    }
	    
		startManagingCursor(cursor);
        
		final String newName = cursor.getString( cursor.getColumnIndexOrThrow("new_name") );
        final String orgName = cursor.getString( cursor.getColumnIndexOrThrow("org_name") );
        final String decodedName = KeepSecretApplication.tempFileName(newName);
        // new_name is used as the path of the encrypted file, whose length later sets the progress
        // bar maximum.
        final File file = new File(newName);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle( "[" + orgName + "]" );
		
		builder.setPositiveButton(R.string.Decrypt, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				selectedFile = file;
				selectedName = orgName;
				
				Uri uri = Uri.fromFile(file);
				String extension = MimeTypeMap.getFileExtensionFromUrl( StringUtil.normalizeFileName(uri.toString()) );
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				
				// Decryption only proceeds when a key id is set and both key and salt are loaded;
				// otherwise the click does nothing.
				long orgKeyId = app.keyId;
				String orgPass = app.encKeyAndSalt[0];
				String orgSalt = app.encKeyAndSalt[1];
				
				if(orgKeyId != 0 && orgPass != null && orgSalt != null) {
					// 16 - to decrypt, 17 - to view
					
					// Probe whether the output file can be created at the original location
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream( orgName );
					} catch (Exception e) {
						SharedPreferences prefs = app.prefs;
						
						// When the user has never chosen, DecryptToExternalActivity asks (request
						// 4) and this click ends without decrypting.
						if(!prefs.contains(PrefsActivity.PREF_DECRYPT_TO_EXTERNAL)) {
							startActivityForResult(new Intent(HomeActivity.this, DecryptToExternalActivity.class), 4);
							return;
						} else {
							boolean isDecryptToExternal = (prefs != null && prefs.contains(PrefsActivity.PREF_DECRYPT_TO_EXTERNAL)) ? prefs.getBoolean(PrefsActivity.PREF_DECRYPT_TO_EXTERNAL, false) : false;
							
							// Example: orgName "/a/b/report.pdf" on API levels above ECLAIR_MR1
							// becomes the app's external files directory plus "/report.pdf"; if
							// the preference is off or storage is not mounted, orgName stays the
							// target and any write failure is reported by onPostExecute.
							if(isDecryptToExternal && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
								
								final File parentFolder = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) 
										? Environment.getExternalStorageDirectory() : app.getExternalFilesDir(null);
								
								selectedName = (orgName != null && orgName.indexOf('/') >= 0) ? 
										parentFolder.getAbsolutePath() + "/" + orgName.substring(orgName.lastIndexOf('/') + 1)
									: orgName;
								
							}
						}
					} finally {
						if(fos != null) {
							try {
								fos.close();
							} catch (Exception e) {
								;
							}
						}
					}
					
					// DecryptTask reads these by position: key, encrypted path, target, MIME type,
					// action code; the salt is not passed.
					new DecryptTask().execute( new String[] { orgPass, newName, selectedName, mimeType, 
							"16" } );
				}
			}
		});
		
		// View writes into app-private storage under decodedName; selectedName is not set here
		// because decryptFile derives it from the target.
		builder.setNeutralButton(R.string.View, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				selectedFile = file;
				
				Uri uri = Uri.fromFile(file);
				String extension = MimeTypeMap.getFileExtensionFromUrl( StringUtil.normalizeFileName(uri.toString()) );
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				
				long orgKeyId = app.keyId;
				String orgPass = app.encKeyAndSalt[0];
				String orgSalt = app.encKeyAndSalt[1];
				
				if(orgKeyId != 0 && orgPass != null && orgSalt != null) {
					// 16 - to decrypt, 17 - to view
					new DecryptTask().execute( new String[] { orgPass, newName, decodedName, mimeType, 
							"17" } );
				}
			}
		});
		
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		builder.show();
        
        // The listeners captured final copies of the names and file, so the cursor can be closed
        // once the dialog is showing.
        cursor.close();
    	stopManagingCursor(cursor);
        
    }
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request 1 is the return from AuthenticateActivity: on success the ad loads and records
		// appear, otherwise authentication restarts; the loadRecords after the if runs in either
		// branch.
		switch(requestCode) {
			case 1:

				if(app.authenticated) {
					// Look up the AdView as a resource and load a request.
					adView = (AdView) findViewById(R.id.adView);
					AdRequest adRequest = new AdRequest.Builder().build();
					adView.loadAd(adRequest);
					loadRecords();
				} else {
					startAuthentication();
				}
				
				loadRecords();
				break;
				
			case 3:
				loadRecords();
				
				break;
		}
	}

	/**
	 * Runs on DecryptTask's background thread and returns done_process on success or a formatted
	 * error, which onPostExecute tells apart by string equality. The encrypted file is opened from
	 * private storage by its last path segment, e.g. "/x/files/abc" opens "abc". Action 16 writes
	 * to the given path, 17 to a private file; any other code leaves the output stream null.
	 */
	private String decryptFile(File toDecrypt, String key, String encryptedName, String targetName, int action) {
		String result = null;

		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		//decrypt the file here
		try {
			
			fis = openFileInput(encryptedName.substring(encryptedName.lastIndexOf(File.separator) + 1));
			
			if(action == 16) {
				fos = new FileOutputStream( targetName );
			} else if(action == 17) {
				// Example: "x/y/report.pdf" becomes "report.pdf", and onPostExecute relies on
				// selectedName holding this bare name for action 17.
				selectedName = (targetName != null && targetName.indexOf('/') >= 0) ? targetName.substring(targetName.lastIndexOf('/') + 1) : targetName;
				
				fos = openFileOutput(selectedName, MODE_PRIVATE);
			} 
			
			progressCounter.decrypt(key, fis, fos, toDecrypt.length());

			result = getResources().getString(R.string.done_process);
			
		} catch (Exception e) {
			result = StringUtil.format(getResources().getString(R.string.decrypt_error), e.getClass().getName() + ": " + e.getMessage());
		} finally {
			// Resetting in finally clears the counter whether decryption succeeded or threw.
			resetProgress();
			
			// Close the streams
			try {
				if(fis != null) fis.close();
				if(fos != null) {
					fos.flush();
					fos.close();
				}
			} catch(Exception ex) {
			}
		}
		
		return result;
	}

	private void resetProgress() {
		// progressCounter exists only after a DecryptTask's onPreExecute has run.
		if(progressCounter != null) {
			progressCounter.reset();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closing the database, dropping authentication and clearing the list mirror onCreate, and
		// temp files are removed again on the way out.
		app.closeDatabase();
		app.authenticated = false;
		setListAdapter(null);
		
		deleteTempFiles();
	}
	
	/* (non-Javadoc)
	 * @see android.app.ListActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		// Records stay visible across a pause only while authenticated.
		if(!app.authenticated) {
			setListAdapter(null);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Check if the EULA has been accepted; if not, show the EULA
		SharedPreferences prefs = getSharedPreferences("eula", MODE_PRIVATE);
		
        // Once the EULA is accepted, each resume while unauthenticated hides the list, clears temp
        // files and asks for authentication again.
        if(prefs.getBoolean("eulaAccepted", false)) {
        	app.eulaAccepted = true;
        	if(!app.authenticated) {
	        	setListAdapter(null);
	        	deleteTempFiles();
	        	startAuthentication();
        	}
        }
        else {
        	// The EULA dialog's listeners receive these preferences and this activity, so
        	// accepting or declining is handled outside this class.
        	final SharedPreferences eulaPrefs = getSharedPreferences("eula", MODE_PRIVATE);
        	if(!eulaPrefs.getBoolean("eulaAccepted", false)) {
        		TextView titleView = EulaTitleView.createTitleView(this);
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		builder.setCancelable(true);
        		builder.setCustomTitle(titleView);
        		builder.setMessage(EulaReader.readEula(this));
        		builder.setPositiveButton(R.string.accept, new EulaAcceptListener(builder, this, eulaPrefs));
        		builder.setNegativeButton(R.string.decline, new EulaRejectListener(this));
        		builder.setOnCancelListener(new EulaCancelListener(this));
        		builder.show();
        	}
        }
	}
	
	/**
	 * Start the auth activity.
	 */
	private void startAuthentication() {
		Intent auth = new Intent(HomeActivity.this, AuthenticateActivity.class);
        startActivityForResult(auth, 1);
	}
	
	/**
	 * Periodically posts the decryption progress to the handler.
	 */
	private final class ProgressTicker extends Thread {
		Handler mHandler;
		int mState;
		
		ProgressTicker(Handler h) {
			mHandler = h;
		}
		
		public final void run() {
			mState = 1;
			while (mState == 1) {
	            // Wait between progress updates (in milliseconds)
				
				try {
					Thread.sleep(tickInterval);
				} catch (InterruptedException e) {
				}
				
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				// Before a counter exists the ticker reports 0.
				b.putInt("total", (progressCounter != null ? progressCounter.scaledProcessed() : 0));
				msg.setData(b);
				mHandler.sendMessage(msg);
			}
		}
	}
	 
	/**
	 * onPreExecute runs on the UI thread and prepares the dialog and ticker, doInBackground calls
	 * decryptFile, and onPostExecute shows the outcome and launches a viewer.
	 */
	final class DecryptTask extends AsyncTask<String, Integer, Object> {
		private String key;
		private String encryptedName;
		private String targetName;
		private String mimeType;
		private int action;
		
		@Override
		protected Object doInBackground(String... p) {
			
			key = p[0];
			encryptedName = p[1];
			targetName = p[2];
			mimeType = p[3];
			// The action travels as text: "16" decrypts to a kept file, "17" decrypts a private
			// copy to view.
			action = Integer.parseInt( p[4] );
			
			return decryptFile(selectedFile, key, encryptedName, targetName, action);
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Object result) {
			String res = (String) result;
    		///set the dialog here to dismiss
    		if(progressDialog.isShowing()) {
    			progressDialog.dismiss();
    		}
    		
    		// Anything other than the exact done_process text is treated as an error message and
    		// shown as it is.
    		if(!res.equals( getResources().getString(R.string.done_process) )) {
    			
				AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
				builder.setIcon(R.drawable.icon);
				builder.setTitle( getResources().getString(R.string.error_in_process) );
				builder.setMessage( res );
				builder.setNegativeButton(R.string.Close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				
				builder.show();
    		} else {
    			
    			// For action 16, a missing PREF_KEEP_DEC (or missing prefs) counts as not keeping,
    			// so the record and encrypted file are removed; only an explicit true keeps them.
    			if(action == 16 
    					&& (app.prefs != null && app.prefs.contains(PrefsActivity.PREF_KEEP_DEC) ? 
    							!app.prefs.getBoolean(PrefsActivity.PREF_KEEP_DEC, false) : true)) {
    				
    				// The record is deleted by its encrypted path, then the list is rebuilt
    				// without it.
    				app.getDatabase().deleteRecord(encryptedName);
    				
					loadRecords();
					
					// If the encrypted file cannot be deleted, the success message carries a
					// warning and the method returns, so no viewer is launched in this case.
					if(!selectedFile.delete()) {
						String message = StringUtil.format(getResources().getString(R.string.decrypt_delete_error), selectedFile.getName());
						
						AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
						builder.setIcon(R.drawable.icon);
						builder.setTitle( getResources().getString(R.string.done_process) );
						builder.setMessage(StringUtil.format( getResources().getString(R.string.success_decrypt), targetName ) 
								+ ". " + message);
						builder.setNegativeButton(R.string.Close, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						
						final AlertDialog dialog = builder.create();
						dialog.show();
						
						// The dialog closes itself after 5000 ms, and the timer is cancelled so
						// its thread ends.
						final Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								if(dialog != null && dialog.isShowing()) {
									dialog.dismiss();
								}
								timer.cancel();
							}
						}, 5 * 1000);
						
						return;
					}
					
    				AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
					builder.setIcon(R.drawable.icon);
					builder.setTitle( getResources().getString(R.string.done_process) );
					builder.setMessage(StringUtil.format( getResources().getString(R.string.success_decrypt), targetName ));
					builder.setNegativeButton(R.string.Close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					
					final AlertDialog dialog = builder.create();
					dialog.show();
					
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							if(dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							timer.cancel();
						}
					}, 5 * 1000);
    			} else if(action == 16) {
    				AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
					builder.setIcon(R.drawable.icon);
					builder.setTitle( getResources().getString(R.string.done_process) );
					builder.setMessage(StringUtil.format( getResources().getString(R.string.success_decrypt), targetName ));
					builder.setNegativeButton(R.string.Close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					
					final AlertDialog dialog = builder.create();
					dialog.show();
					
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							if(dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							timer.cancel();
						}
					}, 5 * 1000);
    			}
				
				///then load the intent to show the content
				selectedFile = null;
				Intent viewIntent = new Intent(android.content.Intent.ACTION_VIEW);
				
				// Example: the bare name "report.pdf" becomes getFilesDir() + "/report.pdf";
				// Decrypt targets already hold a path.
				if(action == 17 
						&& selectedName.indexOf('/') == -1) {
					selectedName = getFilesDir() + "/" + selectedName;
				}
				
				File selectedFile = new File(selectedName);
				
				// the private copy to view reaches the viewer through a read grant
				viewIntent.setDataAndType(action == 17 ? TempFileProvider.uriFor(selectedFile.getName()) : Uri.fromFile(selectedFile), mimeType);
				viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				PackageManager packageManager = getPackageManager();
				// At least one activity must accept the intent; otherwise an error dialog is shown
				// instead of starting it.
				List<ResolveInfo> list = packageManager.queryIntentActivities(viewIntent,
						PackageManager.MATCH_DEFAULT_ONLY);
				boolean isIntentSafe = list.size() > 0;
				if(isIntentSafe) {
					startActivity(viewIntent);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
					builder.setIcon(R.drawable.icon);
					builder.setTitle( getResources().getString(R.string.error_in_view) );
					builder.setMessage(getResources().getString(R.string.no_open_package));
					builder.setNegativeButton(R.string.Close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					
					builder.show();
				}
    		}
		}
		
		
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			// Each run gets a fresh counter, and the bar's maximum is the encrypted file's length
			// in the counter's scaled units.
			progressCounter = new ProgressCounter();
			LayoutInflater inflater = (LayoutInflater) HomeActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.progress_bar,
	                                       (ViewGroup) findViewById(R.id.progressBarLayout));
			 AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
		     builder.setView(layout);
			
			progressDialog = builder.create();
			progressDialog.setTitle(getResources().getString(R.string.decrypt_in_progress) + "...");
			progressDialog.setCancelable(false);
			progressDialog.show();
            
            progressBar = (ProgressBar) progressDialog.findViewById(R.id.progress_bar);
            progressBar.setMax(progressCounter.scaleSize(selectedFile.length()));
            
            progressNumber = (TextView) progressDialog.findViewById(R.id.progress_number);
            progressPercent = (TextView) progressDialog.findViewById(R.id.progress_percent);
            percentFormat = NumberFormat.getPercentInstance();
            percentFormat.setMaximumFractionDigits(0);
            
            // The ad loads only for files over 1 MiB (1048576 bytes).
            if(selectedFile.length() > 1024 * 1024) {
            	// show the ad
            	adView = (AdView) progressDialog.findViewById(R.id.adView);
            	AdRequest adRequest = new AdRequest.Builder().build();
            	adView.loadAd(adRequest);
            }
            
            // The handler is built on the UI thread, so messages posted from ProgressTicker update
            // the views there.
            Handler mHandler = new Handler() {
				public void handleMessage(Message msg) {
					int total = msg.getData().getInt("total");
					
					progressBar.setProgress(total);
					
					// Example: total 50 of max 200 gives 0.25, which percentFormat shows as "25%"
					// with no fraction digits.
					double progressFraction = (double) total / progressBar.getMax();
					
					progressNumber.setText(total + "/" + progressBar.getMax() + progressCounter.sizeUnit);
			        progressPercent.setText(percentFormat.format(progressFraction));
			        
			        // Reaching the safety margin closes the dialog and stops the ticker; this is
			        // the only place the ticker is stopped.
			        if(ProgressCounter.percent(total, progressBar.getMax()) >= AddActivity.SAFETY_MARGIN) {
			        	
			        	progressDialog.dismiss();
			        	
			        	if(progressTicker != null) {
			        		progressTicker.mState = 0;
			        		progressTicker = null;
			        	}
			        }
			        
				}
			};
			
			// The ticker starts only after the handler exists, since each tick posts to it.
			progressTicker = new ProgressTicker(mHandler);
			progressTicker.start();
		}
	}
}
