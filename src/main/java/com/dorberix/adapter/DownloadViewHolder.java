/*
 * Caches the subviews of one download row and fills them from a SongItem. inflaterFromParent must
 * run first to find the views. setData then writes the title, artist, size and percent, and uses
 * _progress to show one of three panels: in progress, delete/restart, or done.
 */
package com.dorberix.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.galdetec.download.services.SongItem;

import mp3.downloader.lite.R;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ProgressBar;

public class DownloadViewHolder {
	
	TextView text_size;
	TextView text_size_tit;
	TextView tvPercent;
	TextView text_tittle;
	TextView text_singer;
	
	View vDownloadProgress;
	View vDownloadDeleteRestart;
	View vDownloadDone;
	
	ProgressBar progress;
	
	Button btnCancel;
	Button btnDelete;
	Button btnRestart;
	Button btnDone;
	
	/**
	 * True until inflaterFromParent has found a title view.
	 */
	public boolean isEmpty() {
		return text_tittle == null;
	}
	
	/**
	 * Returns false for a null view and leaves every field unset; otherwise each field is looked
	 * up, and findViewById gives null for any id the layout lacks.
	 */
	public boolean inflaterFromParent(View convertView) {
		if (convertView == null) {
			return false;
		}
		text_tittle = (TextView) convertView.findViewById(R.id.tv_title);
		text_singer = (TextView) convertView
				.findViewById(R.id.tv_album_singer);
		text_size = (TextView) convertView
				.findViewById(R.id.tv_size);
		tvPercent = (TextView) convertView
				.findViewById(R.id.tv_percent);
		
		vDownloadProgress = convertView.findViewById(R.id.layout_01);
		vDownloadDeleteRestart = convertView.findViewById(R.id.layout_02);
		vDownloadDone = convertView.findViewById(R.id.layout_03);
		
		progress = (ProgressBar) convertView
				.findViewById(R.id.progressBar1);

		btnCancel = (Button) convertView.findViewById(R.id.button_cancel);
		btnDelete = (Button) convertView.findViewById(R.id.button_Delete);
		btnRestart = (Button) convertView.findViewById(R.id.button_Redownload);
		btnDone = (Button) convertView.findViewById(R.id.button_ok);
		return true;
	}
	
	public void setData(SongItem item) {
		if (item == null) {
			return;
		}
		
		text_tittle.setText(item._name);
		progress.setProgress(item._progress);
		text_size.setText(item._sizeMB);
		// The text is clamped to 0–100 while the bar gets the raw value: -1 shows "0%" and 150
		// shows "100%".
		String strPercent = item._progress + "%";
		if (item._progress < 0) {
			strPercent = "0%";
		} else if (item._progress > 100) {
			strPercent = "100%";
		}
		tvPercent.setText(strPercent);
		
		// With no album the line is just the singer; otherwise singer "A" and album "B" give "A -
		// B".
		if (TextUtils.isEmpty(item._album))
			text_singer.setText(item._singer);
		else
			text_singer.setText(item._singer + " - " + item._album);

		// Negative progress shows the delete/restart panel and exactly 100 the done panel.
		// Anything else, such as 40 or 150, shows the progress panel.
		if (item._progress < 0) {
			vDownloadProgress.setVisibility(View.INVISIBLE);
			vDownloadDeleteRestart.setVisibility(View.VISIBLE);
			vDownloadDone.setVisibility(View.INVISIBLE);
		} else if (item._progress == 100) {
			vDownloadProgress.setVisibility(View.INVISIBLE);
			vDownloadDeleteRestart.setVisibility(View.INVISIBLE);
			vDownloadDone.setVisibility(View.VISIBLE);
		} else {
			vDownloadProgress.setVisibility(View.VISIBLE);
			vDownloadDeleteRestart.setVisibility(View.INVISIBLE);
			vDownloadDone.setVisibility(View.INVISIBLE);
		}
	}
	
}
