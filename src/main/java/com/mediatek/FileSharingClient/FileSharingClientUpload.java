/*
 * Lets the user browse the local folder tree from /sdcard, tick files and folders, and return the
 * choice to the calling activity. browseFoler rebuilds mItemList, which the SimpleAdapter renders
 * through a view binder. Each row's check box writes its state back into that row's map, and
 * refreshUploadButton enables the upload button only while at least one row is ticked. Pressing
 * upload gathers the ticked rows into a result intent and finishes. Back moves up one folder until
 * the path equals ROOT, then leaves.
 */
package com.mediatek.FileSharingClient;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FileSharingClientUpload extends Activity {
	// Constants
	private final String ROOT = "/sdcard";
	/**
	 * Keys of each row map; SIZE_LONG is stored in every row but is not mapped to any view by the
	 * adapter.
	 */
	private final String LV_COLUMN_ITEM_ISFOLDER 	= "LV_COLUMN_ITEM_ISFOLDER";
	private final String LV_COLUMN_ITEM_NAME 		= "LV_COLUMN_ITEM_NAME";
	private final String LV_COLUMN_ITEM_SIZE 		= "LV_COLUMN_ITEM_SIZE";
	private final String LV_COLUMN_ITEM_SIZE_LONG 	= "LV_COLUMN_ITEM_SIZE_LONG";
	private final String LV_COLUMN_ITEM_STATE 		= "LV_COLUMN_ITEM_STATE";
	
	// Members
    private String mCurrentPath = ROOT;
	private TextView mTextPath = null;
	private Button mButtonUpload = null;
	/**
	 * Backing list shared with mSimpleAdapter, so every change must be followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> mItemList = null;
	private SimpleAdapter mSimpleAdapter = null;
	private ListView mListViewItems = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		log(">>> Upload.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload);

        mTextPath = (TextView) findViewById(R.id.upload_tv_path);
		mTextPath.setText(ROOT);
		mItemList = new ArrayList<HashMap<String, Object>>();
        
        // The four keys bind in order to the image, name, size and check box views of each row
        // layout.
        mSimpleAdapter = new SimpleAdapter(this, 
        		mItemList,
        		R.layout.uploadsimpleadapter,
        		new String[] {LV_COLUMN_ITEM_ISFOLDER, LV_COLUMN_ITEM_NAME, 
        				LV_COLUMN_ITEM_SIZE, LV_COLUMN_ITEM_STATE}, 
        		new int[] {R.id.upload_lv_item_image, R.id.upload_lv_item_name, 
        				R.id.upload_lv_item_size, R.id.upload_lv_item_state}) {
        	
        	@Override
        	public View getView(final int position, View convertView, ViewGroup parent) {
        		// Rows are recycled, so a fresh listener tied to the current position is attached
        		// on every call.
        		View ret = super.getView(position, convertView, parent);
        		if (ret != null) {
        			CheckBox checkbox = (CheckBox)ret.findViewById(R.id.upload_lv_item_state);
        			if (checkbox != null)
        				checkbox.setOnClickListener(new CheckBoxOnClickListener(position));
        			else
        				log("Error: Cannot get check box instance.");
        		}
        		return ret;
        	}
        };
        
		mSimpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				// Folder rows get the folder drawable and file rows the file drawable; the check
				// box shows the row's stored STATE, so ticks survive scrolling.
				if (view instanceof ImageView) {
					boolean bIsFolder = ((Boolean)data).booleanValue();
					if (bIsFolder) {
						((ImageView)view).setBackgroundResource(R.drawable.folder);
					} else {
						((ImageView)view).setBackgroundResource(R.drawable.file);
					}
				} else if (view instanceof CheckBox) {
					((CheckBox)view).setChecked(((Boolean)data).booleanValue());
				}
				// Returning false lets SimpleAdapter also apply its default binding, which is how
				// the name and size TextViews get their text.
				return false;
			}
		});

		mListViewItems = (ListView) findViewById(R.id.upload_lv_itemlist);
		mListViewItems.setAdapter(mSimpleAdapter);
		mListViewItems.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> hashmap = mItemList.get(position);
				if (((Boolean)hashmap.get(LV_COLUMN_ITEM_ISFOLDER)).booleanValue()) {
					// Only folder rows react; the separator is added only when missing, e.g.
					// "/sdcard" + "DCIM" gives "/sdcard/DCIM" and "/" + "data" gives "/data".
					browseFoler(mCurrentPath + (mCurrentPath.endsWith(File.separator) ? "" : File.separator) + hashmap.get(LV_COLUMN_ITEM_NAME));
				}
			}
		});

        mButtonUpload = (Button)findViewById(R.id.upload_btn_upload);
        mButtonUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log(">>> Upload.onClick");
				// The count is checked again here, so a click with nothing ticked only logs an
				// error.
				int number = getSelectedItemNumber();
				
				if (number > 0) {
					log("Parent folder: " + mCurrentPath);
					
					// Arrays are sized to the ticked count so j fills them exactly; names[k] and
					// types[k] describe the same item, with true meaning folder.
					String names[] = new String[number];
					boolean types[] = new boolean[number];
					
					int i, j = 0;
					HashMap<String, Object> hashmap;
					int size = mItemList.size();
					for (i = 0; i < size; i++) {
						hashmap = mItemList.get(i);
						if (((Boolean)hashmap.get(LV_COLUMN_ITEM_STATE)).booleanValue()) {
							names[j] = (String)hashmap.get(LV_COLUMN_ITEM_NAME);
							types[j] = ((Boolean)hashmap.get(LV_COLUMN_ITEM_ISFOLDER)).booleanValue();
							log("Selected item: " + names[j] + " " + types[j]);
							j++;
						}
					}
					
					Intent intentResult = new Intent();
					// Only the parent path and bare names are returned; the receiver joins them to
					// get full paths.
					intentResult.putExtra(FileSharingClientUtility.ACTIVITY_RESULT_PARENT, mCurrentPath);
					intentResult.putExtra(FileSharingClientUtility.ACTIVITY_RESULT_NAMES, names);
					intentResult.putExtra(FileSharingClientUtility.ACTIVITY_RESULT_TYPES, types);
					setResult(RESULT_OK, intentResult);
					finish();
				} else {
					log("Error: no item selected.");
				}
				log("<<< Upload.onClick");
			}
		});

    	// The first listing happens only after every view and listener is set up, because
    	// browseFoler uses them.
    	browseFoler(ROOT);
        log("<<< Upload.onCreate");
    }

	@Override
	protected void onDestroy() {
        log(">>> Upload.onDestroy");
		super.onDestroy();
        log("<<< Upload.onDestroy");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		log(">>> Upload.onCreateOptionsMenu");
		log("<<< Upload.onCreateOptionsMenu");
		// No items are added, yet returning true still lets the menu be shown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		log(">>> Upload.onOptionsItemSelected");
		boolean bRet = super.onOptionsItemSelected(item);
		log("<<< Upload.onOptionsItemSelected");
		return bRet;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		log(">>> Upload.onContextItemSelected: " + item.getItemId());
		log("<<< Upload.onContextItemSelected");
		return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		log(">>> Upload.onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		log("<<< Upload.onConfigurationChanged");
	}

	@Override
	public void onBackPressed() {
		log(">>> Upload.onBackPressed");
		// An exact string match with ROOT ends the activity without setResult; any other path
		// moves to its parent.
		if (mCurrentPath.compareTo(ROOT) == 0) {
			log("Already the SD card root folder. Exit activity.");
			super.onBackPressed();
		} else {
			File file = new File(mCurrentPath);
			// getParent returns null for a path with no parent, such as the filesystem root.
			String parent = file.getParent();
			if (parent != null) {
				browseFoler(parent);
			} else {
				log("Error: Cannot get parent.");
			}
		}
		log("<<< Upload.onBackPressed");
	}
	
	/**
	 * The path and label are updated before listing, so on failure the label shows the new path
	 * over a cleared or partial list.
	 */
	private void browseFoler(final String actionpath) {
        log(">>> Upload.browseFoler: " + actionpath);
		try {
	        mCurrentPath = actionpath;
			mTextPath.setText(actionpath);
			mItemList.clear();

	        File folder = new File(actionpath);
	        String[] filenames = folder.list();
	        if (filenames != null) {
	        	int i;
	        	File file;
	        	HashMap<String, Object> hashmap;
	        	
		        // Two passes put all folders before all files, each in the order folder.list()
		        // returns; entries that are neither are skipped.
		        for (i = 0; i < filenames.length; i++) {
		        	file = new File(actionpath + File.separator + filenames[i]);
		        	if (file.isDirectory()) {
		                log("Directory: " + filenames[i]);
		                hashmap = new HashMap<String, Object>();
		                hashmap.put(LV_COLUMN_ITEM_ISFOLDER, true);
		                hashmap.put(LV_COLUMN_ITEM_NAME, filenames[i]);
		                hashmap.put(LV_COLUMN_ITEM_SIZE, "");
		                hashmap.put(LV_COLUMN_ITEM_SIZE_LONG, 0L);
		                hashmap.put(LV_COLUMN_ITEM_STATE, false);
		                mItemList.add(hashmap);
		        	}
		        }

	            for (i = 0; i < filenames.length; i++) {
	            	file = new File(actionpath + File.separator + filenames[i]);
	            	if (file.isFile()) {
		                log("File: " + filenames[i]);
		                hashmap = new HashMap<String, Object>();
		                hashmap.put(LV_COLUMN_ITEM_ISFOLDER, false);
		                hashmap.put(LV_COLUMN_ITEM_NAME, filenames[i]);
		                hashmap.put(LV_COLUMN_ITEM_SIZE, FileSharingClientUtility.fileSizeToString(file.length()));
		                hashmap.put(LV_COLUMN_ITEM_SIZE_LONG, file.length());
		                hashmap.put(LV_COLUMN_ITEM_STATE, false);
		                mItemList.add(hashmap);
	            	}
	            }

            } else {
            	log("Empty folder.");
            }
	        // Rebuilt rows all start unticked, so this also disables the upload button.
	        mSimpleAdapter.notifyDataSetChanged();
	        refreshUploadButton();
		} catch (Exception ex) {
			log("Exception: " + ex.getMessage());
		}
        log("<<< Upload.browseFoler");
	}

	private class CheckBoxOnClickListener implements View.OnClickListener {
		private int mPosition = -1;
		
        public CheckBoxOnClickListener(final int position) {
        	mPosition = position;
        }
        
        @Override
		public void onClick(final View view) {
			boolean isChecked = ((CheckBox)view).isChecked();
			// Updates the row's STATE that the binder and getSelectedItemNumber read.
			HashMap<String, Object> hashmap = mItemList.get(mPosition);
			hashmap.put(LV_COLUMN_ITEM_STATE, isChecked);
			mItemList.set(mPosition, hashmap);
			log("Check box state changed: " + mPosition + " " + isChecked);

			refreshUploadButton();
		}
	}
	
	private void refreshUploadButton() {
		mButtonUpload.setEnabled(getSelectedItemNumber() > 0);
	}
	
	/**
	 * Counts ticked rows; used both to enable the button and to size the result arrays.
	 */
	private int getSelectedItemNumber() {
		int i, ret = 0;
		int size = mItemList.size();
		for (i = 0; i < size; i++) {
			HashMap<String, Object> hashmap = mItemList.get(i);
			if (((Boolean)hashmap.get(LV_COLUMN_ITEM_STATE)).booleanValue()) {
				ret++;
			}
		}
		return ret;
	}

	private void log(final String text) {
		FileSharingClientUtility.log(text);
	}
}
