/*
 * Browses a remote FTP server and downloads, deletes and uploads its files and folders, using one
 * Apache Commons Net FTPClient built from logon extras in the launching intent. Every network step
 * runs on a short-lived worker thread behind a progress dialog the user cannot dismiss. The thread
 * reports back by posting a message whose bundle carries a MSGID value, and the handler built in
 * onCreate dismisses the dialog and applies the result on the UI thread. Workers build listings in
 * mNewItemList while the adapter shows mItemList, and the handler copies one into the other. The
 * ftp_ wrappers swallow exceptions and rebuild the connection, so callers only ever see false or
 * null.
 */
package com.mediatek.FileSharingClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Shares state between the UI thread and worker threads through plain fields. Each progress dialog
 * field doubles as a busy flag: every operation refuses to start while its dialog is non-null, and
 * only the handler sets it back to null.
 */
public class FileSharingClientActivity extends Activity 
{
    /**
     * Bundle keys for the messages that worker threads post to mHandler; TYPE_MSGID holds which
     * operation the message reports, the others carry its result or progress.
     */
    private final String TYPE_MSGID                        = "TYPE_MSGID";
    private final String TYPE_BROWSE_RESULT                = "TYPE_BROWSE_RESULT";
    private final String TYPE_DOWNLOAD_FILENAME            = "TYPE_DOWNLOAD_FILENAME";
    private final String TYPE_DOWNLOAD_FILESIZE            = "TYPE_DOWNLOAD_FILESIZE";
    private final String TYPE_DOWNLOAD_READ_SIZE           = "TYPE_DOWNLOAD_READ_SIZE";
    private final String TYPE_DELETE_RESULT                = "TYPE_DELETE_RESULT";
    private final String TYPE_DELETE_FILENAME              = "TYPE_DELETE_FILENAME";
    private final String TYPE_UPLOAD_FILENAME              = "TYPE_UPLOAD_FILENAME";
    private final String TYPE_UPLOAD_FILESIZE              = "TYPE_UPLOAD_FILESIZE";
    private final String TYPE_UPLOAD_WRITE_SIZE            = "TYPE_UPLOAD_WRITE_SIZE";

    /**
     * Message kinds, carried in the bundle under TYPE_MSGID rather than in Message.what; the
     * handler switches on this value.
     */
    private final int MSGID_CONNECT_FINISHED               = 1;
    private final int MSGID_BROWSE_FINISHED                = 2;
    private final int MSGID_DOWNLOAD_FINISHED              = 3;
    private final int MSGID_UPDATE_DOWNLOAD_PROGRESS       = 4;
    private final int MSGID_DELETE_FINISHED                = 5;
    private final int MSGID_UPDATE_DELETE_PROGRESS         = 6;
    private final int MSGID_UPLOAD_FINISHED                = 7;
    private final int MSGID_UPDATE_UPLOAD_PROGRESS         = 8;

    /**
     * Ids for the long-press menu of a list row; they may equal the option menu ids below because
     * the two menus arrive through separate callbacks.
     */
    private final int MENU_ID_DOWNLOAD                     = Menu.FIRST;
    private final int MENU_ID_DELETE                       = Menu.FIRST + 1;

    private final int OPTMENUID_UPLOAD                     = Menu.FIRST;
    private final int OPTMENUID_EXIT                       = Menu.FIRST + 1;

    /**
     * Local root for downloads; every download target must resolve below it, as checked by
     * isInsideDownloadPath.
     */
    private final String DOWNLOAD_PATH                     = "/sdcard/FileSharingDownloads";
    /**
     * GBK is used to turn remote path names into bytes in encodeString and is set as the control
     * encoding after login; CONTROL_TRANSFER is the charset those bytes are then read back as.
     */
    private final String CONTROL_ENCODING                  = "GBK";
    private final String CONTROL_TRANSFER                  = "ISO-8859-1";
    /**
     * Chunk size for each read in uploadFile and downloadFile; progress is recomputed once per
     * chunk.
     */
    private final int INPUTSTREAM_BUFFER_SIZE              = 1024;

    /**
     * Request code for the local file picker started from the upload menu item, matched again in
     * onActivityResult.
     */
    private final int REQUEST_CODE_FILE_LIST               = 1;

    //Time-out period for connect and stream operations.
    private final int TIMEOUT                              = 5000;

    private TextView mTextPath              = null;
    private ListView mListViewItems         = null;
    private ProgressDialog mDialogConnect   = null;
    private ProgressDialog mDialogBrowse    = null;	
    private ProgressDialog mDialogDownload  = null;     
    private ProgressDialog mDialogDelete    = null;     
    private ProgressDialog mDialogUpload    = null;     
    private FTPClient mFTPClient            = null;
    private Handler mHandler                = null;

    //Current path is a key parameter.  Within following methods, such as 
    //download and upload, this variable must not be changed except browseFolder.
    private String mCurrentPath             = File.separator;  //always starts with "/"
    /**
     * Target of the browse in progress; browseFoler sets it and the browse thread copies it into
     * mCurrentPath only after the server accepts the directory change.
     */
    private String mNewPath                 = "";
    /**
     * Set from the long-press menu; onDelete, the download thread and the delete-finished handler
     * all read the row at this index, so it must stay unchanged while they run.
     */
    private int mPosition                   = 0;               //clicked item
    /**
     * Set first in onDestroy so messages posted by threads still running afterwards are logged and
     * dropped instead of touching dismissed dialogs.
     */
    private boolean mbDestroyed             = false;
    /**
     * Set by the Back key on the download dialog and polled by the download loops; the handler
     * clears it when the download finishes so the next download starts uncancelled.
     */
    private boolean mbUserCancelDownload    = false;
    /**
     * Same role for uploads: polled by UploadThread, uploadFolder and uploadFile, cleared by the
     * upload-finished handler.
     */
    private boolean mbUserCancelUpload      = false;

    //data
    private ArrayList<HashMap<String, Object>> mItemList = null;
    /**
     * Replaced wholesale by each browse and copied from mItemList by onUpload. That copy is
     * shallow, so both lists hold the same row maps and workers replace a row rather than editing
     * it.
     */
    private ArrayList<HashMap<String, Object>> mNewItemList = null;   //filled by a worker thread, shown by the handler
    private SimpleAdapter mSimpleAdapter                 = null;
    /**
     * Row keys of each list entry; the first three are bound to the image, name and size views,
     * while the long size is kept as the total for download progress.
     */
    private final String LV_COLUMN_ITEM_ISFOLDER         = "LV_COLUMN_ITEM_ISFOLDER";
    private final String LV_COLUMN_ITEM_NAME             = "LV_COLUMN_ITEM_NAME";
    private final String LV_COLUMN_ITEM_SIZE             = "LV_COLUMN_ITEM_SIZE";
    private final String LV_COLUMN_ITEM_SIZE_LONG        = "LV_COLUMN_ITEM_SIZE_LONG"; //only for file, used to compare progress percent

