/*
 * An activity that browses the device file system, lets the user pick a file, and either opens it
 * in another app or encrypts it into the app's private storage. listDirectory fills the parallel
 * names and paths lists, which the list adapter and the click handler both index by row position.
 * Choosing Encrypt stores the file in pendingFile and starts an EncryptTask. Its onPreExecute
 * builds a progress dialog and starts a PollerThread, which reads the shared progressCounter every
 * pollIntervalMs and posts the count to a UI-thread Handler. doInBackground runs encryptFile,
 * which writes the ciphertext and inserts an ENC_RECORD row, and onPostExecute reports errors or
 * deletes the original depending on a preference.
 */
package com.lorvolia.keepsecret;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lorvolia.keepsecret.utils.ProgressCounter;
import com.lorvolia.keepsecret.utils.RecordDatabase;
import com.lorvolia.keepsecret.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class AddActivity extends BaseActivity {	
	/* ad view */
    AdView adView;
	/* progress bar */
    ProgressCounter progressCounter;
    /**
     * Created anew for each encryption in onPreExecute; it is dismissed either by the progress
     * handler once progress reaches SAFETY_MARGIN percent or in onPostExecute.
     */
    Dialog progressDialog;
    ProgressBar progressBar;
    TextView progressNumber;
    TextView progressPercent;
    NumberFormat percentFormat;
    int pollIntervalMs = 100; // poll every 100 ms
    PollerThread progressPoller; // do the polling off the UI thread
    
	/**
	 * names and paths are parallel: index i of each describes the same row, so every add to one
	 * list must be matched by an add to the other or positions drift apart.
	 */
	private List<String> names = null; // used to store file names
    private List<String> paths = null; // used to store file paths
    private String rootPath = "/";
    /**
     * Used as the first listing only when it exists, is a directory and is writable; otherwise
     * onCreate falls back to rootPath.
     */
    private String startPath = "/sdcard";
    private TextView pathView; // path prompt on title bar
    
    /**
     * Shared between the Encrypt button, onPreExecute (for its size), doInBackground and
     * onPostExecute; it is reset to null only on the success path.
     */
    File pendingFile; // store the file to be encrypted
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add);
        
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        pathView = (TextView)findViewById(R.id.path);
        
        File startFile = new File(startPath);
        if (!startFile.exists() || ! startFile.isDirectory()
        		|| !startFile.canWrite())
        	listDirectory(rootPath);
        else 
            listDirectory(startPath);
        
		Button closeButton = (Button)findViewById(R.id.close);
        closeButton.setOnClickListener(new Button.OnClickListener(){
	   			public void onClick(View v) {
	   				finish();
	   		}});
        
		//Create an ad.
        this.adView = (AdView)this.findViewById(R.id.adView);
 
        //Initiate a generic request to load it with an ad.
        AdRequest adRequest = new AdRequest.Builder().build();
        this.adView.loadAd(adRequest);
    }	
    
    /** list all the files and directories under the path */
	private void listDirectory(String path) {
		pathView.setText(getResources().getString(R.string.title_location)+path);
		names = new ArrayList<String>();
		paths = new ArrayList<String>();
		File dirs = new File(path);
		File[] files = dirs.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read, so an empty
		// array keeps the loop below working.
		if (files == null) // not readable, show an empty listing
			files = new File[0];
		//if not top level has a link to the top level folder and the parent
		if (!path.equals(rootPath)) {
			names.add(rootPath);
			paths.add(rootPath);
			names.add("../");
			paths.add(dirs.getParent());
		} 
		//sort the listing: directories first, then by name
		Arrays.sort(files, new Comparator<File>(){
      	   public int compare(File f1, File f2) 
      	   {
      		if(f1.isDirectory() && f2.isFile()) // f1 is directory, f2 is file
      			return -1;
      		else if ((f1.isDirectory() && f2.isDirectory()) ||
      				!f1.isFile() || !f2.isDirectory())// otherwise compare by name
      			return f1.getName().compareTo(f2.getName());
      		else // f1 is file, f2 is directory
      			return 1;
      	   
      	   }}
		);
		// File rows follow the navigation rows, so a row's position already counts those two
		// entries; directories get a trailing slash only in names, not in paths.
		for (int i=0; i < files.length; i++) {
			File file = files[i];
			paths.add(file.getPath());
			if (file.isDirectory()) // add '/' for directory names 
				names.add(file.getName() + "/");			
			else 
				names.add(file.getName());
		}

		setListAdapter(new ArrayAdapter<String>(this, R.layout.row, names) {
			public boolean areAllItemsEnabled() { return false; }
			// A row is disabled if it is an unreadable directory or a file that is not both
			// readable and writable; anything else, a readable directory for example, stays
			// enabled. Example: a read-only file gives isFile true and readWritable false, so it
			// is disabled.
			public boolean isEnabled(int position) {
				File sel = new File(paths.get(position));
				boolean unreadableDir =  sel.isDirectory() & !sel.canRead();
				boolean isFile =  sel.isFile();
				boolean readWritable = sel.canWrite() & sel.canRead();
				return !(unreadableDir | (isFile & !readWritable) );
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = getLayoutInflater();
				// A fresh row is inflated on every call; convertView is never reused.
				View row = inflater.inflate(R.layout.row, parent, false);
				TextView tv = (TextView) row.findViewById(R.id.rowtext);
				File f = new File(paths.get(position));
				final String fileName = names.get(position);
				if (!f.canRead())
					tv.setTextColor(Color.GRAY); 
				// Files for which KeepSecretApplication.hasMediaFile returns true are shown in
				// bold, with the name passed through Html.fromHtml.
				if (KeepSecretApplication.hasMediaFile(f)) {
					tv.setTypeface(Typeface.DEFAULT_BOLD);
					tv.setText(Html.fromHtml(fileName));
				} else {
					tv.setText(fileName);
				}
				ImageView iv = (ImageView) row.findViewById(R.id.labelImage);
				// The icon is matched by display name first, so the "/" and "../" rows get the
				// home and up icons even though they are directories.
				if (fileName.equals(rootPath))
					iv.setImageResource(R.drawable.home);
				else if(fileName.equals("../"))
					iv.setImageResource(R.drawable.up_arrow);								
				else if (f.isDirectory())
					iv.setImageResource(R.drawable.folder);
				else
					iv.setImageResource(R.drawable.file);
				return row;
			}});		
	}
    
    protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = new File(paths.get(position));
		// A directory that cannot be read is ignored silently; anything that is not a directory
		// opens the action dialog.
		if (file.isDirectory()) {	
			if (file.canRead())
				listDirectory(paths.get(position));
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.icon);
			builder.setTitle("["+file.getName()+"]");
			Uri selectedUri = Uri.fromFile(file);
			// The extension comes from the normalized URI string; if the extension is unknown,
			// mimeType is null and the intent carries no type.
			String fileExtension 
			  = MimeTypeMap.getFileExtensionFromUrl(StringUtil.normalizeFileName(
					  								selectedUri.toString()));
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
			final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), mimeType);
			PackageManager pm = getPackageManager();
			List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

			// See if there are any apps that can handle this mime type
			boolean isIntentSafe = activities.size() > 0;
			// The View button is offered only when at least one activity resolves the ACTION_VIEW
			// intent.
			if (isIntentSafe) {
				builder.setNeutralButton(R.string.View, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startActivity(intent);
					}});
			}
			
			builder.setPositiveButton(R.string.Encrypt, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// pendingFile is set before the key check, so it holds the chosen file even
					// when encryption does not start.
					pendingFile = file;
					Long keyId = app.keyId;
					String password = app.encKeyAndSalt[0];
					String salt = app.encKeyAndSalt[1];
					// Encryption starts only when a key id is set and both the password and the
					// salt are present. Otherwise an error toast is shown.
					if (keyId == null || keyId == 0 || password == null
							|| salt == null) {
						// The shared error text is formatted with an empty detail, because no
						// exception is involved here.
						Toast.makeText(AddActivity.this, 
								StringUtil.format(getResources().getString(R.string.encrypt_error), ""), 
								Toast.LENGTH_LONG).show();
					} else {
						EncryptTask et = new EncryptTask();
						// The key id travels as a string and is parsed back to a long in
						// doInBackground.
						et.execute(String.valueOf(keyId), password);
					}
				}});
			builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}});
			AlertDialog dialog = builder.create();		
			dialog.show();
		}    

    }
	
	/** encrypt one file into private storage and record it in the database */
	private String encryptFile (File file, String password, long keyId) {
		// Runs on the background thread. The data is streamed through progressCounter.encrypt,
		// which gets the file length so the poller can report progress. Then a row is inserted
		// holding the original absolute path, the private path and the key id. It returns the
		// done_process text on success, which onPostExecute compares against; any exception
		// becomes the formatted encrypt_error text.
		FileInputStream fin = null;
		FileOutputStream fout = null;
		String result;
		String fileName = file.getName();
		String encryptedName = app.nextEncryptedName(fileName);
		try {
			fin= new FileInputStream(file);		
			// MODE_PRIVATE writes into the app's files directory, which is why privatePath is
			// built from getFilesDir below.
			fout = openFileOutput(encryptedName, Context.MODE_PRIVATE);			
			progressCounter.encrypt(password, fin, fout, file.length());
			//database
			RecordDatabase database = app.getDatabase();
			String orgPath = file.getAbsolutePath();
			String privatePath = getFilesDir() + File.separator + encryptedName;
			String keyIdStr = String.valueOf(keyId);
			// The column list comes from RecordDatabase.formatTuple, and the three values are
			// bound as statement parameters rather than concatenated into the SQL.
			String sql = "insert into ENC_RECORD "
					+ RecordDatabase.formatTuple(new String[]{"org_name", "new_name", "_key_id"})
					+ " values (?, ?, ?)";
			SQLiteStatement stmt = database.db.compileStatement(sql);
			stmt.bindString(1, orgPath);
			stmt.bindString(2, privatePath);
			stmt.bindString(3, keyIdStr);
			stmt.executeInsert();
			stmt.close();
			result = getResources().getString(R.string.done_process);							
		} catch (Exception e) {
			/* error e.g. file not exist */
			// The error text includes the exception class and its message.
			result = StringUtil.format(
					getResources().getString(R.string.encrypt_error), 
					e.getClass().getName()+": "+e.getMessage());
		} finally {
			// The counter is reset in finally, so it happens on both success and failure, before
			// the streams are closed.
			resetProgress();
			try { 
				if (fin != null) fin.close();
				// The output is flushed before it is closed; close errors are swallowed so the
				// result string is kept.
				if (fout != null) {
					fout.flush();
					fout.close();
				}
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	private void resetProgress() {
		// progressCounter is only created in onPreExecute, so it may not exist yet.
		if (progressCounter != null) {
			progressCounter.reset();
		}
	}
	
	@Override
    public void onDestroy() {
    	super.onDestroy();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
    /**
     * Takes [keyId string, password] as parameters and produces the String result of encryptFile.
     */
    final class EncryptTask extends AsyncTask<String, Integer, Object> {
    	private long keyId;
    	private String password;
		@Override
		protected Object doInBackground(String... params) {
			keyId = Long.parseLong( params[0]);
			password = params[1];
			return encryptFile(pendingFile, password, keyId);
		} 
		
	    @Override
	    protected void onPostExecute(Object result) {
	    	String reasonStr = (String) result;
			// The dialog may already be gone, because the progress handler dismisses it at
			// SAFETY_MARGIN percent.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Success is recognised only by an exact match with the done_process resource text.
			if (!reasonStr.equals(getResources().getString(R.string.done_process))) {
				AlertDialog.Builder builder = new AlertDialog.Builder(AddActivity.this);
				builder.setIcon(R.drawable.icon);
				builder.setTitle(getResources()
						.getString(R.string.error_in_process));
				builder.setMessage(reasonStr);
				builder.setNegativeButton(R.string.Close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
					}});
				AlertDialog dialog = builder.create();
				// The dialog is skipped if the activity is finishing, since showing it then would
				// fail.
				if (!isFinishing())
					dialog.show();
			} else {
				// delete the original unless the preference says to keep it
    	        if ((app.prefs != null && app.prefs.contains(PrefsActivity.PREF_KEEP_ORG)) ?
    	        		!app.prefs.getBoolean(PrefsActivity.PREF_KEEP_ORG, false) :
    	        			true) {
    	        	// The parent and absolute paths are captured before the delete so the listing
    	        	// and the message can still use them.
    	        	String parentPath = pendingFile.getParent();
    	        	String absolutePath = pendingFile.getAbsolutePath();
					// If the delete fails, an error dialog is shown and the method returns early,
					// leaving pendingFile set and the listing unchanged.
					if (!pendingFile.delete()) {
						reasonStr = StringUtil.format(
								getResources().getString(R.string.encrypt_delete_error),
								pendingFile.getName());
						AlertDialog.Builder builder = new AlertDialog.Builder(AddActivity.this);
						builder.setIcon(R.drawable.icon);
						builder.setTitle(getResources()
								.getString(R.string.error_in_process));
						builder.setMessage(reasonStr);
						builder.setNegativeButton(R.string.Close, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
							}});
						AlertDialog dialog = builder.create();
						if (!isFinishing())
							dialog.show();
						return;
    	        	}
    	        	// The parent directory is relisted so the deleted file disappears from the
    	        	// list.
    	        	listDirectory(parentPath);
    	        	reasonStr = StringUtil.format(
        					getResources().getString(R.string.success_encrypt),
        					absolutePath);
    	        	Toast.makeText(AddActivity.this,
    	        			reasonStr, Toast.LENGTH_LONG).show();
    	        } else {
    	        	reasonStr = StringUtil.format(
        					getResources().getString(R.string.success_encrypt),
        					pendingFile.getAbsolutePath());
    	        	Toast.makeText(AddActivity.this,
    	        			reasonStr, Toast.LENGTH_LONG).show();
    	        }
				pendingFile = null;
			}
    	}
    	
    	@Override
        protected void onPreExecute() {
    		// A new counter is made for each task; PollerThread reads this same field.
    		progressCounter = new ProgressCounter();
    		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View layout = li.inflate(R.layout.progress_bar,
	                (ViewGroup) findViewById(R.id.progressBarLayout));
	        AlertDialog.Builder builder = new AlertDialog.Builder(AddActivity.this);
	        builder.setView(layout);
	        progressDialog = builder.create();
	        progressDialog.setTitle(getResources()
					.getString(R.string.encrypt_in_progress)+ "...");	
	        progressDialog.setCancelable(false);
	        progressDialog.show();
	        progressBar = (ProgressBar)progressDialog.findViewById(R.id.progress_bar);
	        // the max value depends on the file size
	        progressBar.setMax(progressCounter.scaleSize(pendingFile.length()));
	        progressNumber = (TextView)progressDialog.findViewById(R.id.progress_number);
	        progressPercent = (TextView)progressDialog.findViewById(R.id.progress_percent);
	        percentFormat = NumberFormat.getPercentInstance();
	        // Percentages show no decimals, so a fraction of 0.456 is displayed as "46%".
	        percentFormat.setMaximumFractionDigits(0);
	        // show an ad for files over 1 MB
	        if (pendingFile.length() > 1048576L) {
	        	//Create the AdView.
	        	adView = (AdView)progressDialog.findViewById(R.id.adView);
	        	 
	        	//Initiate a generic request to load it with an ad.
	        	AdRequest adRequest = new AdRequest.Builder().build();
	        	adView.loadAd(adRequest);
	        }
	        // The Handler is created in onPreExecute on the UI thread, so handleMessage runs there
	        // and may touch the views.
	        Handler progressHandler = new Handler()
	        {
	            @SuppressLint("DefaultLocale")
				public void handleMessage(Message msg)
	            {
	                Bundle bundle = msg.getData();
	                int total = bundle.getInt("total");
	                progressBar.setProgress(total);
	                // Example: total 50 with max 200 gives 0.25, shown as "25%" and "50/200"
	                // followed by the unit.
	                double fraction = (double)total/progressBar.getMax();
	                progressNumber.setText(total + "/" + progressBar.getMax() + progressCounter.sizeUnit); 
	                progressPercent.setText(percentFormat.format(fraction));
	                // Once ProgressCounter.percent reaches SAFETY_MARGIN, the dialog closes and
	                // the poller is stopped by clearing running; messages already queued may still
	                // arrive and update the views.
	                if(ProgressCounter.percent(total, progressBar.getMax()) >= SAFETY_MARGIN){
	                	progressDialog.dismiss();
	                    if(progressPoller != null) {
	                    	progressPoller.running = 0;
	                        progressPoller = null;
	                        }
	                }
	            }
	        };
	        progressPoller = new PollerThread(progressHandler);
	        progressPoller.start();

        }
    }
	
    /**
     * The percentage at which the progress dialog is closed early by the handler.
     */
    static final int SAFETY_MARGIN = 99;
	
	private final class PollerThread extends Thread {
		/**
		 * The loop continues while this is 1; the UI-thread handler sets it to 0 to stop polling.
		 */
		int running;
		Handler handler;
		PollerThread(Handler handler) {
			this.handler = handler;
		}
        
        public final void run()
        {
            // Set inside run, so polling starts only once the thread is actually running.
            running = 1;
            
            while(running == 1)
            {
                try
                {
                    // An interrupt is ignored and the loop simply continues.
                    Thread.sleep(pollIntervalMs);
                }
                catch(InterruptedException e)
                {
                }
                
                Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                int processed = 0;
                // Posts 0 while no counter exists.
                if (progressCounter != null)
                	processed = progressCounter.scaledProcessed();
                bundle.putInt("total", processed);
                msg.setData(bundle);
                // A message is sent on every interval, even when the count has not changed.
                handler.sendMessage(msg);
            }
        }
        
    }
	
}
