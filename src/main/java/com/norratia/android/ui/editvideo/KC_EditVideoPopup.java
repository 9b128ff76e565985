/*
 * Shows a popup with delete and privacy buttons for one video. Deleting takes two taps: the first
 * turns the button into a red confirmation, and the second disables both buttons and runs a delete
 * task that reports back through this class. This class forwards those results to the caller's
 * delete listener and closes the popup when the edit finishes. The privacy button flips a local
 * flag and starts a task that reports directly to the caller's privacy listener. A touch
 * interceptor closes the popup on a press outside its content.
 */
package com.norratia.android.ui.editvideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.tasks.KC_DeleteTask;
import com.norratia.android.ui.tasks.KC_DeleteTask.KC_DeleteListener;
import com.norratia.android.ui.tasks.KC_PrivacyTask;
import com.norratia.android.ui.tasks.KC_PrivacyTask.KC_Privacy;
import com.norratia.android.ui.tasks.KC_PrivacyTask.KC_PrivacyListener;

import norratia.sdk.resources.util.KC_Resources;

public final class KC_EditVideoPopup extends PopupWindow implements KC_DeleteListener {
	private boolean isPrivate;
	private KC_PrivacyListener privacyListener;
	private KC_DeleteListener resultListener;
	private KC_PrivacyTask privacyTask = null;
	private VideoModel video;
	private Button deleteButton;
	private Button privacyButton;
	/**
	 * Set by the first delete tap and never cleared, so any later tap deletes straight away.
	 */
	private boolean deleteConfirmed = false;
	
	public KC_EditVideoPopup (final Context c, VideoModel videoModel, KC_PrivacyListener privacyListener, KC_DeleteListener deleteListener) {
		super(c);
		
		video = videoModel;
		this.privacyListener = privacyListener;
		this.resultListener = deleteListener;
		
		LayoutInflater layoutInflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(KC_Resources.getIdentifier("layout", "z_norratia_popup_edit_video"), null, false);
		
		deleteButton = (Button)view.findViewById(KC_Resources.getIdentifier("id", "delete"));
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(deleteConfirmed) {
					// Disabling both buttons stops a second delete or a privacy change while the
					// delete task runs.
					privacyButton.setEnabled(false);
					deleteButton.setEnabled(false);
					new KC_DeleteTask(KC_EditVideoPopup.this, video).execute();
				} else {
					deleteButton.setText(KC_Resources.getString("norratiaReallyDelete"));
		  			deleteButton.setTextColor(Color.RED);
		  			deleteConfirmed = true;
				}
			}
		});
		
		privacyButton = (Button)view.findViewById(KC_Resources.getIdentifier("id", "privatePublic"));
		// Holds the state the button offers to leave: when the video is private the label says
		// make public, and a click requests the opposite of this value.
		isPrivate = video.user_private;
		privacyButton.setText(isPrivate ? KC_Resources.getString("norratiaMakePublic") : KC_Resources.getString("norratiaMakePrivate"));
		
		privacyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel(true) is called on any earlier task, so a quick second click replaces the
				// first request.
				if(privacyTask != null)
					privacyTask.cancel(true);
				
				privacyTask = new KC_PrivacyTask(privacyListener, isPrivate ? KC_Privacy.PUBLIC : KC_Privacy.PRIVATE, video);
				privacyTask.execute();
				// The flag and the label flip at once, before the task reports any result.
				isPrivate = !isPrivate;
				privacyButton.setText(isPrivate ? KC_Resources.getString("norratiaMakePublic") : KC_Resources.getString("norratiaMakePrivate"));
			}
		});

		setContentView(view);
		setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setTouchInterceptor(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent m) {
				Rect r = new Rect();
				view.getGlobalVisibleRect(r);
				// Only an ACTION_DOWN outside the content's visible rectangle closes the popup;
				// every other event goes to the content view, and returning true marks each event
				// as handled here.
				if(!r.contains((int)m.getX(), (int)m.getY()) && m.getAction() == MotionEvent.ACTION_DOWN)
					dismiss();
				else
					view.dispatchTouchEvent(m);
				return true;
			}
		});
	}
	
	@Override
	public void onEditFinished(VideoModel videoModel) {
		// The result is forwarded before dismissing, so the caller receives it while the popup is
		// still showing.
		resultListener.onEditFinished(videoModel);
		dismiss();
	}
	
	@Override
	public void onEditStatus(VideoModel videoModel, StatusModel statusModel) {
		// Status updates are forwarded without closing the popup.
		resultListener.onEditStatus(videoModel, statusModel);
	}
}