    /**
     * Builds the list and its adapter, installs the handler that receives every worker result,
     * reads the logon extras and starts the connect thread. The handler must exist before
     * connectFTPServer, because the connect thread posts to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        log(">>> Activity.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mTextPath = (TextView) findViewById(R.id.tv_path);
        mTextPath.setText(File.separator);

        mItemList = new ArrayList<HashMap<String, Object>>();
        // The adapter keeps a reference to mItemList, so the list is only ever cleared and
        // refilled in place and then notifyDataSetChanged is called; assigning a new list would
        // leave the adapter showing the old one.
        mSimpleAdapter = new SimpleAdapter(this, 
        								   mItemList, 
        								   R.layout.simpleadapter, 
        								   new String[] { LV_COLUMN_ITEM_ISFOLDER, 
        												  LV_COLUMN_ITEM_NAME, 
        												  LV_COLUMN_ITEM_SIZE }, 
        				                   new int[] { R.id.lv_item_image, 
        											   R.id.lv_item_name, 
        											   R.id.lv_item_size });

        //This is for replacing the default image with our own one
        mSimpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder()
        {
            // The folder flag reaches here as a Boolean for the ImageView, and the folder or file
            // drawable is set as that view's background. Returning false in both branches leaves
            // the adapter's own binding in place, which for the name and size columns sets their
            // text.
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) 
            {
            	if (view instanceof ImageView)    
            	{
            		boolean bIsFolder = (Boolean) data;
            		if (bIsFolder)
            		{
            			((ImageView) view).setBackgroundResource(R.drawable.folder);
            		}
            		else
            		{
            			((ImageView) view).setBackgroundResource(R.drawable.file);
            		}
            		return false;
            	}
            	return false;
            }
        });
        
        mListViewItems = (ListView) findViewById(R.id.lv_itemlist);
        mListViewItems.setAdapter(mSimpleAdapter);
        mListViewItems.setOnItemClickListener( new AdapterView.OnItemClickListener() {
        	// Only folders react to a tap. The child path is the current path, a separator when
        	// needed, and the name, e.g. "/" and "docs" give "/docs", and "/docs" and "a" give
        	// "/docs/a". Files are handled through the long-press menu.
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        	{
        		HashMap<String, Object> hashmap = mItemList.get(position);
        		if ((Boolean) hashmap.get(LV_COLUMN_ITEM_ISFOLDER))
        		{
        			browseFoler(  mCurrentPath
        						+ (mCurrentPath.endsWith(File.separator) ? "" : File.separator) //add / if needed
        						+ hashmap.get(LV_COLUMN_ITEM_NAME));
        		}
        	}
        });

        // Builds the same two-item menu for every row; which row was pressed is read from the menu
        // info in onContextItemSelected.
        mListViewItems.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
            {
                menu.setHeaderTitle(R.string.menu_title);
                menu.add(0, MENU_ID_DOWNLOAD, 0, R.string.menu_download);
                menu.add(0, MENU_ID_DELETE, 0, R.string.menu_delete);
            }
        });

        mHandler = new Handler()
		{
			// Runs on the UI thread and is the only place that dismisses dialogs and changes
			// mItemList; each finished case nulls its dialog field so the next operation of that
			// kind can start.
			@Override
			public void handleMessage(Message msg) 
			{
				if (mbDestroyed)
				{
					log("Warning: activity has been destroyed.");
				}
				else
				{
					int extra = msg.getData().getInt(TYPE_MSGID);
					switch (extra)
					{
					// connectAndLogin leaves mFTPClient null on failure, so a null client closes
					// the activity with a toast, and a live one starts listing the root folder.
					case MSGID_CONNECT_FINISHED:
						log("Message: MSGID_CONNECT_FINISHED");
			            if (mDialogConnect != null)
			            {
			            	mDialogConnect.dismiss();
			            	mDialogConnect = null;
			            }
			            else
			            {
			            	log("Error: Connect dialog is null");
			            }

			            if (mFTPClient == null)
			            {
			            	log("Connect failed. Exit.");
							Toast.makeText(FileSharingClientActivity.this, 
				                           R.string.dialog_cannot_connect, 
				                           Toast.LENGTH_SHORT).show();
			            	finish();
			            }
						else
						{
			            	log("Connect succeeded. Start to list files.");
			            	browseFoler(File.separator);
						}
						break;
					// On success the browse thread has already moved mCurrentPath and built
					// mNewItemList, so the shown list and the path label change together; on
					// failure the old listing and path both stay.
					case MSGID_BROWSE_FINISHED:
						log("Message: MSGID_BROWSE_FINISHED");
			            if (mDialogBrowse != null)
			            {
			            	mDialogBrowse.dismiss();
			            	mDialogBrowse = null;
			            }
			            else
			            {
			            	log("Error: browse dialog is null");
			            }
			            
		            	if (msg.getData().getBoolean(TYPE_BROWSE_RESULT))
		            	{
		            		mItemList.clear();
		            		mItemList.addAll(mNewItemList);
		            		mSimpleAdapter.notifyDataSetChanged();
		            		mTextPath.setText(mCurrentPath);
		            	}
		            	else
		            	{
		            		log("Error: browse failed");
		            	}
		            	break;
					// Clearing the cancel flag only after the thread has finished keeps a Back
					// press from carrying over into the next download.
					case MSGID_DOWNLOAD_FINISHED:
						log("Message: MSGID_DOWNLOAD_FINISHED");
						if (mDialogDownload != null)
						{
							mDialogDownload.dismiss();
							mDialogDownload = null;
						}
						else
						{
							log("Error: download dialog is null");
						}
						mbUserCancelDownload = false;
						break;
					// Percent comes from the bytes read and the total, e.g. 512 of 2048 bytes
					// gives 25. A total of 0 is skipped to avoid dividing by it, and values above
					// 100 are capped.
					case MSGID_UPDATE_DOWNLOAD_PROGRESS:
						if (mDialogDownload != null)
						{
							mDialogDownload.setMessage(getString(R.string.dialog_download_text)
												       + "\n" 
									                   + msg.getData().getString(TYPE_DOWNLOAD_FILENAME));
							int read = msg.getData().getInt(TYPE_DOWNLOAD_READ_SIZE);
							long filesize = msg.getData().getLong(TYPE_DOWNLOAD_FILESIZE);
							if (0L != filesize)
							{
								int percent = (int) ((float) read / (float) filesize * 100);
								if (percent > 100)
								{
									percent = 100;
								}
								mDialogDownload.setProgress(percent);
							}
							else
							{
								log("Warning: file size is 0.");
							}
						}
						else
						{
							log("Error: download dialog is null");
						}
						break;
					// Removes the row at mPosition, the row the delete was started from; a failed
					// delete keeps the row and shows a toast instead.
					case MSGID_DELETE_FINISHED:
						log("Message: MSGID_DELETE_FINISHED");
						if (mDialogDelete != null)
						{
							mDialogDelete.dismiss();
							mDialogDelete = null;
						}
						else
						{
							log("Error: delete dialog is null");
						}
						if (msg.getData().getBoolean(TYPE_DELETE_RESULT))
						{
							mItemList.remove(mPosition);
							mSimpleAdapter.notifyDataSetChanged();
						}
						else
						{
							Toast.makeText(FileSharingClientActivity.this, 
								       	   R.string.toast_cannot_delete, 
								           Toast.LENGTH_SHORT).show();
						}
						break;
					// Sent once for each file and folder as a delete walks the tree, so the dialog
					// names the entry being removed.
					case MSGID_UPDATE_DELETE_PROGRESS:
						log("Message: MSGID_UPDATE_DELETE_PROGRESS");
						if (mDialogDelete != null)
						{
							mDialogDelete.setMessage(getString(R.string.dialog_delete_text)
										             + "\n" 
									                 + msg.getData().getString(TYPE_DELETE_FILENAME));
						}
						else
						{
							log("Error: delete dialog is null");
						}
						break;
					// The upload thread worked on mNewItemList, the copy taken in onUpload, so its
					// added rows and changed sizes reach the screen only here; this also happens
					// after a failed or cancelled upload.
					case MSGID_UPLOAD_FINISHED:
						log("Message: MSGID_UPLOAD_FINISHED");
						if (mDialogUpload != null)
						{
							mDialogUpload.dismiss();
							mDialogUpload = null;
						}
						else
						{
							log("Error: upload dialog is null.");
						}
						mbUserCancelUpload = false;
		            	mItemList.clear();
		            	mItemList.addAll(mNewItemList);
		            	mSimpleAdapter.notifyDataSetChanged();
						break;
					// Same percent rule as the download progress, from the bytes written so far
					// and the local file's length.
					case MSGID_UPDATE_UPLOAD_PROGRESS:
						if (mDialogUpload != null)
						{
							mDialogUpload.setMessage(getString(R.string.dialog_upload_text)
												     + "\n" 
									                 + msg.getData().getString(TYPE_UPLOAD_FILENAME));
							int read = msg.getData().getInt(TYPE_UPLOAD_WRITE_SIZE);
							long filesize = msg.getData().getLong(TYPE_UPLOAD_FILESIZE);
							if (0L != filesize)
							{
								int percent = (int) ((float) read / (float) filesize * 100);
								if (percent > 100)
								{
									percent = 100;
								}
								mDialogUpload.setProgress(percent);
							}
							else
							{
								log("Warning: file size is 0.");
							}
						}
						else
						{
							log("Error: upload dialog is null");
						}
						break;
					}
				}
			}
		};
        
        //Logon information is passed in through the intent extras.
        mHostName = getIntent().getStringExtra(EXTRA_HOSTNAME);
        // A missing port extra reads as 0.
        mPort = getIntent().getIntExtra(EXTRA_PORT, 0);
        mUserName = getIntent().getStringExtra(EXTRA_USERNAME);
        mPassword = getIntent().getStringExtra(EXTRA_PASSWORD);

        log("Login info: " + mHostName + "; " + mPort + "; " + mUserName);
        connectFTPServer();
        log("<<< Activity.onCreate");
    }
    
    /**
     * Raises mbDestroyed before anything else, then logs out and disconnects on the UI thread and
     * drops the client, so a worker still running afterwards finds mFTPClient null.
     */
    @Override
    protected void onDestroy()
    {
        log(">>> Activity.onDestroy");
        mbDestroyed = true;
        if (null != mFTPClient)
        {
            ftp_logout();
            ftp_disconnect();
            mFTPClient = null;
        }
        super.onDestroy();
        log("<<< Activity.onDestroy");
	}
    
    /**
     * Adds upload and exit in that order; their order values 0 and 1 come from oid++.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        log(">>> Activity.onCreateOptionsMenu");
        int gid = 0;
        int oid = 0;
        menu.add(gid, OPTMENUID_UPLOAD, oid++, R.string.optmenu_upload);
        menu.add(gid, OPTMENUID_EXIT, oid++, R.string.optmenu_exit);
        log("<<< Activity.onCreateOptionsMenu");
        return true;
    }

    /**
     * Upload needs mounted external storage and opens the local picker for a result; exit only
     * finishes the activity; any other item returns false.
     */
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        log(">>> Activity.onOptionsItemSelected");
        super.onOptionsItemSelected(item);
        boolean bRet = true;
        switch (item.getItemId()) 
        {
        case OPTMENUID_UPLOAD:
        	if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        	{
        		log("Error: SD card unavailable.");
				Toast.makeText(FileSharingClientActivity.this, 
		                       R.string.toast_sdcard_unavailable, 
		                       Toast.LENGTH_SHORT).show();
        	}
        	else
        	{
	        	Intent intent = new Intent();
	        	intent.setClass(FileSharingClientActivity.this, FileSharingClientUpload.class);
	        	startActivityForResult(intent, REQUEST_CODE_FILE_LIST);
        	}
            break;
        case OPTMENUID_EXIT:
        	finish();
        	break;
        default:
            bRet = false;
            break;
        }
        log("<<< Activity.onOptionsItemSelected");
        return bRet;
    }
    
    /**
     * Stores the long-pressed row in mPosition before dispatching, since the download and delete
     * paths read the row from there rather than from the menu item. Delete first asks for
     * confirmation and calls onDelete only on Yes; false is returned in every case.
     */
    public boolean onContextItemSelected(MenuItem item) 
    {
    	log(">>> Activity.onContextItemSelected: " + item.getItemId());
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	mPosition = info.position;
    	HashMap<String, Object> hashmap = null;

        switch (item.getItemId())
        {
            case MENU_ID_DOWNLOAD:
            	onDownload();
            	break;

            case MENU_ID_DELETE:
            	//Ask the user to confirm before deleting.
            	hashmap = mItemList.get(mPosition);
            	AlertDialog deletedialog = new AlertDialog.Builder(this)
								.setTitle(R.string.dlg_delete_confirm_title)
								.setMessage(  getString(R.string.dlg_delete_confirm_text)
						                    + "\n"
											+ hashmap.get(LV_COLUMN_ITEM_NAME))
								.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int whichButton) 
									{
										onDelete();
									}
								})
								.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int whichButton) 
									{
										dialog.cancel();
									}
								}).create();	
                deletedialog.show();
                break;

            default:
            	break;
        }
        
        log("<<< Activity.onContextItemSelected");
        return false;
    }
    
    /**
     * Only logs; dialogs, running threads and the list are left as they are.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        log(">>> Activity.onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        log("<<< Activity.onConfigurationChanged");
    }
    
    /**
     * Walks up one level instead of leaving, e.g. "/docs/a" goes to "/docs" and "/docs" goes to
     * "/". Only when the path is exactly "/" does Back close the activity.
     */
    @Override
    public void onBackPressed()
    {
    	log(">>> Activity.onBackPressed");
    	if (mCurrentPath.compareTo(File.separator) == 0)
    	{
    		log("Already the root folder. Exit activity.");
    		super.onBackPressed();
    	}
    	else
    	{
    		File f = new File(mCurrentPath);
        	String parent = f.getParent();
        	if (parent != null)
        	{
        		browseFoler(parent);
        	}
        	else
        	{
        		log("Error: Cannot get parent.");
        	}
    	}
    	log("<<< Activity.onBackPressed");
    }
    
    //This mothed handles the results returned from the file list activity.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Only a RESULT_OK reply to the picker request starts an upload. The picker returns the
    	// parent folder and two parallel arrays, one of names and one of folder flags.
    	log(">>> Activity.onActivityResult");
        if (RESULT_OK == resultCode) 
        {
            switch(requestCode) 
            {
            case REQUEST_CODE_FILE_LIST:
            	String   srcParentFolder = data.getStringExtra(FileSharingClientUtility.ACTIVITY_RESULT_PARENT);
            	String[] srcFileNames    = data.getStringArrayExtra(FileSharingClientUtility.ACTIVITY_RESULT_NAMES);
            	boolean[] srcFileTypes   = data.getBooleanArrayExtra(FileSharingClientUtility.ACTIVITY_RESULT_TYPES);
                onUpload(srcParentFolder, srcFileNames, srcFileTypes);
                break;
            default:
            	log("Error: Invalid requestcode.");
            	break;
            }
        }
        else
        {
        	log("The activity for requestcode " + requestCode + " does not return any data.");
        }
        log("<<< Activity.onActivityResult");
    }
    
    /**
     * Starts one UploadThread unless an upload dialog is already open. The user cannot dismiss the
     * dialog; its Back key only raises mbUserCancelUpload, and the dialog goes away when
     * MSGID_UPLOAD_FINISHED arrives.
     */
    private void onUpload(String srcParentFolder, String[] srcFileNames, boolean[] srcFileTypes)
    {
    	log(">>> Activity.onUpload");
    	if (mDialogUpload != null)
    	{
    		log("Error: Already uploading");
    	}
    	else
    	{
    		//The Back key only flags the upload as cancelled; the upload thread stops by itself.
    		mDialogUpload = new ProgressDialog(this)
    		{
				@Override
				public void onBackPressed() 
				{
	            	log(">>> Activity.onBackPressed when uploading");
	            	mbUserCancelUpload = true;
	            	log("<<< Activity.onBackPressed when uploading");
				}
    		};
        	mDialogUpload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        	mDialogUpload.setTitle(R.string.dialog_upload_title);
	    	mDialogUpload.setMessage(getString(R.string.dialog_upload_text));
	    	mDialogUpload.setCancelable(false);
	    	mDialogUpload.show();
	    	// Set after show; an empty format hides the numeric counter and leaves only the
	    	// percent bar.
	    	mDialogUpload.setProgressNumberFormat("");

	    	// The worker edits this copy, so mItemList, still bound to the adapter, is never
	    	// changed off the UI thread.
	    	mNewItemList = new ArrayList<HashMap<String, Object>>(mItemList);
	    	UploadThread thread = new UploadThread(srcParentFolder, srcFileNames, srcFileTypes);
	    	thread.start();
	    }
		log("<<< Activity.onUpload");
    }
    
    /**
     * Deletes the row at mPosition on a worker thread, a single file or a whole folder tree,
     * behind a spinner; a second request while one runs is only logged.
     */
    private void onDelete()
    {
    	log(">>> Activity.onDelete file position: " + mPosition);
    	HashMap<String, Object> hashmap = mItemList.get(mPosition);
    	if (mDialogDelete != null)
    	{
    		log("Error: Already deleting");
    	}
    	else
    	{
	    	mDialogDelete = new ProgressDialog(this);
	    	mDialogDelete.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	mDialogDelete.setTitle(R.string.dialog_delete_title);
	    	mDialogDelete.setMessage(getString(R.string.dialog_delete_text));
	    	mDialogDelete.setCancelable(false);
	    	mDialogDelete.show();
	    	
	    	Thread thread = new Thread() 
	    	{
	    		public void run() 
	    		{
	    			log(">>> DeleteThread.run");
	    			boolean bRes = false;
                	HashMap<String, Object> hashmap = mItemList.get(mPosition);
	    			if (!(Boolean) hashmap.get(LV_COLUMN_ITEM_ISFOLDER))
	    			{
	    				// deleteFile and deleteFolder post MSGID_UPDATE_DELETE_PROGRESS
	    				// themselves; this thread posts only the final result.
	    				bRes = deleteFile(mCurrentPath, (String) hashmap.get(LV_COLUMN_ITEM_NAME));
	    			}
	    			else
	    			{
	    				bRes = deleteFolder(mCurrentPath, (String) hashmap.get(LV_COLUMN_ITEM_NAME));
	    			}
	    			
	    	        Message msg = new Message();
	    	        msg.setTarget(mHandler);
	    	        Bundle data = new Bundle();
	    	        data.putInt(TYPE_MSGID, MSGID_DELETE_FINISHED);
	    	        data.putBoolean(TYPE_DELETE_RESULT, bRes);
	    	        msg.setData(data);
	    	        msg.sendToTarget();
	    	        log("<<< DeleteThread.run");
	    		}
	    	};
	    	thread.start();
    	}
    	log("<<< Activity.onDelete");
    }
    
    /**
     * Prepares the download folder, then copies the row at mPosition into DOWNLOAD_PATH/name on a
     * worker thread. It refuses when a download is running, when external storage is not mounted
     * or when the folder cannot be written.
     */
    private void onDownload()
    {
    	log(">>> Activity.onDownload file position: " + mPosition);

    	File path = new File(DOWNLOAD_PATH);
    	try
    	{
	    	// A failing mkdirs, or a folder that already exists, is not treated as an error here;
	    	// the canWrite test in the branch below decides.
	    	path.mkdirs();
	    	if (!path.exists() || !path.canWrite())
	    	{
	    		log("Error: Cannot download to: " + DOWNLOAD_PATH);
	    	}
    	}
    	catch (Exception e)
    	{
    		log("Exception: " + e.getMessage());
    	}

    	if (mDialogDownload != null)
    	{
    		log("Error: Already downloading");
    	}
    	else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || !path.canWrite())
    	{
    		log("Error: SD card unavailable.");
			Toast.makeText(FileSharingClientActivity.this, 
	                       R.string.toast_sdcard_unavailable, 
	                       Toast.LENGTH_SHORT).show();
    	}
    	else
    	{
    		//The Back key only flags the download as cancelled; the download thread stops by itself.
    		mDialogDownload = new ProgressDialog(this)
    		{
	    		@Override
	    		public void onBackPressed() 
	    		{
	            	log(">>> Activity.onBackPressed when downloading");
	            	mbUserCancelDownload = true;
	            	log("<<< Activity.onBackPressed when downloading");
	    		}
    		};
    		
	    	mDialogDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    	mDialogDownload.setTitle(R.string.dialog_download_title);
	    	mDialogDownload.setMessage(getString(R.string.dialog_download_text));
	    	mDialogDownload.setCancelable(false);
	    	mDialogDownload.show();
	    	mDialogDownload.setProgressNumberFormat("");
	    	
	    	Thread thread = new Thread() 
	    	{
	    		public void run() 
	    		{
	    			log(">>> DownloadThread.run");
	    			// The row is read on the worker thread, so mItemList and mPosition must stay
	    			// unchanged until the download finishes.
	    			HashMap<String, Object> hashmap = mItemList.get(mPosition);
	    			if (!(Boolean) hashmap.get(LV_COLUMN_ITEM_ISFOLDER))
	    			{
	    				downloadFile(  mCurrentPath, 
	    						       (String) hashmap.get(LV_COLUMN_ITEM_NAME), 
	    						         DOWNLOAD_PATH 
								       + File.separator 
								       + hashmap.get(LV_COLUMN_ITEM_NAME),
								       (Long) hashmap.get(LV_COLUMN_ITEM_SIZE_LONG));
	    			}
	    			else
	    			{
	    				downloadFolder(  mCurrentPath, 
	    								 (String) hashmap.get(LV_COLUMN_ITEM_NAME), 
	    								   DOWNLOAD_PATH 
									 + File.separator 
									 + hashmap.get(LV_COLUMN_ITEM_NAME));
	    			}

	    			// On a cancel, downloadFile skips completePendingCommand, so the control
	    			// connection is rebuilt before any further command.
	    			if (mbUserCancelDownload)
	    			{
	    				recoverConnection();
	    			}

	    	        // Posted whether the download worked or not, so the dialog always closes.
	    	        Message msg = new Message();
	    	        msg.setTarget(mHandler);
	    	        Bundle data = new Bundle();
	    	        data.putInt(TYPE_MSGID, MSGID_DOWNLOAD_FINISHED);
	    	        msg.setData(data);
	    	        msg.sendToTarget();
	    	        log("<<< DownloadThread.run");
	    		}
	    	};
	    	thread.start();
    	}
    	log("<<< Activity.onDownload");
    }
    
    /**
     * Upload a folder into destParentFolder on the FTP server.
     * End to end progressing notification is not implemented.
     * The upload folder may be cancelled by user during its processing.
     */         
    private boolean uploadFolder(String srcParentFolder, String srcFolderName, String destParentFolder)
    {
    	// Creates or reuses destParentFolder/srcFolderName on the server, then uploads the local
    	// folder's children depth first. Returns false on the first child that fails or on any
    	// exception; a cancel stops the walk early and the result is that of the last child
    	// handled.
    	log(">>> Activity.uploadFolder: " + srcParentFolder + " " + srcFolderName + " " + destParentFolder);
    	boolean bRet = true;
    	try
        {
	    	String destFolderPath =  destParentFolder 
	                               + (destParentFolder.endsWith(File.separator) ? "" : File.separator)     //add / if needed 
	                               + srcFolderName;
	    	
	    	boolean bAlreadyExist = false;  //only for current folder
	    	boolean bFolderReady = false;
	    	int i;
	    	HashMap<String, Object> hashmap = null;

	    	//When a folder is uploaded into the current folder, avoid duplicated items, 
	    	//i.e., check if the folder exists, and add the new folder to the list.
	    	if (destParentFolder.compareTo(mCurrentPath) == 0)
	    	{
		    	// mNewItemList holds folders before files, as browseFoler builds it, so the scan
		    	// stops at the first file row and compares only folder names.
		    	for (i = 0; i < mNewItemList.size(); i++)
		    	{
		    		hashmap = mNewItemList.get(i);
		    		if (!(Boolean) hashmap.get(LV_COLUMN_ITEM_ISFOLDER))
		    		{
		    			break;
		    		}
		    		
		    		if (srcFolderName.compareTo((String) hashmap.get(LV_COLUMN_ITEM_NAME)) == 0)
		    		{
		    			bAlreadyExist = true;
		    			break;
		    		}
		    	}

	    		if (bAlreadyExist)
	    		{
	    			bFolderReady = true;
	    		}
	    		else if (ftp_makeDirectory(destFolderPath))
		    	{
		    		bFolderReady = true;

		    		//Add a new folder into list, after the last folder
		    		for (i = 0; i < mNewItemList.size(); i++)
		    		{
		    			// Finds the index of the first file row, or the list size when there is
		    			// none, and inserts there, e.g. rows [A, B, x.txt] with A and B folders
		    			// give index 2. This keeps the folders-first order that the duplicate scan
		    			// depends on.
		    			if (!(Boolean) mNewItemList.get(i).get(LV_COLUMN_ITEM_ISFOLDER))
		    			{
		    				break;
		    			}
		    		}
		    		
		    		hashmap = new HashMap<String, Object>();
		    		hashmap.put(LV_COLUMN_ITEM_ISFOLDER, true);
		    		hashmap.put(LV_COLUMN_ITEM_NAME, srcFolderName);
		    		hashmap.put(LV_COLUMN_ITEM_SIZE, "");
		    		hashmap.put(LV_COLUMN_ITEM_SIZE_LONG, (long) 0);
		    		mNewItemList.add(i, hashmap);
		    	}
	    	}
	    	else
	    	{
	    		//If the folder is in a deeper path, ignore the list
	    		ftp_makeDirectory(destFolderPath);
	    		// The result of makeDirectory is ignored for deeper paths because the folder may
	    		// already exist; a folder that really is missing makes the children's directory
	    		// change fail instead.
	    		bFolderReady = true;
	    	}

	    	if (bFolderReady)
	    	{
		    	// The local path is joined with a plain separator; folder.list() returns null when
		    	// the path is not a listable directory, which is logged like an empty folder.
		    	String srcFolderPath = srcParentFolder + File.separator + srcFolderName;
		    	File folder = new File(srcFolderPath);
		    	String[] filenames = folder.list();
		    	if (filenames != null)
		    	{
		    		// The cancel flag is checked before each child, so a cancel takes effect after
		    		// the child in progress returns.
		    		for (i = 0; i < filenames.length && !mbUserCancelUpload; i++)
		    		{
		    			File file = new File(srcFolderPath + File.separator + filenames[i]);
		    			if (file.isDirectory())
		    			{
		    				bRet = uploadFolder(srcFolderPath, filenames[i], destFolderPath);
		    			}
		    			else if (file.isFile())
		    			{
		    				bRet = uploadFile(srcFolderPath, filenames[i], destFolderPath);
		    			}
		    			else
		    			{
		    				log("Warning: only upload directory and file.");
		    			}
		    			if (!bRet)
		    			{
		    				break;
		    			}
		    		}
		    	}
		    	else
		    	{
		    		log("upload an empty folder");
		    	}
	    	}
	    	else
    		{
    			log("Error: cannot make directory.");
    			bRet = false;
    		}
        }
        catch (Exception e)
        {
        	log("Exception: " + e.getMessage());
        	bRet = false;
        }
        log("<<< Activity.uploadFolder: " + bRet);
        return bRet;
    }
    
    //progressing notification is implemented on a file basis
    private boolean uploadFile(String srcParentFolder, String srcFileName, String destParentFolder)
    {
    	// Uploads one local file into destParentFolder under its own name: changes the server's
    	// working directory, opens a store stream, copies in chunks and posts progress. Afterwards
    	// it keeps mNewItemList in step when the target is the current folder. Returns false when
    	// the directory change or the stream fails or an exception is thrown, which stops the
    	// caller's loop.
    	log(">>> Activity.uploadFile: " + srcParentFolder + " " + srcFileName + " " + destParentFolder);
    	boolean bRet = true;
    	OutputStream os = null;
    	FileInputStream fis = null;
    	try
        {
	    	if (ftp_changeWorkingDirectory(destParentFolder))
	    	{
		    	os = ftp_storeFileStream(srcFileName);
		    	if (null != os)
		    	{
			    	File srcFile = new File(srcParentFolder + File.separator + srcFileName);
			        fis = new FileInputStream(srcFile);
			        byte[] buffer = new byte[INPUTSTREAM_BUFFER_SIZE];
			    	int write = 0;
			    	int count = 0;
			    	int newpercent = 0;
			    	int percent = 0;
			    	long filesize = srcFile.length();

			    	//While the stream is under reading, users may press Back key to cancel it.
	        		while (((count = fis.read(buffer)) != -1) && !mbUserCancelUpload)
		        	{
			    		// Progress is measured before the chunk is written, and a message goes out
			    		// only when the whole percent rises, so at most about a hundred per file.
			    		// For example, with 2048 bytes and 1024-byte chunks, the second pass sees
			    		// 1024 and posts 50. A zero-length file posts nothing.
			    		if (0L != filesize)
			    		{
			    			newpercent = getPercent(write, filesize);
			    			if (newpercent > percent)
			    			{
			    				percent = newpercent;
			    		        Message msg = new Message();
			    		        msg.setTarget(mHandler);
			    		        Bundle data = new Bundle();
			    		        data.putInt(TYPE_MSGID, MSGID_UPDATE_UPLOAD_PROGRESS);
			    		        data.putString(TYPE_UPLOAD_FILENAME, srcFileName);
			    		        data.putLong(TYPE_UPLOAD_FILESIZE, filesize);
			    		        data.putInt(TYPE_UPLOAD_WRITE_SIZE, write);
			    		        msg.setData(data);
			    		        msg.sendToTarget();
			    			}
			    		}

			    		os.write(buffer, 0, count);
		        		write += count;
		        	}
		    		log("total bytes: " + write);
		        	
	        		log("os.flush");
		    		// The store stream is flushed and closed before completePendingCommand below,
		    		// because the transfer ends only when the stream is closed and the server's
		    		// final reply is read.
		    		os.flush();

	        		log("os.close");
		    		os.close();
		    		
		    		log("fis.close");
		    		fis.close();
		    		
		    		boolean bNeedUpdate = false;
		    		boolean bIsNewFile = true;
		    		HashMap<String, Object> hashmap;
		    		int i = 0;

			    	//When a file is uploaded into the current folder, avoid duplicated items, 
					//i.e., check if the file already exists in the list. 
			    	if (destParentFolder.compareTo(mCurrentPath) == 0)
			    	{
			    		// Only file rows with the same name count as a match. i is left at the
			    		// match and is used both for the size update and for removing the row on
			    		// cancel.
			    		bNeedUpdate = true;
			    		
				    	for (i = 0; i < mNewItemList.size(); i++)
				    	{
				    		hashmap = mNewItemList.get(i);
				    		if (!(Boolean) hashmap.get(LV_COLUMN_ITEM_ISFOLDER) &&
				    			srcFileName.compareTo((String) hashmap.get(LV_COLUMN_ITEM_NAME)) == 0)
				    		{
				    			bIsNewFile = false;
				    			break;
				    		}
				    	}
			    	}

		    		//While the stream is under writing, users may press Back key to cancel it.
			    	if (!mbUserCancelUpload)
			    	{
				    	// Reads the final reply of the store, so the control connection is ready
				    	// for the next command.
				    	ftp_completePendingCommand();

			    		if (bNeedUpdate)
			    		{
				    		if (bIsNewFile)
				    		{
				    			//Add a new file into list
				    			hashmap = new HashMap<String, Object>();
				    			// The listed size is the byte count actually sent, not the length
				    			// read before the copy.
				    			hashmap.put(LV_COLUMN_ITEM_ISFOLDER, false);
				    			hashmap.put(LV_COLUMN_ITEM_NAME, srcFileName);
				    			hashmap.put(LV_COLUMN_ITEM_SIZE, FileSharingClientUtility.fileSizeToString(write));
				    			hashmap.put(LV_COLUMN_ITEM_SIZE_LONG, (long) write);
				    			mNewItemList.add(hashmap);
				    		}
				    		else
				    		{
				    			//Update file size in list
				    			hashmap = new HashMap<String, Object>(mNewItemList.get(i));
				    			// The row map is copied before changing it, because mItemList,
				    			// still on screen, shares the same map object through the shallow
				    			// copy made in onUpload.
				    			hashmap.put(LV_COLUMN_ITEM_SIZE, FileSharingClientUtility.fileSizeToString(write));
				    			hashmap.put(LV_COLUMN_ITEM_SIZE_LONG, (long) write);
				    			mNewItemList.set(i, hashmap);
				    		}
			    		}
			    	}
					else
					{
						//The partial file on the server is deleted, so drop it from the list too.
						ftp_deleteFile(destParentFolder + (destParentFolder.endsWith(File.separator) ? "" : File.separator)  + srcFileName);
						// The server file was removed, so a row that named it before the upload is
						// dropped; a new file never got a row, so nothing changes for it.
						if (bNeedUpdate)
						{
							if (!bIsNewFile)
							{
								mNewItemList.remove(i);
							}
						}
					}
		    	}
		    	else
		    	{
		    		log("Error: cannot append to output stream.");
		    		bRet = false;
		    	}
	    	}
	    	else
	    	{
	    		log("Error: cannot change working directory.");
	    		bRet = false;
	    	}
        }
        catch (Exception e)
        {
        	// Streams are closed quietly and the connection is rebuilt, since the failure may have
        	// left a transfer half done on it.
        	log("Exception: " + e.getMessage());
        	bRet = false;
        	closeStream(fis);
        	closeStream(os);
        	recoverConnection();
        }
        log("<<< Activity.uploadFile: " + bRet);
        return bRet;
    }
    
    private boolean deleteFolder(String parentFolder, String filename)
    {
    	// Deletes a server folder tree depth first: changes into it, deletes each listed entry,
    	// then removes the folder by absolute path. The first failing child stops the walk and the
    	// folder is kept. If the directory change or the listing fails, bRet is still true and
    	// removal is attempted. Each call posts one progress message naming the folder.
    	log(">>> Activity.deleteFolder: " + parentFolder + " " + filename);
    	boolean bRet = true;
        
    	Message msg = new Message();
        msg.setTarget(mHandler);
        Bundle data = new Bundle();
        data.putInt(TYPE_MSGID, MSGID_UPDATE_DELETE_PROGRESS);
	    data.putString(TYPE_DELETE_FILENAME, filename);
        msg.setData(data);
        msg.sendToTarget();

    	String folderpath =  parentFolder 
    	                   + (parentFolder.endsWith(File.separator) ? "" : File.separator)     //add / if needed
    	                   + filename;
    	if (ftp_changeWorkingDirectory(folderpath))
    	{
    		FTPFile[] files = ftp_listFiles();
    		if (files != null)
	    	{
	    		for (int i = 0; i < files.length; i++)
	    		{
	    			if (files[i].isDirectory())
	    			{
	    				bRet = deleteFolder(folderpath, files[i].getName()); //recursively
	    				if (!bRet)
	    				{
	    					break;
	    				}
	    			}
	    			else
	    			{
	    				bRet = deleteFile(folderpath, files[i].getName());
	    				if (!bRet)
	    				{
	    					break;
	    				}
	    			}
	    		}
	    	}
    	}
    	
    	if (bRet)
    	{
    		bRet = ftp_removeDirectory(folderpath);
    	}
    	log("<<< Activity.deleteFolder: " + bRet);
        return bRet;
    }
    
    private boolean deleteFile(String parentFolder, String filename)
    {
    	// Posts the file name for the dialog, then deletes by absolute path, so the server's
    	// working directory does not matter here.
    	log(">>> Activity.deleteFile: " + parentFolder + " " + filename);
    	Message msg = new Message();
        msg.setTarget(mHandler);
        Bundle data = new Bundle();
        data.putInt(TYPE_MSGID, MSGID_UPDATE_DELETE_PROGRESS);
	    data.putString(TYPE_DELETE_FILENAME, filename);
        msg.setData(data);
        msg.sendToTarget();
        
        boolean bRet = ftp_deleteFile(parentFolder + (parentFolder.endsWith(File.separator) ? "" : File.separator) + filename);
        log("<<< Activity.deleteFile: " + bRet);
        return bRet;
    }
    
    //progressing notification is not implemented
    private void downloadFolder(String srcParentFolder, String srcFolderName, String destFolderPath)
	{
    	// Mirrors a server folder into destFolderPath, recursing into subfolders and copying files
    	// with downloadFile; entries that are neither are logged and skipped. It returns nothing,
    	// so failures are only logged, and a cancel stops each level before its next entry.
    	log(">>> Activity.downloadFolder: " + srcParentFolder + " " + srcFolderName + " " + destFolderPath);
	    String srcFolderPath = null;
	    
	    try
        {
        	File destFolder = new File(destFolderPath);
        	// The canonical path must fall below DOWNLOAD_PATH, so a server entry named ".." is
        	// refused, because DOWNLOAD_PATH/".." resolves to its parent.
        	if (!isInsideDownloadPath(destFolder))
        	{
        		log("Error: Cannot download to: " + destFolderPath);
        		log("<<< Activity.downloadFolder");
        		return;
        	}
        	destFolder.mkdirs();

	    	srcFolderPath = srcParentFolder 
	                      + (srcParentFolder.endsWith(File.separator) ? "" : File.separator)     //add / if needed
	                      + srcFolderName;
	    	if (ftp_changeWorkingDirectory(srcFolderPath))
	    	{
	    		// Lists the directory just entered. A recursive call moves the working directory
	    		// elsewhere, which is why downloadFile changes into its own folder again by
	    		// absolute path.
	    		FTPFile[] files = ftp_listFiles();
	    		if (files != null)
		    	{
		    		for (int i = 0; i < files.length && !mbUserCancelDownload; i++)
		    		{
		    			if (files[i].isDirectory())
		    			{
		        			downloadFolder(srcFolderPath, files[i].getName(), destFolderPath + File.separator + files[i].getName());
		    			}
		    			else if (files[i].isFile())
		    			{
		    				downloadFile(srcFolderPath, files[i].getName(), destFolderPath + File.separator + files[i].getName(), files[i].getSize());
		    			}
		    			else
		    			{
		    				log("Error: Cannot copy this file: " + files[i].getName());
		    			}
		    		}
		    	}
	    	}
	    	else
	    	{
	    		log("Error: Cannot change working dirctory");
	    	}

        }
        catch (Exception e)
        {
        	log("Exception: " + e.getMessage());
        }
        
        log("<<< Activity.downloadFolder");
	}
    
    //Progressing notification is implemented on a file basis. 
    //The download folder may be cancelled by user during its processing.
    private void downloadFile(String srcFolderPath, String srcFileName, String destFilePath, long filesize)
	{
    	// Copies one server file to destFilePath through a retrieve stream, posting progress, then
    	// completes the transfer; on cancel or error the partial local file is deleted. filesize
    	// comes from the listing and only drives progress; the copy itself runs until the end of
    	// the stream.
    	log(">>> Activity.downloadFile: " + srcFolderPath + " " + srcFileName + " " + destFilePath + " size: " + filesize);
    	if (!isInsideDownloadPath(new File(destFilePath)))
    	{
    		log("Error: Cannot download to: " + destFilePath);
    		log("<<< Activity.downloadFile");
    		return;
    	}
    	InputStream is = null;
    	FileOutputStream fos = null;
    	File destFile = new File(destFilePath);
    	try
    	{
	    	if (ftp_changeWorkingDirectory(srcFolderPath))
	    	{
	    		is = ftp_retrieveFileStream(srcFileName); 

	        	if (null != is)
	        	{
			    	fos = new FileOutputStream(destFile);
			        byte[] buffer = new byte[INPUTSTREAM_BUFFER_SIZE];
			        int count = 0;
			    	int newpercent = 0;
			    	int percent = 0;
			        int read = 0;

			        //While the stream is under reading, users may press Back key to cancel it.
			        while (((count = is.read(buffer)) != -1) && !mbUserCancelDownload)
		        	{
			    		// Same rule as in uploadFile: the percent uses the bytes read before this
			    		// chunk, and a message is posted only when it rises.
			    		if (0L != filesize)
			    		{
			    			newpercent = getPercent(read, filesize);
			    			if (newpercent > percent)
			    			{
			    				percent = newpercent;
			    		        Message msg = new Message();
			    		        msg.setTarget(mHandler);
			    		        Bundle data = new Bundle();
			    		        data.putInt(TYPE_MSGID, MSGID_UPDATE_DOWNLOAD_PROGRESS);
			    		        data.putString(TYPE_DOWNLOAD_FILENAME, srcFileName);
			    		        data.putLong(TYPE_DOWNLOAD_FILESIZE, filesize);
			    		        data.putInt(TYPE_DOWNLOAD_READ_SIZE, read);
			    		        msg.setData(data);
			    		        msg.sendToTarget();
			    			}
			    		}
			    		
			    		fos.write(buffer, 0, count);
		        		read += count;
		        	}
			        
			        log("total bytes: " + read);
			        
			        log("is.close");
			        // The input stream is closed before completePendingCommand below, which reads
			        // the retrieve's final reply.
			        is.close();
			        
			        log("fos.flush");
			        fos.flush();
			        
			        log("fos.close");
			    	fos.close();
			    	
			    	//If users pressed Back key to cancel it, the dest file
			    	//on the SD card is a partial one, so it needs to be deleted.
			    	if (!mbUserCancelDownload)
			    	{
			    		ftp_completePendingCommand();
			    	}
			    	else
			    	{
			    		if (destFile.exists())
			    		{
			    			log("Delete the dest file.");
			    			destFile.delete();
			    		}
			    		else
			    		{
			    			log("The dest file does not exist.");
			    		}
			    	}
	        	}
	        	else
	        	{
	        		log("Error: Cannot get input stream");
	        	}
	    	}
	    	else
	    	{
	    		log("Error: Cannot change working dirctory");
	    	}
    	}
    	catch (Exception e)
    	{
    		// Streams are closed, any partial local file is removed and the connection is rebuilt,
    		// because the transfer may be left half done.
    		log("Exception: " + e.getMessage());
    		closeStream(is);
    		if (null != fos)
    		{
    			//The dest file is a partial one, so it is deleted as on a cancel.
    			closeStream(fos);
    			destFile.delete();
    		}
    		recoverConnection();
    	}
    	
    	log("<<< Activity.downloadFile");
	}
    
    /**
     * Lists a server folder on a worker thread behind a spinner; a request while one runs is only
     * logged. On success the thread sets mCurrentPath, the only place it changes. It builds
     * mNewItemList with all folders first and then all files, an order uploadFolder relies on;
     * entries that are neither are left out.
     */
    private void browseFoler(String path)
    {
		log(">>> Activity.browseFoler: " + path);
		mNewPath = path;
		if (mDialogBrowse != null)
		{
			log("Error: Already browsing");
		}
		else
		{
			mDialogBrowse = new ProgressDialog(this);
	    	mDialogBrowse.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	mDialogBrowse.setTitle(R.string.dialog_browse_title);
	    	mDialogBrowse.setMessage(getString(R.string.dialog_browse_text));
	    	mDialogBrowse.setCancelable(false);
	    	mDialogBrowse.show();
			
	    	Thread thread = new Thread() 
	    	{
	    		public void run() 
	    		{
	    			log(">>> BrowseThread.run");
	            	boolean bRes = false;
	            	// The directory change also proves the path is reachable; only then is the
	            	// path adopted and the listing built.
	            	if (ftp_changeWorkingDirectory(mNewPath))
	            	{
	            		bRes = true;            		
	            		mCurrentPath = mNewPath;
	    	        	mNewItemList = new ArrayList<HashMap<String, Object>>();
	                    HashMap<String, Object> hashmap = null;
	            		FTPFile[] files = ftp_listFiles();
	            		if (files != null)
	            		{
	            			for (int i = 0; i < files.length; i++)
	            			{
	        					// Two passes over the same array put every folder ahead of every
	        					// file; folder rows get a blank size.
	        					if (files[i].isDirectory())
	        					{
	        		        		hashmap = new HashMap<String, Object>();
	        		        		hashmap.put(LV_COLUMN_ITEM_ISFOLDER, true);
	        		        		hashmap.put(LV_COLUMN_ITEM_NAME, files[i].getName());
	        		        		hashmap.put(LV_COLUMN_ITEM_SIZE, "");
	                	    		hashmap.put(LV_COLUMN_ITEM_SIZE_LONG, (long) 0);
	        		        		mNewItemList.add(hashmap);
	        					}
	            			}
	            			
	        				for (int i = 0; i < files.length; i++)
	        				{
	        					if (files[i].isFile())
	        					{
	        		        		hashmap = new HashMap<String, Object>();
	        		        		hashmap.put(LV_COLUMN_ITEM_ISFOLDER, false);
	        		        		hashmap.put(LV_COLUMN_ITEM_NAME, files[i].getName());
	        		        		hashmap.put(LV_COLUMN_ITEM_SIZE, FileSharingClientUtility.fileSizeToString(files[i].getSize()));
	        		        		hashmap.put(LV_COLUMN_ITEM_SIZE_LONG, files[i].getSize());
	        		        		mNewItemList.add(hashmap);
	        					}
	        				}
	            		}
	            		else
	            		{
	            			//The changeworkingdirectory operation will affect next file creating operation. 
	            			//Need to avoid such case. 
	            			ftp_changeWorkingDirectory(mCurrentPath);
	            			log("no files in the folder");
	            		}
	            	}
	            	else
	            	{
	            		log("Error: Cannot change working directory to: " + mNewPath);
	            	}
	    			
	    	        // Posted on success and on failure alike, so the spinner always closes and the
	    	        // handler decides from the flag.
	    	        Message msg = new Message();
	    	        msg.setTarget(mHandler);
	    	        Bundle data = new Bundle();
	    	        data.putInt(TYPE_MSGID, MSGID_BROWSE_FINISHED);
	    	        data.putBoolean(TYPE_BROWSE_RESULT, bRes);
	    	        msg.setData(data);
	    	        msg.sendToTarget();
	    	        log("<<< BrowseThread.run");
	    		}
	    	};
	    	thread.start();
		}
		log("<<< Activity.browseFoler");
	}
    
    /**
     * Opens the connect spinner and runs connectAndLogin on a worker thread, which posts
     * MSGID_CONNECT_FINISHED; the handler judges success by whether mFTPClient is null.
     */
    private void connectFTPServer()
    {
    	log(">>> Activity.connectFTPServer");
    	if (mDialogConnect != null)
    	{
    		log("Error: Already connecting");
    	}
    	else
    	{
    		mDialogConnect = new ProgressDialog(this);
	    	mDialogConnect.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	mDialogConnect.setTitle(R.string.dialog_connect_title);
	    	mDialogConnect.setMessage(getString(R.string.dialog_connect_text));
	    	mDialogConnect.setCancelable(false);
	    	mDialogConnect.show();
	    	Thread thread = new Thread() 
	    	{
	    		public void run() 
	    		{
	    			log(">>> ConnectThread.run");
	    			// When a client already exists, the thread returns without posting any
	    			// message.
	    			if (mFTPClient != null)
	    			{
	    				log("Error: Already connected");
	    				log("<<< ConnectThread.run");
	    				return;
	    			}

	    			connectAndLogin();

	    	        Message msg = new Message();
	    	        msg.setTarget(mHandler);
	    	        Bundle data = new Bundle();
	    	        data.putInt(TYPE_MSGID, MSGID_CONNECT_FINISHED);
	    	        msg.setData(data);
	    	        msg.sendToTarget();
	    	        log("<<< ConnectThread.run");
	    		}
	    	};
	    	thread.start();
    	}
    	log("<<< Activity.connectFTPServer");
    }
 
    /**
     * Turns a path into its GBK bytes and reads them back as ISO-8859-1, which maps each byte to
     * one char of the same value; a character stored as two GBK bytes becomes two chars. It is
     * used for the paths in the ftp_ wrappers except ftp_retrieveFile. On an encoding error, the
     * exception is logged and ret keeps its initial value.
     */
    private String encodeString(String src)
    {
    	String ret = "";
    	try
        {
            ret = new String(src.getBytes(CONTROL_ENCODING), CONTROL_TRANSFER);
	    }
	    catch (Exception e)
	    {
	    	log("Exception: " + e.getMessage());
	    }
    	return ret;
    }

    /**
     * Discards the current session and opens a new one with the stored logon data; it is used
     * after cancels and exceptions. If the reconnect fails, mFTPClient ends up null, and later
     * ftp_ calls try connectAndLogin again.
     */
    private void recoverConnection()
    {
    	log(">>> Activity.recoverConnection");

    	ftp_logout();
        ftp_disconnect();
        connectAndLogin();
    	
    	log("<<< Activity.recoverConnection");
    }

    /**
     * Always replaces mFTPClient with a new client and sets its timeouts before connecting, then
     * connects and logs in. Any failure disconnects and sets mFTPClient to null, which the connect
     * handler and the ftp_ wrappers treat as not connected.
     */
    private boolean connectAndLogin()
    {
    	log(">>> Activity.connectAndLogin");
    	boolean ret = false;
    	mFTPClient = new FTPClient();

        ftp_setTimeout();

    	if (ftp_connect(mHostName, mPort))
    	{
    		if (ftp_login(mUserName, mPassword))
    		{
    			ret = true;
    		}
			else
			{
        		log("Error: cannot login to FTP server.");
				ftp_logout();
			}
    	}

    	if (!ret)
    	{
    		log("Error: cannot connect FTP server.");
    		ftp_disconnect();
    		mFTPClient = null;
    	}

    	log("<<< Activity.connectAndLogin: " + ret);
    	return ret;
    }
    
    /**
     * Compares canonical paths and adds a separator to the base. A sibling folder whose name
     * merely starts with the base name fails the prefix test, and so does the base itself. Any
     * exception counts as outside.
     */
    private boolean isInsideDownloadPath(File file)
    {
    	try
    	{
    		String base = new File(DOWNLOAD_PATH).getCanonicalPath();
    		String target = file.getCanonicalPath();
    		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    	}
    	catch (Exception e)
    	{
    		log("Exception: " + e.getMessage());
    		return false;
    	}
    }

    /**
     * Closes a stream if one is present and only logs a failure, so cleanup inside catch blocks
     * cannot throw again.
     */
    private void closeStream(Closeable stream)
    {
    	try
    	{
    		if (null != stream)
    		{
    			stream.close();
    		}
    	}
    	catch (Exception e)
    	{
    		log("Exception: " + e.getMessage());
    	}
    }

    /**
     * Truncates toward zero, e.g. 1023 of 2048 gives 49. Callers must not pass a zero total, and
     * both of them skip that case beforehand.
     */
    private int getPercent(float current, float total)
	{
		return ((int) (current / total * 100));   //accurate enough
	}

    /**
     * All logging goes through FileSharingClientUtility.log.
     */
    private void log(String text)
    {
    	FileSharingClientUtility.log(text);
    }
    
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // FTP functions
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    
    private InputStream ftp_retrieveFileStream(String filename)
    {
    	// Each ftp_ wrapper follows one pattern: with no client it logs and calls connectAndLogin
    	// but still fails this call, and an exception is logged and triggers recoverConnection.
    	// The stream returned here must be read, closed and then followed by
    	// ftp_completePendingCommand, as downloadFile does.
    	log(">>> Activity.ftp_retrieveFileStream: " + filename);
    	InputStream ret = null;
    	if (mFTPClient != null)
    	{
	    	try
	    	{
	    		ret = mFTPClient.retrieveFileStream(encodeString(filename));
	    	}
	    	catch (Exception e)
	    	{
	    		log("Exception: " + e.getMessage());
	    		recoverConnection();
	    	}
    	}
    	else
    	{
    		log("Error: FTP client is not ready");
    		connectAndLogin();
    	}
    	log("<<< Activity.ftp_retrieveFileStream: " + ret);
    	return ret;
    }
    
    private boolean ftp_retrieveFile(String srcFileName, String destFilePath)
    {
    	// Copies a whole server file to destFilePath in one client call; the name is passed
    	// without encodeString. On an exception a partial local file is deleted and the connection
    	// rebuilt.
    	log(">>> Activity.ftp_retrieveFile: " + srcFileName + " " + destFilePath);
    	boolean bRet = false;
    	if (mFTPClient != null)
    	{
            File destFile = new File(destFilePath);
	    	FileOutputStream fos = null;
	    	try
	    	{
		    	fos = new FileOutputStream(destFile);
		    	bRet = mFTPClient.retrieveFile(srcFileName, fos);
		    	fos.close();
	    	}
	    	catch (Exception e)
	    	{
	    		log("Exception: " + e.getMessage());
	    		if (null != fos)
	    		{
	    			//The dest file is a partial one, so it is deleted as in downloadFile.
	    			closeStream(fos);
	    			destFile.delete();
	    		}
	    		recoverConnection();
	    	}
    	}
    	else
    	{
    		log("Error: FTP client is not ready");
    		connectAndLogin();
    	}
    	log("<<< Activity.ftp_retrieveFile: " + bRet);
    	return bRet;
    }
    
    private FTPFile[] ftp_listFiles()
    {
    	// Lists the current working directory, so callers change into the folder first; each entry
    	// is logged with its folder flag.
    	log(">>> Activity.ftp_listFiles");
    	FTPFile[] files = null;
    	if (mFTPClient != null)
    	{
	    	try
	    	{
	    		files = mFTPClient.listFiles();
	    		if (files != null)
	    		{
	    			log("Got file in working directory");
	    			for (int i = 0; i < files.length; i++)
	    			{
	    		        log("List out: " + files[i].getName() + " " + files[i].isDirectory());
	    			}
	    		}
	    		else
	    		{
	    			log("no file in working directory");
	    		}
	    	}
	    	catch (Exception e)
	    	{
	    		log("Exception: " + e.getMessage());
	    		recoverConnection();
	    	}
    	}
    	else
    	{
    		log("Error: FTP client is not ready");
    		connectAndLogin();
    	}
    	log("<<< Activity.ftp_listFiles: " + files);
        return files;
    }
    
    private boolean ftp_changeWorkingDirectory(String pathname)
    {
    	// Called before every listing, upload and download; the relative names given to later
    	// calls resolve against the directory set here.
    	log(">>> Activity.ftp_changeWorkingDirectory: " + pathname);
    	boolean bRet = false;
    	if (mFTPClient != null)
    	{
    		try
	    	{
	    		bRet = mFTPClient.changeWorkingDirectory(encodeString(pathname));
	    	}
	    	catch (Exception e)
	    	{
	    		log("Exception: " + e.getMessage());
	    		recoverConnection();
	    	}
    	}
    	else
    	{
    		log("Error: FTP client is not ready");
    		connectAndLogin();
    	}
    	log("<<< Activity.ftp_changeWorkingDirectory: " + bRet);
    	return bRet;
    }
    
    private boolean ftp_connect(String hostname, int port)
    {
    	// Succeeds only when the server's greeting reply is a positive completion; the read
    	// timeout is set after connect because it applies to the socket just opened.
    	log(">>> Activity.ftp_connect");
    	boolean ret = false;
    	if (mFTPClient != null)
    	{
	    	try
	        {
	    		mFTPClient.connect(hostname, port);
	    		int reply = mFTPClient.getReplyCode();
	    		if(FTPReply.isPositiveCompletion(reply)) 
	    		{
	    			ret = true;
	    			log("setSoTimeout");
	    			mFTPClient.setSoTimeout(TIMEOUT);  //for read operation
	    		}
	        }
	        catch (Exception e)
	        {
	    		log("Exception: " + e.getMessage());
	        }
    	}
    	else
    	{
    		log("Error: FTP client is not ready");
    	}
    	log("<<< Activity.ftp_connect: " + ret);
        return ret;
    }
    
    private void ftp_disconnect()
    {
    	// Errors while disconnecting are only logged, so the teardown in onDestroy and
    	// recoverConnection always continues.
    	log(">>> Activity.ftp_disconnect");
    	if (mFTPClient != null)
    	{
	    	try
	        {
	    		mFTPClient.disconnect();
	        }
	        catch (Exception e)
	        {
	    		log("Exception: " + e.getMessage());
	        }
    	}
    	else
    	{
    		log("Error: FTP client is not ready");
    	}
    	log("<<< Activity.ftp_disconnect");
    }
    
    private boolean ftp_login(String username, String password)
    {
    	// After a successful login, the control encoding and the binary file type are set, so
    	// every transfer on this session is binary.
    	log(">>> Activity.ftp_login");
    	boolean bRet = false;
    	if (mFTPClient != null)
    	{
	    	try
	    	{
	            bRet = mFTPClient.login(username, password);
	            
	            if (bRet)
	        	{
	        		mFTPClient.setControlEncoding(CONTROL_ENCODING);
		            mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);  //do not use ASCII_FILE_TYPE; image will be corrupted.
	        	}
	    	}
	    	catch (Exception e)
	    	{
	    		log("Exception: " + e.getMessage());
	    	}
    	}
    	else
    	{
    		log("Error: FTP client is not ready");
    	}
    	log("<<< Activity.ftp_login: " + bRet);
    	return bRet;
    }
    
    private boolean ftp_logout()
    {
    	// Callers only log the result; a failed logout still lets the disconnect that follows run.
    	log(">>> Activity.ftp_logout");
    	boolean bRet = false;
    	if (mFTPClient != null)
    	{
	    	try
	    	{
	    		bRet = mFTPClient.logout();
	    	}
	    	catch (Exception e)
	    	{
	    		log("Exception: " + e.getMessage());
	    	}
    	}
    	else
    	{
    		log("Error: FTP client is not ready");
    	}
    	log("<<< Activity.ftp_logout: " + bRet);
    	return bRet;
    }
    
    private boolean ftp_abort()
    {
    	// Sends an abort for the current transfer through the client, with the same failure
    	// handling as the other wrappers.
    	log(">>> Activity.ftp_abort");
    	boolean bRet = false;
    	if (mFTPClient != null)
    	{
	    	try
	    	{
	    		bRet = mFTPClient.abort();
	    	}
	    	catch (Exception e)
	    	{
	    		log("Exception: " + e.getMessage());
	    		recoverConnection();
	    	}
    	}
    	else
    	{
    		log("Error: FTP client is not ready");
    		connectAndLogin();
    	}
    	log("<<< Activity.ftp_abort: " + bRet);
    	return bRet;
    }
    
    private boolean ftp_completePendingCommand()
    {
    	// Called after a retrieve or store stream has been closed; reads the server's final reply
    	// for that transfer and returns whether the transfer completed.
    	log(">>> Activity.ftp_completePendingCommand");
    	boolean bRet = false;
    	if (mFTPClient != null)
    	{
	    	try
	    	{
    			bRet = mFTPClient.completePendingCommand();
	    	}
	    	catch (Exception e)
	    	{
	    		log("Exception: " + e.getMessage());
	    		recoverConnection();
	    	}
    	}
    	else
    	{
    		log("Error: FTP client is not ready");
    		connectAndLogin();
    	}
    	log("<<< Activity.ftp_completePendingCommand: " + bRet);
    	return bRet;
    }
    
    private boolean ftp_deleteFile(String pathname)
    {
    	// Paths arrive here as absolute paths built by the callers, so the working directory does
    	// not matter.
    	log(">>> Activity.ftp_deleteFile: " + pathname);
    	boolean bRet = false;
    	if (mFTPClient != null)
    	{
	    	try
	    	{
	    		bRet = mFTPClient.deleteFile(encodeString(pathname));
	    	}
	    	catch (Exception e)
	    	{
	    		log("Exception: " + e.getMessage());
	    		recoverConnection();
	    	}
    	}
    	else
    	{
    		log("Error: FTP client is not ready");
    		connectAndLogin();
    	}
    	log("<<< Activity.ftp_deleteFile: " + bRet);
    	return bRet;
    }
    
    private boolean ftp_removeDirectory(String pathname)
    {
    	log(">>> Activity.ftp_removeDirectory: " + pathname);
    	boolean bRet = false;
    	if (mFTPClient != null)
    	{
	    	try
	    	{
	    		// deleteFolder empties the folder first and calls this last, for each level of the
	    		// tree.
	    		bRet = mFTPClient.removeDirectory(encodeString(pathname));
	    	}
	    	catch (Exception e)
	    	{
	    		log("Exception: " + e.getMessage());
	    		recoverConnection();
	    	}
    	}
    	else
    	{
    		log("Error: FTP client is not ready");
    		connectAndLogin();
    	}
    	log("<<< Activity.ftp_removeDirectory: " + bRet);
    	return bRet;
    }
    
    private boolean ftp_makeDirectory(String pathname)
    {
    	log(">>> Activity.ftp_makeDirectory: " + pathname);
    	boolean bRet = false;
    	if (mFTPClient != null)
    	{
	    	try
	    	{
	    		// Creates one level at a time; uploadFolder calls it for each folder on its way
	    		// down, parents before children.
	    		bRet = mFTPClient.makeDirectory(encodeString(pathname));
	    	}
	    	catch (Exception e)
	    	{
	    		log("Exception: " + e.getMessage());
	    		recoverConnection();
	    	}
    	}
    	else
    	{
    		log("Error: FTP client is not ready");
    		connectAndLogin();
    	}
    	log("<<< Activity.ftp_makeDirectory: " + bRet);
    	return bRet;
    }
    
    private OutputStream ftp_storeFileStream(String filename)
    {
    	log(">>> Activity.ftp_storeFileStream: " + filename);
    	OutputStream ret = null;
    	if (mFTPClient != null)
    	{
	    	try
	    	{
	    		// Opens a store for a name relative to the working directory, which uploadFile
	    		// sets just before; null means the store could not be started.
	    		ret = mFTPClient.storeFileStream(encodeString(filename));
	    	}
	    	catch (Exception e)
	    	{
	    		log("Exception: " + e.getMessage());
	    		recoverConnection();
	    	}
    	}
    	else
    	{
    		log("Error: FTP client is not ready");
    		connectAndLogin();
    	}
    	log("<<< Activity.ftp_storeFileStream: " + ret);
    	return ret;
    }
    
    private void ftp_setTimeout()
    {
    	// Sets the connect, default socket and data-connection timeouts to TIMEOUT;
    	// connectAndLogin runs it before connect so the first two apply to the socket being
    	// opened.
    	log(">>> Activity.ftp_setTimeout");
    	if (mFTPClient != null)
    	{
	    	try
	    	{
    			log("setConnectTimeout");
			    mFTPClient.setConnectTimeout(TIMEOUT); //for connect operation
			    log("setDefaultTimeout");
			    mFTPClient.setDefaultTimeout(TIMEOUT);
			    log("setDataTimeout");
			    mFTPClient.setDataTimeout(TIMEOUT);
	    	}
	    	catch (Exception e)
	    	{
	    		log("Exception: " + e.getMessage());
	    	}
    	}
    	else
    	{
    		log("Error: FTP client is not ready");
    	}
    	log("<<< Activity.ftp_setTimeout");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Members for FTP logon
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private final String EXTRA_HOSTNAME                      = "ftp_address";
    /**
     * Intent extra keys for the port, user name and password read in onCreate; a missing port
     * reads as 0.
     */
    private final String EXTRA_PORT                          = "ftp_port";
    private final String EXTRA_USERNAME                      = "ftp_username";
    private final String EXTRA_PASSWORD                      = "ftp_password";

    /**
     * Logon data kept for the activity's lifetime, so recoverConnection can log in again without
     * the intent.
     */
    private String mHostName = "";
    private int mPort        = 0;
    private String mUserName = "";
    private String mPassword = "";
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Thread class
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private class UploadThread extends Thread 
    {
    	/**
    	 * Parallel arrays from the picker: the names under mSrcParentFolder and, at the same
    	 * index, whether each is a folder.
    	 */
    	private String   mSrcParentFolder = null;
    	private String[] mSrcFileNames    = null;
    	private boolean[] mSrcFileTypes   = null;   //true: folder; false: file

    	public UploadThread(String srcParentFolder, String[] srcFileNames, boolean[] srcFileTypes)
    	{
    		mSrcParentFolder = srcParentFolder;
    		mSrcFileNames = srcFileNames;
    		mSrcFileTypes = srcFileTypes;
    	}

    	/**
    	 * Uploads each picked entry into mCurrentPath in order and stops at the first failure or
    	 * on cancel. After a cancel the connection is rebuilt, since uploadFile then skips
    	 * completing the transfer. MSGID_UPLOAD_FINISHED is always posted, so the dialog closes
    	 * and the handler shows the list.
    	 */
    	public void run() 
    	{
	    	log(">>> UploadThread.run");
	    	boolean bRes = false;
	    	int i = 0;
			while ((i < mSrcFileNames.length) && !mbUserCancelUpload)
			{
				if (mSrcFileTypes[i])  //folder
				{
					bRes = uploadFolder(mSrcParentFolder, mSrcFileNames[i], mCurrentPath);	
				}
				else
				{
					bRes = uploadFile(mSrcParentFolder, mSrcFileNames[i], mCurrentPath);
				}
				if (!bRes)
				{
					log("Error: cannot upload.");
					break;
				}
				i++;
			}
			
	    	if (mbUserCancelUpload)
	    	{
	    		recoverConnection();
	    	}

	        Message msg = new Message();
	        msg.setTarget(mHandler);
	        Bundle data = new Bundle();
	        data.putInt(TYPE_MSGID, MSGID_UPLOAD_FINISHED);
	        msg.setData(data);
	        msg.sendToTarget();
	        log("<<< UploadThread.run");
    	}
    }
}
